/*
 * Builds a Firestore download Query by forwarding to one of thirteen static builders on
 * FirestoreSyncService. The constructor fixes the service, collection name, timestamp and an int
 * selector. build then passes those three values and its own paginated flag to the builder that
 * the selector picks. The selector is stored once in a final field, so a given instance always
 * produces the same kind of query. Only paginated can vary between calls.
 */
package com.dalsaro.firebase;

import com.google.firebase.firestore.Query;

/**
 * Code that holds only a FirestoreSyncService.DownloadQueryFactory can get a Query from this class
 * without knowing which builder is used. The builder is chosen at construction by queryType.
 */
public final class DownloadQueryBuilder implements FirestoreSyncService.DownloadQueryFactory {
    /**
     * Selects the builder. Values 0 through 11 map in order to the first through twelfth builder.
     * Any other value, such as 12 or -1, reaches the default branch and the thirteenth builder.
     */
    public final int queryType;
    public final FirestoreSyncService syncService;
    public final String collectionName;
    /**
     * Passed to the chosen builder unchanged. Its unit and the way it filters the query are
     * decided by the builder.
     */
    public final long sinceTimestamp;

    public DownloadQueryBuilder(FirestoreSyncService syncService, String collectionName, long sinceTimestamp, int queryType) {
        this.queryType = queryType;
        this.syncService = syncService;
        this.collectionName = collectionName;
        this.sinceTimestamp = sinceTimestamp;
    }

    @Override
    public final Query build(boolean paginated) {
        switch (this.queryType) {
            case 0: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfFirstKind(service, collection, since, paginated);
            }
            case 1: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfSecondKind(service, collection, since, paginated);
            }
            case 2: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfThirdKind(service, collection, since, paginated);
            }
            case 3: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfFourthKind(service, collection, since, paginated);
            }
            case 4: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfFifthKind(service, collection, since, paginated);
            }
            case 5: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfSixthKind(service, collection, since, paginated);
            }
            case 6: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfSeventhKind(service, collection, since, paginated);
            }
            case 7: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfEighthKind(service, collection, since, paginated);
            }
            case 8: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfNinthKind(service, collection, since, paginated);
            }
            case 9: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfTenthKind(service, collection, since, paginated);
            }
            case 10: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfEleventhKind(service, collection, since, paginated);
            }
            case 11: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfTwelfthKind(service, collection, since, paginated);
            }
            // Catches every selector not listed above, so an unexpected value does not throw here
            // and builds the thirteenth kind instead.
            default: {
                FirestoreSyncService service = this.syncService;
                String collection = this.collectionName;
                long since = this.sinceTimestamp;
                return FirestoreSyncService.buildDownloadQueryOfThirteenthKind(service, collection, since, paginated);
            }
        }
    }
}
