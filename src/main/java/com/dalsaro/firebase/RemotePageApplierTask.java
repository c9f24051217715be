/*
 * Binds a FirestoreSyncService and a user id and forwards work to static methods of that service.
 * As a RemotePageApplier, it routes each page list by routeKind: 0 through 5 go to the first
 * through sixth apply methods, and any other value goes to the seventh. As a Continuation, then
 * always calls continueAfterRemoteTask, whatever the routeKind.
 */
package com.dalsaro.firebase;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.sql.SQLException;
import java.util.List;

public final class RemotePageApplierTask implements FirestoreSyncService.RemotePageApplier, Continuation {
    public final int routeKind;
    public final FirestoreSyncService syncService;
    public final String userId;

    public RemotePageApplierTask(FirestoreSyncService syncService, String userId, int routeKind) {
        this.routeKind = routeKind;
        this.syncService = syncService;
        this.userId = userId;
    }

    @Override
    public int apply(List list) throws SQLException {
        switch (this.routeKind) {
            case 0:
                return FirestoreSyncService.applyRemotePageOfFirstKind(this.syncService, this.userId, list);
            case 1:
                return FirestoreSyncService.applyRemotePageOfSecondKind(this.syncService, this.userId, list);
            case 2:
                return FirestoreSyncService.applyRemotePageOfThirdKind(this.syncService, this.userId, list);
            case 3:
                return FirestoreSyncService.applyRemotePageOfFourthKind(this.syncService, this.userId, list);
            case 4:
                return FirestoreSyncService.applyRemotePageOfFifthKind(this.syncService, this.userId, list);
            case 5:
                return FirestoreSyncService.applyRemotePageOfSixthKind(this.syncService, this.userId, list);
            default:
                return FirestoreSyncService.applyRemotePageOfSeventhKind(this.syncService, this.userId, list);
        }
    }

    @Override
    public Object then(Task task) {
        return FirestoreSyncService.continueAfterRemoteTask(this.syncService, this.userId, task);
    }
}
