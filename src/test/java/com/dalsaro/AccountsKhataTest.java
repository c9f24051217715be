/*
 * Drives the Accounts screen and its khata ledger in Robolectric, starting from Home, and checks
 * both what the screens show and the rows stored behind them. Shared state and helpers come from
 * PlanningScreensTest and AppHost: setUp resets them, db() reaches the store, and idle() lets
 * queued work run after each tap. accounts() keeps the Accounts controller in a static field. That
 * lets a test pause and stop Accounts while another screen is in front, then restart and resume it
 * so it shows fresh figures. The add helpers fill the add-account dialog, while khataEntry writes
 * transfer rows straight to the database.
 */
package com.dalsaro;

import static com.dalsaro.PlanningScreensTest.db;
import static com.dalsaro.PlanningScreensTest.fragment;
import static com.dalsaro.PlanningScreensTest.home;
import static com.dalsaro.PlanningScreensTest.idle;
import static com.dalsaro.PlanningScreensTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.activities.AccountsActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Accounts with their balances, and the khata ledger, through the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AccountsKhataTest {
    /** Accounts as shown last, to step it through the life cycle when another screen covers it. */
    private static ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so each one starts from the state PlanningScreensTest.reset sets
        // up.
        PlanningScreensTest.reset();
    }

    /**
     * Home's accounts card opens Accounts, where the account a bank message named shows with the balance it gave;
     * an account added there is stored and listed, and tapping it shows its details.
     */
    @Test
    public void accountsShowBalancesAndAddedAccountIsStored() throws Exception {
        long now = System.currentTimeMillis();
        // The message is dated today in dd-MM-yy form and received ten minutes (600 000 ms) before
        // now. It names the account ending 1234 with a balance of 12,345.
        SmsInbox.receive("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 on " + new SimpleDateFormat("dd-MM-yy").format(new Date(now))
                + " at SWIGGY. Avl Bal Rs.12,345.00", now - 600_000L);
        AccountsActivity accounts = accounts(home());
        String list = shown(accounts);
        // The list groups digits, so the balance 12345 appears as "12,345"; the message is the
        // only source of this account.
        assertTrue(list, list.contains("1234") && list.contains("12,345"));

        // No account type is chosen, so the dialog's default is used; the stored name comes back
        // upper-cased, and the lookups below depend on that.
        addAccount(accounts, "Axis Bank", "9876", "2500");
        assertTrue(db().isAccountExistInAccountTable("AXIS BANK", "9876"));
        Accounts stored = db().getDatabaseHelper().getAccountsDao().queryForEq("bank_name", "AXIS BANK").get(0);
        // The untouched type spinner yields the bank-account type.
        assertEquals("BANK ACCOUNT", stored.getAccountType());
        assertEquals(2500f, stored.getBalanceAmount(), 0.001f);
        list = shown(accounts);
        // The new row is listed under its upper-cased name, with 2500 grouped as "2,500".
        assertTrue(list, list.contains("AXIS BANK") && list.contains("2,500"));

        // Tapping the row opens the details fragment, which is found by its tag once the looper
        // has run.
        rowWith(accounts.findViewById(R.id.rvAccounts), "AXIS BANK").performClick();
        idle();
        View detailsView = fragment(accounts, "Account Details Fragment").requireView();
        String details = AppHost.visibleText(detailsView);
        // The details join name and number with " - " and show the balance without grouping:
        // "2500" rather than "2,500".
        assertTrue(details, details.contains("AXIS BANK - 9876") && details.contains("2500"));
        // an edit of the bank account is saved, and a ticked "exclude" leaves it out of reports
        ((EditText) detailsView.findViewById(R.id.displayNameET)).setText("Salary");
        ((CheckBox) detailsView.findViewById(R.id.excludeCB)).setChecked(true);
        // Saving writes both the new display name and the exclude flag to the stored row.
        detailsView.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Salary", db().getDatabaseHelper().getAccountsDao().queryForEq("bank_name", "AXIS BANK").get(0).getDisplayName());
        // With exclude ticked, the account counts as filtered out; the third argument is an empty
        // string here.
        assertTrue(Utils.isAccountFilteredOut(accounts, "AXIS BANK", "9876", ""));

        // an account whose number holds a hyphen is left out of reports when the filter ticks it
        addAccount(accounts, "Kotak", "55-66", "100");
        // A hyphen in the account number is accepted, unlike a hyphen in the bank name, which a
        // later test refuses. The filter icon opens a dialog that lists each account as its name
        // and number.
        accounts.findViewById(R.id.accountFilterIcon).performClick();
        idle();
        RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        rowWith(choices, "KOTAK 55-66").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.addButton).performClick();
        // The check is given up to 5 000 ms to hold rather than being asserted once.
        assertTrue(AppHost.waitFor(() -> Utils.isAccountFilteredOut(accounts, "KOTAK", "55-66", ""), 5_000));
    }

    /**
     * A khata account added on Accounts ("you will receive" 500) shows in the khata summary and list; its details
     * show the balance, and a "you gave" entry of 200 saved through the add screen raises it to 700 on the screen.
     */
    @Test
    public void khataAccountAndGaveEntryChangeTheBalance() throws Exception {
        AccountsActivity accounts = accounts(home());
        // Direction 0 is "you will receive", so 500 is stored as a positive balance.
        addKhata(accounts, "Ravi", "500", 0);
        // Khata accounts carry an empty account number, so the lookup is by name alone.
        Accounts ravi = khata(accounts, "RAVI");
        assertNotNull(ravi);
        assertEquals("KHATA", ravi.getAccountType());
        assertEquals(500f, ravi.getBalanceAmount(), 0.001f);
        View summary = accounts.findViewById(R.id.khata_summary);
        assertTrue(summary.isShown());
        // The summary's to-receive figure includes this 500.
        assertTrue(((TextView) accounts.findViewById(R.id.tvToReceiveAmount)).getText().toString().contains("500"));

        // Tapping the summary shows the khata list; its rows can arrive after idle, hence the wait
        // for a first child.
        summary.performClick();
        idle();
        ListView khatas = accounts.findViewById(R.id.khata_list_view);
        AppHost.waitFor(() -> khatas.getChildCount() > 0, 5_000);
        String list = AppHost.visibleText(khatas);
        assertTrue(list, list.contains("RAVI") && list.contains("500"));
        // This khata is the only one, so child 0 is its row.
        khatas.performItemClick(khatas.getChildAt(0), 0, 0);
        idle();
        // The header shows the balance after two spaces, with the rupee sign and two decimals.
        assertEquals("Balance:  ₹500.00", text(accounts, R.id.tvHeaderBalance));
        assertEquals("(You will receive)", text(accounts, R.id.tvHeaderBalanceText));

        // "You gave" leaves Accounts through an intent, not a dialog.
        accounts.findViewById(R.id.btnYouGave).performClick();
        Intent gave = AppHost.nextInApp();
        // Pausing and stopping Accounts matches what happens when the entry screen covers it, so
        // the restart at the end brings it back through onRestart and onResume.
        screen.pause().stop();
        // A "you gave" entry is carried as the TRANSFER type, the same type khataEntry uses for
        // amounts that raise the balance.
        assertEquals("TRANSFER", gave.getStringExtra("extra_khata_quick_action_type"));
        FragmentActivity entry = (FragmentActivity) AppHost.launch(gave);
        idle();
        // Tapping the amount field opens the amount picker, which pickAmount then fills.
        entry.findViewById(R.id.amountPickerET).performClick();
        idle();
        PlanningScreensTest.pickAmount(entry, "200");
        entry.findViewById(R.id.addButton).performClick();
        // Gives the save 2 000 ms before the screen is checked; on failure, the message carries
        // the entry screen's text.
        PlanningScreensTest.later(2_000);
        assertTrue(shown(entry), entry.isFinishing());

        // Restart and resume bring Accounts back to the front, where it must now show 500 + 200 =
        // 700, still owed to the user.
        screen.restart().resume();
        idle();
        assertEquals(700f, khata(accounts, "RAVI").getBalanceAmount(), 0.001f);
        assertEquals("Balance:  ₹700.00", text(accounts, R.id.tvHeaderBalance));
        assertEquals("(You will receive)", text(accounts, R.id.tvHeaderBalanceText));
    }

    /**
     * Account rules: an expense after the balance a message gave lowers the balance shown; the same bank and account added
     * again, or a name with a hyphen, adds no row.
     */
    @Test
    public void laterExpenseLowersBalanceAndDuplicatesRefused() throws Exception {
        long now = System.currentTimeMillis();
        // The same message as in the first test: a balance of 12,345 on the account ending 1234,
        // ten minutes ago.
        SmsInbox.receive("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 on " + new SimpleDateFormat("dd-MM-yy").format(new Date(now))
                + " at SWIGGY. Avl Bal Rs.12,345.00", now - 600_000L);
        HomeActivity home = home();
        // Taken after the message's time, so the expense falls later than the balance the message
        // gave.
        Calendar later = Calendar.getInstance();
        Transaction bakery = PlanningScreensTest.expense("Corner Bakery", "Dining", 345, later);
        // The expense of 345 is tied to the message's bank and written back, so it counts against
        // that account.
        bakery.setBankName("HDFC");
        db().getDatabaseHelper().getTransactionDao().update(bakery);
        AccountsActivity accounts = accounts(home);
        String row = AppHost.visibleText(rowWith(accounts.findViewById(R.id.rvAccounts), "HDFC"));
        // The row subtracts the later expense from the message balance: 12,345 − 345 = 12,000.
        assertTrue(row, row.contains("12,000") && !row.contains("12,345"));

        // The same bank in lower case with the same number counts as a duplicate and adds no row.
        addAccount(accounts, "hdfc", "1234", "99");
        // A hyphen in the bank name is refused.
        addAccount(accounts, "Axis-Bank", "1", "10");
        assertEquals(1, db().getDatabaseHelper().getAccountsDao().queryForAll().size());
        // The stored balance stays 12,345: the 12,000 on screen is worked out for display, not
        // written back.
        assertEquals(12345f, db().getDatabaseHelper().getAccountsDao().queryForAll().get(0).getBalanceAmount(), 0.001f);
    }

    /**
     * Khata rules: "you will give" stores a negative opening balance; received entries lower and gave entries raise the
     * balance, a future-dated one not yet; the totals split what is owed each way; deleting an account unmaps its entries.
     */
    @Test
    public void khataBalancesTotalsAndDelete() throws Exception {
        AccountsActivity accounts = accounts(home());
        // Direction 1 is "you will give", stored as a negative balance, so the first khata starts
        // at −300; the second is owed 50 the other way.
        addKhata(accounts, "Ravi", "300", 1);
        addKhata(accounts, "Meena", "50", 0);
        assertEquals(-300f, khata(accounts, "RAVI").getBalanceAmount(), 0.001f);
        Calendar now = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // A received entry lowers the balance: −300 − 500 = −800.
        khataEntry("RAVI", "WALLET TRANSFER IN", 500, now);
        assertEquals(-800f, khata(accounts, "RAVI").getBalanceAmount(), 0.001f);
        // The 1000 given raises it to −800 + 1000 = 200; the 70 dated tomorrow is not counted yet,
        // or the balance would be 270.
        khataEntry("RAVI", "TRANSFER", 1000, now);
        khataEntry("RAVI", "TRANSFER", 70, tomorrow);
        assertEquals(200f, khata(accounts, "RAVI").getBalanceAmount(), 0.001f);
        // To-receive sums the positive balances, 200 + 50 = 250; no balance is negative, so
        // to-give is 0.
        assertEquals(250f, KhataManager.getTotalAmountToReceive(accounts), 0.001f);
        assertEquals(0f, KhataManager.getTotalAmountToGive(accounts), 0.001f);

        accounts.findViewById(R.id.khata_summary).performClick();
        idle();
        ListView khatas = accounts.findViewById(R.id.khata_list_view);
        // Both khata rows must be laid out before the list is searched.
        AppHost.waitFor(() -> khatas.getChildCount() == 2, 5_000);
        // Row order isn't assumed; the row is found by its text.
        int ravi = rowIndex(khatas, "RAVI");
        khatas.performItemClick(khatas.getChildAt(ravi), ravi, 0);
        idle();
        assertEquals("Balance:  ₹200.00", text(accounts, R.id.tvHeaderBalance));
        // a row of the filtered list opens that entry
        Spinner types = accounts.findViewById(R.id.spinnerTransactionType);
        // Selects the item whose text is "You Gave"; the loop runs to the end, so a later match
        // would win.
        for (int i = 0; i < types.getCount(); i++) {
            if ("You Gave".equals(String.valueOf(types.getItemAtPosition(i)))) types.setSelection(i);
        }
        idle();
        RecyclerView entries = accounts.findViewById(R.id.rvTransactions);
        // The first row of the filtered list is the 1000 given today, so its tap must carry that
        // transfer's id.
        entries.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(db().getDatabaseHelper().getTransfersDao().queryBuilder().where().eq("type", "TRANSFER")
                .and().eq("amount", 1000f).queryForFirst().getId(), AppHost.nextInApp().getIntExtra("transferId", -1));
        // The edit button shows a menu; item 1 leads to a confirmation dialog, whose positive
        // button deletes the account.
        accounts.findViewById(R.id.btnEditAccount).performClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 1, 1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After deletion, no khata of that name is found.
        assertEquals(null, khata(accounts, "RAVI"));
        // The deleted khata's three entries (500, 1000 and 70) stay stored with an empty mapping
        // rather than being removed.
        assertEquals(0, db().getDatabaseHelper().getTransfersDao().queryForEq("khata_mapping", "RAVI").size());
        assertEquals(3, db().getDatabaseHelper().getTransfersDao().queryForEq("khata_mapping", "").size());
        // Only the other khata's 50 is left to receive.
        assertEquals(50f, KhataManager.getTotalAmountToReceive(accounts), 0.001f);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens Accounts from Home's accounts card. */
    static AccountsActivity accounts(HomeActivity home) throws Exception {
        // Tapping Home's accounts card yields the next in-app intent, which must target
        // AccountsActivity.
        home.findViewById(R.id.home_accounts_card).performClick();
        Intent next = AppHost.nextInApp();
        assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; the controller is kept in
        // screen for later life-cycle steps.
        screen = AppHost.controller(next).setup();
        idle();
        return (AccountsActivity) screen.get();
    }

    /**
     * Fills the add-account dialog without touching its type spinner, so the account gets the
     * default type.
     */
    private static void addAccount(AccountsActivity accounts, String name, String number, String balance) {
        accounts.findViewById(R.id.addTV).performClick();
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.bankName)).setText(name);
        ((TextView) add.findViewById(R.id.account)).setText(number);
        ((TextView) add.findViewById(R.id.initialBalance)).setText(balance);
        add.findViewById(R.id.save).performClick();
        idle();
    }

    /** Adds a khata account on Accounts; direction 0 is "you will receive", 1 "you will give". */
    private static void addKhata(AccountsActivity accounts, String name, String amount, int direction) {
        accounts.findViewById(R.id.addTV).performClick();
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((Spinner) add.findViewById(R.id.accountTypeSpinner)).setSelection(3);
        // The looper runs after the type change, before the name, amount and direction spinner are
        // set.
        idle();
        ((TextView) add.findViewById(R.id.bankName)).setText(name);
        ((TextView) add.findViewById(R.id.initialBalance)).setText(amount);
        ((Spinner) add.findViewById(R.id.khataDirectionSpinner)).setSelection(direction);
        add.findViewById(R.id.save).performClick();
        idle();
    }

    private static Accounts khata(AccountsActivity accounts, String name) {
        // Returns null when no such khata exists; the delete test relies on this.
        return KhataManager.getKhataAccountByBankAndAccount(accounts, name, "");
    }

    /** A khata entry as the add screen stores it: paid from cash, mapped to the person. */
    private static void khataEntry(String person, String type, float amount, Calendar when) {
        // Written straight to the transfer table without the add screen, so any date can be set,
        // tomorrow included.
        Transfers entry = new Transfers();
        entry.setType(type);
        // The note and the khata mapping both hold the person's name; the mapping is what ties the
        // entry to the khata.
        entry.setNote(person);
        entry.setBankName("Cash");
        entry.setAmount(amount);
        entry.setCurrency("INR");
        entry.setTimeInMillis(when.getTimeInMillis());
        entry.setKhataMapping(person);
        db().insertDataIntoTransferTable(entry);
    }

    /**
     * Searches only the rows the list has laid out as children and returns the first whose text
     * matches.
     */
    private static int rowIndex(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (PlanningScreensTest.hasText(list.getChildAt(i), text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Works like rowIndex but returns the row itself; on failure, the message lists the list's
     * visible text.
     */
    static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (PlanningScreensTest.hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in\n" + AppHost.visibleText(list));
    }
}
