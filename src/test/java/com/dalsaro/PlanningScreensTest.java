package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.activities.CategoryDetailsActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.CategoryDetailsFragment;
import com.dalsaro.fragments.ExpensesFragment;
import com.dalsaro.util.Utils;
import com.github.mikephil.charting.data.Entry;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The monthly report, bills, budgets, category details and quick search, through the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized screen, so the lists below the charts get room
public class PlanningScreensTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** A fresh app: its singletons, the phone's clock set to now, an empty SMS inbox and the backend stand-in. */
    static void reset() throws Exception {
        // The database and the preferences holder are process-wide singletons: each test gets the fresh app's.
        resetStatic(DatabaseManager.class, "instance");
        resetStatic(DataHolder.class, "instance");
        // The phone's clock shows the present day, as the app's own clock does (the framework's date helpers read it).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SmsInbox.clear();
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        AppHost.backend();
    }

    /**
     * A monthly bill added through Bills → "+" is stored with its due date; marking it paid stores status 5 and the
     * next month's bill. The Subscriptions tab lists the video service the merchant service named for a payment read at
     * first launch.
     */
    @Test
    public void billAddedMarkedPaidAndRecurs() throws Exception {
        long yesterday = System.currentTimeMillis() - 86_400_000L;
        SmsInbox.receive("AD-HDFCBK", "Rs.649.00 debited from A/c XX1234 on " + new SimpleDateFormat("dd-MM-yy").format(yesterday)
                + " at NETFLIX. Avl Bal Rs.11,696.00", yesterday);
        HomeActivity home = home();
        tapDrawer(home, "Bills");
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 3);
        addBill(home, "City Power", "1250", 1, due);

        List<Bills> stored = db().fetchDataFromBillsTable();
        assertEquals(1, stored.size());
        Bills bill = stored.get(0);
        assertEquals("CITY POWER", bill.getBillerName());
        assertEquals(1250f, bill.getAmountDue(), 0.001f);
        assertEquals(987654327, bill.getTemplateIdBill());
        assertTrue(bill.getRecurringID() > 0);
        assertEquals(startOfDay(due) + 1, bill.getBillDueTimeInMillis());
        String list = shown(home);
        assertTrue(list, list.contains("CITY POWER ELECTRICITY BILL") && list.contains("1,250") && list.contains("Due in 3 days"));

        markPaid(home, 0, true);
        Bills paid = db().getBill(bill.getId());
        assertEquals(5, paid.getBillStatus());
        assertEquals(1250f, paid.getAmountPaid(), 0.001f);
        assertTrue(shown(home), shown(home).contains("Paid: Today"));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(bill.getBillDueTimeInMillis());
        next.add(Calendar.MONTH, 1);
        List<Bills> series = db().getDatabaseHelper().getBillDao().queryForEq("recurring_id", bill.getRecurringID());
        assertEquals(2, series.size());
        Bills second = series.get(0).getId() == bill.getId() ? series.get(1) : series.get(0);
        assertEquals(next.getTimeInMillis(), second.getBillDueTimeInMillis());
        assertEquals(0, second.getBillStatus());

        // the Subscriptions tab lists the catalogue's services that were paid: Netflix before the first launch, Spotify
        // after it
        SmsAutomationTest.receiveSms("AD-HDFCBK", "Rs.119.00 debited from A/c XX1234 on "
                + new SimpleDateFormat("dd-MM-yy").format(System.currentTimeMillis()) + " at SPOTIFY. Avl Bal Rs.11,577.00");
        View bills = fragment(home, "atm_transactions").requireView();
        bills.findViewById(R.id.subscriptionBtn).performClick();
        idle();
        String subscriptions = AppHost.visibleText(bills.findViewById(R.id.subscription_recycler_view));
        assertTrue(subscriptions, subscriptions.contains("Netflix") && subscriptions.contains("VIDEO") && subscriptions.contains("649.00"));
        assertTrue(subscriptions, subscriptions.contains("Spotify") && subscriptions.contains("MUSIC") && subscriptions.contains("119.00"));
    }

    /**
     * Bill rules: a monthly bill entered with a due date months ago is followed by its copies up to the first one not yet
     * due, the past ones overdue; a bill that does not repeat gets none, and marking it paid then not paid puts it back
     * to overdue with nothing paid.
     */
    @Test
    public void pastBillsBackFilledAndPaidMarkUndone() throws Exception {
        HomeActivity home = home();
        tapDrawer(home, "Bills");
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, -70);
        addBill(home, "Aqua Supply", "300", 1, due);
        List<Bills> series = db().getDatabaseHelper().getBillDao().queryBuilder().orderBy("bill_due_time_in_millis", true).query();
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(startOfDay(due) + 1);
        for (Bills bill : series) {
            assertEquals(expected.getTimeInMillis(), bill.getBillDueTimeInMillis());
            assertEquals(bill == series.get(series.size() - 1) ? 0 : 2, bill.getBillStatus());
            expected.add(Calendar.MONTH, 1);
        }
        assertTrue(series.get(series.size() - 1).getBillDueTimeInMillis() >= System.currentTimeMillis());
        assertTrue(series.get(series.size() - 2).getBillDueTimeInMillis() < System.currentTimeMillis());

        Calendar once = Calendar.getInstance();
        once.add(Calendar.DAY_OF_YEAR, -40);
        addBill(home, "Gym Club", "900", 0, once);
        List<Bills> gym = db().getDatabaseHelper().getBillDao().queryForEq("biller_name", "GYM CLUB");
        assertEquals(1, gym.size());
        assertEquals(2, gym.get(0).getBillStatus());
        markPaid(home, rowOf(home, "GYM CLUB"), true);
        assertEquals(5, db().getBill(gym.get(0).getId()).getBillStatus());
        assertEquals(1, db().getDatabaseHelper().getBillDao().queryForEq("biller_name", "GYM CLUB").size());
        markPaid(home, rowOf(home, "GYM CLUB"), false);
        Bills undone = db().getBill(gym.get(0).getId());
        assertEquals(2, undone.getBillStatus());
        assertEquals(0f, undone.getAmountPaid(), 0.001f);
        assertEquals(0L, undone.getBillPaidTimeInMillis());
    }

    /**
     * Bills from the bank's messages: a card statement arriving (twice) becomes one bill, due; the payment's message marks
     * it paid. Each posts its notification.
     */
    @Test
    public void billSmsBecomesABillDueAndItsPaymentMarksItPaid() throws Exception {
        // The bank's messages are in the inbox at first launch.
        SmsInbox.receive("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 at SWIGGY. Avl Bal Rs.12,345.00",
                System.currentTimeMillis() - 3_600_000L);
        HomeActivity home = home();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 10);
        String statement = "Your HDFC Bank Credit Card XX1234 statement: Total due Rs.12,500.00, Min due Rs.625.00, due by "
                + new java.text.SimpleDateFormat("dd-MM-yy").format(due.getTime());
        SmsAutomationTest.receiveSms("VM-HDFCBK", statement);
        SmsAutomationTest.receiveSms("VM-HDFCBK", statement);
        assertEquals(1, db().fetchDataFromBillsTable().size());
        tapDrawer(home, "Bills");
        String list = shown(home);
        assertTrue(list, list.contains("HDFC CREDIT CARD") && list.contains("₹12,500.00") && list.contains("Due in 10 days"));

        home.onBackPressed();
        SmsAutomationTest.receiveSms("VM-HDFCBK", "Payment of Rs.12,500.00 received towards your Credit Card XX1234");
        tapDrawer(home, "Bills");
        list = shown(home);
        assertTrue(list, list.contains("HDFC CREDIT CARD") && list.contains("Paid: Today"));
        assertEquals(0, db().getDatabaseHelper().getTransfersDao().countOf());
        List<String> titles = new java.util.ArrayList<>();
        for (Notification n : shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.toString(), titles.contains("New Bill: Hdfc") && titles.contains("Hdfc Payment Settled"));
    }

    /**
     * Home's spending card opens the monthly charts; the list view shows this month's categories with their
     * totals from the stored expenses (last month's stay out), and a category row opens its details with that month's list.
     */
    @Test
    public void monthlyReportListsCategoriesAndOpensCategoryDetails() throws Exception {
        HomeActivity home = home();
        Calendar now = Calendar.getInstance();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        expense("Big Bazaar", "Groceries", 1200, now);
        expense("Fresh Mart", "Groceries", 300, now);
        expense("Pizza Point", "Dining", 500, now);
        expense("Old Grocer", "Groceries", 9000, lastMonth);
        db().refreshGraphTable();

        home.findViewById(R.id.home_spending_card).performClick();
        idle();
        Fragment charts = fragment(home, "all_expenses_charts");
        charts.requireView().findViewById(R.id.listViewIB).performClick();
        idle();
        ListView rows = charts.requireView().findViewById(R.id.listChartLV);
        String list = AppHost.visibleText(rows);
        assertTrue(list, list.indexOf("Groceries") >= 0 && list.indexOf("Groceries") < list.indexOf("Dining"));
        assertTrue(list, list.contains("1,500") && list.contains("500") && !list.contains("9,000") && !list.contains("10,500"));
        String total = ((TextView) charts.requireView().findViewById(R.id.listChartTotalTV)).getText().toString();
        assertTrue(total, total.contains("2,000"));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent details = AppHost.nextInApp();
        assertEquals(CategoryDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Groceries", details.getStringExtra("category"));
        FragmentActivity category = (FragmentActivity) AppHost.launch(details);
        idle();
        String page = null;
        for (Fragment f : category.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryDetailsFragment && "Groceries".equals(((CategoryDetailsFragment) f).categoryName)) {
                page = AppHost.visibleText(f.requireView());
            }
        }
        assertNotNull("no Groceries page", page);
        assertTrue(page, page.contains("1,500") && page.contains("Big Bazaar") && page.contains("Fresh Mart"));
        assertTrue(page, !page.contains("Pizza Point") && !page.contains("Old Grocer"));
    }

    /**
     * Home's budget card opens the budget screen; a monthly and a Groceries budget set there are stored; an expense
     * added from the Groceries budget that takes it past 80% brings up the budget alert on the monthly charts.
     */
    @Test
    public void budgetsSetAndAlertPastEightyPercent() throws Exception {
        HomeActivity home = home();
        expense("Big Bazaar", "Groceries", 700, Calendar.getInstance());
        db().refreshGraphTable();
        Bills power = new Bills();
        power.setBillerName("City Power");
        power.setAccountType("ELECTRICITY BILL");
        power.setAmountDue(1000);
        power.setBillDueTimeInMillis(System.currentTimeMillis());
        db().insertDataInToBillsTable(power);
        home.findViewById(R.id.home_budget_card).performClick();
        idle();
        Fragment budget = fragment(home, "fragment_budget_settings");
        budget.requireView().findViewById(R.id.monthly_budget_Title).performClick();
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Monthly", ((TextView) options.findViewById(R.id.budget_Title)).getText().toString());
        options.findViewById(R.id.setBudgetLL).performClick();
        idle();
        pickAmount(home, "5000");
        assertEquals(5000L, DataHolder.getInstance().getPreferences(home).getLong("budget", 0));
        assertTrue(DataHolder.getInstance().getPreferences(home).getBoolean("isBudgetAvailable", false));
        // the monthly budget offers to count this month's unpaid bills
        budget.requireView().findViewById(R.id.monthly_budget_Title).performClick();
        idle();
        assertEquals("₹1,000", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.include_bills_amount)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        GridView unset = budget.requireView().findViewById(R.id.categoryPickerGrid);
        AppHost.waitFor(() -> cellNamed(unset, "Groceries") != null, 5_000);
        cellNamed(unset, "Groceries").performClick();
        idle();
        options = ShadowDialog.getLatestDialog();
        assertEquals("Groceries", ((TextView) options.findViewById(R.id.budget_Title)).getText().toString());
        options.findViewById(R.id.setBudgetLL).performClick();
        idle();
        pickAmount(home, "1000");
        assertEquals(1000f, db().getCategoryBudget("Groceries"), 0.001f);
        View budgeted = budget.requireView().findViewById(R.id.budget_recycler_view);
        assertTrue(AppHost.visibleText(budgeted), AppHost.waitFor(() -> AppHost.visibleText(budgeted).contains("Groceries"), 5_000));

        options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.addExpenseLL).performClick();
        Intent add = AppHost.nextInApp();
        assertEquals("Groceries", add.getStringExtra("categoryName"));
        FragmentActivity addScreen = (FragmentActivity) AppHost.launch(add);
        idle();
        addScreen.findViewById(R.id.amountPickerET).performClick();
        idle();
        pickAmount(addScreen, "150");
        addScreen.findViewById(R.id.addButton).performClick();
        idle();
        // A first cash expense asks whether cash expenses replace cash-in-hand in the totals: the default is kept.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        later(2_000); // the screen closes once its "added" message has shown
        assertTrue(addScreen.isFinishing());
        String alert = DataHolder.getInstance().getPreferences(home).getString("showBudgetAlertText", "");
        assertTrue(alert, alert.startsWith("85% of the Groceries budget"));

        home.getSupportFragmentManager().popBackStack();
        idle();
        home.findViewById(R.id.home_spending_card).performClick();
        idle();
        Dialog shownAlert = dialog(home, "budgetAlertDialog");
        assertTrue(AppHost.visibleText(shownAlert.getWindow().getDecorView()),
                AppHost.visibleText(shownAlert.getWindow().getDecorView()).contains("85% of the Groceries budget (₹1,000) is used"));
    }

    /**
     * Report rules: categories under 5% of the month share one "Multiple" slice of the pie while the list keeps a row for
     * each, and the list's header carries the month's total.
     */
    @Test
    public void smallCategoriesShareOneSlice() throws Exception {
        HomeActivity home = home();
        Calendar now = Calendar.getInstance();
        expense("Big Bazaar", "Groceries", 5000, now);
        expense("Pizza Point", "Dining", 3000, now);
        expense("Fuel Station", "Fuel", 100, now);
        expense("Toy Shop", "Kids", 80, now);
        db().refreshGraphTable();
        home.findViewById(R.id.home_spending_card).performClick();
        idle();
        ExpensesFragment charts = (ExpensesFragment) fragment(home, "all_expenses_charts");
        assertEquals(Arrays.asList("Groceries", "Dining", "Multiple"), ExpensesFragment.getXValsPieData(charts));
        List<?> slices = ExpensesFragment.getYValsPieData(charts);
        assertEquals(180f, ((Entry) slices.get(2)).getY(), 0.01f);
        charts.requireView().findViewById(R.id.listViewIB).performClick();
        idle();
        String list = AppHost.visibleText(charts.requireView().findViewById(R.id.listChartLV));
        assertTrue(list, list.contains("Fuel") && list.contains("Kids") && !list.contains("Multiple"));
        String total = ((TextView) charts.requireView().findViewById(R.id.listChartTotalTV)).getText().toString();
        assertTrue(total, total.contains("8,180"));
    }

    /**
     * Budget rules: the alert kept for the next report screen needs budget mode on, an entry in this report month and 80% of a
     * budget used; of the category and the monthly budget, the one used more is named.
     */
    @Test
    public void budgetAlertRules() throws Exception {
        HomeActivity home = home();
        SharedPreferences prefs = DataHolder.getInstance().getPreferences(home);
        prefs.edit().putBoolean("isBudgetAvailable", true).putLong("budget", 1000).apply();
        UpdateBuilder<Category, Integer> budget = db().getDatabaseHelper().getCategoryDao().updateBuilder();
        budget.where().eq("category", "Dining");
        budget.updateColumnValue("category_budget", 500L).update();
        Calendar now = Calendar.getInstance();
        int[] month = Utils.getUpdatedMonthYear(home, now.getTimeInMillis(), now.get(Calendar.MONTH), now.get(Calendar.YEAR));

        expense("Pizza Point", "Dining", 300, now);
        assertEquals("", alertAfter("Dining", month[0], month[1]));
        expense("Cafe Mocha", "Dining", 150, now);
        assertEquals("90% of the Dining budget (₹500) is used", alertAfter("Dining", month[0], month[1]));
        expense("Big Bazaar", "Groceries", 500, now);
        assertEquals("95% of the monthly budget (₹1,000) is used", alertAfter("Groceries", month[0], month[1]));
        assertEquals("95% of the monthly budget (₹1,000) is used", alertAfter("Dining", month[0], month[1]));
        assertEquals("", alertAfter("Dining", (month[0] + 11) % 12, month[0] == 0 ? month[1] - 1 : month[1]));
        prefs.edit().putBoolean("isBudgetAvailable", false).apply();
        assertEquals("", alertAfter("Dining", month[0], month[1]));
    }

    /** The toolbar's search on Home opens quick search; a query finds the stored expense and a tap opens its details. */
    @Test
    public void quickSearchFindsStoredTransaction() throws Exception {
        HomeActivity home = home();
        Calendar now = Calendar.getInstance();
        expense("Corner Bakery", "Dining", 240, now);
        expense("Metro Rail", "Transport", 60, now);
        Fragment search = openSearch(home);
        String found = search(home, search, "bakery");
        assertTrue(found, found.contains("Corner Bakery") && found.contains("240") && !found.contains("Metro Rail"));

        RecyclerView results = search.requireView().findViewById(R.id.qs_rv);
        results.getChildAt(0).findViewById(R.id.qs_rel_lay).performClick();
        idle();
        fragment(home, "expense_over_view");
        assertTrue(shown(home), shown(home).contains("Corner Bakery"));
    }

    /**
     * Quick search rules: a category name finds its entries, "transfers" finds transfers, a recurring entry not yet due stays out,
     * and "only reimbursable" keeps the reimbursable ones.
     */
    @Test
    public void quickSearchRules() throws Exception {
        HomeActivity home = home();
        Calendar now = Calendar.getInstance();
        expense("Big Bazaar", "Groceries", 1200, now);
        Transaction lunch = expense("Team Lunch", "Dining", 800, now);
        lunch.setReimbursable(1);
        db().getDatabaseHelper().getTransactionDao().update(lunch);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_YEAR, 5);
        Transaction netflix = expense("Netflix", "Leisure", 499, later);
        netflix.setTemplateId(987654324);
        db().getDatabaseHelper().getTransactionDao().update(netflix);
        Transfers rent = new Transfers();
        rent.setType("TRANSFER");
        rent.setCategory("TRANSFER");
        rent.setNote("Rent Payment");
        rent.setBankName("HDFC BANK");
        rent.setAmount(15000);
        rent.setCurrency("INR");
        rent.setTimeInMillis(now.getTimeInMillis());
        db().insertDataIntoTransferTable(rent);

        Fragment search = openSearch(home);
        String found = search(home, search, "groceries");
        assertTrue(found, found.contains("Big Bazaar") && !found.contains("Team Lunch") && !found.contains("Rent Payment"));
        found = search(home, search, "transfers");
        assertTrue(found, found.contains("Rent Payment") && !found.contains("Big Bazaar"));
        found = search(home, search, "");
        assertTrue(found, found.contains("Team Lunch") && found.contains("Rent Payment") && !found.contains("Netflix"));
        ((CheckBox) search.requireView().findViewById(R.id.checkBoxReimbursable)).setChecked(true);
        found = search(home, search, "");
        assertTrue(found, found.contains("Team Lunch") && !found.contains("Big Bazaar") && !found.contains("Rent Payment"));
    }

    // ------------------------------------------------------------------ helpers

    static void resetStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    static DatabaseManager db() {
        return DatabaseManager.getDataBaseManager(AppHost.app());
    }

    static void idle() {
        AppHost.waitFor(() -> false, 300);
    }

    /** Lets the given time pass on the main thread's clock, running what was posted for it. */
    static void later(long millis) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    /** The home screen after first launch on a fresh install. */
    static HomeActivity home() throws Exception {
        Intent next = AppHost.firstLaunch((activity, title) -> { });
        assertNotNull("first launch opened no screen", next);
        HomeActivity home = (HomeActivity) AppHost.launch(next);
        idle();
        return home;
    }

    /** A manual expense as the add screen stores it, paid from a bank account in rupees, at the given time. */
    static Transaction expense(String note, String category, float amount, Calendar when) {
        Transaction t = new Transaction();
        t.setAmount(amount);
        t.setCurrencyNeutralAmount(amount);
        t.setType("EXPENSE");
        t.setCurrency("INR");
        t.setCategory(category);
        t.setNote(note);
        t.setBankName("HDFC BANK");
        t.setAccount("1234");
        t.setTimeInMillis(when.getTimeInMillis());
        t.setSmsTimeStamp(when.getTimeInMillis());
        t.setMonth(when.get(Calendar.MONTH));
        t.setYear(when.get(Calendar.YEAR));
        t.setDate(new java.text.SimpleDateFormat("dd-MMM-yyyy").format(when.getTime()));
        t.setHops("MNL");
        t.setIsSeenByUser(true);
        t.setIsCreatedByUser(true);
        int[] my = Utils.getUpdatedMonthYear(AppHost.app(), when.getTimeInMillis(), when.get(Calendar.MONTH), when.get(Calendar.YEAR));
        t.setCustomMonth(my[0]);
        t.setCustomYear(my[1]);
        db().insertDataIntoTransactionTable(t);
        return t;
    }

    static String shown(FragmentActivity activity) {
        idle();
        return AppHost.visibleText(activity.getWindow().getDecorView());
    }

    static Fragment fragment(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no fragment " + tag, fragment);
        return fragment;
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        Dialog dialog = ((DialogFragment) fragment(activity, tag)).getDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Opens the drawer and taps the item named so, opening the quick-navigation group first if needed. */
    private static void tapDrawer(HomeActivity home, String name) {
        home.drawer.openDrawer();
        idle();
        View row = drawerRow(home, name);
        if (row == null) {
            drawerRow(home, "Quick Navigation").performClick();
            idle();
            row = drawerRow(home, name);
        }
        assertNotNull("no drawer item " + name, row);
        row.performClick();
        idle();
    }

    private static View drawerRow(HomeActivity home, String name) {
        RecyclerView list = home.drawer.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View cellNamed(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (hasText(grid.getChildAt(i), name)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Fills the add-bill screen opened from Bills ("+") and saves: frequency 0 does not repeat, 1 monthly. */
    private static void addBill(HomeActivity home, String name, String amount, int frequency, Calendar due) {
        if (home.getSupportFragmentManager().findFragmentByTag("add_biller fragment") == null) {
            fragment(home, "atm_transactions").requireView().findViewById(R.id.floating_icon).performClick();
            idle();
        }
        View form = fragment(home, "add_biller fragment").requireView();
        ((TextView) form.findViewById(R.id.billTypeACTV)).setText("ELECTRICITY BILL");
        ((TextView) form.findViewById(R.id.billNameACTV)).setText(name);
        ((TextView) form.findViewById(R.id.billAccountACTV)).setText("556677");
        form.findViewById(R.id.amountPickerET).performClick();
        idle();
        pickAmount(home, amount);
        ((Spinner) form.findViewById(R.id.frequency_spinner)).setSelection(frequency);
        form.findViewById(R.id.startDateTV).performClick();
        idle();
        pickDate(home, due);
        form.findViewById(R.id.save).performClick();
        idle();
    }

    /** Row of the bill list showing the biller. */
    private static int rowOf(HomeActivity home, String biller) {
        RecyclerView rows = fragment(home, "atm_transactions").requireView().findViewById(R.id.biller_recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppHost.visibleText(rows.getChildAt(i)).contains(biller)) {
                return i;
            }
        }
        throw new AssertionError("no bill " + biller + " in\n" + AppHost.visibleText(rows));
    }

    /** Taps the status of a bill row and saves it paid or not paid. */
    private static void markPaid(HomeActivity home, int row, boolean paid) {
        RecyclerView rows = fragment(home, "atm_transactions").requireView().findViewById(R.id.biller_recycler_view);
        rows.getChildAt(row).findViewById(R.id.bill_status).performClick();
        idle();
        Dialog status = dialog(home, "billStatusDialog");
        ((CheckBox) status.findViewById(R.id.bill_status_paid_cb)).setChecked(paid);
        ((AlertDialog) status).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The alert text kept after an entry of the category in the given report month (cleared first). */
    private static String alertAfter(String category, int month, int year) {
        SharedPreferences prefs = DataHolder.getInstance().getPreferences(AppHost.app());
        prefs.edit().putString("showBudgetAlertText", "").apply();
        Utils.budgetAlert(AppHost.app(), db(), false, System.currentTimeMillis(), category, month, year);
        return prefs.getString("showBudgetAlertText", "");
    }

    /** Taps the search icon of Home's toolbar. */
    private static Fragment openSearch(HomeActivity home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.home_action_search).getActionView().findViewById(R.id.search_icon_image).performClick();
        idle();
        return fragment(home, "Quick Search Fragment");
    }

    /** Types the query into the search box and returns the results shown. */
    private static String search(HomeActivity home, Fragment search, String query) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        idle();
        return AppHost.visibleText(search.requireView().findViewById(R.id.qs_rv));
    }

    /** Types the amount into the open amount picker and presses OK. */
    static void pickAmount(FragmentActivity activity, String amount) {
        AlertDialog picker = (AlertDialog) dialog(activity, "amountPicker");
        first(picker.getWindow().getDecorView(), EditText.class).setText(amount);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the open date picker to the day and presses OK. */
    static void pickDate(FragmentActivity activity, Calendar day) {
        DatePickerDialog picker = (DatePickerDialog) dialog(activity, "datePicker");
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static long startOfDay(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
