package com.dalsaro.util;

import android.content.Context;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;

import java.sql.SQLException;

/** Bills that the budget screen can count as spent. */
public final class BudgetBillsCalculator {
    private BudgetBillsCalculator() {
    }

    /**
     * Amount still due on upcoming, due and overdue bills whose due date falls before the current
     * month ends. Credit card, EMI, SIP and loan bills are not spending and are left out.
     */
    public static float getUnpaidBillsAmountDueByMonthEnd(Context context, DatabaseManager databaseManager) {
        long monthEnd = BudgetTrendCalculator.periodStart(context, -1).getTimeInMillis() - 1;
        float total = 0f;
        try {
            for (Bills bill : databaseManager.getDatabaseHelper().getBillDao().queryBuilder().where()
                    .in("bill_status", 0, 1, 2).and().le("bill_due_time_in_millis", monthEnd).and().eq("fo", false).query()) {
                String type = bill.getAccountType() == null ? "" : bill.getAccountType();
                if (!type.equalsIgnoreCase("Credit Card") && !isInstalmentType(type, "EMI", "LOAN", "SIP")) {
                    total += bill.getAmountDue();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return total;
    }

    public static boolean hasEmiOrLoanPaymentTransactions(DatabaseManager databaseManager) {
        return hasBillsOfType(databaseManager, "EMI", "LOAN");
    }

    public static boolean hasSipPaymentTransactions(DatabaseManager databaseManager) {
        return hasBillsOfType(databaseManager, "SIP");
    }

    /** EMI, loan and SIP payments are tracked as bills of that account type. */
    private static boolean hasBillsOfType(DatabaseManager databaseManager, String... types) {
        try {
            for (Bills bill : databaseManager.getDatabaseHelper().getBillDao().queryForAll()) {
                if (isInstalmentType(bill.getAccountType(), types)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isInstalmentType(String accountType, String... types) {
        for (String type : types) {
            if (type.equalsIgnoreCase(accountType)) {
                return true;
            }
        }
        return false;
    }
}
