package androidx.constraintlayout.core.parser;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.j256.ormlite.stmt.QueryBuilder;

/** The app's own outlined query and error-report helpers (not part of the constraintlayout library). */
public final class QueryHelper {
    private QueryHelper() {
    }

    public static QueryBuilder<Transaction, Integer> transactionQueryBuilder(DatabaseManager dm) {
        return a_2.d(dm);
    }

    /** Sends the message prefix followed by the exception to the server log. */
    public static void logError(Exception e, StringBuilder message, UpdateServerFlags flags) {
        flags.prepareApiRequest(message.append(e).toString());
    }
}
