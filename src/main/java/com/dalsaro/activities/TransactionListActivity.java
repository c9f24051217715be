/*
 * Shows expenses, income and other transfers on three ViewPager tabs, each a list fragment, and
 * narrows all three together by a month spinner, a quick-filter chip bar, a custom date and
 * account dialog, and a search box. These controls write shared fields (month, year,
 * isShowAllTransactions, selectedFromMillies, selectedToMillies, the selected bank and account
 * lists, the notification values) and then call updateAdapter, which hands month, year and the
 * all-months flag to every fragment. In bulk mode the selected row IDs collect in expenseTrxnArray
 * and cihTrxnArray; the delete and hashtag dialogs change those rows through ORMLite, and
 * setBulkMode(false) then clears them. setBulkMode uses menu items that exist only after
 * onCreateOptionsMenu.
 */
package com.dalsaro.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalsaro.R;
import com.dalsaro.adapter.DialogAllAccountsAdapter;
import com.dalsaro.adapter.DialogTagsAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.BudgetAlertFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.ConvertToEMIFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.fragments.ExpensesListFragment;
import com.dalsaro.fragments.IncomeListFragment;
import com.dalsaro.fragments.SortingDialogFragment;
import com.dalsaro.fragments.TransactionOverviewFragment;
import com.dalsaro.fragments.TransfersListFragment;
import com.dalsaro.util.Constants;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.data.Icon;
import com.maltaisn.icondialog.pack.IconPack;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the callback target for the sorting dialog, amount picker, category picker, date picker
 * and icon dialog. Each callback either updates a field here or forwards the value to the fragment
 * that asked for it, found by its tag.
 */
public class TransactionListActivity
        extends BaseActivity
        implements
        SortingDialogFragment.OnOrderSetListener,
        AmountPickerFragment.OnValueSetListener,
        CategoryPickerFragment.OnCategoryItemClickListener, DatePickerFragment.OnDateValueSelectedListener, IconDialog.Callback {
    /**
     * Single add button shared by all tabs. onFabClicked sends the click to the selected tab's
     * fragment, the tab listener recolours it for each tab, and it stays hidden in bulk and search
     * modes.
     */
    FloatingActionButton FAB;
    /**
     * Tab 0 fragment, created in setupViewPager with the month, year and all-months flag known at
     * that time; later changes reach it through updateAdapter.
     */
    ExpensesListFragment expensesListFragment;
    /**
     * Tab 1 fragment; its transfersArrayList is what the export tasks receive as the income list.
     */
    IncomeListFragment iFragment;
    /**
     * Tab 2 fragment; its transfersArrayList is exported as the others list.
     */
    TransfersListFragment transfersListFragment;
    /**
     * IDs picked in bulk mode outside the cash-flow table. On tab 0 they are Transaction IDs; on
     * tabs 1 and 2 confirmDeletionFromDB and saveHashtags look the same list up in the Transfers
     * table, so what an entry means depends on the selected tab. Emptied whenever bulk mode is
     * turned off.
     */
    public ArrayList<Integer> expenseTrxnArray;
    /**
     * IDs of selected CashInFlow rows; the delete and hashtag actions process them on whatever tab
     * is selected, after the other table.
     */
    public ArrayList<Integer> cihTrxnArray;
    public TabLayout tabLayout;
    /**
     * True while rows are being picked; showFAB reads it so the add button cannot reappear during
     * selection.
     */
    public boolean bulkSelectionMode = false;
    /**
     * Listens for the local "emi" broadcast and reloads all lists; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Position 0 is "All Months"; the rest are month labels from newest to oldest, so a higher
     * position is an older month.
     */
    public Spinner monthSpinner;
    ArrayAdapter<String> monthAdapter;
    private RelativeLayout FABContainerRL;
    /**
     * The month arrows, the bulk-mode close button and the progress title come from the activity
     * layout; selectedAccountTV is reassigned to a view inside each new filter dialog.
     */
    private TextView bulkCrossTV, progress_bar_title_tv, increaseMonthTV, decreaseMonthTV,
            selectedAccountTV;
    private CheckBox checkBoxATMExclude;
    /**
     * Its label switches between reimbursements on tab 0 and loans given on tab 2; toggling it
     * updates checkBoxReimburseFlag and reloads the lists.
     */
    public CheckBox checkBoxReimbursable;
    private LinearLayout checkBoxReimbursableContainer;
    /**
     * Date views of the most recent filter dialog. onDateSelected and refreshFromToDateViews write
     * to them, so showFilterDialog must have set them first.
     */
    private TextView fromDate, toDate;
    /**
     * Labels built in onCreate as Utils.getMonth(month), a space and the year. onItemSelected
     * splits them on that space, and onStart searches them for a label built the same way.
     */
    private ArrayList<String> monthYearArrayList;
    /**
     * Spacer whose height is set to the bottom system bar inset.
     */
    private TextView dummyTV;
    private ProgressBar progressBar;
    /**
     * When true the fragments load every month; set from the intent and by choosing spinner
     * position 0.
     */
    private boolean isShowAllTransactions = false;
    /**
     * Filled once from the database on the first account picker; each entry is either a bank alone
     * or a bank and an account joined by a dash.
     */
    ArrayList<String> accountBankArrayList = new ArrayList<>();
    /**
     * Parallel lists: entry i of each describes one chosen account, and an empty account string
     * means the bank alone. Both are cleared on every month change and when the filter bar is
     * closed.
     */
    public ArrayList<String> selectedAccountList, selectedBankList;
    /**
     * Request code for the storage permission; onRequestPermissionsResult starts the export when
     * it is granted.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS_BACKUP = 100;
    /**
     * Current search text; onCreateOptionsMenu puts it back into a rebuilt SearchView.
     */
    public String textToSearch = "";
    /**
     * The intent's "type" extra, turned into "" when absent so it is never null; onCreate uses it
     * to pick the opening tab.
     */
    public String notificationDataType = "";
    /**
     * Row ID from the intent's "id" extra, -1 when absent.
     */
    public int idForDetailView = -1;
    /**
     * Last spinner position handled. It is -1 until the first onItemSelected, which lets that
     * first automatic selection skip the reload and keep the notification values.
     */
    private int selectedItem = -1;
    private AppBarLayout appBarLayout;
    /**
     * While true, updateAdapter does nothing and a month change keeps the notification title and
     * totals. It is public and this class only reads it.
     */
    public boolean firstTimeOpen = true;
    /**
     * True when opened from an expense notification; search, sorting and later month changes set
     * it back to false together with the title and totals.
     */
    public boolean isExpenseNotification = false;
    public String notificationTitle = "";
    /**
     * Range taken from the notification intent; endTime defaults to the moment onCreate runs. The
     * PDF export falls back to these when no custom range is set.
     */
    public long startTime = 0;
    public long endTime = 0;
    /**
     * Filter range in epoch millis; both 0 means no range, which getFilterTitleText and
     * showFilterDialog test for. Starts use 00:00:00.001 and closed ends 23:59:59.059, so the chip
     * matchers can compare exact values.
     */
    public long selectedFromMillies = 0;
    public long selectedToMillies = 0;
    /**
     * Amounts from the intent's "amount" and "amountXer" extras, zeroed whenever the notification
     * view is left.
     */
    public float notificationTotal = 0;
    public float notificationTotalXer = 0;
    /**
     * Mirrors checkBoxReimbursable; reset to false on each tab change and when search closes.
     */
    public boolean checkBoxReimburseFlag = false;
    /**
     * Created in onCreateOptionsMenu and null before the menu exists, which is why onBackPressed
     * checks it.
     */
    public SearchView searchView = null;
    /**
     * Set from the filter dialog's checkbox on Apply, from the stored preference when the account
     * picker opens, and through updateCheckBoxATMExclude.
     */
    public boolean ATMExcludeFlag = false;
    /**
     * From the intent; when true the expense tab opens first.
     */
    public boolean hasToShowRefundDetails = false;

    /**
     * Owner value from the last setBulkMode call; onBackPressed passes it back when it leaves bulk
     * mode.
     */
    private int bulkOwnedBy = 0;
    // quick filter

    private Chip chipCurrentWeek, chipLast1Week, chipLast2Week, chipLast3Week, chipCustom;
    /**
     * Quick-filter chips. Which one is checked decides the range refreshFilteredData writes and
     * the label getFilterTitleText adds.
     */
    private Chip chipToday, chipYesterday, chipThisMonth, chipLastMonth, chipThisYear;


    /**
     * Adapter of the open account picker; applyAccountSelection reads its checkBoxStateArr with
     * the same index as accountBankArrayList.
     */
    private DialogAllAccountsAdapter accountsAdapter;
    private Toolbar toolbar;
    /**
     * The support fragment manager, stored in onCreate; the fragment lookups by tag in the
     * callbacks go through it.
     */
    private FragmentManager fragmentManager;
    /**
     * ID of the chip last checked through syncQuickFilterBarChips or restored from preferences, or
     * -1 for none.
     */
    private int lastCheckedId = -1;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Marks a subscription found through a hashtag. When none exists yet for this note and time,
     * the newest subscription entry with the same note is saved again with source 2; with no such
     * entry nothing happens.
     */
    private void addSubscriptionHashTag(String note, long timeInMillis) {
        Subscriptions subscription;

        boolean isSubscriptionExist = DatabaseManager.getDataBaseManager(getApplicationContext()).isSubscriptionExists(getApplicationContext(), note, "", timeInMillis);

        if (!isSubscriptionExist) {
            subscription = DatabaseManager.getDataBaseManager(getApplicationContext()).findLatestSubscriptionEntry(getApplicationContext(), note);
            if (subscription != null) {
                subscription.setSource(2);// hash tag
                DatabaseManager.getDataBaseManager(getApplicationContext()).deleteAndinsertDataIntoSubscriptionTable(subscription);
            }
        }
    }

    /**
     * Deletes every selected row and reports the deletions. Tab 0 deletes Transaction rows by
     * expenseTrxnArray, tabs 1 and 2 delete Transfers rows by the same list, and CashInFlow rows
     * from cihTrxnArray go on any tab. Each removed row becomes a bare Transaction holding only
     * type and id in deletedList, which goes to Utils.syncDeletedRecordsToFirebase. Errors for one
     * row are swallowed so the other rows are still handled.
     */
    private void confirmDeletionFromDB(Dialog mDialog, View dialogView) {
        DatabaseManager Dmanager = DatabaseManager.getDataBaseManager(getApplicationContext());

        Transaction rdt;
        Transfers rdtf;
        CashInFlow rdc;
        QueryBuilder<Transaction, Integer> qbid;
        Where<Transaction, Integer> whereid;
        QueryBuilder<Transfers, Integer> qbid2;
        Where<Transfers, Integer> whereid2;
        QueryBuilder<CashInFlow, Integer> qb3;
        Where<CashInFlow, Integer> where3;
        ArrayList<Transaction> deletedList = new ArrayList<>();

        Transaction transaction;
        // Runs only when the expense fragment exists; otherwise the transfer branch is tried, and
        // failing that only cash-flow rows are processed.
        if (tabLayout.getSelectedTabPosition() == 0 && expensesListFragment != null) {
            qbid = Dmanager.getDatabaseHelper().getTransactionDao().queryBuilder();
            whereid = qbid.where();
            for (int i = 0; i < expenseTrxnArray.size(); i++) {
                // The where clause is reset and taken again each pass, so the one QueryBuilder
                // searches only for the current ID instead of adding to the previous pass's
                // condition.
                whereid.reset();
                rdt = null;
                whereid = qbid.where();
                try {
                    whereid.eq("id", expenseTrxnArray.get(i));
                    // queryForFirst gives null when the ID has no row, and a failure also leaves
                    // rdt null, so missing rows are skipped.
                    rdt = qbid.queryForFirst();
                } catch (Exception ignore) {
                }


                if (rdt != null) {
                    try {
                        Dmanager.getDatabaseHelper().getTransactionDao().deleteById(rdt.getId());
                        transaction = new Transaction();
                        transaction.setType("EXPENSE");
                        transaction.setId(rdt.getId());
                        deletedList.add(transaction);
                        // A mapped ID of -1 means no partner row; otherwise the partner is removed
                        // too and reported as a second EXPENSE entry.
                        if (rdt.getMappedTrxnID() != -1) {// also delete the mapped transaction
                            Dmanager.getDatabaseHelper().getTransactionDao().deleteById(rdt.getMappedTrxnID());
                            Transaction mtransaction = new Transaction();
                            mtransaction.setType("EXPENSE");
                            mtransaction.setId(rdt.getMappedTrxnID());
                            deletedList.add(mtransaction);
                        }
                    } catch (SQLException ignore) {
                    }
                    // Runs even if the delete above threw. A deleted cash expense changes unknown
                    // income, so it is recomputed for the month and year that
                    // Utils.getUpdatedMonthYear gives for the row's time.
                    if (rdt.getBankName().equals("Cash")) {
                        Calendar ci = Calendar.getInstance();
                        ci.setTimeInMillis(rdt.getTimeInMillis());
                        int[] array = Utils.getUpdatedMonthYear(getApplicationContext(), ci.getTimeInMillis(), ci.get(Calendar.MONTH), ci.get(Calendar.YEAR));
                        Dmanager.updateUnknownIncome(getApplicationContext(), rdt.getTimeInMillis(), array[0], array[1]);
                    }
                    // delete temp sms
                    try {
                        // The third argument tags the call with the BLK-DEL prefix and the row ID;
                        // any failure is ignored.
                        Utils.deleteTempSMS(getApplicationContext(), rdt.getSmsId(),
                                rdt.getSmsId2(), "BLK-DEL:" + rdt.getId());
                    } catch (Exception ignore) {
                    }
                    // Delete Image
                    try {
                        // The image path field can name several files; each one found in the app's
                        // external Pictures folder is deleted.
                        if (!rdt.getImagePath().isEmpty()) {
                            String[] imageNameArray = Utils.getImageNameArray(rdt.getImagePath());
                            for (String imageName : imageNameArray) {
                                File imgFile = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageName);
                                if (imgFile.exists()) {
                                    imgFile.delete();
                                }
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        } else if ((tabLayout.getSelectedTabPosition() == 1 && iFragment != null) || (tabLayout.getSelectedTabPosition() == 2 && transfersListFragment != null)) {
            // Income and others both live in the Transfers table, so tabs 1 and 2 share this
            // branch and read their IDs from expenseTrxnArray.
            qbid2 = Dmanager.getDatabaseHelper().getTransfersDao().queryBuilder();
            whereid2 = qbid2.where();
            for (int i = 0; i < expenseTrxnArray.size(); i++) {
                whereid2.reset();
                rdtf = null;
                whereid2 = qbid2.where();
                try {
                    whereid2.eq("id", expenseTrxnArray.get(i));
                    rdtf = qbid2.queryForFirst();
                } catch (Exception ignore) {
                }

                if (rdtf != null) {
                    try {
                        // The balance is recalculated after deleteById removes the transfer row.
                        Dmanager.getDatabaseHelper().getTransfersDao().deleteById(rdtf.getId());
                        KhataManager.recalculateKhataAccountBalance(getApplicationContext(), rdtf.getKhataMapping());
                        transaction = new Transaction();
                        transaction.setType("TRANSFER");
                        transaction.setId(rdtf.getId());
                        deletedList.add(transaction);
                    } catch (SQLException ignore) {
                    }

                    // Compared without case here, unlike the exact match in the expense branch.
                    // For a cash transfer the cash-flow entry linked to its ID, time, month and
                    // year is removed too.
                    if (rdtf.getBankName().equalsIgnoreCase("Cash")) {
                        Dmanager.deleteCIHMappedWithTransfer(rdtf.getId(), rdtf.getTimeInMillis(), rdtf.getMonth(), rdtf.getYear());
                    }
                    // delete temp sms
                    try {
                        Utils.deleteTempSMS(getApplicationContext(), rdtf.getSmsId(),
                                rdtf.getSmsId2(), "BLK-DEL:" + rdtf.getId());
                    } catch (Exception ignore) {
                    }
                }
            }
        }


        qb3 = Dmanager.getDatabaseHelper().getCashInFlowDao().queryBuilder();
        where3 = qb3.where();

        // Runs after either branch, and also when neither ran, so selected cash-flow rows are
        // deleted from any tab.
        for (int i = 0; i < cihTrxnArray.size(); i++) {
            where3.reset();
            rdc = null;
            where3 = qb3.where();
            try {
                where3.eq("id", cihTrxnArray.get(i));
                rdc = qb3.queryForFirst();
            } catch (Exception ignore) {
            }
            if (rdc != null) {
                try {
                    Dmanager.getDatabaseHelper().getCashInFlowDao().deleteById(rdc.getId());
                    transaction = new Transaction();
                    // Cash-flow deletions are reported with type "Cash".
                    transaction.setType("Cash");
                    transaction.setId(rdc.getId());
                    deletedList.add(transaction);

                    Calendar ci = Calendar.getInstance();
                    ci.setTimeInMillis(rdc.getTimeInMillis());
                    int[] array = Utils.getUpdatedMonthYear(getApplicationContext(), ci.getTimeInMillis(), ci.get(Calendar.MONTH), ci.get(Calendar.YEAR));
                    // Unknown income is recomputed as for cash expenses, but only after a
                    // successful delete, since this sits inside the try.
                    Dmanager.updateUnknownIncome(getApplicationContext(), rdc.getTimeInMillis(), array[0], array[1]);
                } catch (SQLException ignore) {
                }
                // delete temp sms
                try {
                    // This call uses the DEL prefix, where the other tables use BLK-DEL.
                    Utils.deleteTempSMS(getApplicationContext(), rdc.getSmsId(),
                            rdc.getSmsId2(), "DEL:" + rdc.getId());
                } catch (Exception ignore) {
                }
            }
        }
        // Order matters: the loops must finish before setBulkMode(false, 0), which empties both ID
        // lists; the lists then reload so the deleted rows vanish, and only then does the dialog
        // close.
        Utils.syncDeletedRecordsToFirebase(getApplicationContext(), deletedList);
        Dmanager.refreshGraphTable();
        setBulkMode(false, 0);
        updateAdapter();
        Utils.updateDataUpdateFlag(getApplicationContext());
        mDialog.dismiss();
    }

    /**
     * Closes the delete dialog from its Cancel button.
     */
    static void dismissDeleteDialog(Dialog dialog, View view2) {
        dialog.dismiss();// cancel button
    }

    /**
     * Closes the hashtag dialog without saving anything.
     */
    static void dismissHashtagDialog(Dialog dialog, View view3) {
        dialog.dismiss();// cancel button
    }

    /**
     * Closes the filter dialog as is; cancelFilterDialog is the variant that also restores the
     * previous chip.
     */
    static void dismissFilterDialog(Dialog dialog, View view) {
        dialog.dismiss();// cancel button
    }

    /**
     * Closes the export dialog without exporting.
     */
    static void dismissExportDialog(Dialog dialog, View view) {
        dialog.dismiss();// cancel button
    }

    // The hashtag dialog needs no work when it is dismissed, as its own dismiss listener shows.
    static void onHashtagDialogDismissed(DialogInterface dialog) {
    }

    // Apply the system bar insets to the app bar and the bottom spacer
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {

        // Only the system bar insets are used; keyboard and cutout insets are not.
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // The top and side insets pad the app bar so it sits below the status bar; its bottom
        // padding stays 0.
        appBarLayout.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, 0);

        // The spacer takes the navigation bar height, so a 48 px bottom inset gives a 48 px spacer
        // and keeps content above that bar; requestLayout makes the new height take effect.
        dummyTV.getLayoutParams().height = systemBarsInsets.bottom;
        dummyTV.requestLayout();

        // Returned unchanged, so the insets are not marked consumed.
        return insets;
    }

    /**
     * Stores the box's state, dims the box to 70 percent opacity when unchecked, and reloads all
     * lists.
     */
    private void onReimburseToggled(CompoundButton buttonView, boolean isChecked) {
        checkBoxReimburseFlag = isChecked;
        if (isChecked) {
            checkBoxReimbursable.setAlpha(1);
        } else {
            checkBoxReimbursable.setAlpha(0.7f);
        }
        updateAdapter();
    }

    private void onCustomChipClicked(View v) {
        // Writes to standard output only.
        System.out.println("chipCustom click");
        showFilterDialog(DatabaseManager.getDataBaseManager(getApplicationContext()));

    }

    private void openFilterDialog(View v) {
        showFilterDialog(DatabaseManager.getDataBaseManager(getApplicationContext()));
    }

    /**
     * Bound to increaseMonthTV. Moves one position toward the top of the list, which is a newer
     * month and finally "All Months"; at position 0 it does nothing. The spinner's listener does
     * the reload.
     */
    private void selectPreviousMonth(View v) {
        if (monthSpinner.getSelectedItemPosition() > 0) {
            monthSpinner.setSelection(monthSpinner.getSelectedItemPosition() - 1);
        }
    }

    /**
     * Bound to decreaseMonthTV; moves toward older months and stops at the last entry.
     */
    private void selectNextMonth(View v) {
        if (monthSpinner.getSelectedItemPosition() < monthSpinner.getCount() - 1) {
            monthSpinner.setSelection(monthSpinner.getSelectedItemPosition() + 1);
        }
    }

    /**
     * Passes 0 as the owner, and leaving bulk mode empties both selection lists.
     */
    private void exitBulkMode(View v) {
        setBulkMode(false, 0);
    }

    /**
     * Sends the click to the fragment on the selected tab; if that fragment is null nothing
     * happens. Exceptions are reported to the server instead of crashing the screen.
     */
    private void onFabClicked(View view) {
        try {
            if (tabLayout.getSelectedTabPosition() == 0 && expensesListFragment != null) {
                expensesListFragment.FABClicked();
            } else if (tabLayout.getSelectedTabPosition() == 1 && iFragment != null) {
                iFragment.FABClicked();
            } else if (tabLayout.getSelectedTabPosition() == 2 && transfersListFragment != null) {
                transfersListFragment.FABClicked();
            }
        } catch (Exception ex) {
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION FAB: " + ex);
        }

    }

    /**
     * Starts a fresh search: clears the text and notification values, hides the add button and the
     * filter item, and shows the reimbursable box on every tab except income. Needs the menu,
     * since menuItemFilter is used.
     */
    private void onSearchOpened(View v) {
        textToSearch = "";
        hideFAB();
        if (tabLayout.getSelectedTabPosition() != 1) {
            checkBoxReimbursableContainer.setVisibility(View.VISIBLE);
        } else {
            checkBoxReimbursableContainer.setVisibility(View.GONE);
        }
        isExpenseNotification = false;
        notificationTitle = "";
        notificationTotalXer = 0;
        notificationTotal = 0;
        menuItemFilter.setVisible(false);
        searchView.requestFocus();
    }

    /**
     * Undoes onSearchOpened, unchecks the reimbursable box and reloads. Returning false lets the
     * SearchView collapse as usual.
     */
    private boolean onSearchCollapsed() {
        textToSearch = "";
        showFAB();
        checkBoxReimbursable.setChecked(false);
        checkBoxReimbursableContainer.setVisibility(View.GONE);
        checkBoxReimburseFlag = false;
        menuItemFilter.setVisible(true);
        updateAdapter();
        return false;
    }

    /**
     * Opens this app's system settings page; request code 102 brings the return to
     * onActivityResult, which checks the permission again.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(myAppSettings, 102);
    }

    // Static entry points for the listener classes (TransactionListClickListener, ...).
    static WindowInsetsCompat applyWindowInsets(TransactionListActivity a, View v, WindowInsetsCompat insets) { return a.applyWindowInsets(v, insets); }
    static void onReimburseToggled(TransactionListActivity a, CompoundButton b, boolean checked) { a.onReimburseToggled(b, checked); }
    static void onCustomChipClicked(TransactionListActivity a, View v) { a.onCustomChipClicked(v); }
    static void openFilterDialog(TransactionListActivity a, View v) { a.openFilterDialog(v); }
    static void selectPreviousMonth(TransactionListActivity a, View v) { a.selectPreviousMonth(v); }
    static void selectNextMonth(TransactionListActivity a, View v) { a.selectNextMonth(v); }
    static void exitBulkMode(TransactionListActivity a, View v) { a.exitBulkMode(v); }
    static void onFabClicked(TransactionListActivity a, View v) { a.onFabClicked(v); }
    static void onSearchOpened(TransactionListActivity a, View v) { a.onSearchOpened(v); }
    static boolean onSearchCollapsed(TransactionListActivity a) { return a.onSearchCollapsed(); }
    static void openAppSettings(TransactionListActivity a, DialogInterface d, int which) { a.openAppSettings(d, which); }
    /**
     * Acts as a click on selectedAccountTV, whose listener opens the account picker; works only
     * after showFilterDialog has set that view.
     */
    static void openAccountSelector(TransactionListActivity a, View v) { a.selectedAccountTV.callOnClick(); }
    static void pickFromDate(TransactionListActivity a, View v) { a.pickFromDate(v); }
    static void pickToDate(TransactionListActivity a, View v) { a.pickToDate(v); }
    static void cancelFilterDialog(TransactionListActivity a, Dialog d, View v) { a.cancelFilterDialog(d, v); }
    /**
     * Entry point of the delete button; runs confirmDeletionFromDB.
     */
    static void confirmDelete(TransactionListActivity a, Dialog d, View v) { a.confirmDeletionFromDB(d, v); }
    static void applyAccountSelection(TransactionListActivity a, Dialog d, View v) { a.applyAccountSelection(d, v); }
    static void applyFilter(TransactionListActivity a, CheckBox atmExclude, DatabaseManager m, Dialog d, View v) { a.applyFilter(atmExclude, m, d, v); }
    static void showAccountPicker(TransactionListActivity a, DatabaseManager m, View v) { a.showAccountPicker(m, v); }
    static void saveHashtags(TransactionListActivity a, DialogTagsAdapter adapter, TextView editTV, DatabaseManager m, Dialog d, View v) { a.saveHashtags(adapter, editTV, m, d, v); }

    /**
     * Null until onCreateOptionsMenu; setBulkMode, onSearchOpened and
     * updateMerchantLineTrendIconStatus use them without a null check.
     */
    private MenuItem menuItemSearch, menuItemDelete, menuItemHashtag, menuItemCategory, menuItemTrend, menuItemSort, menuItemFilter, menuItemExport;

    /**
     * Month count from the database; the spinner lists totalMonths + 1 months.
     */
    private int totalMonths;
    /**
     * Follows Calendar.MONTH, so 0 is January; month and year come from the intent or the spinner.
     */
    private int month;
    private int year;

    public boolean getBulkMode() {
        return bulkSelectionMode;
    }

    public int getBulkOwnedBy() {
        return bulkOwnedBy;
    }

    /**
     * Changes only the flag and the add button; unlike setBulkMode it leaves the menu, the owner
     * and the selection lists alone.
     */
    public void updateBulkMode(boolean enable) {
        bulkSelectionMode = enable;

        if (enable) {
            hideFAB();
        } else {
            showFAB();
        }
    }


    /**
     * Expands without animation, then shows the add button unless bulk mode is on.
     */
    public void showAppBar() {
        if (appBarLayout != null) {
            appBarLayout.setVisibility(View.VISIBLE);
            appBarLayout.setExpanded(true, false);
        }
        showFAB();
    }

    /**
     * Hides the app bar and collapses it without animation, and hides the add button.
     */
    public void hideAppBar() {
        if (appBarLayout != null) {
            appBarLayout.setVisibility(View.GONE);
            appBarLayout.setExpanded(false, false);
        }
        hideFAB();
    }

    public void showFAB() {
        if (FAB != null) {
            if (!bulkSelectionMode) {
                FAB.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout.
     */
    public void hideFAB() {
        if (FAB != null) {
            FAB.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fallback for getFABHeight, replaced by each successful measurement.
     */
    private int FABHeight = 70;

    /**
     * Linear search of the list for the row's kind. Each Integer is unboxed before ==, so values
     * are compared. A null list gives false; for example ID 7 given as a cash-flow row is searched
     * only in cihTrxnArray.
     */
    public boolean isExpenseSelected(int id, boolean isCashFlowTransaction) {
        if (!isCashFlowTransaction && expenseTrxnArray != null) {
            for (Integer i : expenseTrxnArray) {
                if (i == id) {
                    return true;
                }
            }
            return false;
        }

        if (isCashFlowTransaction && cihTrxnArray != null) {
            for (Integer i : cihTrxnArray) {
                if (i == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Measures the add-button container with WRAP_CONTENT and caches the result; if measuring
     * throws, the previous value is returned.
     */
    public int getFABHeight() {
        try {
            FABContainerRL.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FABHeight = FABContainerRL.getMeasuredHeight();
        } catch (Exception ignore) {

        }
        return FABHeight;
    }

    /**
     * Appends a label for the active range to titleText. With no range set it adds "All Months "
     * or Utils.getMonth(month), a dash and the year. Otherwise a checked preset chip gives its
     * label; Custom has no entry, so it and any other range fall to the date span.
     */
    public String getFilterTitleText(String titleText, int month, int year, boolean isSpecificMonthAndYear) {
        String startDateString = "";
        String endDateString = "";
        SimpleDateFormat sdf;

        // Check if the custom filter has been applied
        if (selectedFromMillies == 0 && selectedToMillies == 0) {
            if (isSpecificMonthAndYear) {
                // Append "All Months" to the titleText when filtering by year
                titleText = titleText + "All Months ";
            } else {
                // Append the specific month and year to the titleText
                titleText = titleText + Utils.getMonth(month) + "-" + year + " ";
            }
        } else if (chipToday != null && chipToday.isChecked()) {
            titleText = titleText + "Today ";
        } else if (chipYesterday != null && chipYesterday.isChecked()) {
            titleText = titleText + "Yesterday ";
        } else if (chipCurrentWeek != null && chipCurrentWeek.isChecked()) {
            titleText = titleText + "Current Week ";
        } else if (chipLast1Week != null && chipLast1Week.isChecked()) {
            titleText = titleText + "Last Week ";
        } else if (chipLast2Week != null && chipLast2Week.isChecked()) {
            titleText = titleText + "Previous 2nd Week ";
        } else if (chipLast3Week != null && chipLast3Week.isChecked()) {
            titleText = titleText + "Previous 3rd Week ";
        } else if (chipThisMonth != null && chipThisMonth.isChecked()) {
            titleText = titleText + "This Month ";
        } else if (chipLastMonth != null && chipLastMonth.isChecked()) {
            titleText = titleText + "Last Month ";
        } else if (chipThisYear != null && chipThisYear.isChecked()) {
            titleText = titleText + "This Year ";
        } else {
            // Custom filter applied
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(selectedFromMillies);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(selectedToMillies);
            // For a span from the 3rd to the 9th of the next month in one year it appends a space,
            // "3" with the short month name, " - ", "9" with the next month's short name, and a
            // space; a two-digit year joins both dates only when their years differ.
            sdf = new SimpleDateFormat("d MMM", Locale.getDefault());
            startDateString = sdf.format(startCalendar.getTime());
            endDateString = sdf.format(endCalendar.getTime());

            if (startCalendar.get(Calendar.YEAR) != endCalendar.get(Calendar.YEAR)) {
                sdf = new SimpleDateFormat("d MMM yy", Locale.getDefault());
                startDateString = sdf.format(startCalendar.getTime());
                endDateString = sdf.format(endCalendar.getTime());
            }

            // Update the titleText
            titleText = titleText + " " + startDateString + " - " + endDateString + " ";
        }
        return titleText;
    }

    /**
     * Shows fragment in container id under the tag fragmentName. A new fragment replaces the
     * container's content with slide animations and a back-stack entry named after the tag; if one
     * with that tag exists, the back stack is popped down to its entry, which stays. Errors are
     * swallowed.
     */
    public void letsHaveSomeTransactions(int id, Fragment fragment, String fragmentName) {
        try {
            if (getSupportFragmentManager().findFragmentByTag(fragmentName) == null) {

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.pull_in_right, R.anim.pull_out_left);
                ft.replace(id, fragment, fragmentName);
                ft.addToBackStack(fragmentName);
                ft.commit();
            } else {
                fragmentManager.popBackStack(fragmentName, 0);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Forwards to the overview fragment tagged "expense_over_view" when it is present; otherwise
     * nothing happens.
     */
    public void deleteExpenseImage(int position) {
        TransactionOverviewFragment transactionOverviewFragment = (TransactionOverviewFragment) getSupportFragmentManager().findFragmentByTag("expense_over_view");
        if (transactionOverviewFragment != null) {
            transactionOverviewFragment.deleteExpenseImage(position);
        }
    }

    public TransactionOverviewFragment getTransactionOverviewFragment() {
        return (TransactionOverviewFragment) getSupportFragmentManager().findFragmentByTag("expense_over_view");
    }

    /**
     * Request code 102 returns from the settings page opened by openAppSettings. The subscription
     * is checked before the permission, and with both in place the CSV task exports the three
     * tabs' current lists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 102:
                if (!Utils.isUserSubscribed(getApplicationContext())) {
                    showExportSubscriptionRequiredMessage();
                    break;
                }
                if (Utils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    try {
                        new Utils.StatementAsyncTask(TransactionListActivity.this, expensesListFragment.transactionArrayList, iFragment.transfersArrayList, transfersListFragment.transfersArrayList, progressBar, progress_bar_title_tv).execute();
                    } catch (Exception ex) {
                        UpdateServerFlags mUpdateServerFlags = new UpdateServerFlags(this, null);
                        mUpdateServerFlags.prepareApiRequest("Exception for backup dialog 5 " + ex);
                    }
                } else {
                    Utils.showToastLong(this, "Storage permission is not available, goto Settings and grant the permission");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back closes an open search first. Otherwise it broadcasts both badge updates and then, in
     * order: pops a fragment after reloading the lists, leaves bulk mode, moves to the tab on the
     * left, or finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            Intent Ncih = new Intent("updateBadge");
            LocalBroadcastManager.getInstance(this).sendBroadcast(Ncih);
            Intent Ntl = new Intent("updateCIHBadge");
            LocalBroadcastManager.getInstance(this).sendBroadcast(Ntl);
            if (fragmentManager.getBackStackEntryCount() > 0) {
                updateAdapter();
                super.onBackPressed();
            } else if (getBulkMode()) {
                setBulkMode(false, getBulkOwnedBy());
            } else if (tabLayout != null && tabLayout.getSelectedTabPosition() > 0 && viewPager != null) {
                viewPager.setCurrentItem(tabLayout.getSelectedTabPosition() - 1);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * "NEW" and "Modify Category" are matched without case and open the category dialogs; any
     * other name goes to the EMI fragment if it is shown, else to the overview fragment, else
     * nowhere.
     */
    @Override
    public void onCategoryItemClick(String categoryName, String note, long timeInMillis) {
        if (categoryName.equalsIgnoreCase("NEW")) {
            Utils.newCategoryDialog(TransactionListActivity.this);
        } else {
            if (categoryName.equalsIgnoreCase("Modify Category")) {
                Utils.modifyCategoryDialog(TransactionListActivity.this, note);

            } else {
                ConvertToEMIFragment emiFragment = (ConvertToEMIFragment) fragmentManager.findFragmentByTag("convert_to_emi");
                if (emiFragment != null) {
                    emiFragment.onCategoryItemClick(categoryName);
                } else {
                    TransactionOverviewFragment transactionOverviewFragment = ((TransactionOverviewFragment) fragmentManager.findFragmentByTag("expense_over_view"));
                    if (transactionOverviewFragment != null) {
                        transactionOverviewFragment.onCategoryItemClick(categoryName);
                    }
                }
            }
        }
    }

    /** @noinspection deprecation*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the selection lists exist before any callback can use them, month, year
        // and totalMonths are set before setupViewPager creates the fragments with them, and the
        // tabs get custom views before updateTabTitles and updateTabUnseenCount read views inside
        // them.
        super.onCreate(savedInstanceState);
        expenseTrxnArray = new ArrayList<>();
        cihTrxnArray = new ArrayList<>();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        DatabaseManager Dmanager = DatabaseManager.getDataBaseManager(this);
        overridePendingTransition(R.anim.pull_in_right, R.anim.pull_out_left);
        setContentView(R.layout.transaction_list_activity);
        isExpenseNotification = getIntent().getBooleanExtra("isOpenExpenseReportFrag", false);
        Calendar c = Calendar.getInstance();
        selectedBankList = new ArrayList<>();
        selectedAccountList = new ArrayList<>();
        // Notification extras: the range defaults to 0 through now, and the title comes from the
        // daily flag or from the intent's type.
        if (isExpenseNotification) {
            startTime = getIntent().getLongExtra("startTimeInMillis", 0);
            endTime = getIntent().getLongExtra("endTimeInMillis", c.getTimeInMillis());
            notificationTotal = getIntent().getFloatExtra("amount", 0);
            notificationTotalXer = getIntent().getFloatExtra("amountXer", 0);
            if (getIntent().getBooleanExtra("hasToDisplayDailyExpense", false)) {
                notificationTitle = "FOR THE DAY   ";
            } else if (getIntent().getType() != null) {
                if (getIntent().getType().equalsIgnoreCase("sendExpenseNotification")) {
                    notificationTitle = "FOR THE WEEK   ";
                } else if (getIntent().getType().equalsIgnoreCase("sendMonthEndExpenseNotification")) {
                    notificationTitle = "FOR THE MONTH   ";
                }
            }
        }

        // Defaults are the current month and year; setupViewPager below passes them to the
        // fragments.
        month = this.getIntent().getIntExtra("month", c.get(Calendar.MONTH));
        year = this.getIntent().getIntExtra("year", c.get(Calendar.YEAR));
        isShowAllTransactions = getIntent().getBooleanExtra("isShowAllTransactions", false);

        hasToShowRefundDetails = getIntent().getBooleanExtra("hasToShowRefundDetails", false);

        // Normalised to "" so the later equalsIgnoreCase and isEmpty calls need no null check.
        notificationDataType = getIntent().getStringExtra("type");
        if (notificationDataType == null) {
            notificationDataType = "";
        }
        idForDetailView = getIntent().getIntExtra("id", -1);

        totalMonths = Dmanager.getTotalMonthCount();
        appBarLayout = findViewById(R.id.appBar);

        // The listener pads appBarLayout, found just above, and sizes dummyTV.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), this::applyWindowInsets);


        dummyTV = findViewById(R.id.dummyTV);

        FABContainerRL = findViewById(R.id.FABContainerRL);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable navigationIcon = toolbar.getNavigationIcon();
            if (navigationIcon != null) {
                // Tints the up arrow white.
                navigationIcon.setColorFilter(ContextCompat.getColor(this, R.color.WhiteAlways), PorterDuff.Mode.SRC_ATOP);
            }
        }

        progressBar = findViewById(R.id.progress_bar);
        try {
            // mutate gives this progress bar its own drawable copy, so the tint does not reach
            // other users of the same drawable; any failure leaves the default look.
            Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(
                    ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary),
                    PorterDuff.Mode.SRC_IN
            );
            progressBar.setProgressDrawable(drawable);
        } catch (Exception ignore) {
        }
        progress_bar_title_tv = findViewById(R.id.progress_bar_title);
        viewPager = findViewById(R.id.viewpager);
        // Creates and attaches the three fragments; must run before tabLayout.setupWithViewPager
        // so the tabs match the pages.
        setupViewPager(viewPager);

        checkBoxReimbursable = findViewById(R.id.checkBoxReimbursable);
        checkBoxReimbursableContainer = findViewById(R.id.checkBoxReimbursableContainer);
        // Set a listener to handle checkbox state changes
        checkBoxReimbursable.setOnCheckedChangeListener((buttonView, isChecked) -> onReimburseToggled(buttonView, isChecked));

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // On each selection the page and the title fading follow the tab, the tab's fragment
        // refreshes and the add button takes the tab's colours; the reimbursable box is then
        // always unchecked and hidden. Tab 1 leaves the box label unchanged.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabTitles(tab.getPosition());
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 0 && expensesListFragment != null) {
                    checkBoxReimbursable.setText("Show only reimbursements");
                    expensesListFragment.refreshAdapter();

                    if (FAB != null) {
                        FAB.setColorNormal(ContextCompat.getColor(getApplicationContext(), R.color.AccentColor));
                        FAB.setColorPressed(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark));
                    }
                } else if (tab.getPosition() == 1 && iFragment != null) {
                    iFragment.refreshAdapter();
                    if (FAB != null) {
                        FAB.setColorNormal(ContextCompat.getColor(getApplicationContext(), R.color.GreenForCash));
                        FAB.setColorPressed(ContextCompat.getColor(getApplicationContext(), R.color.RemainingCashLightBG));
                    }
                } else if (tab.getPosition() == 2 && transfersListFragment != null) {
                    checkBoxReimbursable.setText("Show only loans given");
                    transfersListFragment.refreshAdapter();
                    if (FAB != null) {
                        FAB.setColorNormal(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark));
                        FAB.setColorPressed(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryLight));
                    }
                }
                checkBoxReimbursable.setChecked(false);
                checkBoxReimbursableContainer.setVisibility(View.GONE);
                checkBoxReimburseFlag = false;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Each tab gets the custom layout holding tab_title_tv and tab_count_badge; later code
        // finds those views through getCustomView.
        if (tabLayout.getTabAt(0) != null) {
            tabLayout.getTabAt(0).setCustomView(R.layout.tab_custom_layout);
            ((TextView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_title_tv)).setText("EXPENSES");
        }
        if (tabLayout.getTabAt(1) != null) {
            tabLayout.getTabAt(1).setCustomView(R.layout.tab_custom_layout);
            ((TextView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_title_tv)).setText("INCOME");
        }
        if (tabLayout.getTabAt(2) != null) {
            tabLayout.getTabAt(2).setCustomView(R.layout.tab_custom_layout);
            ((TextView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_title_tv)).setText("OTHERS");
        }

        monthSpinner = findViewById(R.id.month_spinner_for_all_transactions);


        quickFilterBar = findViewById(R.id.quickFilterBar);
        quickFilterChipGroup = findViewById(R.id.quickFilterChipGroup);
        filterIconContainer = findViewById(R.id.filterIconContainer);
        chipToday = findViewById(R.id.chipToday);
        chipYesterday = findViewById(R.id.chipYesterday);
        chipCurrentWeek = findViewById(R.id.chipCurrentWeek);
        chipLast1Week = findViewById(R.id.chipLast1Week);
        chipLast2Week = findViewById(R.id.chipLast2Week);
        chipLast3Week = findViewById(R.id.chipLast3Week);
        chipThisMonth = findViewById(R.id.chipThisMonth);
        chipLastMonth = findViewById(R.id.chipLastMonth);
        chipThisYear = findViewById(R.id.chipThisYear);
        chipCustom = findViewById(R.id.chipCustom);
        chipCustom.setOnClickListener(this::onCustomChipClicked);
        filterIconContainer.setOnClickListener(this::openFilterDialog);
        // Must follow the chip group lookup, since it installs the group's listener.
        setupQuickFilterBar();

        increaseMonthTV = appBarLayout.findViewById(R.id.increaseMonthTV);
        increaseMonthTV.setOnClickListener(this::selectPreviousMonth);

        decreaseMonthTV = appBarLayout.findViewById(R.id.decreaseMonthTV);
        decreaseMonthTV.setOnClickListener(this::selectNextMonth);

        bulkCrossTV = findViewById(R.id.bulkCrossTV);
        bulkCrossTV.setOnClickListener(this::exitBulkMode);
        monthSpinner.setVisibility(View.VISIBLE);
        // Stored here, before any callback looks a fragment up by tag.
        fragmentManager = getSupportFragmentManager();
        monthYearArrayList = new ArrayList<>();
        // The spinner starts from the month and year Utils.getUpdatedMonthYear gives for now.
        // Zeroing the time and fixing day 20 means no one-month step back is ever clamped at a
        // month's end.
        int[] monthSpinnerArray = Utils.getUpdatedMonthYear(getApplicationContext(), c.getTimeInMillis(), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        c.setTimeInMillis(0);
        c.set(Calendar.MONTH, monthSpinnerArray[0]);
        c.set(Calendar.YEAR, monthSpinnerArray[1]);
        c.set(Calendar.DATE, 20);
        // Worked example: totalMonths 2 runs the loop for i = 2, 1 and 0, adding the anchor month
        // and the two before it; "All Months" then goes in front, giving 4 entries.
        int i = totalMonths;
        while (i >= 0) {
            monthYearArrayList.add(Utils.getMonth(c.get(Calendar.MONTH)) + " " + c.get(Calendar.YEAR));
            c.add(Calendar.MONTH, -1);
            i--;
        }
        monthYearArrayList.add(0, "All Months");
        monthAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dropdown_month_list, monthYearArrayList) {
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, null, parent); // convertView set null to avoid reuse
                TextView textView = (TextView) view;
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.WhiteAlways));
                // Dropdown rows are white, the selected one at full opacity and the rest at 80
                // percent.
                if (position == selectedItem) {
                    view.setAlpha(1f);
                }else {
                    view.setAlpha(0.80f);
                }
                return view;
            }
        };
        monthAdapter.setDropDownViewResource(R.layout.dropdown_month_list);
        monthSpinner.setAdapter(monthAdapter);

        // Runs on every spinner change, including the programmatic ones from onStart and the
        // arrows.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Notification values survive the first automatic selection and any selection
                // while firstTimeOpen is still true.
                if (selectedItem != -1 && !firstTimeOpen) {
                    isExpenseNotification = false;
                    notificationTitle = "";
                    notificationTotalXer = 0;
                    notificationTotal = 0;
                }
                // Any month change drops the custom range and the account choice.
                selectedToMillies = 0;
                selectedFromMillies = 0;
                selectedBankList.clear();
                selectedAccountList.clear();
                monthAdapter.notifyDataSetChanged();
                // Position 0 is "All Months" and leaves month and year as they were.
                if (position == 0) {
                    isShowAllTransactions = true;
                } else {
                    // The label splits into a month name for Utils.getMonthIndex and a year for
                    // parseInt; if either step fails the current month and year are used.
                    String monthYearStr = monthYearArrayList.get(position);
                    String[] monthYearStrArray = monthYearStr.split(" ");
                    try {
                        month = Utils.getMonthIndex(monthYearStrArray[0]);
                        year = Integer.parseInt(monthYearStrArray[1]);
                        isShowAllTransactions = false;
                    } catch (NumberFormatException | IndexOutOfBoundsException ignore) {
                        month = Calendar.getInstance().get(Calendar.MONTH);
                        year = Calendar.getInstance().get(Calendar.YEAR);
                        isShowAllTransactions = false;
                    }
                }
                // The first selection, made by the spinner itself, only records the position;
                // later ones reload.
                if (selectedItem != -1) {
                    updateAdapter();
                }
                selectedItem = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Opening tab by priority: notification or refund view gives expenses; type INCOME gives
        // income; NON EXPENSE or WALLET TRANSFER IN gives others; any other type gives expenses.
        // Without a type, unseen rows decide: with no unseen expenses, others wins if it has some,
        // then income, else expenses.
        if (isExpenseNotification || hasToShowRefundDetails) {
            viewPager.setCurrentItem(0);
            updateTabTitles(0);
        } else if (iFragment != null && notificationDataType.equalsIgnoreCase("INCOME")) {
            viewPager.setCurrentItem(1);
            updateTabTitles(1);
        } else if (transfersListFragment != null && (notificationDataType.equalsIgnoreCase("NON EXPENSE")
                || notificationDataType.equalsIgnoreCase("WALLET TRANSFER IN"))) {
            viewPager.setCurrentItem(2);
            updateTabTitles(2);
        } else if (expensesListFragment != null && !notificationDataType.isEmpty()) {
            viewPager.setCurrentItem(0);
            updateTabTitles(0);
        } else if (expensesListFragment != null && expensesListFragment.getUnseenCount(month, year) == 0 && transfersListFragment != null && transfersListFragment.getUnseenCount(month, year) > 0) {
            viewPager.setCurrentItem(2);
            updateTabTitles(2);
        } else if (expensesListFragment != null && expensesListFragment.getUnseenCount(month, year) == 0 && iFragment != null && iFragment.getUnseenCount(month, year) > 0) {
            viewPager.setCurrentItem(1);
            updateTabTitles(1);
        } else {
            viewPager.setCurrentItem(0);
            updateTabTitles(0);
        }


        // Any "emi" local broadcast reloads all lists.
        IntentFilter mIF = new IntentFilter("emi");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //When broadcast is received
                updateAdapter();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, mIF);

        // Found last, so tab callbacks fired by setCurrentItem above see FAB as null; they check
        // for that.
        FAB = findViewById(R.id.floating_icon);
        FAB.setOnClickListener(this::onFabClicked);
        // Badges for the tabs other than the one just chosen.
        updateTabUnseenCount();
    }

    /**
     * Binds the menu item fields, colours the icons and wires the search box. Collapsing search
     * calls invalidateOptionsMenu, so this method can run again; it then restores any search text
     * and reapplies the current bulk mode to the new items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_all_transactions, menu);
        menuItemDelete = menu.findItem(R.id.item_delete);
        menuItemTrend = menu.findItem(R.id.item_trend);
        menuItemCategory = menu.findItem(R.id.item_category);
        menuItemHashtag = menu.findItem(R.id.item_hashtag);
        menuItemSort = menu.findItem(R.id.action_sort);
        menuItemFilter = menu.findItem(R.id.action_filter);
        menuItemExport = menu.findItem(R.id.action_export);
        // Every icon is tinted white; the filter icon turns red while the quick filter bar is
        // showing.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                item.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.WhiteAlways), PorterDuff.Mode.SRC_ATOP);
                if (isFilterChipGroupVisible()) {
                    if (item.getItemId() == R.id.action_filter) {
                        updateMenuIconColor(item, R.color.red_alert);
                    }
                }
            }
        }
        menuItemSearch = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menuItemSearch.getActionView();
        DisplayMetrics widthMetrics = getResources().getDisplayMetrics();
        // The search box may use 55 percent of the screen width, for example 594 px on a 1080 px
        // screen.
        int width = (int) (widthMetrics.widthPixels * 0.55f);
        searchView.setMaxWidth(width);
        // Expanding hides the filter item; collapsing shows search and filter again and rebuilds
        // the menu. Returning true lets both happen.
        menuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                menuItemFilter.setVisible(false);
                return true;
            }


            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                menuItemSearch.setVisible(true);
                menuItemFilter.setVisible(true);
                invalidateOptionsMenu();
                return true;
            }
        });
        TextView cursor_search = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        cursor_search.setHintTextColor(ContextCompat.getColor(this, R.color.SemiWhiteTransparentColorAlways));
        searchView.setQueryHint("Merchant,#tag,bank etc");
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        ImageView searchIcon = searchView.findViewById(androidx.appcompat.R.id.search_button);
        if (searchIcon != null) {
            searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.WhiteAlways), PorterDuff.Mode.SRC_ATOP);
        }
        ImageView searchCloseIcon = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        if (searchCloseIcon != null) {
            searchCloseIcon.setColorFilter(ContextCompat.getColor(this, R.color.WhiteAlways), PorterDuff.Mode.SRC_ATOP);
        }
        searchView.setOnSearchClickListener(TransactionListActivity.this::onSearchOpened);
        searchView.setOnCloseListener(this::onSearchCollapsed);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is not handled, since the lists already follow each keystroke.
                return false;
            }

            // Every keystroke leaves the notification view and sends the text to all three
            // fragments. Returning false keeps the default handling.
            @Override
            public boolean onQueryTextChange(final String newText) {
                textToSearch = newText;
                isExpenseNotification = false;
                notificationTitle = "";
                notificationTotalXer = 0;
                notificationTotal = 0;

                if (expensesListFragment != null) {
                    expensesListFragment.search(newText);
                }
                if (iFragment != null) {
                    iFragment.search(newText);
                }
                if (transfersListFragment != null) {
                    transfersListFragment.search(newText);
                }
                return false;
            }
        });
        // Puts the previous search text back into a rebuilt menu without submitting it.
        if (textToSearch != null && !textToSearch.isEmpty()) {
            searchView.setIconified(false);
            searchView.setQuery(textToSearch, false);
        }
        // Reapplies the current mode's item visibility to the newly inflated items; this also
        // refreshes the selected tab's fragment.
        setBulkMode(getBulkMode(), getBulkOwnedBy());
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles both picker results. From dates become 00:00:00.001 and to dates 23:59:59.059 of the
     * chosen day, the same times refreshFilteredData uses, so a hand-picked range covering a
     * preset week still matches isLastWeek and its siblings. Only a from date refreshes both
     * views, showing "Today" for the current day.
     */
    @Override
    public void onDateSelected(long millis, String type) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
        String dateToDisplay = sdf.format(new Date(millis));
        Calendar cal = Calendar.getInstance();
        if (type.equalsIgnoreCase("fromDate")) {
            fromDate.setText(dateToDisplay);
            cal.setTimeInMillis(millis);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 1);
            selectedFromMillies = cal.getTimeInMillis();
            refreshFromToDateViews();
        } else if (type.equalsIgnoreCase("toDate")) {
            toDate.setText(dateToDisplay);
            cal.setTimeInMillis(millis);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 59);
            selectedToMillies = cal.getTimeInMillis();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the "emi" receiver registered in onCreate.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onIconDialogCancelled() {

    }

    @Override
    public void onIconDialogIconsSelected(@NonNull IconDialog dialog, @NonNull List<Icon> icons) {
        // Only the first selected icon's ID is saved, since the loop breaks after one pass; an
        // empty list saves nothing.
        for (Icon icon : icons) {
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putInt("selectedIconId", icon.getId()).apply();
            break;
        }

        // An empty stored category name opens the new-category dialog; otherwise that category's
        // edit dialog opens.
        String existingCategory = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("selecteExistingCategory", "");
        if (existingCategory.isEmpty()) {
            Utils.newCategoryDialog(TransactionListActivity.this);
        } else {
            Utils.modifyCategoryDialog(TransactionListActivity.this, existingCategory);
        }
    }

    /**
     * Filter toggles the quick filter bar; sort, export, delete, hashtag, trend and home start
     * their actions. Only filter and home return true; the rest return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            // Closing the bar removes the range and the account choice, reloads, and brings back
            // the month navigation.
            if (quickFilterBar.getVisibility() == View.VISIBLE) {
                quickFilterBar.setVisibility(View.GONE);
                updateMenuIconColor(item, R.color.WhiteAlways);
                // clear the filter and update adapter
                selectedToMillies = 0;
                selectedFromMillies = 0;
                selectedBankList.clear();
                selectedAccountList.clear();
                updateAdapter();
                decreaseMonthTV.setVisibility(View.VISIBLE);
                increaseMonthTV.setVisibility(View.VISIBLE);
                monthSpinner.setVisibility(View.VISIBLE);
                monthAdapter.notifyDataSetChanged();
            } else {
                updateMenuIconColor(item, R.color.red_alert);
                quickFilterBar.setVisibility(View.VISIBLE);
                // The saved filter is read before the chips are cleared, because clearing them
                // saves This Month in its place.
                int favChipId = DataHolder.getInstance().getPreferences(getApplicationContext()).getInt(Constants.FILTER_FAV_OPTION, -1);
                chipToday.setChecked(false);
                chipYesterday.setChecked(false);
                chipCurrentWeek.setChecked(false);
                chipLast1Week.setChecked(false);
                chipLast2Week.setChecked(false);
                chipLast3Week.setChecked(false);
                chipThisMonth.setChecked(false);
                chipLastMonth.setChecked(false);
                chipThisYear.setChecked(false);
                chipCustom.setChecked(false);

                // While the bar is open it takes the place of the month navigation.
                decreaseMonthTV.setVisibility(View.GONE);
                increaseMonthTV.setVisibility(View.GONE);
                monthSpinner.setVisibility(View.GONE);

                // restore last filter option
                lastCheckedId = favChipId;
                // Checking a chip fires the group listener, which computes that chip's range and
                // reloads. The saved chip is scrolled into view first; with none saved, This Month
                // is checked.
                if (lastCheckedId != -1) {
                    HorizontalScrollView scrollView = findViewById(R.id.quickFilterScrollView);
                    if (scrollView != null) {
                        scrollToChipInView(scrollView, lastCheckedId);
                    }
                    quickFilterChipGroup.check(lastCheckedId);
                } else {
                    quickFilterChipGroup.check(R.id.chipThisMonth);
                }
            }
            return true;
        } else if (item.getItemId() == R.id.action_sort) {
            // Sorting leaves the notification view; the dialog opens with the current sortOrder.
            isExpenseNotification = false;
            notificationTitle = "";
            notificationTotalXer = 0;
            notificationTotal = 0;
            SortingDialogFragment.newInstance(sortOrder).show(getSupportFragmentManager(), "sortOrderPicker");
        } else if (item.getItemId() == R.id.action_export) {
            // Export needs a subscription; without one only a toast is shown.
            if (Utils.isUserSubscribed(getApplicationContext())) {
                showExportFormatDialog();
            } else {
                showExportSubscriptionRequiredMessage();
            }
        } else if (item.getItemId() == R.id.action_search) {
        } else if (item.getItemId() == R.id.item_delete) {
            dialogDelete();
        } else if (item.getItemId() == R.id.item_hashtag) {
            dialogHashtag();
        } else if (item.getItemId() == R.id.item_trend) {
            showMerchantLineTrend();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Confirmation dialog for bulk delete. Removing the tint lists lets the buttons' own
     * backgrounds show; the buttons get their listeners after the dialog is shown.
     */
    public void dialogDelete() {
        Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_transaction_delete);
        Button btnCancel, btnDeletion;
        btnCancel = mDialog.findViewById(R.id.cancel_button);
        btnCancel.setBackgroundTintList(null);
        btnDeletion = mDialog.findViewById(R.id.delete_button);
        btnDeletion.setBackgroundTintList(null);
        mDialog.show();
        btnDeletion.setOnClickListener(view -> confirmDeletionFromDB(mDialog, view));
        btnCancel.setOnClickListener(view -> dismissDeleteDialog(mDialog, view));

    }

    /**
     * Last order chosen in the sorting dialog, handed back to it when it opens again.
     */
    int sortOrder = 2;
    /**
     * Tag list of the open hashtag dialog; index i matches the adapter's checkBoxStateArr[i].
     */
    private ArrayList<String> tagsArrayList;

    /**
     * Stores the order and resorts every fragment that exists.
     */
    @Override
    public void onOrderSet(int order) {
        sortOrder = order;

        if (expensesListFragment != null) {
            expensesListFragment.sortArrayList(order);
        }
        if (iFragment != null) {
            iFragment.sortArrayList(order);
        }
        if (transfersListFragment != null) {
            transfersListFragment.sortArrayList(order);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * For the storage request a subscription is checked first. A grant starts the CSV export of
     * all three lists. A denial shows a toast and, when the system will no longer show a
     * rationale, as after the user chose not to be asked again, offers the settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_BACKUP: {
                if (!Utils.isUserSubscribed(getApplicationContext())) {
                    showExportSubscriptionRequiredMessage();
                    break;
                }
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Utils.showToast(this, "Permission Granted");
                        new Utils.StatementAsyncTask(TransactionListActivity.this, expensesListFragment.transactionArrayList, iFragment.transfersArrayList, transfersListFragment.transfersArrayList, progressBar, progress_bar_title_tv).execute();
                    } catch (Exception ex) {

                        new UpdateServerFlags(this, null).prepareApiRequest("Exception for backup dialog 7  " + ex);
                    }
                } else {
                    Utils.showToast(this, "Storage permission is required to complete the data export");
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showMessageOKCancel("DalsaRo needs storage permission to generate your report",
                                (dialog, which) -> openAppSettings(dialog, which)
                        );
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shows a pending budget alert once: the stored text is cleared right after the dialog is
     * shown, so the next resume finds it empty. Any error restarts the app.
     */
    @Override
    public void onResume() {

        super.onResume();
        try {
            String budgetAlertText = DataHolder.getInstance()
                    .getPreferences(getApplicationContext())
                    .getString("showBudgetAlertText", "");
            if (!budgetAlertText.isEmpty()) {
                BudgetAlertFragment.newInstance(budgetAlertText)
                        .show(getSupportFragmentManager(), "budgetAlertDialog");
                DataHolder.getInstance()
                        .getPreferences(getApplicationContext())
                        .edit()
                        .putString("showBudgetAlertText", "")
                        .apply();
            }
        } catch (Exception e) {
            Utils.restartApp(this, "TRList " + e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first visit is logged once to analytics and to the server; the stored flag keeps
        // later visits from logging.
        boolean isTransactionListActivityShown = DataHolder.getInstance()
                .getPreferences(this)
                .getBoolean("transactionListActivityShown", false);
        if (!isTransactionListActivityShown) {
            DataHolder.getInstance()
                    .getPreferences(this)
                    .edit()
                    .putBoolean("transactionListActivityShown", true)
                    .apply();
            try {
                mFirebaseAnalytics.logEvent("TLAShown", null);
            } catch (Exception e) {
            }
            new UpdateServerFlags(this, null).prepareApiRequest("ListView Opened");
        }
        if (DataHolder.getInstance() == null) {
            Utils.restartApp(this, "8");
        }

        // Moves the spinner to the entry for the current month, or to All Months. A change of
        // position runs onItemSelected, which may reload; the all-months path also reloads
        // directly.
        try {
            if (isShowAllTransactions) {
                monthSpinner.setSelection(0);
                updateAdapter();
            } else {
                // Built the same way as the labels in onCreate, so indexOf finds the matching
                // position.
                String monthYearStr = Utils.getMonth(month) + " " + year;

                try {
                    int selectionInt = monthYearArrayList.indexOf(monthYearStr);
                    monthSpinner.setSelection(selectionInt);
                } catch (IndexOutOfBoundsException ignore) {
                    monthSpinner.setSelection(0);
                }

            }
        } catch (NullPointerException ignore) {
            Utils.restartApp(this, "9");
        }
    }

    @Override
    public void onStop() {

        super.onStop();

    }


    /**
     * Only values tagged with the note "EMIFragment" are used, and only while the EMI fragment is
     * shown.
     */
    @Override
    public void onValueSet(String value, int requestCode, String tag, String note) {
        if (note.equalsIgnoreCase("EMIFragment")) {
            ConvertToEMIFragment emiFragment = (ConvertToEMIFragment) fragmentManager.findFragmentByTag("convert_to_emi");
            if (emiFragment != null) {
                emiFragment.updateAmountFromPicker(value);
            }
        }
    }

    /**
     * Switches the toolbar between list and selection modes and records the owner value. Entering
     * hides navigation, search, sort, export and filter and shows delete, hashtag and, for one
     * selection or fewer, trend. Leaving restores them, keeps the month arrows hidden while the
     * quick filter bar is open, and empties both selection lists. Needs the menu items, so it must
     * run after onCreateOptionsMenu.
     */
    public void setBulkMode(boolean enable, int toOpenFragment) {
        bulkSelectionMode = enable;
        bulkOwnedBy = toOpenFragment;
        if (enable) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            decreaseMonthTV.setVisibility(View.GONE);
            increaseMonthTV.setVisibility(View.GONE);
            bulkCrossTV.setVisibility(View.VISIBLE);
            menuItemSearch.setVisible(false);
            menuItemSort.setVisible(false);
            menuItemExport.setVisible(false);
            menuItemFilter.setVisible(false);
            menuItemDelete.setVisible(true);
            menuItemHashtag.setVisible(true);
            updateMerchantLineTrendIconStatus();
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            if (quickFilterBar.getVisibility() != View.VISIBLE) {
                decreaseMonthTV.setVisibility(View.VISIBLE);
                increaseMonthTV.setVisibility(View.VISIBLE);
            }
            bulkCrossTV.setVisibility(View.GONE);
            menuItemSearch.setVisible(true);
            menuItemSort.setVisible(true);
            menuItemExport.setVisible(true);
            menuItemFilter.setVisible(true);
            menuItemDelete.setVisible(false);
            menuItemTrend.setVisible(false);
            menuItemHashtag.setVisible(false);
            menuItemCategory.setVisible(false);
            expenseTrxnArray.clear();
            cihTrxnArray.clear();
        }

        // The selected tab's fragment refreshes so its rows redraw with or without selection
        // marks.
        if (tabLayout.getSelectedTabPosition() == 0 && expensesListFragment != null) {
            expensesListFragment.refreshAdapter();
        } else if (tabLayout.getSelectedTabPosition() == 1 && iFragment != null) {
            iFragment.refreshAdapter();
        } else if (tabLayout.getSelectedTabPosition() == 2 && transfersListFragment != null) {
            transfersListFragment.refreshAdapter();
        }
    }

    /**
     * Fixed list of pages with parallel titles; page i is mFragmentList[i], and pages are added
     * only in setupViewPager.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<SpannableString> mFragmentTitleList = new ArrayList<>();

        @SuppressLint("WrongConstant")
        public ViewPagerAdapter(FragmentManager fm) {
            // With this behaviour only the page on screen reaches the resumed state; the other
            // pages stop at started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        }

        public void addFragment(Fragment fragment, SpannableString title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Adds the fragments in the order that fixes tab positions: expenses 0, income 1, others 2.
     * Every branch on getSelectedTabPosition relies on this order.
     */
    private void setupViewPager(ViewPager viewPager) {

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Expense Fragment
        expensesListFragment = ExpensesListFragment.newInstance(month, year, isShowAllTransactions, totalMonths);
        SpannableString EXPENSE = new SpannableString("EXPENSES");
        adapter.addFragment(expensesListFragment, EXPENSE);
        // Income Fragment
        iFragment = IncomeListFragment.newInstance(month, year, isShowAllTransactions, totalMonths);
        SpannableString INCOME = new SpannableString("INCOME");
        adapter.addFragment(iFragment, INCOME);
        // Transfer Fragment
        transfersListFragment = TransfersListFragment.newInstance(month, year, isShowAllTransactions, totalMonths);
        SpannableString OTHERS = new SpannableString("OTHERS");
        adapter.addFragment(transfersListFragment, OTHERS);
        // setting viewPager with adapter
        viewPager.setAdapter(adapter);
        // A limit of 2 on each side keeps all three pages alive at once, so each fragment keeps
        // its view while another tab is shown.
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * Export options dialog. Expenses start checked and the other two unchecked; the receipts box
     * and its note appear only for PDF.
     */
    private void showExportFormatDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_export_format);

        // Enable dialog to adjust based on content
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        RadioGroup radioGroup = dialog.findViewById(R.id.radio_group_format);
        RadioButton radioCsv = dialog.findViewById(R.id.radio_csv);
        RadioButton radioPdf = dialog.findViewById(R.id.radio_pdf);
        CheckBox checkBoxIncludeReceipts = dialog.findViewById(R.id.checkbox_include_receipts);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        Button btnExport = dialog.findViewById(R.id.btn_export);

        CheckBox checkboxExpenses = dialog.findViewById(R.id.checkbox_expenses);
        CheckBox checkboxIncome = dialog.findViewById(R.id.checkbox_income);
        CheckBox checkboxOthers = dialog.findViewById(R.id.checkbox_others);
        checkboxExpenses.setChecked(true);
        checkboxIncome.setChecked(false);
        checkboxOthers.setChecked(false);
        TextView checkboxDescription = dialog.findViewById(R.id.checkbox_description);
        // Toggle PDF options visibility
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_pdf) {
                checkBoxIncludeReceipts.setVisibility(View.VISIBLE);
                checkboxDescription.setVisibility(View.VISIBLE);
            } else {
                checkBoxIncludeReceipts.setVisibility(View.GONE);
                checkboxDescription.setVisibility(View.GONE);
            }
        });

        // Handle click events
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // The lists are reloaded, then each unchecked kind is replaced by an empty list. CSV gets
        // only the lists; PDF also gets the receipts choice, a range and a month-year label. With
        // neither format checked nothing is exported.
        btnExport.setOnClickListener(v -> {
            dialog.dismiss();
            updateAdapter();
            boolean expenseChecked = checkboxExpenses.isChecked();
            boolean incomeChecked = checkboxIncome.isChecked();
            boolean othersChecked = checkboxOthers.isChecked();

            ArrayList<Transaction> selectedExpenseList = expenseChecked ? expensesListFragment.transactionArrayList : new ArrayList<>();
            ArrayList<Transfers> selectedIncomeList = incomeChecked ? iFragment.transfersArrayList : new ArrayList<>();
            ArrayList<Transfers> selectedOthersList = othersChecked ? transfersListFragment.transfersArrayList : new ArrayList<>();

            if (radioCsv.isChecked()) {
                // Export to CSV
                new Utils.StatementAsyncTask(
                        TransactionListActivity.this,
                        selectedExpenseList,
                        selectedIncomeList,
                        selectedOthersList,
                        progressBar,
                        progress_bar_title_tv).execute();
            } else if (radioPdf.isChecked()) {
                boolean includeReceipts = checkBoxIncludeReceipts.isChecked();

                // The custom range wins when set; otherwise the notification range from the intent
                // is used, which stays 0 when the screen was not opened from a notification.
                long timeInMillisFrom = selectedFromMillies > 0L ? selectedFromMillies : startTime;
                long timeInMillisTo = selectedToMillies > 0L ? selectedToMillies : endTime;
                // Export to PDF
                new Utils.PdfStatementAsyncTask(
                        TransactionListActivity.this,
                        selectedExpenseList,
                        selectedIncomeList,
                        selectedOthersList,
                        progressBar,
                        progress_bar_title_tv,
                        includeReceipts,
                        timeInMillisFrom,
                        timeInMillisTo,
                        Utils.getMonth(month) + "-" + year).execute();

            }
        });

        dialog.show();
    }

    /**
     * Used by export, the settings return and the permission result whenever there is no
     * subscription.
     */
    private void showExportSubscriptionRequiredMessage() {
        Utils.showToastLong(getApplicationContext(), "Subscription is required to use the export feature");
    }

    public boolean isFilterChipGroupVisible() {
        return quickFilterBar != null && quickFilterBar.getVisibility() == View.VISIBLE;
    }

    private ChipGroup quickFilterChipGroup;
    private LinearLayout quickFilterBar, filterIconContainer;
    private ViewPager viewPager;

    /**
     * Turns the checked chip into selectedFromMillies and selectedToMillies, then highlights and
     * saves that chip and reloads. The first preset found in the list wins. Starts are at
     * 00:00:00.001, closed ends at 23:59:59.059, open ends at the current moment. fromDate is a
     * day of month used only by the Custom and fallback branches.
     */
    private void refreshFilteredData(List<Integer> selectedChipId, int fromDate) {

        // Get today's date as a Calendar object
        Calendar today = Calendar.getInstance();
        // today begins as the start of the current day and the branches below move it; endofDay is
        // the same day's closing time.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 1);

        Calendar endofDay = Calendar.getInstance();
        endofDay.set(Calendar.HOUR_OF_DAY, 23);
        endofDay.set(Calendar.MINUTE, 59);
        endofDay.set(Calendar.SECOND, 59);
        endofDay.set(Calendar.MILLISECOND, 59);

        if (selectedChipId.contains(R.id.chipToday)) {
            selectedFromMillies = today.getTimeInMillis();
            selectedToMillies = endofDay.getTimeInMillis();

        } else if (selectedChipId.contains(R.id.chipYesterday)) {
            today.add(Calendar.DATE, -1);
            endofDay.add(Calendar.DATE, -1);
            selectedFromMillies = today.getTimeInMillis();
            // For yesterday, set end time to 23:59:59
            selectedToMillies = endofDay.getTimeInMillis();

        } else if (selectedChipId.contains(R.id.chipCurrentWeek)) {
            // Get first day of week (Monday)
            int fDay = today.get(Calendar.DAY_OF_WEEK);
            // Weeks start on Monday. On a Wednesday DAY_OF_WEEK is 4 and MONDAY is 2, so the start
            // moves back 2 days; on Sunday it moves back 6. The end is the following Sunday even
            // when that lies in the future.
            int mondayOffset = fDay == Calendar.SUNDAY ? 6 : (fDay - Calendar.MONDAY); // 6 for Sunday, else (Day - Monday)
            today.add(Calendar.DATE, -mondayOffset);
            selectedFromMillies = today.getTimeInMillis();
            // Get last day of week (Sunday)
            Calendar sundayCal = (Calendar) today.clone();
            sundayCal.add(Calendar.DATE, 6);
            sundayCal.set(Calendar.HOUR_OF_DAY, 23);
            sundayCal.set(Calendar.MINUTE, 59);
            sundayCal.set(Calendar.SECOND, 59);
            sundayCal.set(Calendar.MILLISECOND, 59);
            selectedToMillies = sundayCal.getTimeInMillis();

        } else if (selectedChipId.contains(R.id.chipLast1Week)) {

            // Get first day of week (Monday)
            int fDay = today.get(Calendar.DAY_OF_WEEK);
            // Calculate the difference between the first day of the week (Monday) and the current day
            int mondayOffset = fDay == Calendar.SUNDAY ? 6 : (fDay - Calendar.MONDAY); // 6 for Sunday, else (Day - Monday)
            // Shift the current date back to the Monday of the current week
            today.add(Calendar.DATE, -mondayOffset);
            // Subtract 7 days to get the Monday of the previous week
            today.add(Calendar.DATE, -7);
            selectedFromMillies = today.getTimeInMillis();

            // Calculate end of the week
            Calendar sundayCal = (Calendar) today.clone();
            // Add 6 days to get the Sunday of the previous week
            sundayCal.add(Calendar.DATE, 6);
            // Set the time to 23:59:59 (end of the day)
            sundayCal.set(Calendar.HOUR_OF_DAY, 23);
            sundayCal.set(Calendar.MINUTE, 59);
            sundayCal.set(Calendar.SECOND, 59);
            sundayCal.set(Calendar.MILLISECOND, 59);
            selectedToMillies = sundayCal.getTimeInMillis();
        } else if (selectedChipId.contains(R.id.chipLast2Week)) {

            // Get first day of week (Monday)
            int fDay = today.get(Calendar.DAY_OF_WEEK);
            // Calculate offset from Monday
            int mondayOffset = fDay == Calendar.SUNDAY ? 6 : (fDay - Calendar.MONDAY);
            // Go to current Monday
            today.add(Calendar.DATE, -mondayOffset);
            // Go back 14 days (2 weeks)
            today.add(Calendar.DATE, -14);
            selectedFromMillies = today.getTimeInMillis();

            // Calculate end of the week
            Calendar sundayCal = (Calendar) today.clone();
            // Add 6 days to get the Sunday of that week
            sundayCal.add(Calendar.DATE, 6);
            // Set the time to 23:59:59 (end of the day)
            sundayCal.set(Calendar.HOUR_OF_DAY, 23);
            sundayCal.set(Calendar.MINUTE, 59);
            sundayCal.set(Calendar.SECOND, 59);
            sundayCal.set(Calendar.MILLISECOND, 59);
            selectedToMillies = sundayCal.getTimeInMillis();

        } else if (selectedChipId.contains(R.id.chipLast3Week)) {
            // Get first day of week (Monday)
            int fDay = today.get(Calendar.DAY_OF_WEEK);
            // Calculate offset from Monday
            int mondayOffset = fDay == Calendar.SUNDAY ? 6 : (fDay - Calendar.MONDAY);
            // Go to current Monday
            today.add(Calendar.DATE, -mondayOffset);
            // Go back 21 days (3 weeks)
            today.add(Calendar.DATE, -21);
            selectedFromMillies = today.getTimeInMillis();
            // Calculate end of the week
            Calendar sundayCal = (Calendar) today.clone();
            // Add 6 days to get the Sunday of that week
            sundayCal.add(Calendar.DATE, 6);
            // Set the time to 23:59:59 (end of the day)
            sundayCal.set(Calendar.HOUR_OF_DAY, 23);
            sundayCal.set(Calendar.MINUTE, 59);
            sundayCal.set(Calendar.SECOND, 59);
            sundayCal.set(Calendar.MILLISECOND, 59);
            selectedToMillies = sundayCal.getTimeInMillis();
        } else if (selectedChipId.contains(R.id.chipThisMonth)) {

            // monthStartDay defaults to 1, which means calendar months.
            int monthStartDay = DataHolder.getInstance()
                    .getPreferences(getApplicationContext())
                    .getInt("monthStartDay", 1);

            int currentDay = today.get(Calendar.DAY_OF_MONTH);
            Calendar cal = today;

            // Example with monthStartDay 25: on the 10th the cycle began on the 25th of last
            // month; on the 27th it began on the 25th of this month.
            if (monthStartDay > 1) {
                // Custom cycle: set to the start of the cycle
                if (currentDay < monthStartDay) {
                    cal.add(Calendar.MONTH, -1);
                }
                cal.set(Calendar.DAY_OF_MONTH, monthStartDay);
            } else {
                // Calendar month: set to 1st day
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }

            selectedFromMillies = cal.getTimeInMillis();

            // Calculate selectedToMillies (end of the month)
            if (monthStartDay > 1) {
                // The cycle ends the day before the next start day, the 24th in that example; when
                // that is after now the end is now, otherwise the close of that day.
                Calendar endCal = (Calendar) cal.clone();
                endCal.add(Calendar.MONTH, 1);
                endCal.set(Calendar.DAY_OF_MONTH, monthStartDay);
                endCal.add(Calendar.DATE, -1);

                Calendar todayCal = Calendar.getInstance();
                if (endCal.after(todayCal)) {
                    endCal = todayCal;
                } else {
                    endCal.set(Calendar.HOUR_OF_DAY, 23);
                    endCal.set(Calendar.MINUTE, 59);
                    endCal.set(Calendar.SECOND, 59);
                    endCal.set(Calendar.MILLISECOND, 59);
                }
                selectedToMillies = endCal.getTimeInMillis();
            } else {
                // A calendar month ends at the current moment, not at month end.
                Calendar endCal = Calendar.getInstance();
                selectedToMillies = endCal.getTimeInMillis();
            }

        } else if (selectedChipId.contains(R.id.chipLastMonth)) {

            int monthStartDay = DataHolder.getInstance()
                    .getPreferences(getApplicationContext())
                    .getInt("monthStartDay", 1);

            Calendar cal = today;
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);

            // Example with monthStartDay 25: on the 10th the previous cycle began on the 25th two
            // months back, on the 27th on the 25th of last month; in both cases it ends on the
            // 24th one month later.
            if (monthStartDay > 1) {
                // Custom cycle: set to the start of the previous cycle
                if (currentDay < monthStartDay) {
                    cal.add(Calendar.MONTH, -2);
                } else {
                    cal.add(Calendar.MONTH, -1);
                }
                cal.set(Calendar.DAY_OF_MONTH, monthStartDay);
            } else {
                // Calendar month: set to 1st day of previous month
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // Day 1 is set before stepping back, so the step never starts from a 31st that a
                // shorter month would clamp.
                cal.add(Calendar.MONTH, -1);
            }

            selectedFromMillies = cal.getTimeInMillis();

            // Calculate end of previous cycle
            Calendar endCal;
            if (monthStartDay > 1) {
                endCal = (Calendar) cal.clone();
                endCal.add(Calendar.MONTH, 1);
                endCal.set(Calendar.DAY_OF_MONTH, monthStartDay);
                endCal.add(Calendar.DATE, -1);
            } else {
                // The end is the day before the 1st of the current month, the last day of the
                // previous month.
                endCal = Calendar.getInstance();
                endCal.set(Calendar.DAY_OF_MONTH, 1);
                endCal.add(Calendar.DATE, -1);
            }

            // Both kinds of last month close at 23:59:59.059 of their last day.
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            endCal.set(Calendar.MILLISECOND, 59);

            selectedToMillies = endCal.getTimeInMillis();

        } else if (selectedChipId.contains(R.id.chipThisYear)) {

            int monthStartDay = DataHolder.getInstance()
                    .getPreferences(getApplicationContext())
                    .getInt("monthStartDay", 1);

            // Starts on January 1st, or on the start day in January for custom cycles, and ends
            // now.
            Calendar cal = today;

            // Set to 1st January of current year
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            if (monthStartDay > 1) {
                // Adjust for custom cycle start day
                cal.set(Calendar.DAY_OF_MONTH, monthStartDay);
            }

            selectedFromMillies = cal.getTimeInMillis();
            selectedToMillies = Calendar.getInstance().getTimeInMillis();


        } else if (selectedChipId.contains(R.id.chipCustom)) {
            // lastCheckedId still holds the chip checked before Custom, because
            // syncQuickFilterBarChips only runs below; cancelFilterDialog returns to that chip.
            previousSelectedChipId = lastCheckedId;
            // A range already set is kept; otherwise the cycle starting on day fromDate is used.
            if (selectedFromMillies == 0) {
                refreshStartEndTimeForFilter(fromDate);
            }
        } else {
            if (selectedFromMillies == 0) {
                refreshStartEndTimeForFilter(fromDate);
            }
        }

        // The list is never empty here: the group listener substitutes This Month for an empty
        // selection.
        syncQuickFilterBarChips(selectedChipId.get(0));

        updateAdapter();

    }

    /**
     * Fills the dialog's date views from the stored range, showing "Today" for either end on the
     * current day. Needs the views set by showFilterDialog.
     */
    private void refreshFromToDateViews() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
        String dateToDisplay = sdf.format(new Date(selectedFromMillies));
        if (DateUtils.isToday(selectedFromMillies)) {
            fromDate.setText("Today");
        } else {
            fromDate.setText(dateToDisplay);
        }

        dateToDisplay = sdf.format(new Date(selectedToMillies));
        if (DateUtils.isToday(selectedToMillies)) {
            toDate.setText("Today");
        } else {
            toDate.setText(dateToDisplay);
        }
    }

    /**
     * Builds the cycle that starts on day fromDate of the shown month, or of the current month in
     * all-months mode. A start in the future moves one month back. The end is the day before the
     * next start: the current moment if that day is today or later, else 23:59:59.059 of that day.
     */
    private void refreshStartEndTimeForFilter(int fromDate) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 1);
        // μSec is today at 00:00:00.001, read before the month and day are moved to the
        // selected cycle.
        long μSec = cal.getTimeInMillis();
        if (!isShowAllTransactions) {
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);
        }// else current month
        // Calendar is lenient, so a day beyond the month's length rolls into the next month.
        cal.set(Calendar.DATE, fromDate);
        // Example: fromDate 25 on the 10th of the current month gives the 25th of this month,
        // which is in the future, so the start becomes the 25th of last month; its end, the 24th
        // of this month, is after today's start, so the end is now.
        if (cal.getTimeInMillis() >= Calendar.getInstance().getTimeInMillis()) {
            cal.add(Calendar.MONTH, -1);
        }
        selectedFromMillies = cal.getTimeInMillis();

        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        // With fromDate 1 and an earlier month, the end is that month's last day, closed at
        // 23:59:59.059.
        if (cal.getTimeInMillis() >= μSec) {
            selectedToMillies = Calendar.getInstance().getTimeInMillis();
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 59);
            selectedToMillies = cal.getTimeInMillis();
        }
    }

    /**
     * Compares calendar dates only, ignoring the time of day.
     */
    private boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
                a.get(Calendar.MONTH) == b.get(Calendar.MONTH) &&
                a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when the range starts at this week's Monday 00:00:00.001 and ends either at Sunday's
     * 23:59:59.059 or at any time up to now. day - 2 equals the DAY_OF_WEEK minus MONDAY offset
     * used when the range was built.
     */
    private boolean isCurrentWeek(long startMillis, long endMillis) {
        Calendar today = Calendar.getInstance();
        Calendar start = Calendar.getInstance();

        // Move start to Monday of current week
        int day = start.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) {
            day = 6;
        } else {
            day = day - 2; // Monday offset
        }
        start.add(Calendar.DATE, -day);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 1);

        // End = Start + 6 days (Sunday)
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 6);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 59);

        boolean matchesStart = startMillis == start.getTimeInMillis();
        boolean matchesEnd = endMillis == end.getTimeInMillis() || endMillis <= today.getTimeInMillis();

        return matchesStart && matchesEnd;
    }

    /**
     * Both ends must equal exactly the millis refreshFilteredData gives the Last Week chip, or a
     * picked range with the same days and the same times.
     */
    private boolean isLastWeek(long startMillis, long endMillis) {
        Calendar today = Calendar.getInstance();
        Calendar start = Calendar.getInstance();

        // Move start to Monday of current week
        int day = start.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) {
            day = 6;
        } else {
            day = day - 2; // Monday offset
        }
        start.add(Calendar.DATE, -day);   // go to this week's Monday
        start.add(Calendar.DATE, -7);     // go back 1 week
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 1);

        // End = Start + 6 days (Sunday)
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 6);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 59);

        boolean matchesStart = startMillis == start.getTimeInMillis();
        boolean matchesEnd = endMillis == end.getTimeInMillis();

        return matchesStart && matchesEnd;
    }

    /**
     * Same exact test as isLastWeek, two weeks further back.
     */
    private boolean isLast2Week(long startMillis, long endMillis) {
        Calendar today = Calendar.getInstance();
        Calendar start = Calendar.getInstance();

        // Move start to Monday of current week
        int day = start.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) {
            day = 6;
        } else {
            day = day - 2; // Monday offset
        }
        start.add(Calendar.DATE, -day);   // go to this week's Monday
        start.add(Calendar.DATE, -14);    // go back 2 weeks
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 1);

        // End = Start + 6 days (Sunday of that week)
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 6);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 59);

        boolean matchesStart = startMillis == start.getTimeInMillis();
        boolean matchesEnd = endMillis == end.getTimeInMillis();

        return matchesStart && matchesEnd;
    }


    /**
     * Same exact test as isLastWeek, three weeks further back.
     */
    private boolean isLast3Week(long startMillis, long endMillis) {
        Calendar today = Calendar.getInstance();
        Calendar start = Calendar.getInstance();

        // Move start to Monday of current week
        int day = start.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) {
            day = 6;
        } else {
            day = day - 2; // Monday offset
        }
        start.add(Calendar.DATE, -day);   // go to this week's Monday
        start.add(Calendar.DATE, -21);    // go back 3 weeks
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 1);

        // End = Start + 6 days (Sunday of that week)
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 6);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 59);

        boolean matchesStart = startMillis == start.getTimeInMillis();
        boolean matchesEnd = endMillis == end.getTimeInMillis();

        return matchesStart && matchesEnd;
    }


    /**
     * Compares by date, not by millis. For custom cycles the expected start is the start day in
     * this or last month, as in refreshFilteredData, and the end may be today or the cycle's last
     * day capped at today. For calendar months the start must be the 1st of this month and the end
     * today or the month's last day.
     */
    private boolean isThisMonth(long startMillis, long endMillis) {
        Calendar today = Calendar.getInstance();
        int currentMonth = today.get(Calendar.MONTH);
        int currentYear = today.get(Calendar.YEAR);
        int currentDay = today.get(Calendar.DAY_OF_MONTH);

        int monthStartDay = DataHolder.getInstance().getPreferences(getApplicationContext()).getInt("monthStartDay", 1);

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endMillis);

        if (monthStartDay > 1) {
            Calendar expectedStart = Calendar.getInstance();
            if (currentDay < monthStartDay) {
                expectedStart.add(Calendar.MONTH, -1);
            }
            expectedStart.set(Calendar.DAY_OF_MONTH, monthStartDay);

            Calendar expectedEnd = (Calendar) expectedStart.clone();
            expectedEnd.add(Calendar.MONTH, 1);
            expectedEnd.add(Calendar.DATE, -1);

            if (expectedEnd.after(today)) {
                expectedEnd = today;
            }

            boolean matchesStart = sameDay(start, expectedStart);
            boolean matchesEnd = DateUtils.isToday(endMillis) || sameDay(end, expectedEnd);

            return matchesStart && matchesEnd;
        } else {
            boolean matchesStart = start.get(Calendar.DAY_OF_MONTH) == 1
                    && start.get(Calendar.MONTH) == currentMonth
                    && start.get(Calendar.YEAR) == currentYear;

            // getActualMaximum gives the current month's length, for example 30 for a 30-day
            // month.
            boolean matchesEnd = DateUtils.isToday(endMillis)
                    || (end.get(Calendar.DAY_OF_MONTH) == today.getActualMaximum(Calendar.DAY_OF_MONTH)
                    && end.get(Calendar.MONTH) == currentMonth
                    && end.get(Calendar.YEAR) == currentYear);

            return matchesStart && matchesEnd;
        }
    }

    /**
     * Mirrors the Last Month chip by date. Custom cycles go back one or two months as
     * refreshFilteredData does. For calendar months January wraps to December of the previous
     * year, and the end must be that month's last day, found with getActualMaximum.
     */
    private boolean isLastMonth(long startMillis, long endMillis) {
        Calendar today = Calendar.getInstance();
        int currentMonth = today.get(Calendar.MONTH);
        int currentYear = today.get(Calendar.YEAR);
        int currentDay = today.get(Calendar.DAY_OF_MONTH);
        int monthStartDay = DataHolder.getInstance().getPreferences(getApplicationContext()).getInt("monthStartDay", 1);

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endMillis);

        if (monthStartDay > 1) {
            Calendar expectedStart = Calendar.getInstance();
            if (currentDay < monthStartDay) {
                expectedStart.add(Calendar.MONTH, -2);
            } else {
                expectedStart.add(Calendar.MONTH, -1);
            }
            expectedStart.set(Calendar.DAY_OF_MONTH, monthStartDay);

            Calendar expectedEnd = (Calendar) expectedStart.clone();
            expectedEnd.add(Calendar.MONTH, 1);
            expectedEnd.add(Calendar.DATE, -1);

            boolean matchesStart = sameDay(start, expectedStart);
            boolean matchesEnd = sameDay(end, expectedEnd);

            return matchesStart && matchesEnd;
        } else {
            int lastMonth = currentMonth == Calendar.JANUARY ? Calendar.DECEMBER : currentMonth - 1;
            int yearOfLastMonth = currentMonth == Calendar.JANUARY ? currentYear - 1 : currentYear;

            boolean matchesStart = start.get(Calendar.DAY_OF_MONTH) == 1
                    && start.get(Calendar.MONTH) == lastMonth
                    && start.get(Calendar.YEAR) == yearOfLastMonth;

            Calendar lastDayCal = Calendar.getInstance();
            lastDayCal.set(yearOfLastMonth, lastMonth, 1);
            int lastDay = lastDayCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            lastDayCal.set(Calendar.DAY_OF_MONTH, lastDay);

            boolean matchesEnd = end.get(Calendar.DAY_OF_MONTH) == lastDay
                    && end.get(Calendar.MONTH) == lastMonth
                    && end.get(Calendar.YEAR) == yearOfLastMonth;

            return matchesStart && matchesEnd;
        }
    }

    /**
     * The start must be January 1st of the current year, or January's start day for custom cycles;
     * the end must be today or December 31st of that year.
     */
    private boolean isThisYear(long startMillis, long endMillis) {
        Calendar today = Calendar.getInstance();
        int currentYear = today.get(Calendar.YEAR);
        int monthStartDay = DataHolder.getInstance().getPreferences(getApplicationContext()).getInt("monthStartDay", 1);

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endMillis);

        if (monthStartDay > 1) {
            Calendar expectedStart = Calendar.getInstance();
            expectedStart.set(currentYear, Calendar.JANUARY, monthStartDay);

            boolean matchesStart = sameDay(start, expectedStart);
            boolean matchesEnd = DateUtils.isToday(endMillis)
                    || (end.get(Calendar.MONTH) == Calendar.DECEMBER
                    && end.get(Calendar.DAY_OF_MONTH) == 31
                    && end.get(Calendar.YEAR) == currentYear);

            return matchesStart && matchesEnd;
        } else {
            boolean matchesStart = start.get(Calendar.DAY_OF_YEAR) == 1
                    && start.get(Calendar.YEAR) == currentYear;

            boolean matchesEnd = DateUtils.isToday(endMillis)
                    || (end.get(Calendar.MONTH) == Calendar.DECEMBER
                    && end.get(Calendar.DAY_OF_MONTH) == 31
                    && end.get(Calendar.YEAR) == currentYear);

            return matchesStart && matchesEnd;
        }
    }

    /**
     * Both times are cut to midnight, so any time on the previous day matches.
     */
    private boolean isYesterday(long startMillis) {
        // Get today's date as a Calendar object
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Get yesterday's date as a Calendar object
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DATE, -1);

        // Convert timeInMillis to a Calendar object
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Check if the given timeInMillis is for yesterday
        return cal.getTimeInMillis() == yesterday.getTimeInMillis();
    }

    /**
     * Opens the custom filter dialog. It reassigns fromDate, toDate and selectedAccountTV to its
     * own views, which the date and account callbacks then write to. With no range yet it proposes
     * the current cycle; with one it highlights the chip that matches it.
     */
    private void showFilterDialog(DatabaseManager Dmanager) {

        Dialog mDialog = new Dialog(this);
        mDialog.setContentView(R.layout.dialog_filter_transactions);
        // Get the window and set the width as a percentage of the screen
        Window window = mDialog.getWindow();
        if (window != null) {
            // Calculate 80% of screen width
            DisplayMetrics metrics = new DisplayMetrics();
            // The dialog takes 80 percent of the screen width, for example 864 px on a 1080 px
            // screen.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = (int) (metrics.widthPixels * 0.8);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // dateRangePicker
        fromDate = mDialog.findViewById(R.id.fromDate);
        toDate = mDialog.findViewById(R.id.toDate);
        LinearLayout linearLayoutSelectAccount = mDialog.findViewById(R.id.accountHolder);
        CheckBox checkBoxATMExclude = mDialog.findViewById(R.id.checkBoxATMExclude);
        // The lambda reads selectedAccountTV when clicked, which is after the assignment just
        // below.
        linearLayoutSelectAccount.setOnClickListener((view) -> selectedAccountTV.callOnClick());
        selectedAccountTV = mDialog.findViewById(R.id.selectedAccountsValue);
        int fromDateInt = DataHolder.getInstance().getPreferences(getApplicationContext()).getInt("monthStartDay", 1);
        // Shows one line per chosen account, with the bank alone when its account string is empty;
        // with no choice it shows "All Accounts".
        if (selectedAccountList != null && selectedBankList != null && !selectedAccountList.isEmpty()) {
            String selectedAccountsAndBanks = "";
            for (int i = 0; i < selectedAccountList.size(); i++) {
                if (selectedAccountList.get(i).isEmpty()) {
                    selectedAccountsAndBanks = selectedAccountsAndBanks + selectedBankList.get(i) + "\n";
                } else {
                    selectedAccountsAndBanks = selectedAccountsAndBanks + selectedBankList.get(i) + " " + selectedAccountList.get(i) + "\n";
                }
            }
            selectedAccountTV.setText(selectedAccountsAndBanks);
        } else {
            selectedAccountTV.setText("All Accounts");
        }
        selectedAccountTV.setOnClickListener((view) -> showAccountPicker(Dmanager, view));

        if (selectedFromMillies == 0) {
            refreshStartEndTimeForFilter(fromDateInt);
            refreshFromToDateViews();
        } else {
            refreshFromToDateViews();

            // Keeps Custom after an applied custom filter; otherwise the first preset whose test
            // matches the range is checked, and with no match the chips are left as they are.
            if (isCustomFilterApplied && chipCustom != null && chipCustom.isChecked()) {
                syncQuickFilterBarChips(R.id.chipCustom);
            } else {
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(selectedFromMillies);
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(selectedToMillies);
                if (DateUtils.isToday(selectedFromMillies) && DateUtils.isToday(selectedToMillies)) {
                    syncQuickFilterBarChips(R.id.chipToday);
                } else if (isYesterday(selectedFromMillies) && isYesterday(selectedToMillies)) {
                    syncQuickFilterBarChips(R.id.chipYesterday);
                } else if (isCurrentWeek(selectedFromMillies, selectedToMillies)) {
                    syncQuickFilterBarChips(R.id.chipCurrentWeek);
                } else if (isLastWeek(selectedFromMillies, selectedToMillies)) {
                    syncQuickFilterBarChips(R.id.chipLast1Week);
                } else if (isLast2Week(selectedFromMillies, selectedToMillies)) {
                    syncQuickFilterBarChips(R.id.chipLast2Week);
                } else if (isLast3Week(selectedFromMillies, selectedToMillies)) {
                    syncQuickFilterBarChips(R.id.chipLast3Week);
                } else if (isThisMonth(selectedFromMillies, selectedToMillies)) {
                    syncQuickFilterBarChips(R.id.chipThisMonth);
                } else if (isLastMonth(selectedFromMillies, selectedToMillies)) {
                    syncQuickFilterBarChips(R.id.chipLastMonth);
                } else if (isThisYear(selectedFromMillies, selectedToMillies)) {
                    syncQuickFilterBarChips(R.id.chipThisYear);
                }
            }
        }

        // Open date picker on date TV click
        fromDate.setOnClickListener((view) -> pickFromDate(view));
        toDate.setOnClickListener((view) -> pickToDate(view));
        // The box starts from the last applied value and is read only on Apply.
        checkBoxATMExclude.setChecked(ATMExcludeFlag);
        mDialog.show();
        Button btnCancel = mDialog.findViewById(R.id.cancelButton);
        // cancel button
        btnCancel.setOnClickListener((view) -> cancelFilterDialog(mDialog, view));
        Button btnAdd = mDialog.findViewById(R.id.addButton);
        // add button
        btnAdd.setOnClickListener((view) -> applyFilter(checkBoxATMExclude, Dmanager, mDialog, view));
    }

    /**
     * Single selection means at most one chip counts. An empty selection is treated as This Month,
     * and the day of month passed on is 1.
     */
    private void setupQuickFilterBar() {
        this.quickFilterChipGroup.setSingleSelection(true);
        quickFilterChipGroup.setOnCheckedStateChangeListener(new ChipGroup.OnCheckedStateChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull ChipGroup group, @NonNull List<Integer> checkedIds) {
                System.out.println("onCheckedChanged ");
                if (checkedIds == null || checkedIds.isEmpty()) {
                    checkedIds = new ArrayList<>();
                    checkedIds.add(R.id.chipThisMonth);
                    refreshFilteredData(checkedIds, 1);
                    return;
                }
                refreshFilteredData(checkedIds, 1);
            }
        });

    }

    /**
     * Chip to restore when the custom dialog is cancelled, or -1 for none.
     */
    private int previousSelectedChipId = -1;

    /**
     * Set by applyFilter; once set, reopening the dialog keeps Custom highlighted while that chip
     * is checked.
     */
    private boolean isCustomFilterApplied = false;

    /**
     * Applies the custom dialog: saves the ATM choice, checks Custom, handles accounts, reloads
     * and hides the month navigation. "All Accounts" clears the account filter; otherwise each
     * chosen account is passed to updateAccountBCD with the from date's day of month, for example
     * 25 for a range starting on a 25th.
     */
    private void applyFilter(CheckBox checkBoxATMExclude, DatabaseManager Dmanager, Dialog mDialog, View view) {
        ATMExcludeFlag = checkBoxATMExclude.isChecked();
        isCustomFilterApplied = true;
        syncQuickFilterBarChips(R.id.chipCustom);
        if (selectedAccountTV.getText().toString().equalsIgnoreCase("All Accounts")) {
            selectedBankList.clear();
            selectedAccountList.clear();
        } else {
            Calendar ci = Calendar.getInstance();
            ci.setTimeInMillis(selectedFromMillies);
            int fromDateInt = ci.get(Calendar.DATE);
            if (selectedAccountList != null && !selectedAccountList.isEmpty()) {
                for (int i = 0; i < selectedAccountList.size(); i++) {
                    Dmanager.updateAccountBCD(selectedBankList.get(i), selectedAccountList.get(i), fromDateInt);
                }
            }
        }
        updateAdapter();
        monthSpinner.setVisibility(View.GONE);
        decreaseMonthTV.setVisibility(View.GONE);
        increaseMonthTV.setVisibility(View.GONE);
        mDialog.dismiss();
    }

    /**
     * Returns to the chip that was active before Custom was chosen, if there was one.
     */
    private void cancelFilterDialog(Dialog mDialog, View view) {
        if (previousSelectedChipId != -1) {
            syncQuickFilterBarChips(previousSelectedChipId);
        }
        mDialog.dismiss();
    }

    /**
     * Opens the picker at the current end date; the result comes to onDateSelected with type
     * "toDate". An unset end of 0 opens the picker at the epoch date.
     */
    private void pickToDate(View view) {
        Calendar oldDate = Calendar.getInstance();
        oldDate.setTimeInMillis(selectedToMillies);
        DatePickerFragment datePickerFragment =
                DatePickerFragment.newInstance("toDate", oldDate.get(Calendar.YEAR),
                        oldDate.get(Calendar.MONTH),
                        oldDate.get(Calendar.DATE)
                );
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Same as pickToDate for the start date, with type "fromDate".
     */
    private void pickFromDate(View view) {
        Calendar oldDate = Calendar.getInstance();
        oldDate.setTimeInMillis(selectedFromMillies);// for update
        DatePickerFragment datePickerFragment =
                DatePickerFragment.newInstance("fromDate", oldDate.get(Calendar.YEAR),
                        oldDate.get(Calendar.MONTH),
                        oldDate.get(Calendar.DATE)
                );
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Shows the account choice list. The list is read from the database once and then reused.
     * ATMExcludeFlag is reset here from the stored preference, and the adapter receives the
     * current label text.
     */
    private void showAccountPicker(DatabaseManager Dmanager, View view) {
        if (accountBankArrayList.isEmpty()) {
            accountBankArrayList = Dmanager.fetchBankAndAccountsFromDB();
        }
        View dialogView2 = LayoutInflater.from(this).inflate(R.layout.dialog_filter_accounts, null);
        Dialog dialog2 = new Dialog(this);
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog2.setContentView(dialogView2);

        // Cancel Button
        Button btnCancel = dialogView2.findViewById(R.id.cancelButton);
        Button btnAdd = dialogView2.findViewById(R.id.addButton);
        TextView title_txt = dialogView2.findViewById(R.id.txt_title);
        CheckBox ATMExcludeCB = dialogView2.findViewById(R.id.checkBoxATMExclude);
        title_txt.setText("Select Account");

        RecyclerView mRecyclerView2;
        mRecyclerView2 = dialogView2.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        layoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView2.setLayoutManager(layoutManager2);
        ATMExcludeFlag = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("prefExcludeCIHFromReports", false);
        ATMExcludeCB.setChecked(ATMExcludeFlag);
        accountsAdapter = new DialogAllAccountsAdapter(accountBankArrayList, this, false, selectedAccountTV.getText().toString(), -1);
        mRecyclerView2.setAdapter(accountsAdapter);
        btnAdd.setOnClickListener((view2) -> applyAccountSelection(dialog2, view2));
        btnCancel.setOnClickListener((view2) -> dismissAccountDialog(dialog2, view2));
        dialog2.show();
    }

    /**
     * Rebuilds both parallel lists from the checked rows. An entry with a dash splits into bank
     * and account, so "Bank - 1234" gives bank "Bank" and account "1234", and only the first two
     * parts are kept. Without a dash the whole entry is the bank and the account is empty. With
     * nothing checked the label keeps its old text while both lists end up empty.
     */
    private void applyAccountSelection(Dialog dialog2, View view) {
        try {
            String allSelectedAccountBank = "";
            selectedBankList.clear();
            selectedAccountList.clear();
            if (accountsAdapter != null) {
                for (int i = 0; i < accountsAdapter.checkBoxStateArr.length; i++) {
                    if (accountsAdapter.checkBoxStateArr[i]) {
                        if (accountBankArrayList.get(i).contains("-")) {
                            selectedAccountList.add(accountBankArrayList.get(i).split("-")[1].trim());
                            selectedBankList.add(accountBankArrayList.get(i).split("-")[0].trim());
                            allSelectedAccountBank = allSelectedAccountBank + accountBankArrayList.get(i).split("-")[0].trim() + " " + accountBankArrayList.get(i).split("-")[1].trim() + "\n";
                        } else {
                            selectedAccountList.add("");
                            selectedBankList.add(accountBankArrayList.get(i).trim());
                            allSelectedAccountBank = allSelectedAccountBank + accountBankArrayList.get(i).trim() + "\n";
                        }
                    }
                }
            }
            if (!allSelectedAccountBank.isEmpty()) {
                selectedAccountTV.setText(allSelectedAccountBank);
            }
        } catch (Exception ignore) {
        }
        dialog2.dismiss();
    }

    private static void dismissAccountDialog(Dialog dialog, View view) {
        dialog.dismiss();// cancel button
    }

    /**
     * Pushes month, year and the all-months flag to each existing fragment, and does nothing while
     * firstTimeOpen is true. Errors are reported along with the fragment states.
     */
    public void updateAdapter() {
        try {
            if (!firstTimeOpen) {
                if (expensesListFragment != null) {
                    expensesListFragment.updateAdapter(month, year, isShowAllTransactions);
                }
                if (iFragment != null) {
                    iFragment.updateAdapter(month, year, isShowAllTransactions);
                }
                if (transfersListFragment != null) {
                    transfersListFragment.updateAdapter(month, year, isShowAllTransactions);
                }
            }
        } catch (Exception ex) {
            new UpdateServerFlags(this, null).prepareApiRequest("exception updateAdp " + firstTimeOpen + " e:" + expensesListFragment + " t:" + transfersListFragment + " " + ex);
        }
    }


    /**
     * Shows unseen counts as badges on the tabs that are not selected; a zero count leaves the
     * badge as it was. For example 3 unseen transactions and 2 unseen cash-flow entries show 5 on
     * the expense tab. updateTabTitles hides the selected tab's badge.
     */
    private void updateTabUnseenCount() {
        DatabaseManager Dmanager = DatabaseManager.getDataBaseManager(getApplicationContext());
        long count = 0;
        if (tabLayout.getSelectedTabPosition() != 0) {
            count = Dmanager.fetchUnSeenTransactionCount(month, year, false);
            count = count + Dmanager.fetchUnSeenCashInFlowCount(month, year, false);
            if (count > 0 && tabLayout.getTabAt(0) != null) {
                TextView tabTV = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_count_badge);
                tabTV.setText(count + "");
                tabTV.setVisibility(View.VISIBLE);
            }
        }
        if (tabLayout.getSelectedTabPosition() != 1) {
            count = Dmanager.fetchUnSeenIncomeCount(month, year, false);
            if (count > 0 && tabLayout.getTabAt(1) != null) {
                TextView tabTV = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_count_badge);
                tabTV.setText(count + "");
                tabTV.setVisibility(View.VISIBLE);
            }
        }
        if (tabLayout.getSelectedTabPosition() != 2) {
            count = Dmanager.fetchUnSeenTransferCount(month, year, false);
            if (count > 0 && tabLayout.getTabAt(2) != null) {
                TextView tabTV = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_count_badge);
                tabTV.setText(count + "");
                tabTV.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Opens the hashtag picker for the selected rows, listing the stored tags followed by the
     * predefined ones. Typing in the custom field filters the list through the adapter. Any
     * failure means no dialog appears.
     */
    private void dialogHashtag() {
        try {
            DatabaseManager Dmanager = DatabaseManager.getDataBaseManager(this);
            tagsArrayList = new ArrayList<>();
            View dialogView4 = LayoutInflater.from(this).inflate(R.layout.dialog_tags, null);
            Dialog mDialog = new Dialog(this);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(dialogView4);
            //cancel button
            Button btnCancel = dialogView4.findViewById(R.id.cancelButton);
            Button btnAdd = dialogView4.findViewById(R.id.addButton);
            TextView title_txt = dialogView4.findViewById(R.id.txt_title);
            title_txt.setVisibility(View.VISIBLE);
            // Custom add hashtag
            TextView editTV = dialogView4.findViewById(R.id.customTag);
            RecyclerView mRecyclerView4;
            mRecyclerView4 = dialogView4.findViewById(R.id.recycler_view);

            LinearLayoutManager layoutManager4 = new LinearLayoutManager(this);
            layoutManager4.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView4.setLayoutManager(layoutManager4);
            tagsArrayList.addAll(Dmanager.getListOfHashTags("", ""));
            Utils.addPredefinedHashtags(tagsArrayList);
            DialogTagsAdapter mAdapter = new DialogTagsAdapter(tagsArrayList, this);
            mRecyclerView4.setAdapter(mAdapter);
            // One-element array that carries the adapter into the anonymous TextWatcher.
            final DialogTagsAdapter[] mAdapterTag = new DialogTagsAdapter[1];
            mAdapterTag[0] = mAdapter;
            editTV.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mAdapterTag[0].filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            btnAdd.setOnClickListener((view) -> saveHashtags(mAdapter, editTV, Dmanager, mDialog, view));
            btnCancel.setOnClickListener((view) -> dismissHashtagDialog(mDialog, view));
            mDialog.show();
            mDialog.setOnDismissListener(dialog -> {
            });
        } catch (Exception ignore) {
        }
    }

    // Save hashtags to all relative tables

    private void saveHashtags(DialogTagsAdapter mAdapter, TextView editTV, DatabaseManager Dmanager, Dialog mDialogHashtags,
                              View dialogView5) {

        // Adds the chosen tags to every selected row. Tab 0 updates Transaction rows and their
        // mapped partners, tabs 1 and 2 update Transfers rows from the same ID list, and cash-flow
        // rows follow on any tab. Each row gets the tag text appended to merchant_details, its
        // tags merged, and is_sent_to_server set to false. The analytics call comes first and its
        // failure is ignored.
        try {
            mFirebaseAnalytics.logEvent("addHashTagTLA", null);
        } catch (Exception ignore) {
        }

        Transfers rdtf;
        CashInFlow rdc;
        QueryBuilder<Transfers, Integer> qb2;
        Where<Transfers, Integer> where2;
        UpdateBuilder<Transfers, Integer> updateBuilder;
        QueryBuilder<Transaction, Integer> qb1;
        Where<Transaction, Integer> where1;
        StringBuilder hashTag = new StringBuilder();
        hashTag.setLength(0);
        String searchTag = "";
        try {
            UpdateBuilder<Transaction, Integer> updateBuilder2;
            Transaction transaction;
            // Each checked tag is trimmed and followed by a space, giving for example "#food #trip
            // " for two checked tags.
            for (int i = 0; i < tagsArrayList.size(); i++) {
                if (mAdapter.checkBoxStateArr[i]) {
                    hashTag.append(tagsArrayList.get(i).trim()).append(" ");
                }
            }
            // checking whether custom tag is empty
            String customTag = editTV.getText().toString();
            // The typed tag counts only when nothing is checked, and gets a leading # when it
            // lacks one.
            if (!customTag.isEmpty() && hashTag.length() == 0) {
                hashTag.append((customTag.startsWith("#") ? customTag : "#" + customTag)).append(" ");
            }

            // searchTag is the tag list Utils.extractTagsCsv makes from that text; it is merged
            // into each row's tags and searched for #subscription.
            searchTag = Utils.extractTagsCsv(hashTag.toString());
            if (tabLayout.getSelectedTabPosition() == 0 && expensesListFragment != null) {
                DatabaseManager appDmanager = DatabaseManager.getDataBaseManager(getApplicationContext());
                qb1 = appDmanager.getDatabaseHelper().getTransactionDao().queryBuilder();
                where1 = qb1.where();
                updateBuilder2 = appDmanager.getDatabaseHelper().getTransactionDao().updateBuilder();
                for (int i = 0; i < expenseTrxnArray.size(); i++) {
                    where1.reset();
                    transaction = null;
                    where1 = qb1.where();
                    try {
                        where1.eq("id", expenseTrxnArray.get(i));
                        transaction = qb1.queryForFirst();
                    } catch (Exception ignore) {
                    }
                    if (transaction != null) {
                        try {
                            String existingTags = transaction.getTags();
                            existingTags = Utils.mergeTagsCsv(existingTags, searchTag);
                            // One UpdateBuilder serves every row in the loop. It is reset for each
                            // row so the update targets only that row's id and values. The fo
                            // column is only ever set to true here and is never reset to false.
                            updateBuilder2.reset();
                            updateBuilder2.where().eq("id", transaction.getId());
                            updateBuilder2.updateColumnValue("merchant_details", transaction.getMerchantDetails() + hashTag)
                                    .updateColumnValue("tags", existingTags)
                                    .updateColumnValue("is_sent_to_server", false);
                            if (Utils.isFilteredHashTag(getApplicationContext(), existingTags)) {
                                updateBuilder2.updateColumnValue("fo", true);
                            }
                            updateBuilder2.update();
                            // A mapped partner gets the same update. After this, transaction
                            // refers to the partner, so the subscription check below uses the
                            // partner's type, note and time.
                            if (transaction.getMappedTrxnID() != -1) {
                                where1.reset();
                                qb1.reset();
                                where1 = qb1.where();
                                try {
                                    where1.eq("id", transaction.getMappedTrxnID());
                                    transaction = qb1.queryForFirst();
                                } catch (Exception ignore) {
                                }

                                // mapped transaction not found: skip it and the subscription check
                                if (transaction == null) {
                                    continue;
                                }
                                String mExistingTags = transaction.getTags();
                                mExistingTags = Utils.mergeTagsCsv(mExistingTags, searchTag);

                                updateBuilder2.reset();
                                updateBuilder2.where().eq("id", transaction.getId());

                                updateBuilder2.updateColumnValue("merchant_details", transaction.getMerchantDetails() + hashTag)
                                        .updateColumnValue("tags", mExistingTags)
                                        .updateColumnValue("is_sent_to_server", false);
                                if (Utils.isFilteredHashTag(getApplicationContext(), mExistingTags)) {
                                    updateBuilder2.updateColumnValue("fo", true);
                                }
                                updateBuilder2.update();
                            }

                            // Subscription
                            if (appDmanager.isValidTransactionForSubscription(transaction.getType())) {
                                if (Utils.hasHashTag(searchTag, "#subscription")) {
                                    addSubscriptionHashTag(transaction.getNote(), transaction.getTimeInMillis());
                                }
                            }

                        } catch (SQLException ignore) {
                        }
                    }
                }

            } else if ((tabLayout.getSelectedTabPosition() == 1 && iFragment != null) || (tabLayout.getSelectedTabPosition() == 2 && transfersListFragment != null)) {
                // Tabs 1 and 2 look expenseTrxnArray up in Transfers, as confirmDeletionFromDB
                // does; these rows have no mapped partner step.
                qb2 = Dmanager.getDatabaseHelper().getTransfersDao().queryBuilder();
                where2 = qb2.where();
                updateBuilder = Dmanager.getDatabaseHelper().getTransfersDao().updateBuilder();

                for (int i = 0; i < expenseTrxnArray.size(); i++) {
                    where2.reset();
                    rdtf = null;
                    where2 = qb2.where();
                    try {
                        where2.eq("id", expenseTrxnArray.get(i));
                        rdtf = qb2.queryForFirst();
                    } catch (Exception ignore) {
                    }
                    if (rdtf != null) {
                        try {
                            String existingTags = rdtf.getTags();
                            existingTags = Utils.mergeTagsCsv(existingTags, searchTag);

                            updateBuilder.reset();
                            updateBuilder.where().eq("id", rdtf.getId());
                            updateBuilder.updateColumnValue("merchant_details", rdtf.getMerchantDetails() + hashTag)
                                    .updateColumnValue("tags", existingTags)
                                    .updateColumnValue("is_sent_to_server", false);
                            if (Utils.isFilteredHashTag(getApplicationContext(), existingTags)) {
                                updateBuilder.updateColumnValue("fo", true);
                            }
                            updateBuilder.update();
                        } catch (SQLException ignore) {
                        }

                        if (Dmanager.isValidTransactionForSubscription(rdtf.getType())) {
                            if (Utils.hasHashTag(searchTag, "#subscription")) {
                                addSubscriptionHashTag(rdtf.getNote(), rdtf.getTimeInMillis());
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // Cash in flow entries
        QueryBuilder<CashInFlow, Integer> qb3 = Dmanager.getDatabaseHelper().getCashInFlowDao().queryBuilder();
        // Cash-flow rows are updated on any tab, after the other rows, and an exception in the
        // part above skips straight to here. Their current text is read from getMoreInfo and
        // written to merchant_details.
        Where<CashInFlow, Integer> where3 = qb3.where();
        UpdateBuilder<CashInFlow, Integer> updateBuilder3 = Dmanager.getDatabaseHelper().getCashInFlowDao().updateBuilder();
        for (int i = 0; i < cihTrxnArray.size(); i++) {
            where3.reset();
            rdc = null;
            where3 = qb3.where();
            try {
                where3.eq("id", cihTrxnArray.get(i));
                rdc = qb3.queryForFirst();
            } catch (Exception ignore) {
            }
            if (rdc != null) {
                try {
                    String existingTags = rdc.getTags();
                    existingTags = Utils.mergeTagsCsv(existingTags, searchTag);

                    updateBuilder3.reset();
                    updateBuilder3.where().eq("id", rdc.getId());
                    updateBuilder3.updateColumnValue("merchant_details", rdc.getMoreInfo() + hashTag)
                            .updateColumnValue("tags", existingTags)
                            .updateColumnValue("is_sent_to_server", false);
                    if (Utils.isFilteredHashTag(getApplicationContext(), existingTags)) {
                        updateBuilder3.updateColumnValue("fo", true);
                    }
                    updateBuilder3.update();
                } catch (SQLException ignore) {
                }
            }
        }
        // Leaving bulk mode only after all loops empties the selection lists and refreshes the
        // visible tab.
        setBulkMode(false, 0);
        Utils.showToastLong(getApplicationContext(), "Hashtag(s) added to the selected transactions");
        mDialogHashtags.dismiss();

        Utils.updateDataUpdateFlag(getApplicationContext());
    }


    /**
     * Opens the trend view of the selected tab's fragment; menuItemTrend is only visible with at
     * most one row selected.
     */
    private void showMerchantLineTrend() {
        if (tabLayout.getSelectedTabPosition() == 0 && expensesListFragment != null) {
            expensesListFragment.displayMerchantLineTrend();
        } else if (tabLayout.getSelectedTabPosition() == 1 && iFragment != null) {
            iFragment.displayMerchantLineTrend();
        } else if (tabLayout.getSelectedTabPosition() == 2 && transfersListFragment != null) {
            transfersListFragment.displayMerchantLineTrend();
        }
    }

    /**
     * Lets other components set the ATM choice without opening a dialog.
     */
    public void updateCheckBoxATMExclude(boolean isChecked) {
        ATMExcludeFlag = isChecked;
    }

    /**
     * OK runs okListener; Cancel only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Checks a chip, saves it as the favourite that reopening the filter bar restores, and centres
     * it in the scroll view. -1 clears the selection without saving anything.
     */
    private void syncQuickFilterBarChips(int checkedId) {
        if (quickFilterChipGroup == null) {
            return;
        }

        // When -1 is passed, clear the selection instead of checking an ID
        if (checkedId == -1) {
            quickFilterChipGroup.clearCheck();
            return;
        }

        lastCheckedId = checkedId;


        // Check the specified chip
        quickFilterChipGroup.check(checkedId);
        DataHolder.getInstance()
                .getPreferences(getApplicationContext())
                .edit()
                .putInt(Constants.FILTER_FAV_OPTION, checkedId)
                .apply();

        HorizontalScrollView scrollView = findViewById(R.id.quickFilterScrollView);
        if (scrollView != null) {
            // Give layout one pass to settle
            View chip = quickFilterChipGroup.findViewById(checkedId);
            if (chip != null) {
                // Example: scroll width 1000 and chip width 200 give a padding of 400, so a chip
                // at left 1200 scrolls to 800 and one at left 100 to 0, never below 0.
                scrollView.post(() -> {
                    int centerPadding = (scrollView.getWidth() - chip.getWidth()) / 2;
                    int targetX = Math.max(0, chip.getLeft() - centerPadding);
                    scrollView.smoothScrollTo(targetX, 0);
                });
            }
        }
    }

    /**
     * Defers the centring until the scroll view has been laid out; ignores -1.
     */
    private void scrollToChipInView(HorizontalScrollView scrollView, int checkedId) {
        if (scrollView == null || checkedId == -1) {
            return;
        }
        scrollView.post(() -> smoothScrollToChip(checkedId, scrollView));
    }

    // Scroll so that the chip is centered in the scroll view
    private void smoothScrollToChip(int checkedId, HorizontalScrollView scrollView) {
        View chip = null;
        if (quickFilterChipGroup != null) {
            chip = quickFilterChipGroup.findViewById(checkedId);
        }
        if (chip != null) {
            // Same centring arithmetic as syncQuickFilterBarChips.
            int centerPadding = (scrollView.getWidth() - chip.getWidth()) / 2;
            int targetX = Math.max(0, chip.getLeft() - centerPadding);
            scrollView.smoothScrollTo(targetX, 0);
        }
    }

    /**
     * Trend needs a single row, so it is hidden once more than one row is selected across both
     * lists, for example one expense plus one cash-flow entry.
     */
    public void updateMerchantLineTrendIconStatus() {

        int totalCount = expenseTrxnArray.size();
        totalCount += cihTrxnArray.size();
        if (totalCount > 1) {
            menuItemTrend.setVisible(false);
        } else {
            menuItemTrend.setVisible(true);
        }

    }

    /**
     * Recolours one menu icon. wrap and mutate keep the change on this drawable; clearing the tint
     * list and the white color filter set in onCreateOptionsMenu lets the new tint show.
     */
    private void updateMenuIconColor(MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // Wrap the drawable and force override
            Drawable wrapped = DrawableCompat.wrap(icon).mutate();

            // Completely remove tint behavior
            DrawableCompat.setTintList(wrapped, null);

            // Clear any color filter and apply the tint
            wrapped.clearColorFilter();
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, colorResId));
        }
    }

    /**
     * Icon pack for IconDialog, taken from DataHolder.
     */
    @Override
    @Nullable
    public IconPack getIconDialogIconPack() {
        return DataHolder.getInstance().getIconPack(getApplicationContext());
    }

    /**
     * Shows the tab at position at full opacity and hides its unseen badge, while the other two
     * titles drop to 60 percent. Positions other than 0 to 2 change nothing.
     */
    public void updateTabTitles(int position) {
        if (position == 0) {
            if (tabLayout.getTabAt(0) != null) {
                TextView tabTitleTV = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_title_tv);
                tabTitleTV.setAlpha(1f);
                TextView tabCountTV = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_count_badge);
                tabCountTV.setVisibility(View.GONE);
            }
            if (tabLayout.getTabAt(1) != null) {
                TextView tabTitleTV = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_title_tv);
                tabTitleTV.setAlpha(0.6f);
            }
            if (tabLayout.getTabAt(2) != null) {
                TextView tabTitleTV = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_title_tv);
                tabTitleTV.setAlpha(0.6f);
            }
        } else if (position == 1) {
            if (tabLayout.getTabAt(1) != null) {
                TextView tabTitleTV = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_title_tv);
                tabTitleTV.setAlpha(1f);
                TextView tabCountTV = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_count_badge);
                tabCountTV.setVisibility(View.GONE);
            }
            if (tabLayout.getTabAt(0) != null) {
                TextView tabTitleTV = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_title_tv);
                tabTitleTV.setAlpha(0.6f);
            }
            if (tabLayout.getTabAt(2) != null) {
                TextView tabTitleTV = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_title_tv);
                tabTitleTV.setAlpha(0.6f);
            }
        } else if (position == 2) {
            if (tabLayout.getTabAt(2) != null) {
                TextView tabTitleTV = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_title_tv);
                tabTitleTV.setAlpha(1f);
                TextView tabCountTV = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_count_badge);
                tabCountTV.setVisibility(View.GONE);
            }
            if (tabLayout.getTabAt(0) != null) {
                TextView tabTitleTV = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_title_tv);
                tabTitleTV.setAlpha(0.6f);
            }
            if (tabLayout.getTabAt(1) != null) {
                TextView tabTitleTV = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_title_tv);
                tabTitleTV.setAlpha(0.6f);
            }
        }
    }

}
