package androidx.constraintlayout.core.parser;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Calendar;

/** The app's own outlined DatabaseManager helpers (not part of the constraintlayout library). */
public final class QueryHelper {
    private QueryHelper() {
    }

    // A DAO that cannot be had is a failure the callers do not catch.
    public static QueryBuilder<Transaction, Integer> transactionQueryBuilder(DatabaseManager dm) {
        try {
            return dm.getDatabaseHelper().getTransactionDao().queryBuilder();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static QueryBuilder<CashInFlow, Integer> cashInFlowQueryBuilder(DatabaseManager dm) {
        try {
            return dm.getDatabaseHelper().getCashInFlowDao().queryBuilder();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static QueryBuilder<Transfers, Integer> transfersQueryBuilder(DatabaseManager dm) {
        try {
            return dm.getDatabaseHelper().getTransfersDao().queryBuilder();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static QueryBuilder<Bills, Integer> billsQueryBuilder(DatabaseManager dm) {
        try {
            return dm.getDatabaseHelper().getBillDao().queryBuilder();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets two calendar fields and returns the resulting time in millis. */
    public static long timeInMillisWith(Calendar calendar, int field1, int value1, int field2, int value2) {
        calendar.set(field1, value1);
        calendar.set(field2, value2);
        return calendar.getTimeInMillis();
    }

    /** Sends the message prefix followed by the exception to the server log. */
    public static void logError(Exception e, StringBuilder message, UpdateServerFlags flags) {
        flags.prepareApiRequest(message.append(e).toString());
    }
}
