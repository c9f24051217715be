/*
 * Exercises AddExpenseActivity in Robolectric, opened through the same intents that the
 * transaction list and the details screens send. Each test starts with fresh app singletons, a
 * completed first launch and one bank account. It then fills the screen through its dialogs: the
 * amount picker fragment, the category grid, and the date and time pickers. Results are checked in
 * the store: expenses land in the transaction table, income and transfers in the transfer table,
 * and ATM withdrawals and cash legs in the cash-in-flow table. Edits reopen saved rows by
 * transactionId or transferId and check that unchanged fields survive.
 */
package com.dalsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.bean.CategoryPickerItemModel;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** AddExpenseActivity adds, edits and refuses entries, opened the way the transaction list opens it. */
@RunWith(RobolectricTestRunner.class)
public class AddTransactionTest {
    /**
     * Set in setUp after the singletons are cleared, so it is the database of the app under test.
     */
    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        // Must run before AppHost starts the app; otherwise the singletons would still hold the
        // previous test's instances.
        resetSingletons();
        AppHost.backend();
        // The callback is empty; the test only needs first launch to reach Home.
        assertNotNull("first launch reaches home", AppHost.firstLaunch((a, t) -> { }));
        db = DatabaseManager.getDataBaseManager(AppHost.app());
        // Gives the account spinners an account ending 1234 to choose.
        addBankAccount(db);
    }

    /** A bank account as the add-account dialog stores it. */
    private static void addBankAccount(DatabaseManager db) {
        // Filled as the add-account dialog stores it: balance 10000, currency INR, automatic
        // balance updates on, and marked as entered by hand.
        Accounts account = new Accounts();
        account.setBankName("HDFC");
        account.setAccount("1234");
        account.setBalanceAmount(10000);
        account.setLastUpdateDate(System.currentTimeMillis());
        account.setCurrency("INR");
        account.setIsAutoUpdateBalance(true);
        account.setIsManual(true);
        account.setAccountType("BANK ACCOUNT");
        db.insertDataIntoAccountTable(account);
    }

    /** App singletons outlive Robolectric's reset of the app between tests: start them afresh. */
    static void resetSingletons() throws Exception {
        // Only these two classes are reset. Each must declare a static field named instance, or
        // getDeclaredField throws NoSuchFieldException and setUp fails.
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DataHolder.class}) {
            Field instance = type.getDeclaredField("instance");
            // Access is opened first so a private field can be set to null.
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void addsEditsAndRefusesExpense() throws Exception {
        // the list's FAB opens the add screen for the month shown
        FragmentActivity list = (FragmentActivity) AppHost.launch(new Intent(AppHost.app(), TransactionListActivity.class)
                .putExtra("isShowAllTransactions", true));
        // The list is idled and tab 0 selected before the FAB is tapped, so the intent carries the
        // month of that tab.
        idle();
        ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(0).select();
        idle();
        list.findViewById(R.id.floating_icon).performClick();
        Intent add = AppHost.nextInApp();
        assertEquals(AddExpenseActivity.class.getName(), add.getComponent().getClassName());
        // A new entry carries month and year but no transferList.
        assertTrue(add.hasExtra("month") && add.hasExtra("year") && !add.hasExtra("transferList"));

        // Toasts are counted before launch, so any toast raised on opening shows up as a
        // difference.
        int toasts = ShadowToast.shownToastCount();
        AddExpenseActivity screen = (AddExpenseActivity) AppHost.launch(add);
        idle();
        assertEquals("no toast on opening", toasts, ShadowToast.shownToastCount());
        // A new entry screen shows the amount picker by itself, so typeAmount finds it without
        // tapping the field.
        typeAmount(screen, "250.5");
        pickCategory(screen, "Dining");
        Spinner account = screen.findViewById(R.id.account_spinner);
        // Picks the first spinner entry whose text contains the account number.
        account.setSelection(positionOf(account, "1234"));
        // Day 1 of the current month at 10:30, checked field by field after saving.
        Calendar when = Calendar.getInstance();
        when.set(Calendar.DAY_OF_MONTH, 1);
        pickDate(screen, when, 10, 30);
        ((EditText) screen.findViewById(R.id.expenseNoteET)).setText("Cafe Mocha");
        // The tags field is reached by expanding the extra section and then tapping its tags
        // button.
        screen.findViewById(R.id.moreHideShowTV).performClick();
        screen.findViewById(R.id.extraInfoTagsBtnTV).performClick();
        ((EditText) screen.findViewById(R.id.extraInfoTagsET)).setText("team lunch #office");
        screen.findViewById(R.id.addButton).performClick();
        idle();
        assertTrue("the screen closes after saving", screen.isFinishing());

        Transaction saved = single("Cafe Mocha");
        assertEquals(250.5f, saved.getAmount(), 0.001f);
        assertEquals("EXPENSE", saved.getType());
        assertEquals("Dining", saved.getCategory());
        assertEquals("HDFC", saved.getBankName());
        // The stored account only has to contain the number, not equal it.
        assertTrue(saved.getAccount().contains("1234"));
        assertTrue(saved.getTags().contains("office"));
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(saved.getTimeInMillis());
        assertEquals(1, stored.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, stored.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, stored.get(Calendar.MINUTE));

        // editing, as the details screen opens it, changes the stored row; the earlier entry of the same
        // merchant is offered for renaming too, and the screen closes once that is answered
        Transaction earlier = single("Cafe Mocha");
        // Makes a second row with the same note, one day (86 400 000 ms) earlier, so the edit
        // below has an earlier entry to offer for renaming.
        earlier.setTimeInMillis(earlier.getTimeInMillis() - 86_400_000L);
        int earlierId = db.insertDataIntoTransactionTable(earlier);
        toasts = ShadowToast.shownToastCount();
        // Opening with transactionId is the edit path; the screen must show the saved note and
        // raise no toast.
        screen = (AddExpenseActivity) AppHost.launch(new Intent(AppHost.app(), AddExpenseActivity.class)
                .putExtra("transactionId", saved.getId()));
        idle();
        assertEquals("no toast on opening an edit", toasts, ShadowToast.shownToastCount());
        assertTrue(AppHost.visibleText(screen.getWindow().getDecorView()).contains("Cafe Mocha"));
        // An edit screen does not show the picker on its own, so the field is tapped first.
        screen.findViewById(R.id.amountPickerET).performClick();
        typeAmount(screen, "99");
        ((EditText) screen.findViewById(R.id.expenseNoteET)).setText("Cafe Latte");
        screen.findViewById(R.id.addButton).performClick();
        idle();
        Transaction edited = db.getTransaction(AppHost.app(), saved.getId());
        assertEquals(99f, edited.getAmount(), 0.001f);
        assertEquals("Cafe Latte", edited.getNote());
        // The time, the tags and the start of the merchant details carry over from the saved row.
        assertEquals(saved.getTimeInMillis(), edited.getTimeInMillis());
        assertEquals("the tags stay", saved.getTags(), edited.getTags());
        assertTrue(edited.getMerchantDetails(), edited.getMerchantDetails().startsWith(saved.getMerchantDetails()));
        // After saving, a dialog offers to rename the earlier entry that has the old note; the
        // screen stays open until it is answered.
        AlertDialog bulk = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleText(bulk.getWindow().getDecorView()).contains("Also rename 'Cafe Mocha' to 'Cafe Latte'"));
        bulk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive answer renames the earlier row but leaves its amount at 250.5.
        assertEquals("Cafe Latte", db.getTransaction(AppHost.app(), earlierId).getNote());
        assertEquals(250.5f, db.getTransaction(AppHost.app(), earlierId).getAmount(), 0.001f);
        assertTrue("the screen closes after the bulk answer", screen.isFinishing());

        // the validator refuses a zero amount on edit and leaves the row as it was
        screen = (AddExpenseActivity) AppHost.launch(new Intent(AppHost.app(), AddExpenseActivity.class)
                .putExtra("transactionId", saved.getId()));
        idle();
        screen.findViewById(R.id.amountPickerET).performClick();
        // AddTransactionValidator.isValidData accepts only amounts above 0, so 0 gets the
        // invalid-amount toast and returns before anything is written.
        typeAmount(screen, "0");
        screen.findViewById(R.id.addButton).performClick();
        idle();
        assertEquals(screen.getString(R.string.add_expense_invalid_amount), ShadowToast.getTextOfLatestToast());
        // The screen stays open and the row keeps 99.
        assertFalse(screen.isFinishing());
        assertEquals(99f, db.getTransaction(AppHost.app(), saved.getId()).getAmount(), 0.001f);

        // a new entry left without an amount (picker dismissed) saves nothing and keeps the screen open
        long before = db.getDatabaseHelper().getTransactionDao().countOf();
        // Reuses the FAB's intent for a new entry; the row count taken just before shows that
        // nothing is added.
        screen = (AddExpenseActivity) AppHost.launch(add);
        idle();
        // Cancels the picker that a new entry screen shows on opening, leaving the amount unset.
        dismissAmountPicker(screen);
        ((EditText) screen.findViewById(R.id.expenseNoteET)).setText("No amount");
        screen.findViewById(R.id.addButton).performClick();
        idle();
        // The entry is refused, so the screen stays open.
        assertFalse(screen.isFinishing());
        assertEquals(before, db.getDatabaseHelper().getTransactionDao().countOf());
    }

    @Test
    public void addsIncomeTransferAndAtmWithdrawalAndEditsIncome() throws Exception {
        // Carries only month and year, like the FAB's intent, but is built here without the list.
        Intent add = new Intent(AppHost.app(), AddExpenseActivity.class)
                .putExtra("month", Calendar.getInstance().get(Calendar.MONTH))
                .putExtra("year", Calendar.getInstance().get(Calendar.YEAR));
        // Each pass opens a fresh screen and saves 1000 from the account ending 1234, with the
        // type chosen and a note naming that type.
        for (String type : new String[]{"INCOME", "TRANSFER", "ATM Withdrawal"}) {
            AddExpenseActivity screen = (AddExpenseActivity) AppHost.launch(add);
            idle();
            typeAmount(screen, "1000");
            Spinner kind = screen.findViewById(R.id.transfer_type_spinner);
            kind.setSelection(positionOf(kind, type));
            // The looper runs after each type change, before the account is picked.
            idle();
            Spinner account = screen.findViewById(R.id.account_spinner);
            account.setSelection(positionOf(account, "1234"));
            ((EditText) screen.findViewById(R.id.expenseNoteET)).setText("Note " + type);
            screen.findViewById(R.id.addButton).performClick();
            idle();
        }
        // Income and transfer rows are looked up by note in the transfer table.
        Transfers income = db.getDatabaseHelper().getTransferDao().queryForEq("note", "Note INCOME").get(0);
        Transfers transfer = db.getDatabaseHelper().getTransferDao().queryForEq("note", "Note TRANSFER").get(0);
        assertEquals("INCOME", income.getType());
        assertEquals("TRANSFER", transfer.getType());
        for (Transfers row : new Transfers[]{income, transfer}) {
            assertEquals(1000f, row.getAmount(), 0.001f);
            assertEquals("HDFC", row.getBankName());
            // Here the account holds just the number, unlike the transaction row checked in the
            // other test.
            assertEquals("1234", row.getAccount());
        }
        // a new transfer is a self transfer, to Cash unless another account is chosen: its credit leg is cash received
        List<CashInFlow> received = db.getDatabaseHelper().getCashInFlowDao().queryForEq("type", "CASHRCVD");
        // Only the transfer produces a cash-received row, and its ATM reference holds the note.
        assertEquals(1, received.size());
        assertEquals("Note TRANSFER", received.get(0).getAtmRef());
        assertEquals(1000f, received.get(0).getAmount(), 0.001f);
        // an ATM withdrawal goes to cash in hand, from the bank account chosen
        List<CashInFlow> atm = db.getDatabaseHelper().getCashInFlowDao().queryForEq("type", "ATMWDL");
        // The ATM withdrawal is stored once, with the source bank and account and an #atm marker
        // in its extra info.
        assertEquals(1, atm.size());
        assertEquals(1000f, atm.get(0).getAmount(), 0.001f);
        assertEquals("HDFC", atm.get(0).getBankName());
        assertEquals("1234", atm.get(0).getAccount());
        assertTrue(atm.get(0).getMoreInfo().contains("#atm"));

        // a transfer paid from cash keeps a cash-in-hand row; made an expense, it takes that row with it
        AddExpenseActivity fromCash = (AddExpenseActivity) AppHost.launch(add);
        idle();
        typeAmount(fromCash, "300");
        Spinner cashKind = fromCash.findViewById(R.id.transfer_type_spinner);
        cashKind.setSelection(positionOf(cashKind, "TRANSFER"));
        idle();
        ((Spinner) fromCash.findViewById(R.id.account_spinner)).setSelection(0);
        Spinner toAccount = fromCash.findViewById(R.id.account_spinner2);
        // The from-account is left at position 0, taken as cash, and the money goes to the bank
        // account.
        toAccount.setSelection(positionOf(toAccount, "1234"));
        ((EditText) fromCash.findViewById(R.id.expenseNoteET)).setText("Cash gift");
        fromCash.findViewById(R.id.addButton).performClick();
        idle();
        Transfers gift = db.getDatabaseHelper().getTransferDao().queryForEq("note", "Cash gift").get(0);
        // The cash-in-hand row is linked to the transfer through trxn_id, which holds the
        // transfer's id as a string.
        assertEquals(1, db.getDatabaseHelper().getCashInFlowDao().queryForEq("trxn_id", "" + gift.getId()).size());
        // Reopened by transferId, the way the details screen opens a transfer.
        fromCash = (AddExpenseActivity) AppHost.launch(new Intent(AppHost.app(), AddExpenseActivity.class)
                .putExtra("transferId", gift.getId()));
        idle();
        cashKind = fromCash.findViewById(R.id.transfer_type_spinner);
        // Turning the transfer into an expense moves it to the transaction table.
        cashKind.setSelection(positionOf(cashKind, "EXPENSE"));
        idle();
        fromCash.findViewById(R.id.addButton).performClick();
        idle();
        assertEquals(1, db.getDatabaseHelper().getTransactionDao().queryForEq("note", "Cash gift").size());
        // The linked cash row is gone.
        assertEquals(0, db.getDatabaseHelper().getCashInFlowDao().queryForEq("trxn_id", "" + gift.getId()).size());

        // editing the income, as the details screen opens a transfer, changes its row
        AddExpenseActivity screen = (AddExpenseActivity) AppHost.launch(new Intent(AppHost.app(), AddExpenseActivity.class)
                .putExtra("transferId", income.getId()));
        idle();
        // As with any edit, the amount field is tapped to show the picker.
        screen.findViewById(R.id.amountPickerET).performClick();
        typeAmount(screen, "1500");
        screen.findViewById(R.id.addButton).performClick();
        idle();
        Transfers edited = db.fetchTransferFromDB(income.getId());
        assertEquals(1500f, edited.getAmount(), 0.001f);
        // Only the amount changes, from 1000 to 1500; the type and note are kept.
        assertEquals("INCOME", edited.getType());
        assertEquals("Note INCOME", edited.getNote());
    }

    private Transaction single(String note) throws Exception {
        // Fails, with the note as the message, unless exactly one transaction row has that note.
        List<Transaction> rows = db.getDatabaseHelper().getTransactionDao().queryForEq("note", note);
        assertEquals(note, 1, rows.size());
        return rows.get(0);
    }

    static void idle() {
        // Runs the main looper's tasks that fall due within the next 3 simulated seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The condition never holds, so this call serves only as a short pause of up to 200 ms.
        AppHost.waitFor(() -> false, 200);
    }

    /**
     * Returns the first adapter position whose string form contains part, so "1234" matches an
     * entry that also names the bank.
     */
    private static int positionOf(AdapterView<?> view, String part) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (String.valueOf(view.getAdapter().getItem(i)).contains(part)) {
                return i;
            }
        }
        throw new AssertionError(part + " not offered");
    }

    /** Types an amount into the amount picker the screen shows and confirms it. */
    private static void typeAmount(FragmentActivity screen, String amount) {
        idle();
        // Looks for the picker by its tag first; only when none is showing is the amount field
        // tapped to open it.
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("amountPicker");
        if (picker == null) {
            screen.findViewById(R.id.amountPickerET).performClick();
            idle();
            picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("amountPicker");
        }
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // The amount goes into the first EditText found in the dialog's view tree, and the
        // positive button confirms it.
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void dismissAmountPicker(FragmentActivity screen) {
        // Expects the picker to be showing; its negative button cancels it.
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("amountPicker");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static void pickCategory(FragmentActivity screen, String name) {
        screen.findViewById(R.id.categoryPickerET).performClick();
        idle();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.categoryPickerGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matches the category name exactly; the click passes null as the view and i as both
            // position and id.
            if (((CategoryPickerItemModel) grid.getAdapter().getItem(i)).getCategoryName().equals(name)) {
                grid.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not in the category picker");
    }

    private static void pickDate(FragmentActivity screen, Calendar day, int hour, int minute) {
        screen.findViewById(R.id.datePickerET).performClick();
        idle();
        // The date dialog is found by its fragment tag, and its positive button brings up the time
        // dialog, which is taken as the latest dialog.
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // A depth-first, pre-order search: it returns the root itself when that matches, and null
        // when nothing in the tree does.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
