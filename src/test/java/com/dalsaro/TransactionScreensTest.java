/*
 * Robolectric tests that drive the transaction screens through the UI the way a user reaches them.
 * setUp runs first launch to get the Home intent, then stores two manual expenses straight through
 * DatabaseManager and keeps their row ids. Each test relaunches Home and taps "View all" to reach
 * the list. It finds rows by their visible text inside the row container and taps them to reach
 * the details pager, which is matched by its transId argument. Tests then check both what the
 * screen shows and what the database holds. The shared idle() helper is called after each UI step,
 * and slower work such as the CSV export and the trend chart is polled with waitFor.
 */
package com.dalsaro;

import static com.dalsaro.AddTransactionTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.adapter.AllExpensesAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.CashInFlowFragment;
import com.dalsaro.fragments.TransactionOverviewDetailFragment;
import com.dalsaro.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The all-transactions list, the details pager, the EMI split and cash in hand, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class TransactionScreensTest {
    /**
     * Fetched only after first launch; every test reads and writes rows through this instance.
     */
    private DatabaseManager db;
    /**
     * The intent that first launch ends on; openList and the cash test relaunch Home from it.
     */
    private Intent home;
    /**
     * Row ids returned on insert, used with getTransaction to check whether a row still exists.
     */
    private int swiggy;
    private int amazon;

    @Before
    public void setUp() throws Exception {
        AddTransactionTest.resetSingletons();
        AppHost.backend();
        // The callback ignores each first-launch screen; a null result means Home was never
        // reached.
        home = AppHost.firstLaunch((a, t) -> { });
        assertNotNull("first launch reaches home", home);
        db = DatabaseManager.getDataBaseManager(AppHost.app());
        // The two expenses are dated one and two minutes before now.
        long now = System.currentTimeMillis();
        swiggy = expense("Swiggy Order", 450, now - 60_000);
        amazon = expense("Amazon Books", 1200, now - 120_000);
    }

    /** A manual bank expense, stored through DatabaseManager as the add screen builds it. */
    private int expense(String note, float amount, long millis) {
        // The same millis feeds the formatted date, both time arguments, and Calendar's month and
        // year; MONTH is zero-based, so March is passed as 2.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(c.getTime());
        // The amount is passed twice; the fixed arguments build a manual HDFC account 1234
        // Shopping expense.
        Transaction t = db.createTransactionEntry(note, date, "HDFC", "1234", "Shopping", millis, "INR", millis, "MON",
                amount, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, "EXPENSE", "", "", "", "", "", -999, amount, true, -1, false);
        // Set after the entry is built and before the insert, so the stored row carries both
        // flags.
        t.setIsCreatedByUser(true);
        t.setHops("MNL");
        // The returned int is the row id that the tests later pass to getTransaction.
        return db.insertDataIntoTransactionTable(t);
    }

    @Test
    public void listShowsMonthSearchesAndBulkDeletes() throws Exception {
        // A 99 bill dated a month back makes the All Months total 450 + 1200 + 99 = 1,749;
        // narrowed to this month it drops to 1,650.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        expense("Old Bill", 99, last.getTimeInMillis());
        FragmentActivity list = openList();
        String text = shown(list);
        assertTrue(text, text.contains("Swiggy Order") && text.contains("Amazon Books") && text.contains("₹1,749"));
        // the month picker narrows the list to this month, without last month's bill
        Spinner month = list.findViewById(R.id.month_spinner_for_all_transactions);
        // All Months, then this month and the five before it: the oldest entry is only last month's
        assertEquals(7, month.getCount());
        // Index 0 is All Months, so index 1 is this month; its label ending in the current year
        // confirms that.
        month.setSelection(1);
        idle();
        text = shown(list);
        assertTrue(text, month.getSelectedItem().toString().endsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertTrue(text, text.contains("Swiggy Order") && text.contains("Amazon Books") && !text.contains("Old Bill"));
        assertTrue(text, text.contains("₹1,650") && !text.contains("₹1,749"));

        // The search box is the action view of the toolbar's search item, so it is reached through
        // the menu rather than by view id.
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The lower-case query still matches "Swiggy Order", and the total follows the filter down
        // to 450.
        search.setQuery("swiggy", false);
        idle();
        text = shown(list);
        assertTrue(text, text.contains("Swiggy Order") && text.contains("Total ₹450"));
        assertFalse(text, text.contains("Amazon Books"));
        // Clearing the query brings Amazon Books back so the bulk steps below can find its row.
        search.setQuery("", false);
        idle();

        // a long press selects the row in bulk mode; the menu's delete removes it
        row(list, "Amazon Books").performLongClick();
        // The long press enters bulk mode with that row selected. The menu's delete opens a
        // confirm dialog, and only its delete_button removes the row.
        idle();
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_delete, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_button).performClick();
        idle();
        // Checking both ids shows that only the selected row was deleted.
        assertNull(db.getTransaction(list, amazon));
        assertNotNull(db.getTransaction(list, swiggy));
        text = shown(list);
        assertTrue(text, text.contains("Swiggy Order") && !text.contains("Amazon Books"));

        // a cashback attached from its details to an expense is listed once, beside a cash-in-hand row of the same id
        db.insertDataInToCashInFlowTable(500, "ATM Withdrawal", "ATMWDL", Calendar.getInstance(), "HDFC");
        // The first cash-in-flow row gets the same id as the Swiggy expense, so the list's one-row
        // check below also covers a clash of ids across the two tables.
        assertEquals(swiggy, db.getDatabaseHelper().getCashInFlowDao().queryForAll().get(0).getId());
        // Stored as a -50 expense and then retyped to CASHBACK through the DAO, skipping the add
        // screen.
        Transaction cashback = db.getTransaction(list, expense("Swiggy Cashback", -50, System.currentTimeMillis() - 30_000));
        cashback.setType("CASHBACK");
        db.getDatabaseHelper().getTransactionDao().update(cashback);
        // A new list is opened so it loads the retyped row.
        list = openList();
        openDetails(list, "Swiggy Cashback", cashback.getId()).findViewById(R.id.cashBackAttachedEntryButton).performClick();
        idle();
        // The attach dialog has its own window, so its rows are searched from that window's decor
        // view, not the activity's.
        View attach = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("attach_cbre_to_expense"))
                .requireDialog().getWindow().getDecorView();
        findRow(attach, "Swiggy Order").performClick();
        attach.findViewById(R.id.attach_cbre_attach).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The link is stored on the cashback row as the expense's id.
        assertEquals(swiggy, db.getTransaction(list, cashback.getId()).getMappedTrxnID());
        RecyclerView rows = openList().findViewById(R.id.all_expense_recycler_view);
        // Counting the adapter's items rather than the shown text catches a duplicate row even
        // when it is scrolled out of view.
        assertEquals(1, ((AllExpensesAdapter) rows.getAdapter()).transactionArrayList.stream()
                .filter(t -> t.getNote().equals("Swiggy Cashback")).count());

        // a subscriber's CSV export of the month lists the pair once each
        AppServicesTest.playPurchaseRecorded();
        list = openList();
        shadowOf(list).clickMenuItem(R.id.action_export);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
        // The export is written in the background, so the file is polled for up to 10 s until the
        // cashback line appears.
        File csv = new File(list.getFilesDir(), "DalsaRo_Statement.csv");
        String[] statement = {""};
        assertTrue(AppHost.waitFor(() -> (statement[0] = csv.exists() ? read(csv) : "").contains("Swiggy Cashback"), 10_000));
        // split with limit -1 gives occurrences + 1 pieces, so 2 means the note appears exactly
        // once.
        assertEquals(statement[0], 2, statement[0].split("Swiggy Order", -1).length);
        assertEquals(statement[0], 2, statement[0].split("Swiggy Cashback", -1).length);

        // DETACH on the expense's page unlinks both rows; the list takes its second tap ever as a long press
        row(listScrolledToEnd(), "Swiggy Order").performClick();
        list = listScrolledToEnd();
        openDetails(list, "Swiggy Order", swiggy).findViewById(R.id.crossButton).performClick();
        idle();
        // After the confirm, both rows read -1, the value that means no link.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(-1, db.getTransaction(list, swiggy).getMappedTrxnID());
        assertEquals(-1, db.getTransaction(list, cashback.getId()).getMappedTrxnID());

        // a note with a quote has its trend; a tag added to every row keeps a row hidden by its own tag
        // from hiding the rows after it
        DataHolder.getInstance().getPreferences(list).edit().putString("filtered_hash_tags", "#hidden").commit();
        Transaction gift = db.getTransaction(list, expense("Mom's Gift", 70, System.currentTimeMillis()));
        gift.setMerchantDetails("#hidden ");
        gift.setTags("hidden");
        db.getDatabaseHelper().getTransactionDao().update(gift);
        list = openList();
        row(list, "Mom's Gift").performLongClick();
        idle();
        ((CheckBox) list.findViewById(R.id.bulkChkbox)).setChecked(true);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_trend, 0);
        idle();
        DialogFragment trend = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("transactionLineChartDialog");
        String[] title = {""};
        // The chart dialog fills in later, so its text is polled for the upper-cased note and
        // amount for up to 5 s.
        boolean trendShown = AppHost.waitFor(() -> (title[0] = AppHost.visibleText(trend.requireDialog().getWindow().getDecorView())).contains("MOM'S GIFT - ₹70"), 5_000);
        assertTrue(title[0], trendShown);
        trend.dismiss();
        idle();
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_hashtag, 0);
        idle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customTag)).setText("trip");
        ShadowDialog.getLatestDialog().findViewById(R.id.addButton).performClick();
        idle();
        assertTrue(db.getTransaction(list, swiggy).getTags().contains("trip"));
        // Swiggy gains the tag but stays visible even though the gift in the same batch is hidden
        // by its own tag.
        assertFalse(db.getTransaction(list, swiggy).isFilterOut());
    }

    @Test
    public void detailsPagerEditsAndDeletesTheTransaction() throws Exception {
        FragmentActivity list = openList();
        View page = openDetails(list, "Swiggy Order", swiggy);
        String text = shown(list);
        assertTrue(text, text.contains("Swiggy Order") && text.contains("450"));

        // Edit is checked only by the intent it starts, a target of AddExpenseActivity carrying
        // this row's id; that activity is not launched.
        page.findViewById(R.id.btn_edit).performClick();
        Intent edit = AppHost.nextInApp();
        assertEquals(AddExpenseActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(swiggy, edit.getIntExtra("transactionId", -1));

        // Delete on the same page also needs the dialog's delete_button before the row is gone.
        page.findViewById(R.id.btn_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_button).performClick();
        idle();
        assertNull(db.getTransaction(list, swiggy));
        assertNotNull(db.getTransaction(list, amazon));
    }

    @Test
    public void emiSplitStoresTheInstalments() throws Exception {
        FragmentActivity list = openList();
        openDetails(list, "Amazon Books", amazon).findViewById(R.id.emiImage).performClick();
        idle();
        // The split screen is a fragment tagged convert_to_emi, and its controls are clicked in
        // its own view.
        View split = list.getSupportFragmentManager().findFragmentByTag("convert_to_emi").getView();
        // instalments built before switching to a group split are dropped: saving asks for a number
        split.findViewById(R.id.emiCB).performClick();
        split.findViewById(R.id.three_month).performClick();
        split.findViewById(R.id.groupCB).performClick();
        split.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Select a number before proceeding", ShadowToast.getTextOfLatestToast());
        // The failed save leaves the original expense in place.
        assertNotNull(db.getTransaction(list, amazon));
        split.findViewById(R.id.emiCB).performClick();
        split.findViewById(R.id.three_month).performClick();
        split.findViewById(R.id.save).performClick();
        idle();
        // A successful save replaces the expense with its instalments.
        assertNull(db.getTransaction(list, amazon));
        // Ordered by time so index i is instalment i + 1.
        List<Transaction> parts = db.getDatabaseHelper().getTransactionDao().queryBuilder()
                .orderBy("time_in_millis", true).where().like("note", "Amazon Books # EMI %").query();
        assertEquals(3, parts.size());
        Calendar first = Calendar.getInstance();
        for (int i = 0; i < 3; i++) {
            // 1200 over three months gives 400 each.
            assertEquals(400f, parts.get(i).getAmount(), 0.01f);
            assertEquals("Amazon Books # EMI " + (i + 1) + "/3", parts.get(i).getNote());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(parts.get(i).getTimeInMillis());
            if (i == 0) {
                first = at;
            } else {
                // Each instalment falls i months after the first; % 12 covers a year wrap, e.g.
                // November (10) + 2 gives January (0).
                assertEquals((first.get(Calendar.MONTH) + i) % 12, at.get(Calendar.MONTH));
            }
        }
    }

    @Test
    public void cashInHandShowsEntryAndCarriesBalanceForward() throws Exception {
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // Day 10 at noon of last month, so the withdrawal and the spend share one month.
        last.set(Calendar.DAY_OF_MONTH, 10);
        last.set(Calendar.HOUR_OF_DAY, 12);
        db.insertDataInToCashInFlowTable(2000, "ATM Withdrawal", "ATMWDL", last, "HDFC");
        // Re-banked as Cash after insert so the 300 counts against cash in hand: 2000 − 300 leaves
        // 1,700.
        Transaction tea = db.getTransaction(AppHost.app(), expense("Tea stall", 300, last.getTimeInMillis()));
        tea.setBankName("Cash");
        db.getDatabaseHelper().getTransactionDao().update(tea);
        // period[0] and period[1] are passed to the fragment, and period[0] is the custom month
        // the carry-out row must carry.
        int[] period = Utils.getUpdatedMonthYear(AppHost.app(), last.getTimeInMillis(), last.get(Calendar.MONTH), last.get(Calendar.YEAR));

        HomeActivity homeActivity = (HomeActivity) AppHost.launch(home);
        idle();
        // The fragment is put in Home's container directly, with the tag cash_in_flow.
        homeActivity.letsHaveSomeTransactions(R.id.fragmentContainer,
                CashInFlowFragment.newInstance(period[0], period[1], false, 5), "cash_in_flow");
        idle();
        String text = shown(homeActivity);
        assertTrue(text, text.contains("2,000"));
        String remaining = ((TextView) homeActivity.findViewById(R.id.txt_remaining_cash_in_flow_value)).getText().toString();
        assertTrue("remaining is withdrawn less spent: " + remaining, remaining.contains("1,700"));

        homeActivity.findViewById(R.id.txt_carry_forwaed).performClick();
        idle();
        SeekBar slider = homeActivity.findViewById(R.id.cash_used_sb);
        slider.setProgress(50); // the remaining 1700 moves in steps of 10: 500 carried, 1200 spent
        homeActivity.findViewById(R.id.save_cash_forward_button).performClick();
        idle();

        List<CashInFlow> out = db.getDatabaseHelper().getCashInFlowDao().queryForEq("type", "Carry out");
        List<CashInFlow> in = db.getDatabaseHelper().getCashInFlowDao().queryForEq("type", "Carry in");
        assertEquals(1, out.size());
        assertEquals(1, in.size());
        assertEquals(-500f, out.get(0).getAmount(), 0.01f);
        assertEquals(500f, in.get(0).getAmount(), 0.01f);
        assertEquals(period[0], out.get(0).getCustomMonth());
        // The carry-in lands in the following month; % 12 turns month 11 into 0.
        assertEquals((period[0] + 1) % 12, in.get(0).getCustomMonth());
        List<Transaction> spent = db.getDatabaseHelper().getTransactionDao().queryForEq("note", "Cash-in-hand adjustment by me");
        assertEquals(1, spent.size());
        // The part of the remainder not carried, 1700 − 500 = 1200, is stored as one adjustment
        // expense.
        assertEquals(1200f, spent.get(0).getAmount(), 0.01f);
    }

    /** Home's "View all" opens the all-transactions list. */
    private FragmentActivity openList() throws Exception {
        // Home is relaunched from the saved intent, so each call opens a new list activity.
        Activity homeActivity = AppHost.launch(home);
        idle();
        homeActivity.findViewById(R.id.home_recent_view_all).performClick();
        FragmentActivity list = (FragmentActivity) AppHost.launch(AppHost.nextInApp());
        idle();
        return list;
    }

    private FragmentActivity listScrolledToEnd() throws Exception {
        FragmentActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.all_expense_recycler_view);
        // Scrolls to the last index so rows near the end are laid out and findable by text.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle();
        return list;
    }

    /** Taps the row in the list and returns the details page that the pager shows for it. */
    private View openDetails(FragmentActivity list, String note, int id) {
        row(list, note).performClick();
        idle();
        Fragment overview = list.getSupportFragmentManager().findFragmentByTag("expense_over_view");
        assertNotNull(overview);
        for (Fragment page : overview.getChildFragmentManager().getFragments()) {
            // The pager keeps several child pages; the one whose transId argument equals the id is
            // returned.
            if (page instanceof TransactionOverviewDetailFragment && page.getArguments().getInt("transId") == id) {
                return page.getView();
            }
        }
        throw new AssertionError("no details page for " + note);
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // An unreadable file reads as empty, so the polling above keeps waiting instead of
            // failing.
            return "";
        }
    }

    private static String shown(Activity activity) {
        return AppHost.visibleText(activity.getWindow().getDecorView());
    }

    /** The shown list row that holds the note. */
    private static View row(Activity activity, String note) {
        View found = findRow(activity.getWindow().getDecorView(), note);
        assertNotNull("row " + note, found);
        return found;
    }

    private static View findRow(View view, String note) {
        // Only a shown view with the row container id whose text holds the note counts, so hidden
        // rows and other views are skipped.
        if (view.getId() == R.id.all_expense_view_container && view.isShown() && AppHost.visibleText(view).contains(note)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first search that returns the first match found; null when no row matches.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), note);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
