/*
 * Robolectric tests drive the settings screen, the PIN screen, backup and restore, and the custom
 * CSV import, then check stored preferences, database rows, toasts and the intents the app starts.
 * setUp nulls the app's cached singletons, sets up the backend, opens the database and writes the
 * trial and finished-setup state every test relies on. Helpers build expenses and timestamps,
 * launch the settings activity, press keypad digits and pick up the newest dialog. Most waits go
 * through AppHost.waitFor, either with a condition or, for a fixed pause, with one that is never
 * true. The import helpers pick a file through a faked picker result and then wait for the result
 * total to show.
 */
package com.dalsaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.activities.CustomPinActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.UserSettingsActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.EntitlementAccess;
import com.dalsaro.util.BackupRestore;
import com.dalsaro.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Settings, backup and restore by CSV and custom file import, driven through the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    /**
     * Application context from AppHost, set fresh in each setUp.
     */
    private Context app;
    /**
     * Taken after the singleton is cleared, so it is bound to this test's application.
     */
    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        // Singletons of the app outlive Robolectric's reset of the application between tests.
        clearStatic(DatabaseManager.class, "instance");
        // DataHolder is cleared as well, so prefs() reads this test's preferences rather than an
        // earlier test's.
        clearStatic(DataHolder.class, "instance");
        AppHost.backend();
        app = AppHost.app();
        db = DatabaseManager.getDataBaseManager(app);
        // What first launch leaves: a running trial and a finished setup.
        EntitlementAccess.applyLocalTrialAuthorisation(app, true);
        // commit, not apply, so the flag is written before any activity reads it.
        prefs().edit().putBoolean("isAppFirstLaunch", false).commit();
    }

    /**
     * Nulls a static field by reflection; the field must be static, since set(null, ...) on an
     * instance field throws. It is package-private so other tests here can reuse it.
     */
    static void clearStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private SharedPreferences prefs() {
        return DataHolder.getInstance().getPreferences(app);
    }

    /** Stores an expense as the app builds one, at the given time. */
    private void expense(String note, float amount, long time) {
        // Month and year for the row are derived from the same time, so the entry lands in that
        // calendar month; the amount is passed twice, once as amount and once as currency-neutral
        // amount.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        db.insertDataIntoTransactionTable(db.createTransactionEntry(note, "", "HDFC", "1234", "Dining", time, "INR", time, "MON",
                amount, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, "EXPENSE", "", "", "", "", "", -999, amount, true, -1, false));
    }

    private List<Transaction> transactions() throws Exception {
        // Reads every row straight from the DAO, in no particular order.
        return db.getDatabaseHelper().getTransactionDao().queryForAll();
    }

    /**
     * clear() zeroes the seconds and milliseconds, so equal arguments give equal times; month is
     * 0-based, as Calendar.JANUARY is.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    private UserSettingsActivity settings() throws Exception {
        return (UserSettingsActivity) AppHost.launch(new Intent(app, UserSettingsActivity.class));
    }

    private static UserSettingsActivity.SettingsFragment fragment(UserSettingsActivity activity) {
        return UserSettingsActivity.getSettingsFragment(activity);
    }

    private static void idle() {
        // The condition never holds, so the call only lets its 100 ms time limit pass.
        AppHost.waitFor(() -> false, 100);
    }

    private static Dialog dialog() {
        idle();
        // Only checks that some dialog exists; it may be an earlier one, and callers then read
        // views from it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog shows", dialog);
        return dialog;
    }

    private static void enterPin(Activity pinScreen, String pin) {
        // For each digit it clicks every key whose label is that digit; a digit with no key is
        // skipped silently. The looper is idled once after all digits, not after each one.
        ViewGroup keypad = pinScreen.findViewById(R.id.pin_keypad);
        for (char digit : pin.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                Button key = (Button) keypad.getChildAt(i);
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
        idle();
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void settingsChangeCurrencyMonthStartDayAndAppLock() throws Exception {
        Calendar now = Calendar.getInstance();
        // 10:00 on the 3rd of the current month, which a start day of 5 later moves into the month
        // before.
        long third = at(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 3, 10);
        expense("SWIGGY", 300f, third);
        AppHost.online();
        UserSettingsActivity activity = settings();
        UserSettingsActivity.SettingsFragment settings = fragment(activity);

        // Currency: the list shows, a tap stores the code the app reads from then on, and the rupee expense is
        // converted at the rate the backend answers (its table: 83 INR and 1.5 AUD to the dollar).
        settings.findPreference("prefCurrency").performClick();
        RecyclerView list = dialog().findViewById(R.id.recycler_view);
        idle();
        // Adapter position 2 is expected to be Australia, which the next line asserts before
        // tapping it.
        RecyclerView.ViewHolder australia = list.findViewHolderForAdapterPosition(2);
        assertEquals("Australia(AUD)", ((TextView) australia.itemView).getText().toString());
        australia.itemView.performClick();
        idle();
        assertEquals("AUD", Utils.getConfiguredCurrency(app));
        assertEquals("Australia(AUD)", settings.findPreference("prefCurrency").getSummary().toString());
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("AUD is set as your Base Currency"), 10_000));
        // The rupee amount goes to dollars and then to AUD: 300 × 1.5 / 83 ≈ 5.42.
        assertEquals(300f * 1.5f / 83f, transactions().get(0).getCurrencyNeutralAmount(), 0.001f);

        // Month start day 5: the entry of the 3rd now counts in the month before.
        settings.findPreference("prefMonthStartDay").performClick();
        Dialog days = dialog();
        GridView grid = days.findViewById(R.id.gridLayout);
        // Grid position 6 is the cell that the toast then names as the 5th day.
        grid.performItemClick(null, 6, 0);
        days.findViewById(R.id.ok_button).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("5th day of the month has been set as month start day"), 10_000));
        assertEquals(5, prefs().getInt("monthStartDay", 1));
        Transaction stored = transactions().get(0);
        // Previous month with year wrap: in March (2) it expects month 1 and the same year; in
        // January (0), (0 + 11) % 12 gives 11, December, of the year before.
        int[] expected = {(now.get(Calendar.MONTH) + 11) % 12, now.get(Calendar.MONTH) == 0 ? now.get(Calendar.YEAR) - 1 : now.get(Calendar.YEAR)};
        assertEquals(expected[0], stored.getCustomMonth());
        assertEquals(expected[1], stored.getCustomYear());

        // Deleting the account: offline the request fails, so the data stays and the error shows; once the
        // server has answered, the success is shown and the app's data is cleared.
        ActivityManager activities = app.getSystemService(ActivityManager.class);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Empty network capabilities make the active network look offline to the app, so the
        // delete request fails.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        settings.findPreference("prefResetServer").performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
        // A failed request must leave the app's user data in place.
        assertFalse(shadowOf(activities).isApplicationUserDataCleared());
        AppHost.online();
        settings.findPreference("prefResetServer").performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(activities).isApplicationUserDataCleared(), 10_000));
        assertEquals("Your DalsaRo Account is deleted successfully.", ShadowToast.getTextOfLatestToast());

        // App lock: the switch opens the PIN screen, a PIN entered twice turns the lock on.
        SwitchPreferenceCompat lock = settings.findPreference("prefPinState");
        lock.performClick();
        // The switch does not turn the lock on itself; it starts the PIN screen, and only the PIN
        // screen sets isLockEnabled.
        Intent pinIntent = AppHost.nextInApp();
        assertEquals(CustomPinActivity.class.getName(), pinIntent.getComponent().getClassName());
        assertEquals(0, pinIntent.getIntExtra("type", -1));
        Activity pin = AppHost.launch(pinIntent);
        // The first entry sets the PIN and the second confirms it; equal entries turn the lock on
        // and finish the screen.
        enterPin(pin, "2580");
        enterPin(pin, "2580");
        assertTrue(pin.isFinishing());
        assertTrue(prefs().getBoolean("isLockEnabled", false));
        assertTrue(lock.isChecked());

        // At a later launch the app asks for it: a wrong PIN keeps it locked, the right one opens home.
        prefs().edit().putLong("installTime", System.currentTimeMillis() - 11 * 60_000L).commit();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // Starts the app as the launcher would, with the package's launch intent.
        AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent asks = AppHost.nextInApp();
        assertEquals(CustomPinActivity.class.getName(), asks.getComponent().getClassName());
        Activity unlock = AppHost.launch(asks);
        enterPin(unlock, "1111");
        assertEquals(app.getString(R.string.pin_wrong), ((TextView) unlock.findViewById(R.id.pin_message)).getText().toString());
        // A wrong PIN starts no activity.
        assertNull(AppHost.nextInApp());
        enterPin(unlock, "2580");
        assertEquals(HomeActivity.class.getName(), AppHost.nextInApp().getComponent().getClassName());
    }

    @Test
    public void reportMonthFollowsTheStartDayAndBusinessKeepsItsOwnCurrency() throws Exception {
        // With the default start day of 1, January 3 stays in January 2026.
        assertArrayEquals(new int[]{Calendar.JANUARY, 2026}, Utils.getUpdatedMonthYear(app, at(2026, Calendar.JANUARY, 3, 10), Calendar.JANUARY, 2026));
        prefs().edit().putInt("monthStartDay", 5).commit();
        // With start day 5, January 3 falls before the start and counts in December 2025; January
        // 5 is the start itself and stays in January.
        assertArrayEquals(new int[]{Calendar.DECEMBER, 2025}, Utils.getUpdatedMonthYear(app, at(2026, Calendar.JANUARY, 3, 10), Calendar.JANUARY, 2026));
        assertArrayEquals(new int[]{Calendar.JANUARY, 2026}, Utils.getUpdatedMonthYear(app, at(2026, Calendar.JANUARY, 5, 10), Calendar.JANUARY, 2026));
        prefs().edit().putInt("monthStartDay", 25).commit();
        // With start day 25 the shift goes the other way: December 27 counts in January 2027,
        // rolling the year forward, while December 24 stays in December 2026.
        assertArrayEquals(new int[]{Calendar.JANUARY, 2027}, Utils.getUpdatedMonthYear(app, at(2026, Calendar.DECEMBER, 27, 10), Calendar.DECEMBER, 2026));
        assertArrayEquals(new int[]{Calendar.DECEMBER, 2026}, Utils.getUpdatedMonthYear(app, at(2026, Calendar.DECEMBER, 24, 10), Calendar.DECEMBER, 2026));

        // In the Business profile a new currency is the business one; the personal one stays.
        prefs().edit().putString("selected_profile", "Business").commit();
        UserSettingsActivity.SettingsFragment settings = fragment(settings());
        settings.findPreference("prefCurrency").performClick();
        RecyclerView list = dialog().findViewById(R.id.recycler_view);
        idle();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals("AUD", Utils.getConfiguredCurrency(app));
        // The summary carries the profile name in front of the country.
        assertEquals("Business: Australia(AUD)", settings.findPreference("prefCurrency").getSummary().toString());
        prefs().edit().putString("selected_profile", "Personal").commit();
        // Switching back shows the personal currency left as INR, the value used in setUp's
        // expenses.
        assertEquals("INR", Utils.getConfiguredCurrency(app));
    }

    @Test
    public void pinMismatchKeepsTheLockOffAndTurningOffNeedsThePin() throws Exception {
        // Type 0 sets a new PIN; two different entries must not enable the lock and must restart
        // at the new-PIN prompt.
        Activity set = AppHost.launch(new Intent(app, CustomPinActivity.class).putExtra("type", 0));
        enterPin(set, "1234");
        enterPin(set, "4321");
        assertFalse(prefs().getBoolean("isLockEnabled", false));
        assertFalse(set.isFinishing());
        assertEquals(app.getString(R.string.pin_enter_new), ((TextView) set.findViewById(R.id.pin_message)).getText().toString());
        enterPin(set, "1234");
        enterPin(set, "1234");
        assertTrue(prefs().getBoolean("isLockEnabled", false));

        // Type 1 turns the lock off; a wrong PIN leaves it on, and the right one clears it and
        // finishes the screen.
        Activity off = AppHost.launch(new Intent(app, CustomPinActivity.class).putExtra("type", 1));
        enterPin(off, "9999");
        assertTrue(prefs().getBoolean("isLockEnabled", false));
        enterPin(off, "1234");
        assertFalse(prefs().getBoolean("isLockEnabled", false));
        assertTrue(off.isFinishing());
        // Turning it off opens nothing else.
        assertNull(AppHost.nextInApp());
    }

    // ---------------------------------------------------------------- backup and restore

    @Test
    public void backupFileRestoresTransactionsIntoAnEmptiedDatabase() throws Exception {
        long now = System.currentTimeMillis();
        expense("SWIGGY; dinner", 450.5f, now - 3_600_000L);
        expense("AMAZON", 1200f, now - 7_200_000L);
        // The backup is written to a file with this name and the File is returned; a non-empty
        // file shows rows were written.
        File file = new BackupRestore().startBackupProcess(app, "DalsaRo_Backup_Manual.csv", false);
        assertTrue(file.length() > 0);

        // A new phone: nothing stored, first launch not done.
        db.getDatabaseHelper().getTransactionDao().deleteBuilder().delete();
        prefs().edit().putBoolean("isAppFirstLaunch", true).commit();
        new BackupRestore().startRestoreProcess(app, "DalsaRo_Backup_Manual.csv");
        // Fixed 500 ms pause for the restore to finish.
        AppHost.waitFor(() -> false, 500);
        List<Transaction> restored = transactions();
        assertEquals(2, restored.size());
        // Row order is not fixed, so the SWIGGY row is picked by its note.
        Transaction swiggy = restored.get(0).getNote().startsWith("SWIGGY") ? restored.get(0) : restored.get(1);
        // The field separator is taken out of free text.
        assertEquals("SWIGGY  dinner", swiggy.getNote());
        assertEquals(450.5f, swiggy.getAmount(), 0.001f);
        // The time survives the round trip to the millisecond.
        assertEquals(now - 3_600_000L, swiggy.getTimeInMillis());
        assertEquals("Dining", swiggy.getCategory());
        assertEquals("HDFC", swiggy.getBankName());
        // A restore marks first launch as done.
        assertFalse(prefs().getBoolean("isAppFirstLaunch", true));
    }

    @Test
    public void restoreOverNewerEntriesKeepsThemAndDoesNotDoubleTheBackedUpOnes() throws Exception {
        long now = System.currentTimeMillis();
        expense("SWIGGY", 450f, now - 7_200_000L);
        new BackupRestore().startBackupProcess(app, "DalsaRo_Backup_Manual.csv", false);
        expense("UBER", 300f, now - 60_000L);
        // The backup holds only SWIGGY; UBER was stored after it, so a restore must keep UBER and
        // must not add a second SWIGGY.
        new BackupRestore().startRestoreProcess(app, "DalsaRo_Backup_Manual.csv");
        AppHost.waitFor(() -> false, 500);
        List<String> notes = new ArrayList<>();
        for (Transaction t : transactions()) {
            notes.add(t.getNote());
        }
        // Sorting with a null comparator uses natural String order, making the comparison
        // independent of row order.
        notes.sort(null);
        assertEquals(List.of("SWIGGY", "UBER"), notes);
    }

    @Test
    public void driveBackupNeedsTheTrialAndAGoogleAccount() throws Exception {
        UserSettingsActivity activity = settings();
        UserSettingsActivity.SettingsFragment settings = fragment(activity);
        settings.findPreference("prefBackup").performClick();
        Dialog options = dialog();
        // With no bill photo stored the images note is hidden.
        assertEquals(View.GONE, options.findViewById(R.id.imagesBackup).getVisibility());
        options.findViewById(R.id.btnOk).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The account chooser is limited to Google accounts.
        assertEquals("com.google", chooser.getStringArrayExtra("allowableAccountTypes")[0]);

        // This phone has no Google account: the chooser comes back empty and auto backup stays off.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("No Google account is registered on this phone.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("isCreateWeeklyBackup", true));

        // With an account Drive is not reachable from this host: nothing is uploaded. A bill's photo alone
        // brings up the note that images are left out.
        Bills bill = new Bills();
        bill.setBillerName("City Power");
        bill.setImagePath("bill.jpg");
        db.insertDataInToBillsTable(bill);
        settings.findPreference("prefBackup").performClick();
        options = dialog();
        assertEquals(View.VISIBLE, options.findViewById(R.id.imagesBackup).getVisibility());
        options.findViewById(R.id.btnOk).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        AppHost.waitFor(() -> false, 2_000);
        assertEquals("user@example.com", prefs().getString("googleDriveAccount", ""));
        assertEquals("", prefs().getString("googleDriveToken", ""));
        assertEquals(0, prefs().getLong("backupCreatedTime", 0));

        // After the trial the row only says so.
        prefs().edit().putLong("activationDate", System.currentTimeMillis() - 60L * 86_400_000L).commit();
        // Clearing the dialog record lets the null check prove that no dialog opened.
        ShadowDialog.reset();
        settings.findPreference("prefBackup").performClick();
        idle();
        assertEquals("Your free trial has been expired!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---------------------------------------------------------------- custom file import

    private View openImport(UserSettingsActivity activity, File csv) {
        // Opens the import fragment from its preference, presses pick-file and answers the picker
        // with a file URI for the given CSV, returning the fragment's view.
        fragment(activity).findPreference("prefCustomImport").performClick();
        idle();
        View screen = activity.getSupportFragmentManager().findFragmentByTag("fragment_custom_import").getView();
        screen.findViewById(R.id.pick_file_btn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        return screen;
    }

    /**
     * The total is hidden before OK is pressed, so the wait sees this run's result; otherwise a
     * second run would pass at once on the earlier total.
     */
    private static String runImport(View screen) {
        TextView total = screen.findViewById(R.id.custom_import_result_total_tv);
        total.setVisibility(View.GONE);
        screen.findViewById(R.id.ok_button).performClick();
        assertTrue(AppHost.waitFor(() -> total.getVisibility() == View.VISIBLE, 20_000));
        return AppHost.visibleText(screen);
    }

    private File csv(String name, String text) throws Exception {
        // Written to the app's cache directory, which the file URI then points at.
        File file = new File(app.getCacheDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    @Test
    public void customImportStoresTheRowsOfAStatement() throws Exception {
        File statement = csv("statement.csv", "Date,Description,Amount,Category,Bank\n"
                + "15/11/2024,Cafe Coffee Day,-250.00,Food,HDFC Bank 1234\n"
                + "16/11/2024,Salary November,50000,Salary,HDFC Bank 1234\n");
        UserSettingsActivity activity = settings();
        View screen = openImport(activity, statement);
        assertEquals("statement.csv", ((TextView) screen.findViewById(R.id.pick_file_tv)).getText().toString());
        String shown = runImport(screen);
        assertTrue(shown, shown.contains("Total transactions imported successfully: 2"));

        List<Transaction> expenses = transactions();
        // Only the negative row becomes a transaction; the positive salary row is stored as an
        // income transfer.
        assertEquals(1, expenses.size());
        assertEquals("Cafe Coffee Day", expenses.get(0).getNote());
        assertEquals(250f, expenses.get(0).getAmount(), 0.001f);
        // The file's Food category is stored as Dining.
        assertEquals("Dining", expenses.get(0).getCategory());
        // The trailing account number is stripped from "HDFC Bank 1234", leaving "HDFC Bank".
        assertEquals("HDFC Bank", expenses.get(0).getBankName());
        // A row without a time is put at noon.
        assertEquals(at(2024, Calendar.NOVEMBER, 15, 12), expenses.get(0).getTimeInMillis());
        List<Transfers> income = db.getDatabaseHelper().getTransfersDao().queryForAll();
        assertEquals(1, income.size());
        assertEquals("INCOME", income.get(0).getType());
        assertEquals(50000f, income.get(0).getAmount(), 0.001f);

        // A later file: a row with no bank goes to the default account, not to the bank already known, and
        // an account type column is read whatever its case.
        File second = csv("cards.csv", "Date,Description,Amount,Bank,Account Type\n"
                + "17/11/2024,Corner shop,-40.00,,\n"
                + "18/11/2024,Fuel station,-500.00,ICICI Bank 9876,Credit Card\n");
        // The same activity is reused; openImport reopens the fragment for the second file.
        shown = runImport(openImport(activity, second));
        assertTrue(shown, shown.contains("Total transactions imported successfully: 2"));
        Transaction corner = transactions().stream().filter(t -> t.getNote().equals("Corner shop")).findFirst().get();
        assertEquals("MY ACCOUNT", corner.getBankName());
        // The account is created under the bank name without its number, carrying the type
        // column's value.
        Accounts card = db.getDatabaseHelper().getAccountsDao().queryForEq("bank_name", "ICICI Bank").get(0);
        assertEquals("Credit Card", card.getAccountType());
    }

    @Test
    public void importReadsMonthFirstFilesAndSkipsRowsItAlreadyHolds() throws Exception {
        // 11/15 cannot be day-first, as there is no month 15, so the file is read month-first and
        // both rows fall in November.
        File statement = csv("us.csv", "Date,Description,Amount\n"
                + "11/05/2024,Gadget shop,-80.00\n"
                + "11/15/2024,Book shop,-20.00\n");
        UserSettingsActivity activity = settings();
        View screen = openImport(activity, statement);
        String shown = runImport(screen);
        assertTrue(shown, shown.contains("Total transactions imported successfully: 2"));
        for (Transaction t : transactions()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(t.getTimeInMillis());
            assertEquals(t.getNote(), Calendar.NOVEMBER, c.get(Calendar.MONTH));
            // Rows with no category column are stored as Misc.
            assertEquals(t.getNote(), "Misc", t.getCategory());
        }

        // Running again on the same screen re-imports the same file; both rows are reported as
        // duplicates and the row count stays 2.
        shown = runImport(screen);
        assertTrue(shown, shown.contains("Duplicate transactions (not imported): 2"));
        assertEquals(2, transactions().size());

        // Leaving the screen while an import runs: the import ends without its screen, and the app goes on.
        screen.findViewById(R.id.ok_button).performClick();
        activity.onBackPressed();
        CountDownLatch ended = new CountDownLatch(1);
        // A task queued on AsyncTask's serial executor runs only after tasks queued there before
        // it, so the latch opening shows that earlier work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        assertTrue(AppHost.waitFor(() -> ended.getCount() == 0, 20_000));
        idle();
        // The activity is still running and the data unchanged after the orphaned import ends.
        assertFalse(activity.isFinishing());
        assertEquals(2, transactions().size());
    }
}
