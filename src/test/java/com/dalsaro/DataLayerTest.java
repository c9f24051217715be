package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalsaro.api.GetMerchant;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.subscription.EntitlementAccess;
import com.dalsaro.util.Constants;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The data layer on real SQLite, through DatabaseManager as the screens call it: rows stored as AddExpenseActivity and
 * the SMS parser store them, read back per month and category as ExpensesFragment and CashInFlowFragment read them; the
 * duplicate check of a bank message, the moves between the expense and transfer tables, and the next recurring bill.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context app;
    private DatabaseManager dm;

    @Before
    public void setUp() throws Exception {
        AppHost.backend();
        // The singleton keeps the first test's database helper; each test starts on its own fresh database.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = AppHost.app();
        dm = DatabaseManager.getDataBaseManager(app);
    }

    @Test
    public void monthAndCategoryTotalsAsTheScreensShowThem() throws Exception {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH), year = c.get(Calendar.YEAR);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        long monthStart = c.getTimeInMillis();
        long t = Math.max(monthStart + 1000, now - 3_600_000L);

        dm.insertDataIntoTransactionTable(expense("SWIGGY", "Food", 300, "HDFC", t));
        Transaction unseen = expense("ZOMATO", "Food", 200, "HDFC", t);
        unseen.setIsSeenByUser(false);
        dm.insertDataIntoTransactionTable(unseen);
        dm.insertDataIntoTransactionTable(expense("UBER", "Travel", 500, "HDFC", t));
        dm.insertDataIntoTransactionTable(expense("TEA STALL", "Food", 100, "Cash", t));
        Transaction reimbursable = expense("HOTEL", "Shopping", 1000, "HDFC", t);
        reimbursable.setReimbursable(1);
        dm.insertDataIntoTransactionTable(reimbursable);
        Transaction hidden = expense("GIFT", "Food", 400, "HDFC", t);
        hidden.setFilterOut(true);
        dm.insertDataIntoTransactionTable(hidden);
        Transaction cancelled = expense("OLA", "Travel", 250, "HDFC", t);
        cancelled.setIsCancelled(true);
        dm.insertDataIntoTransactionTable(cancelled);
        dm.insertDataIntoTransactionTable(expense("LATER", "Travel", 900, "HDFC", now + 3_600_000L));
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        last.set(Calendar.DAY_OF_MONTH, 10);
        int[] lastMonth = Utils.getUpdatedMonthYear(app, last.getTimeInMillis(), last.get(Calendar.MONTH), last.get(Calendar.YEAR));
        dm.insertDataIntoTransactionTable(expense("DMART", "Food", 700, "HDFC", last.getTimeInMillis()));

        dm.insertDataIntoTransferTable(transfer("SALARY", "INCOME", "INCOME", 5000, "HDFC", t));
        dm.insertDataIntoTransferTable(transfer("RENT", "TRANSFER", "TRANSFER", 800, "HDFC", t));
        dm.insertDataIntoCashInFlowTable(cash("ATM Withdrawal", "ATMWDL", 2000, t));
        dm.insertDataIntoCashInFlowTable(cash("Sold bike", "Cash Transfer Income", 300, t));
        dm.refreshGraphTable();

        // The category chart (ExpensesFragment): month rows of the graph table with their shares.
        assertEquals("{Cash In Hand=2200.0/67, Food=600.0/18, Travel=500.0/15}", graph(month, year));
        assertEquals("{Food=700.0/100}", graph(lastMonth[0], lastMonth[1]));
        // The header total: non-cash expenses plus the month's cash in hand, the same 3300 the chart adds up to.
        assertEquals(1000f, dm.fetchSumOfNonCashExpenses(app, month, year), 0.01f);
        assertEquals(2300f, dm.fetchSumOfCashInFlowPositivEntries(month, year), 0.01f);
        assertEquals(1100f, dm.fetchSumOfExpenseTable(app, month, year), 0.01f);
        assertEquals(5300f, dm.fetchIncome(month, year), 0.01f);
        assertEquals(1, dm.fetchUnSeenTransactionCount(month, year, false));
        // The budget's spending this month (cash left out while cash in hand is reported), and per category.
        assertEquals(1000f, dm.fetchSumOfMonthlyTransaction(app), 0.01f);
        assertEquals(600f, dm.fetchSumOfMonthlyTransaction(app, "Food"), 0.01f);
        // The cash screen (CashInFlowFragment) for the month.
        assertEquals(2300f, dm.fetchSumOfCashInFlow(month, year, false), 0.01f);
        assertEquals(100f, dm.fetchSumOfCashExpenses(month, year, false), 0.01f);
    }

    @Test
    public void theSameBankMessageIsStoredOnce() throws Exception {
        long time = daysAgo(3);
        String body = "Rs.450.00 debited from A/c XX1234 at SWIGGY. Avl Bal Rs.12,345.00";
        assertEquals(1, parsed(time, 450, body, "", 12345));
        assertEquals(0, parsed(time, 450, body, "", 12345));
        // A second purchase of the same amount a minute later leaves another balance: it is kept.
        assertEquals(1, parsed(time + 60_000L, 450, body.replace("12,345", "11,895"), "", 11895));
        // A message that quotes the reference of a stored one within a day is the same payment.
        Transaction withRef = parsedEntry(time + 7_200_000L, 99, "Txn ref 998877", "998877", -999);
        dm.insertDataIntoTransactionTable(withRef);
        assertTrue(dm.isTransactionExistInTable(app, time + 9_000_000L, 99.5f, "INR", "SWIGGY", "HDFC", "1234",
                "UPI ref 998877", "EXPENSE", "998877", 202, null, -999, false));
        assertFalse(dm.isTransactionExistInTable(app, time + 9_000_000L, 120, "INR", "SWIGGY", "HDFC", "1234",
                "UPI ref 445566", "EXPENSE", "445566", 202, null, -999, false));
        assertEquals(3, dm.getDatabaseHelper().getTransactionDao().countOf());

        // The same payment read from the e-mail inbox within half an hour is not stored again, neither as an
        // expense nor as a transfer; from another bank, or an hour later, it is.
        Transaction sms = dm.getDatabaseHelper().getTransactionDao().queryForEq("trxn_id", "998877").get(0);
        Transaction email = parsedEntry(sms.getTimeInMillis() + 600_000L, 99.03f, "Your card was charged", "", -999);
        email.setSource(8);
        assertEquals(sms.getId(), dm.insertDataIntoTransactionTable(email));
        Transaction otherBank = parsedEntry(sms.getTimeInMillis() + 600_000L, 99, "Your card was charged", "", -999);
        otherBank.setSource(8);
        otherBank.setBankName("ICICI");
        assertTrue(dm.insertDataIntoTransactionTable(otherBank) != sms.getId());
        Transaction later = parsedEntry(sms.getTimeInMillis() + 3_600_000L, 99, "Your card was charged", "", -999);
        later.setSource(8);
        assertTrue(dm.insertDataIntoTransactionTable(later) != sms.getId());
        assertEquals(5, dm.getDatabaseHelper().getTransactionDao().countOf());
        Transfers smsTransfer = transfer("NEFT", "TRANSFER", "TRANSFER", 5000, "HDFC", time);
        smsTransfer.setSource(6);
        smsTransfer.setTemplateId(303);
        dm.insertDataIntoTransferTable(smsTransfer);
        Transfers emailTransfer = transfer("NEFT", "TRANSFER", "TRANSFER", 5000, "hdfc ", time + 900_000L);
        emailTransfer.setSource(9);
        dm.insertDataIntoTransferTable(emailTransfer);
        assertEquals(1, dm.getDatabaseHelper().getTransfersDao().countOf());
    }

    @Test
    public void rowsMoveBetweenTheExpenseAndTransferTables() throws Exception {
        long time = daysAgo(5);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int[] my = Utils.getUpdatedMonthYear(app, time, c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        Transaction card = parsedEntry(time, 1500, "CRED CLUB payment", "", -999);
        card.setNote("CRED CLUB");
        dm.insertDataIntoTransactionTable(card);
        Transaction food = parsedEntry(time + 1000, 250, "SWIGGY order", "", -999);
        food.setNote("SWIGGY");
        dm.insertDataIntoTransactionTable(food);
        Transfers upi = transfer("AMAZON PAY", "TRANSFER", "TRANSFER", 700, "HDFC", time + 2000);
        dm.insertDataIntoTransferTable(upi);
        Transfers refund = transfer("FLIPKART", "INCOME", "INCOME", 120, "HDFC", time + 3000);
        dm.insertDataIntoTransferTable(refund);
        assertEquals(1750f, dm.fetchSumOfExpenseTable(app, my[0], my[1]), 0.01f);

        // At first launch the merchant service answers the standard names of the uncategorised expenses named and the
        // whole type-rule table (the note, the type the row has, the type it belongs to); GetMerchant moves the rows
        // by the rules, the transfer and the income too though their names were not sent, and keeps the rules.
        AppHost.online();
        boolean[] answered = new boolean[1];
        new GetMerchant(app, new ResponseListener() {
            public void onSuccess(int method) {
                answered[0] = true;
            }

            public void onError(String message) {
            }
        }, true).prepareApiRequest(new ArrayList<>(Arrays.asList("CRED CLUB")), "ParseSMS Retry");
        assertTrue(AppHost.waitFor(() -> answered[0], 10_000));
        assertEquals(3, dm.getDatabaseHelper().getTransactionTypesDao().countOf());

        Transfers moved = dm.getDatabaseHelper().getTransfersDao().queryForEq("note", "CRED CLUB").get(0);
        assertEquals(1500f, moved.getAmount(), 0.01f);
        assertEquals(my[0], moved.getCustomMonth());
        assertEquals(1, dm.getDatabaseHelper().getTransfersDao().countOf());
        Transaction fromTransfer = dm.getDatabaseHelper().getTransactionDao().queryForEq("note", "AMAZON PAY").get(0);
        assertEquals("EXPENSE", fromTransfer.getType());
        assertEquals(700f, fromTransfer.getAmount(), 0.01f);
        Transaction refunded = dm.getDatabaseHelper().getTransactionDao().queryForEq("note", "FLIPKART").get(0);
        assertEquals("REFUND", refunded.getType());
        assertEquals(-120f, refunded.getCurrencyNeutralAmount(), 0.01f);
        // SWIGGY stays an expense; the month's spending is now 250 + 700 - 120.
        assertEquals(830f, dm.fetchSumOfExpenseTable(app, my[0], my[1]), 0.01f);

        // "Not an expense" on one row (PhoneBootReceiver, bill payments): the row is copied into the transfers
        // with the move recorded, and the caller deletes the expense.
        Transaction swiggy = dm.getDatabaseHelper().getTransactionDao().queryForEq("note", "SWIGGY").get(0);
        dm.moveTransactionToTransferTable(swiggy, "Paid to friend", "TRANSFER", "Merchant", "TRANSFER", 0, swiggy.getTimeInMillis(), -1);
        dm.getDatabaseHelper().getTransactionDao().delete(swiggy);
        Transfers copied = dm.getDatabaseHelper().getTransfersDao().queryForEq("note", "SWIGGY").get(0);
        assertEquals(250f, copied.getAmount(), 0.01f);
        assertEquals(swiggy.getTimeInMillis(), copied.getTimeInMillis());
        assertEquals("SWIGGY order, Paid to friend", copied.getMerchantDetails());
        assertTrue(copied.getHops().startsWith("MV-EX-to-TR-ExID-" + swiggy.getId() + ", "));
        assertEquals(580f, dm.fetchSumOfExpenseTable(app, my[0], my[1]), 0.01f);
    }

    @Test
    public void onlyAnAuthorisedUserGetsTheNextRecurringBill() throws Exception {
        // A monthly bill added with a due date two months back (AddBillFragment): copies follow until one is due.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, -2);
        due.set(Calendar.DAY_OF_MONTH, 10);
        Bills bill = bill(due.getTimeInMillis());
        dm.insertDataInToBillsTable(bill);
        assertNull("no trial started yet", dm.addNextRecurringBill(bill.getId()));
        assertEquals(1, dm.getDatabaseHelper().getBillDao().countOf());

        EntitlementAccess.applyLocalTrialAuthorisation(app, true);
        DataHolder.getInstance().getPreferences(app).edit().putLong("trialDays", Constants.TRIAL_WINDOW_45_DAYS).commit();
        Bills next = bill;
        int added = 0;
        while (next != null && next.getBillDueTimeInMillis() < System.currentTimeMillis()) {
            next = dm.addNextRecurringBill(next.getId());
            added++;
        }
        assertTrue(next != null && next.getBillDueTimeInMillis() >= System.currentTimeMillis());
        List<Bills> series = dm.getDatabaseHelper().getBillDao().queryBuilder().orderBy("bill_due_time_in_millis", true).query();
        assertEquals(added + 1, series.size());
        for (int i = 1; i < series.size(); i++) {
            Calendar expected = Calendar.getInstance();
            expected.setTimeInMillis(series.get(i - 1).getBillDueTimeInMillis());
            expected.add(Calendar.MONTH, 1);
            assertEquals(expected.getTimeInMillis(), series.get(i).getBillDueTimeInMillis());
            assertEquals(0, series.get(i).getBillStatus());
            assertEquals(series.get(i).getBillDueTimeInMillis() - 10 * 86_400_000L, series.get(i).getBillGenerateTimeInMillis(), 3_600_000L);
        }
        // A series that already has a later bill gets no second one.
        assertNull(dm.addNextRecurringBill(bill.getId()));

        // Once the trial has run out, no more bills are generated.
        DataHolder.getInstance().getPreferences(app).edit()
                .putLong("activationDate", System.currentTimeMillis() - 46 * 86_400_000L).commit();
        assertNull(dm.addNextRecurringBill(next.getId()));
        assertEquals(added + 1, dm.getDatabaseHelper().getBillDao().countOf());
    }

    // ---------------------------------------------------------------- rows as the app builds them

    private static long daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A manual expense as AddExpenseActivity.addDataToTransactionTable builds it. */
    private Transaction expense(String note, String category, float amount, String bank, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        Transaction t = new Transaction();
        t.setAmount(amount);
        t.setCurrencyNeutralAmount(amount);
        t.setType("EXPENSE");
        t.setCurrency("INR");
        t.setAccount("1234");
        t.setCategory(category);
        t.setNote(note);
        t.setTimeInMillis(time);
        t.setSmsTimeStamp(time);
        t.setMonth(c.get(Calendar.MONTH));
        t.setYear(c.get(Calendar.YEAR));
        t.setBankName(bank);
        t.setIsSeenByUser(true);
        t.setIsCreatedByUser(true);
        t.setIsUserDefinedMapping(true);
        t.setHops("MNL");
        int[] my = Utils.getUpdatedMonthYear(app, time, c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        t.setCustomMonth(my[0]);
        t.setCustomYear(my[1]);
        return t;
    }

    private Transfers transfer(String note, String type, String category, float amount, String bank, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        Transfers t = new Transfers();
        t.setNote(note);
        t.setType(type);
        t.setCategory(category);
        t.setAmount(amount);
        t.setCurrencyNeutralAmount(amount);
        t.setCurrency("INR");
        t.setBankName(bank);
        t.setAccount("1234");
        t.setTimeInMillis(time);
        t.setSmsTimeStamp(time);
        t.setMonth(c.get(Calendar.MONTH));
        t.setYear(c.get(Calendar.YEAR));
        int[] my = Utils.getUpdatedMonthYear(app, time, c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        t.setCustomMonth(my[0]);
        t.setCustomYear(my[1]);
        t.setIsSeenByUser(true);
        return t;
    }

    /** A cash entry as AddExpenseActivity.addDataToCIHTable builds it. */
    private CashInFlow cash(String ref, String type, float amount, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        CashInFlow cash = new CashInFlow();
        cash.setAtmRef(ref);
        cash.setType(type);
        cash.setAmount(amount);
        cash.setCurrencyNeutralAmount(amount);
        cash.setCurrency("INR");
        cash.setBankName("HDFC");
        cash.setTimeInMillis(time);
        cash.setSmsTimeStamp(time);
        cash.setMonth(c.get(Calendar.MONTH));
        cash.setYear(c.get(Calendar.YEAR));
        int[] my = Utils.getUpdatedMonthYear(app, time, c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        cash.setCustomMonth(my[0]);
        cash.setCustomYear(my[1]);
        cash.setIsSeenByUser(true);
        cash.setIsCreatedByUser(true);
        cash.setHops("MNL");
        return cash;
    }

    /** A bank-message expense as ParseSMS builds it through createTransactionEntry. */
    private Transaction parsedEntry(long time, float amount, String body, String reference, float balance) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        Transaction t = dm.createTransactionEntry("SWIGGY", "date", "HDFC", "1234", "Misc", time, "INR", time, "MON", amount,
                c.get(Calendar.MONTH), c.get(Calendar.YEAR), 101, "EXPENSE", body, "", reference, "", "", balance, amount,
                false, 7, false);
        t.setSource(6);
        return t;
    }

    /** ParseSMS's expense step: 1 when the message was stored, 0 when it was already there. */
    private int parsed(long time, float amount, String body, String reference, float balance) {
        Transaction t = parsedEntry(time, amount, body, reference, balance);
        if (dm.isTransactionExistInTable(app, time, amount, "INR", "SWIGGY", "HDFC", "1234", body, "EXPENSE", reference, 101,
                t, balance, false)) {
            return 0;
        }
        return dm.insertDataIntoTransactionTable(t) > 0 ? 1 : 0;
    }

    private static Bills bill(long due) {
        Bills bill = new Bills();
        bill.setBillerName("BROADBAND");
        bill.setAmountDue(999);
        bill.setCurrency("INR");
        bill.setBillDueTimeInMillis(due);
        bill.setBillGenerateTimeInMillis(due - 10 * 86_400_000L);
        bill.setRecurringId(System.currentTimeMillis());
        bill.setTemplateIdBill(987654327);
        bill.setType("BILL");
        bill.setHops("MNL");
        return bill;
    }

    /** The month's rows of the graph table as ExpensesFragment reads them: category=amount/percent. */
    private String graph(int month, int year) throws Exception {
        QueryBuilder<GraphModel, Integer> qb = dm.getDatabaseHelper().getGraphModelDao().queryBuilder();
        qb.where().eq("month", month).and().eq("year", year);
        qb.orderBy("category", true);
        StringBuilder sb = new StringBuilder("{");
        for (GraphModel g : qb.query()) {
            sb.append(sb.length() > 1 ? ", " : "").append(g.getCategory()).append('=').append(g.getAmount()).append('/').append(g.getPercentage());
        }
        return sb.append('}').toString();
    }
}
