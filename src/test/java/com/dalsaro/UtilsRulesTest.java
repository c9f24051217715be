package com.dalsaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.EntitlementAccess;
import com.dalsaro.util.Constants;
import com.dalsaro.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

/** The rules of com.dalsaro.util.Utils that the screens and jobs rest on, each checked as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    private static final long DAY = 86_400_000L;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = AppHost.app();
        prefs = DataHolder.getInstance().getPreferences(app);
    }

    @Test
    public void reportMonthFollowsTheMonthStartDay() {
        // Start day 1: the calendar month.
        assertArrayEquals(new int[]{0, 2024}, monthOf(2024, 0, 1));
        // Start day 5: a period runs from the 5th and carries the name of the month it starts in.
        setStartDay(5);
        assertArrayEquals(new int[]{11, 2023}, monthOf(2024, 0, 4));
        assertArrayEquals(new int[]{0, 2024}, monthOf(2024, 0, 5));
        // Start day 25: a period ends on the 24th of the month it is named after.
        setStartDay(25);
        assertArrayEquals(new int[]{11, 2023}, monthOf(2023, 11, 24));
        assertArrayEquals(new int[]{0, 2024}, monthOf(2023, 11, 25));
        // CashInFlowFragment refreshes the unknown income of the report month it shows, with no time.
        for (int start : new int[]{5, 25}) {
            setStartDay(start);
            assertArrayEquals(new int[]{3, 2024}, Utils.getUpdatedMonthYear(app, 0, 3, 2024));
        }
        // AddExpenseActivity dates an entry for an earlier report month on the last day of that period (its
        // own reckoning, with a lenient Calendar); the entry must land in the month asked for, the next second
        // in the month after.
        for (int start : new int[]{2, 10, 15, 16, 20, 28}) {
            setStartDay(start);
            for (int month = 0; month < 12; month++) {
                Calendar end = Calendar.getInstance();
                end.clear();
                end.set(Calendar.YEAR, 2023);
                end.set(Calendar.MONTH, start <= 15 ? month + 1 : month);
                end.set(Calendar.DATE, start);
                end.add(Calendar.DAY_OF_YEAR, -1);
                end.set(Calendar.HOUR_OF_DAY, 23);
                end.set(Calendar.MINUTE, 59);
                end.set(Calendar.SECOND, 59);
                String at = "start " + start + ", " + end.getTime();
                assertArrayEquals(at, new int[]{month, 2023}, Utils.getUpdatedMonthYear(app, end.getTimeInMillis(),
                        end.get(Calendar.MONTH), end.get(Calendar.YEAR)));
                end.add(Calendar.SECOND, 1);
                assertArrayEquals(at, new int[]{(month + 1) % 12, month == 11 ? 2024 : 2023}, Utils.getUpdatedMonthYear(app,
                        end.getTimeInMillis(), end.get(Calendar.MONTH), end.get(Calendar.YEAR)));
            }
        }
        // The budget screen's "day N" counts from the first day of the period.
        setStartDay(25);
        assertEquals(1, Utils.getAdjustedDayOfMonth(app, date(2023, 0, 25)));
        assertEquals(3, Utils.getAdjustedDayOfMonth(app, date(2023, 0, 27)));
        assertEquals(31, Utils.getAdjustedDayOfMonth(app, date(2023, 1, 24)));
        // The month pickers' entries ("Dec 2023") are read back to a month index.
        for (int month = 0; month < 12; month++) {
            assertEquals(month, Utils.getMonthIndex((Utils.getMonth(month) + " 2023").split(" ")[0]));
        }
    }

    @Test
    public void amountsAreGroupedPerCurrency() {
        assertEquals("1,23,456.50", Utils.getAmountFormatted(app, 123456.5f, "INR"));
        assertEquals("1,23,45,678.00", Utils.getAmountFormatted(app, 12345678f, "INR"));
        assertEquals("123,456.50", Utils.getAmountFormatted(app, 123456.5f, "USD"));
        assertEquals("12,345,678.00", Utils.getAmountFormatted(app, 12345678f, "AED"));
        assertEquals("999.00", Utils.getAmountFormatted(app, 999f, "INR"));
        assertEquals("-1,234.50", Utils.getAmountFormatted(app, -1234.5f, "INR"));
        // What the amount pickers show is read back to the same amount.
        assertEquals(123456.5f, Utils.parseAmountForPicker("₹" + Utils.getAmountFormatted(app, 123456.5f, "INR")), 0.001f);
        // Short forms in the base currency: lakhs and crores for INR, thousands and millions otherwise.
        assertEquals("₹1.5L", Utils.formatAmountShortForm(app, 150000f));
        assertEquals("₹2.5Cr", Utils.formatAmountShortForm(app, 25000000f));
        prefs.edit().putString("currency", "USD").commit();
        assertEquals("$150K", Utils.formatAmountShortForm(app, 150000f));
        assertEquals("$2.5M", Utils.formatAmountShortForm(app, 2500000f));
    }

    @Test
    public void theTrialEndsTrialDaysAfterActivation() {
        assertFalse("no trial before first launch", Utils.isUserAuthorised(app));
        EntitlementAccess.applyLocalTrialAuthorisation(app, true);
        prefs.edit().putLong("trialDays", Constants.TRIAL_WINDOW_5_DAYS).commit();
        assertTrue(Utils.isUserAuthorised(app));
        activatedAgo(5 * DAY - 60_000L);
        assertTrue(Utils.isUserAuthorised(app));
        Utils.updateAuthorization(app);
        assertTrue(prefs.getBoolean("isAuthorisedUser", false));
        assertEquals(1, prefs.getInt("SUBSCRIPTION_DUE", -1));
        activatedAgo(5 * DAY + 60_000L);
        assertFalse(Utils.isUserAuthorised(app));
        // A larger stored trial never stretches the window past the longest trial.
        prefs.edit().putLong("trialDays", 1000).commit();
        activatedAgo((Constants.TRIAL_WINDOW_45_DAYS + 1) * DAY);
        assertFalse(Utils.isUserAuthorised(app));
        // The daily check withdraws the expired trial; moving the activation date later does not bring it back.
        Utils.updateAuthorization(app);
        assertFalse(prefs.getBoolean("isAuthorisedUser", true));
        assertEquals(0, prefs.getInt("SUBSCRIPTION_DUE", -1));
        activatedAgo(0);
        assertFalse(Utils.isUserAuthorised(app));
        // A purchase recorded as Play purchase handling records it authorises whatever the trial says.
        prefs.edit().putBoolean("isSubscribedUser", true).putBoolean("isAuthorisedUser", true)
                .putLong("activationDate", System.currentTimeMillis() - 400 * DAY).commit();
        Utils.updateAuthorization(app);
        assertTrue(Utils.isUserAuthorised(app));
    }

    @Test
    public void hashtagsAreParsedAndMerged() {
        // The tags column holds the hashtags of the merchant details: lower case, once each.
        assertEquals("food,trip", Utils.extractTagsCsv("Dinner #Food with #trip #food"));
        assertEquals("Dinner with friends", Utils.removeHashTags("Dinner #food with friends #trip"));
        // TransactionListActivity merges the tags picked in its dialog into a row's tags.
        assertEquals("food,trip,office", Utils.mergeTagsCsv("food,trip", Utils.extractTagsCsv("#Trip #office ")));
        assertEquals("food,subscription", Utils.addHashTagToTags("food", "#Subscription"));
        assertEquals("food", Utils.removeHashTagFromTags("food,subscription", "#subscription"));
        assertEquals("food", Utils.normalizeHashTagValue(" #Food "));
        assertTrue(Utils.hasHashTag("food,subscription", "#subscription"));
        assertFalse(Utils.hasHashTag("food,subscriptions", "#subscription"));
        assertEquals(Arrays.asList("#food", "#trip"), Utils.getHashTagListFromTags("food,trip"));
        assertEquals("#food #trip", Utils.tagsCsvToHashTagText("food,trip"));
        // Hashtags hidden from reports are kept as HomeActivity writes them: "#business#trip".
        prefs.edit().putString("filtered_hash_tags", "#business#trip").commit();
        assertTrue(Utils.isFilteredHashTag(app, "food,business"));
        assertFalse(Utils.isFilteredHashTag(app, "food,businesses"));
    }

    @Test
    public void rowsConvertBetweenExpenseTransferAndCash() throws Exception {
        DatabaseManager dm = DatabaseManager.getDataBaseManager(app);
        Transaction expense = new Transaction();
        expense.setNote("CRED CLUB");
        expense.setType("EXPENSE");
        expense.setAmount(1500);
        expense.setCurrencyNeutralAmount(1500);
        expense.setBankName("HDFC");
        expense.setAccount("1234");
        expense.setTimeInMillis(1_700_000_000_000L);
        expense.setCustomMonth(10);
        expense.setCustomYear(2023);
        expense.setTags("card");
        expense.setHops("PS:EXPENSE");
        dm.insertDataIntoTransactionTable(expense);

        // An expense that turns out to be a transfer becomes a new transfer row with its amounts, time and month.
        Transfers transfer = Utils.convertExpenseToTransfer(expense, "TYPEMV:CRED");
        assertEquals(0, transfer.getId());
        assertEquals(1500f, transfer.getAmount(), 0f);
        assertEquals(expense.getTimeInMillis(), transfer.getTimeInMillis());
        assertEquals(10, transfer.getCustomMonth());
        assertEquals("card", transfer.getTags());
        assertEquals("TYPEMV:CRED, PS:EXPENSE", transfer.getHops());
        dm.insertDataIntoTransferTable(transfer);
        assertTrue(transfer.getId() > 0);

        // A credit moved to the expenses: a new expense of the absolute amount; a transfer category is not kept.
        transfer.setAmount(-1500);
        Transaction back = Utils.convertTransferToExpense(transfer, "TYPEMV");
        assertEquals(0, back.getId());
        assertEquals("EXPENSE", back.getType());
        assertEquals("Misc", back.getCategory());
        assertEquals(1500f, back.getAmount(), 0f);
        assertEquals(-1, back.getMappedTrxnID());

        // The cash side of a transfer into cash (AddExpenseActivity's cash entries) points back at the transfer.
        transfer.setType("WALLET TRANSFER IN");
        transfer.setAmount(-300);
        transfer.setCurrencyNeutralAmount(-300);
        dm.addTransferInCIH(dm, transfer);
        CashInFlow cash = dm.getDatabaseHelper().getCashInFlowDao().queryForAll().get(0);
        assertEquals(300f, cash.getAmount(), 0f);
        assertEquals("Cash", cash.getBankName());
        assertEquals("" + transfer.getId(), cash.getTrxn_id());
        assertEquals(10, cash.getCustomMonth());

        // The detail screens open a transfer or cash row by id as a Transaction of the same id.
        Transaction shown = Utils.convertTransferToTransaction(dm, transfer.getId());
        assertEquals(transfer.getId(), shown.getId());
        assertEquals("CRED CLUB", shown.getNote());
        Transaction cashShown = Utils.convertCIHToTransaction(dm, cash.getId());
        assertEquals(cash.getId(), cashShown.getId());
        assertEquals("Cash In Hand", cashShown.getCategory());
        assertEquals("CRED CLUB", cashShown.getNote());
        assertNull(Utils.convertCIHToTransaction(dm, cash.getId() + 100));
        assertEquals("Cash In Hand", Utils.convertCIHListToTrannsfers(Arrays.asList(cash)).get(0).getCategory());
    }

    private void setStartDay(int day) {
        prefs.edit().putInt("monthStartDay", day).commit();
    }

    private void activatedAgo(long millis) {
        prefs.edit().putLong("activationDate", System.currentTimeMillis() - millis).commit();
    }

    private static Calendar date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 12, 0);
        return c;
    }

    private int[] monthOf(int year, int month, int day) {
        Calendar c = date(year, month, day);
        return Utils.getUpdatedMonthYear(app, c.getTimeInMillis(), month, year);
    }
}
