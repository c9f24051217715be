/*
 * Shows one money entry as a page of the transaction pager and lets the user edit, delete, tag,
 * attach receipts to, or re-classify it. loadTransactionDetails reads the templateType and transId
 * arguments and loads the row from the transactions, cash-in-flow or transfers table. It turns
 * that row into the shared transaction field and sets isTransfer and isATMWDL, and later writes
 * use those flags and the type to choose which table to update. Loading waits until the fragment
 * has started and its page is selected, and runs at most once per start through loadIfSelected and
 * a short posted delay. Deletes, EMI regrouping and khata mapping change the database, refresh the
 * graph table and set the data-update flag, then either move the pager on or close the screen.
 */
package com.dalsaro.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.CategoryDetailsActivity;
import com.dalsaro.activities.CategoryReportPreferencesActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.adapter.DialogReimburseLoanAdapter;
import com.dalsaro.adapter.ExpenseRecyclerAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.DividerItemDecoration;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.ImageCompression;
import com.dalsaro.util.KhataAutoMappingHelper;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.SyncOwnerUtils;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener for the edit and delete buttons. It also receives tap and
 * long-press callbacks from the receipt strip, because init passes this instance to
 * ExpenseRecyclerAdapter twice.
 */
public class TransactionOverviewDetailFragment extends Fragment implements View.OnClickListener, OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {

    /**
     * checkCameraPermission passes this code to requestPermissions, and onRequestPermissionsResult
     * switches on it to decide whether to launch the camera.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 102;
    /**
     * onRequestPermissionsResult matches this code, and a single granted result there opens the
     * document picker through selectImage.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 103;
    /**
     * loadIfSelected posts the deferred load this many milliseconds after the page becomes
     * eligible, so a page that is only passed over does not load its details.
     */
    private static final long DETAIL_LOAD_DELAY_MS = 75L;
    /**
     * Static, so all instances share it and the most recent onCreateView sets it.
     * updateReimburseLoanFlagView and onActivityResult log events through it, so it must be
     * assigned before either runs.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private TextView txt_time, expenseDate, reimburseLoanStatus, bankName, expenseAmountTV, expenseAmountTVStriked, crossButton, cashBackAttachedEntryButton, cashBackAttachedEntry, cashBackAttachedEntryWarning, expenseDetails, txt_count, reportCategoryStatusBadge, merchantDetails, sharedOwnerBadge;
    private LinearLayout hsvLL, reportStatusBadgeContainer;
    private ImageView bank_icon_holder, emiImage, loanImage, cashBackAttachedEntryWarningImage, optionsButton;
    private ImageView khataMapImage;
    private RelativeLayout cashbackBlock;
    private Button btn_edit, btn_delete;
    private RelativeLayout viewOptions, bottomLayout;
    /**
     * Built in init with the pattern "h:mm:ss aa". The output is upper-cased at each use, so the
     * time line and the attached-entry text read like "3:07:09 PM".
     */
    private SimpleDateFormat timeFormat;
    /**
     * init captures the amount view's paint flags before anything adds a strike-through.
     * loadTransactionDetails restores them for entries that are not cancelled.
     */
    private int amountDefaultPaintFlags;
    /**
     * loadTransactionDetails sets both flags. Together with type they decide the target table for
     * every later write (transfers, cash-in-flow or transactions), the extra key of the edit
     * intent and the table code passed to updateSeenFlag.
     */
    private boolean isTransfer, isATMWDL = false;

    /**
     * init creates the popup once, anchored to the options button. showOptionsMenu clears and
     * refills its menu on every show, so the entries always match the current type.
     */
    private PopupMenu popup;
    /**
     * Backed directly by imagePathList, so any change to that list must be followed by a notify
     * call on this adapter.
     */
    private ExpenseRecyclerAdapter adapter;
    /**
     * reimburseloanPopup creates this dialog and updateReimburseLoanFlag dismisses it. Before the
     * first popup it is null.
     */
    private Dialog reimburseLoanDialog;
    /**
     * Holds the last saved reimbursement or loan state (0, 1 or 2). It is handed to
     * DialogReimburseLoanAdapter, and updateReimburseLoanFlag compares against it so that choosing
     * the current state again writes nothing.
     */
    private int reimburseLoanPrevValue = 0;
    /**
     * transaction holds the entry on this page as a Transaction, whatever table it came from.
     * cashbackTrxn is the cashback or refund attached to it through the mapped transaction id, or
     * null when nothing is attached.
     */
    private Transaction transaction, cashbackTrxn;

    /**
     * Full paths of the receipt files on this page, shared by reference with the adapter and the
     * image viewer. Its order matches adapter positions, not the order of names in the stored
     * image path, because missing files are skipped when the list is filled.
     */
    private final ArrayList<String> imagePathList = new ArrayList<>();
    /**
     * File name of the receipt that onItemLongClick passes on for deletion to deleteImageData.
     */
    private String deletingImageName;
    /**
     * type is the templateType argument, and most branches compare against it. imagePathForCamera
     * is the absolute path of the file the camera writes into; it is empty when no capture is
     * pending.
     */
    private String type, imagePathForCamera = "";
    /**
     * Set in onStart and cleared in onDestroy. Details are never loaded while it is false.
     */
    private boolean isStarted;
    /**
     * Reset by every onStart and set just before loading, so each start of the fragment loads the
     * details at most once.
     */
    private boolean detailsLoadedForCurrentStart;
    /**
     * True while deferredDetailLoadRunnable is posted and has not yet run. This stops
     * loadIfSelected from posting it a second time.
     */
    private boolean detailLoadScheduled;
    /**
     * Set by the local broadcast receiver. The next onStart then pops the back stack instead of
     * loading details.
     */
    private boolean isFinish;
    /**
     * selectedHashList holds the tags on this entry, trimmed and lower-cased. masterHashList holds
     * every tag offered as a chip, rebuilt by refreshHashTagView; it is null until init runs.
     */
    private final ArrayList<String> selectedHashList = new ArrayList<>();
    private ArrayList<String> masterHashList = null;
    /**
     * Registered once by registerDetailBroadcastReceiver on the first load and unregistered in
     * onDestroy. The null check in the register method relies on it.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set in onCreateView and cleared in onDestroyView. loadIfSelected posts the deferred load on
     * this view and both destroy callbacks remove it, so posting and removing must use the same
     * instance.
     */
    private View rootView;
    /**
     * Checks the conditions again when it runs, because during the delay the page may have been
     * swiped away, stopped, or loaded by another path.
     */
    private final Runnable deferredDetailLoadRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before anything else so that a later loadIfSelected can schedule
            // again, even when this run decides not to load.
            detailLoadScheduled = false;
            if (isStarted && !detailsLoadedForCurrentStart && isSelectedPagerItem()) {
                // Marked before loading, so the flag is set even if loadTransactionDetails throws
                // part way through.
                detailsLoadedForCurrentStart = true;
                loadTransactionDetails();
            }
        }
    };

    /**
     * This method is used for adding a new hashtag
     */
    private void addNewHashTag(final Activity context) {

        // Reuses the add-account dialog layout as a one-field tag editor. The account number field
        // and the account type spinner are hidden, which leaves only the name box, now used for
        // the tag.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater
                .inflate(R.layout.dialog_add_account, null);
        final AutoCompleteTextView etBankName = (AutoCompleteTextView) promptView
                .findViewById(R.id.bankName);

        // Pre-filled with "#" because submitNewHashTag rejects any tag that does not start with
        // it.
        etBankName.setText("#");
        etBankName.setShowSoftInputOnFocus(true);
        etBankName.requestFocus();

        final EditText etAccountNumber = (EditText) promptView
                .findViewById(R.id.account);
        etAccountNumber.setVisibility(View.GONE);
        final Spinner spinnerAccountType = (Spinner) promptView
                .findViewById(R.id.accountTypeSpinner);
        spinnerAccountType.setVisibility(View.GONE);
        final TextView dialogTitle = (TextView) promptView
                .findViewById(R.id.title);
        dialogTitle.setText("Add hashtag");

        final Button Save = (Button) promptView.findViewById(R.id.save);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(promptView);

        // Save hands off to the static submitNewHashTag, which dismisses the dialog only when the
        // tag is accepted. On invalid input the dialog stays open and shows a toast.
        Save.setOnClickListener(v -> submitNewHashTag(this, etBankName, dialog, context, v));

        // The dialog takes 90% of the screen width; for example, 1080 px becomes 972 px.
        int metrics = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);

        // The height is read from the window attributes before show(), and only the width is
        // replaced when the layout is applied after show().
        int height2 = dialog.getWindow().getAttributes().height;

        dialog.show();
        dialog.getWindow().setLayout(metrics, height2);
    }

    /**
     * Trims and lower-cases the input before checking it, so " #Travel " becomes "#travel". A
     * length above 1 rejects both the empty string and a lone "#". The check against
     * masterHashList works because refreshHashTagView stores that list in the same trimmed,
     * lower-case form. Any exception is printed and swallowed, so the dialog stays open.
     */
    public static void submitNewHashTag(TransactionOverviewDetailFragment f, AutoCompleteTextView etBankName, Dialog dialog, Activity context, View v) {
        try {
            String hashTag = etBankName.getText().toString().trim().toLowerCase();
            if (hashTag.length() > 1) {
                if (hashTag.startsWith("#")) {
                    if (!f.masterHashList.contains(hashTag)) {
                        // Appends " #tag " to the merchant details and adds the tag to the tags
                        // CSV through Utils. updateHashTag saves both to the entry's table, and
                        // refreshHashTagView then redraws the chips with the new tag selected.
                        f.updateHashTag(f.transaction.getMerchantDetails().trim() + " " + hashTag + " ", Utils.addHashTagToTags(f.transaction.getTags(), hashTag));
                        f.refreshHashTagView();
                        dialog.dismiss();
                        Utils.showToast(context, "Hashtag added successfully");
                    } else {
                        Utils.showToast(context, "This hashtag already exists");
                    }
                } else {
                    Utils.showToast(context, "Hashtag must start with #");
                }
            } else {
                Utils.showToast(context, "Enter hashtag name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Static entry points for the listener classes (TransactionOverviewClickListener,
    // TransactionOverviewDialogClickListener, DeleteConfirmClickListener, FragmentClickListener, ...).
    static void onEditTransactionClick(TransactionOverviewDetailFragment f, View v) { f.editButtonClickAction(); }
    /**
     * Each entry point only forwards to the matching private action, so the behaviour lives in the
     * instance methods below.
     */
    static void onDeleteTransactionClick(TransactionOverviewDetailFragment f, View v) { f.deleteButtonClickAction(); }
    static void onAddTagClick(TransactionOverviewDetailFragment f, View v) { f.addNewHashTag(f.getActivity()); }
    static void onAttachReceiptClick(TransactionOverviewDetailFragment f, View v) { f.selectImageDialog(); }
    /**
     * The dialog and checkbox passed here are the ones built by dialogDelete. deleteTransaction
     * reads the checkbox state and dismisses the dialog.
     */
    public static void confirmDeleteTransaction(TransactionOverviewDetailFragment f, Activity context, Dialog dialog, CheckBox checkBoxRecurring, View v) { f.deleteTransaction(context, dialog, checkBoxRecurring); }
    static void onTransactionDialogViewClick(TransactionOverviewDetailFragment f, Dialog dialog, View v) { f.detachAttachedEntry(dialog); }
    /**
     * Runs the unmap on the given transfer row. The dialog interface and button index are ignored.
     */
    static void onUnmapConfirmed(TransactionOverviewDetailFragment f, Transfers transferToUpdate, DialogInterface d, int which) { f.unmapCurrentTransferFromKhata(transferToUpdate); }
    /**
     * Registers the subscription through addSubscriptionHashTag before closing the dialog, which
     * is the same sequence as the OK button in showSubscriptionOk.
     */
    static void onTransactionDialogPositive(TransactionOverviewDetailFragment f, DialogInterface d, int which) { f.addSubscriptionHashTag(); d.dismiss(); }
    // Cancel of the delete and detach dialogs: each only closes its dialog.
    static void onTransactionDialogConfirmClick(Dialog dialog, View v) { dialog.dismiss(); }
    static void onTransactionDialogCancelClick(Dialog dialog, View v) { dialog.dismiss(); }
    // SettingsDialogClickListener 9 and above: like the OK and CANCEL buttons of this fragment's
    // alert dialogs (business tagging, khata account list, unmap, message), each only closes it.
    public static void dismissBusinessTagDialog(DialogInterface d, int which) { d.dismiss(); }
    public static void dismissAccountSelectionDialog(DialogInterface d, int which) { d.dismiss(); }
    public static void dismissHashTagDialog(DialogInterface d, int which) { d.dismiss(); }
    public static void dismissUnmapConfirmation(DialogInterface d, int which) { d.dismiss(); }
    public static void dismissMessageDialog(DialogInterface d, int which) { d.dismiss(); }

    /**
     * By Java precedence this reads as (type is neither EXPENSE nor WALLET EXPENSE) OR the note
     * holds " # EMI " OR the merchant details hold "EMIs X ". Any such entry goes to the undo
     * prompt. Only a plain expense or wallet expense without those markers opens the EMI split
     * screen.
     */
    static void onConvertToEmiClick(TransactionOverviewDetailFragment f, View v) {
        if (!f.type.equalsIgnoreCase("EXPENSE") && !f.type.equalsIgnoreCase("WALLET EXPENSE")
                || f.transaction.getNote().contains(" # EMI ") || f.transaction.getMerchantDetails().contains("EMIs X ")) {
            f.undoEMISplitPopup();
        } else {
            f.showEMIFragment();
        }
    }

    /**
     * Compares labels by text, so these strings must match the items array built in
     * selectImageDialog exactly. ActivityNotFoundException from the camera path becomes a toast,
     * and any failure opening the picker becomes another toast.
     */
    static void onTransactionOptionSelected(TransactionOverviewDetailFragment f, CharSequence[] items, DialogInterface dialogInterface, int which) {
        if (items[which].equals("Take Photo")) {
            try {
                f.checkCameraPermission();
            } catch (ActivityNotFoundException e) {
                Utils.showToast(f.getActivity(), "Your phone doesn't support it");
            }
        } else if (items[which].equals("Select Document/Image")) {
            try {
                f.selectImage();
            } catch (Exception e) {
                Utils.showToast(f.getActivity(), "Error accessing files");
            }
        }
    }

    /**
     * Only acts when no subscription is recorded for this note at this entry's time. In that case
     * it takes the latest subscription entry for the same note, sets its source to 2, and writes
     * it back through deleteAndinsertDataIntoSubscriptionTable. If no earlier entry exists,
     * nothing is written.
     */
    private void addSubscriptionHashTag() {
        boolean isSubscriptionExists = DatabaseManager.getDataBaseManager(getContext()).isSubscriptionExists(getContext(), transaction.getNote(), "", transaction.getTimeInMillis());
        if (!isSubscriptionExists) {
            Subscriptions subscriptions = DatabaseManager.getDataBaseManager(getContext()).findLatestSubscriptionEntry(getContext(), transaction.getNote());
            if (subscriptions != null) {
                subscriptions.setSource(2);
                DatabaseManager.getDataBaseManager(getContext()).deleteAndinsertDataIntoSubscriptionTable(subscriptions);
            }
        }
    }

    /**
     * Colours the button text and tints each of its compound drawables with the same colour. It
     * returns without doing anything when the button is missing or the fragment is no longer
     * attached to an activity.
     */
    private void applyActionButtonColor(Button button, @ColorRes int colorRes) {
        if (button == null || getActivity() == null) {
            return;
        }

        int color = ContextCompat.getColor(getActivity(), colorRes);
        button.setTextColor(color);

        // getCompoundDrawables returns four slots: start/left, top, end/right and bottom. Empty
        // slots are null and are skipped.
        Drawable[] drawables = button.getCompoundDrawables();
        for (int index = 0; index < drawables.length; index++) {
            Drawable drawable = drawables[index];
            if (drawable == null) {
                continue;
            }

            // mutate() gives this button its own drawable state, so the tint does not carry over
            // to other views that use the same resource.
            Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(wrapped, color);
            drawables[index] = wrapped;
        }

        // Puts all four slots back, including the nulls, so the icon positions stay as they were.
        button.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Builds the list of missing permissions; here it holds at most the camera permission. When
     * nothing is missing, the camera starts at once. Otherwise a permission request is made, and
     * onRequestPermissionsResult launches the camera if it is granted.
     */
    private void checkCameraPermission() {

        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        ArrayList<String> arrayList = new ArrayList<String>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            arrayList.add(Manifest.permission.CAMERA);
        }
        if (arrayList.size() > 0) {
            String[] permission = new String[arrayList.size()];
            permission = arrayList.toArray(permission);
            requestPermissions(permission, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            dispatchTakePictureIntent();
        }
    }

    /**
     * Shows the toast only for a non-blank message, then sets the data-update flag, then presses
     * back to leave the detail screen. Each step checks attachment on its own, so a detached
     * fragment skips steps instead of failing.
     */
    private void closeTransactionScreenWithStatus(String message) {
        if (getContext() != null && message != null && !message.trim().isEmpty()) {
            Utils.showToastLong(getContext(), message);
        }
        if (getContext() != null) {
            Utils.updateDataUpdateFlag(getContext());
        }
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Builds the khata_mapping value stored on a transfer. A null account gives "", a blank
     * account number gives the bank name alone, and otherwise the result is name + "-" + trimmed
     * number, for example "Shop" and " A1 " give "Shop-A1". recalculateKhataBalances and
     * triggerKhataBulkDialog build the same string, so the format has to stay in step with them.
     */
    private String createKhataMapping(@Nullable Accounts accounts) {
        if (accounts == null) {
            return "";
        }

        String bankName = accounts.getBankName();
        if (accounts.getAccount() == null || accounts.getAccount().trim().isEmpty()) {
            return bankName;
        }

        return bankName + "-" + accounts.getAccount().trim();
    }

    /**
     * Without a loaded entry there is nothing to delete, so the button does nothing.
     */
    private void deleteButtonClickAction() {
        if (transaction != null)
            dialogDelete(getActivity());
    }

    /**
     * A cash-transfer row keeps the id of its linked transfer in its transaction id field. That
     * transfer is deleted from the TRANSFER table. If the transfer is not itself on the Cash bank,
     * this cash row is deleted as well. Returns false, after a toast, when the link cannot be
     * resolved; deleteTransaction then only closes the dialog.
     */
    private boolean deleteMappedCashTransfer(DatabaseManager dbManager, Activity context) {
        // Returns -1 when the id is missing, not numeric, not positive, or not found. Either check
        // below therefore stops the delete with the same message.
        int mappedTransferId = getMappedTransferIdFromCashTransfer();
        if (mappedTransferId == -1) {
            Utils.showToast(getContext(), "Transaction not found");
            return false;
        }

        Transfers currentTransfer = dbManager.fetchTransferFromDB(mappedTransferId);
        if (currentTransfer == null) {
            Utils.showToast(getContext(), "Transaction not found");
            return false;
        }

        // The first deletion targets the transfer row itself, identified by its own id, bank,
        // account, amounts and period fields.
        dbManager.deleteTableEntry(FacebookSdk.getApplicationContext(), "TRANSFER", currentTransfer.getId(), -1, currentTransfer.getBankName(), currentTransfer.getAccount(), currentTransfer.getCurrencyNeutralAmount(), currentTransfer.getType(), currentTransfer.getTimeInMillis(), currentTransfer.getMonth(), currentTransfer.getYear());
        // When the transfer's bank is "Cash", only the deletion above is issued.
        if (!currentTransfer.getBankName().equalsIgnoreCase("Cash")) {
            dbManager.deleteTableEntry(FacebookSdk.getApplicationContext(), "Cash", transaction.getId(), -1, transaction.getBankName(), transaction.getAccount(), transaction.getCurrencyNeutralAmount(), transaction.getType(), transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());
        }

        // The graph table is refreshed before the pager is changed, so the screens that follow
        // read totals without the deleted row.
        dbManager.refreshGraphTable();
        Utils.showToast(getContext(), "Transaction deleted");
        try {
            // Removes the stored messages linked to the transfer, tagged "DEL:" plus the transfer
            // id. A failure is reported to the server and does not stop the delete.
            Utils.deleteTempSMS(getContext(), currentTransfer.getSmsId(), currentTransfer.getSmsId2(), "DEL:" + currentTransfer.getId());
        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION 373c3: " + e);
        }

        // Removes the current page from the pager of whichever host activity is showing it. Any
        // other host is left as it is.
        if (context instanceof TransactionListActivity) {
            showDataIfExist((TransactionListActivity) context);
        } else if (context instanceof HomeActivity) {
            showDataIfExist((HomeActivity) context);
        }
        return true;
    }

    /**
     * Builds the delete confirmation. The text warns about two rows when an attached cashback or
     * refund will be deleted as well. For template id 987654324 a checkbox is shown, and its label
     * depends on whether later copies of the entry already exist.
     */
    private void dialogDelete(final Activity context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // verticalMargin is a fraction of the screen height, so 0.2f offsets the dialog by a fifth
        // of it.
        layoutParams.verticalMargin = 0.2f;
        dialog.setContentView(R.layout.dialog_transaction_delete);
        final Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
        cancel.setBackgroundTintList(null);
        final Button delete = (Button) dialog.findViewById(R.id.delete_button);
        delete.setBackgroundTintList(null);
        TextView description = (TextView) dialog.findViewById(R.id.description);
        CheckBox checkBoxRecurring = (CheckBox) dialog.findViewById(R.id.checkBoxRecurring);

        // The wording matches deleteTransaction's expense branch, which deletes the row with the
        // mapped id together with the expense.
        if (transaction != null && transaction.getMappedTrxnID() != -1 && cashbackTrxn != null) {
            description.setText("2 transactions (selected EXPENSE and attached " + cashbackTrxn.getType() + ") will be deleted.\n\nDo you wish to continue ?");
        }

        if (transaction != null && transaction.getTemplateId() == 987654324) {
            checkBoxRecurring.setVisibility(View.VISIBLE);

            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            String checkBoxMsg = "Also STOP adding this recurring spend in future";
            try {
                // Counts rows with the same template id and message timestamp whose time is after
                // this entry and not later than now. For example, two such copies from later
                // months give a count of 2 and the DELETE wording. If the query fails, the STOP
                // wording stays.
                Where<Transaction, Integer> where = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder().where().eq("template_id", 987654324).and().eq("sms_time_stamp", transaction.getSmsTimeStamp()).and().le("time_in_millis", System.currentTimeMillis()).and().gt("time_in_millis", transaction.getTimeInMillis());
                long count = where.countOf();
                if (count > 0) {
                    checkBoxMsg = "Also DELETE matching recurring spends in future";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            checkBoxRecurring.setText(checkBoxMsg);
        }
        dialog.show();

        // The listeners are attached after show(), and the delete button passes the checkbox on so
        // deleteTransaction can read whether it is checked.
        delete.setOnClickListener(v -> deleteTransaction(context, dialog, checkBoxRecurring));

        cancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Chooses the delete path by the stored type: a cash transfer with its linked transfer, the
     * cash-in-hand kinds from the Cash table, transfers from the TRANSFER table, and everything
     * else as an expense. After the row is gone, its receipt files are removed and the dialog is
     * closed. Only the failed cash-transfer path returns before that.
     */
    private void deleteTransaction(Activity context, Dialog dialog, CheckBox checkBoxRecurring) {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        // This branch compares the entry's own type, while the other writes in the class compare
        // the type argument for "Cash Transfer".
        if (transaction.getType().equalsIgnoreCase("Cash Transfer")) {
            if (!deleteMappedCashTransfer(databaseManager, context)) {
                dialog.dismiss();
                return;
            }
        } else if (transaction.getType().equalsIgnoreCase("ATMWDL") || transaction.getType().equalsIgnoreCase("CASHRCVD") || transaction.getType().equalsIgnoreCase("Cash Transfer Income") || transaction.getType().equalsIgnoreCase("Carry out") || transaction.getType().equalsIgnoreCase("Carry in")) {
            try {
                // The graph refresh is in the same try block as the delete, so it is skipped when
                // the delete throws.
                databaseManager.deleteTableEntry(FacebookSdk.getApplicationContext(), "Cash", transaction.getId(), -1, transaction.getBankName(), transaction.getAccount(), transaction.getCurrencyNeutralAmount(), transaction.getType(), transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());
                databaseManager.refreshGraphTable();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (transaction != null) {
                    Utils.deleteTempSMS(getContext(), transaction.getSmsId(), transaction.getSmsId2(), "DEL:" + transaction.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
                new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION 373c2: " + e);
            }
            if (context instanceof TransactionListActivity) {
                showDataIfExist((TransactionListActivity) context);
            } else if (context instanceof HomeActivity) {
                showDataIfExist((HomeActivity) context);
            }
        } else if (isTransfer) {
            databaseManager.deleteTableEntry(FacebookSdk.getApplicationContext(), "TRANSFER", transaction.getId(), -1, transaction.getBankName(), transaction.getAccount(), transaction.getCurrencyNeutralAmount(), transaction.getType(), transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());
            try {
                if (transaction != null) {
                    Utils.deleteTempSMS(getContext(), transaction.getSmsId(), transaction.getSmsId2(), "DEL:" + transaction.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
                new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION 373c1: " + e);
            }
            if (context instanceof TransactionListActivity) {
                showDataIfExist((TransactionListActivity) context);
            } else if (context instanceof HomeActivity) {
                showDataIfExist((HomeActivity) context);
            }
        } else {
            // The month and year come from the entry's own time using Calendar, so the month is
            // zero-based. modifyGraphModel and CategoryDetailsActivity.updateUI both receive this
            // pair.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(transaction.getTimeInMillis());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            // Runs before the row is deleted. The amount is rounded to a whole number, so 249.6
            // becomes 250.
            modifyGraphModel(transaction.getCategory(), month, Math.round(transaction.getCurrencyNeutralAmount()), year);
            try {
                databaseManager.deleteTableEntry(FacebookSdk.getApplicationContext(), "EXPENSE", transaction.getId(), -1, transaction.getBankName(), transaction.getAccount(), transaction.getCurrencyNeutralAmount(), transaction.getType(), transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());
                // Deletes the attached cashback or refund row by id and reports that deletion to
                // the web side under EXPENSE.
                if (transaction.getMappedTrxnID() != -1) {
                    databaseManager.getDatabaseHelper().getTransactionDao().deleteById(transaction.getMappedTrxnID());
                    Utils.sendDeletedDataToWeb(getContext(), transaction.getMappedTrxnID(), "EXPENSE");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Checking the box also removes the recurring series from this entry's time onward,
            // through deleteExpensesRecurringTransactions keyed on the message timestamp.
            if (checkBoxRecurring.isChecked()) {
                databaseManager.deleteExpensesRecurringTransactions(transaction.getSmsTimeStamp(), transaction.getTimeInMillis());
            }
            // The graph is refreshed after both the single delete and the series delete, so one
            // refresh covers both.
            databaseManager.refreshGraphTable();
            if (checkBoxRecurring.isChecked()) {
                Utils.showToast(getContext(), "Transaction deleted and future recurring transactions are stopped");
            } else {
                Utils.showToast(getContext(), "Transaction deleted");
            }
            // Removes the linked stored messages tagged "DEL:" plus the id. A failure is reported
            // with its own code and the delete still completes.
            try {
                if (transaction != null) {
                    Utils.deleteTempSMS(getContext(), transaction.getSmsId(), transaction.getSmsId2(), "DEL:" + transaction.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
                new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION 373c: " + e);
            }
            // When the series was removed, the whole screen is closed instead of dropping only the
            // current page from the pager.
            if (context instanceof TransactionListActivity) {
                if (checkBoxRecurring.isChecked()) {
                    ((TransactionListActivity) context).onBackPressed();
                } else {
                    showDataIfExist((TransactionListActivity) context);
                }
            } else if (context instanceof CategoryDetailsActivity) {
                CategoryDetailsActivity categoryDetailsActivity = (CategoryDetailsActivity) context;
                categoryDetailsActivity.updateUI(month, year);
                if (checkBoxRecurring.isChecked()) {
                    categoryDetailsActivity.onBackPressed();
                } else {
                    showDataIfExist(categoryDetailsActivity);
                }
            } else if (context instanceof HomeActivity) {
                if (checkBoxRecurring.isChecked()) {
                    ((HomeActivity) context).onBackPressed();
                } else {
                    showDataIfExist((HomeActivity) context);
                }
            }
        }

        // remove the attached receipt files as well
        if (transaction.getImagePath().length() > 0) {
            for (String imageName : Utils.getImageNameArray(transaction.getImagePath())) {
                File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        dialog.dismiss();
    }

    // The captured photo is written to the app's own external pictures directory
    private void dispatchTakePictureIntent() {
        // Asks a camera app to write a full-size photo into a file this app owns. The app receives
        // no image data back; onActivityResult reads the file from imagePathForCamera when request
        // code 1 returns.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The current time in milliseconds is the file name prefix. createTempFile adds its own
        // unique part and the ".jpg" suffix.
        String fileName = System.currentTimeMillis() + "";
        File storageDir = null;
        storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // When the app's pictures directory does not exist, no camera intent is sent and the user
        // sees nothing.
        if (storageDir.exists()) {
            // Create an image file name
            File file = null;
            try {
                file = File.createTempFile(fileName, ".jpg", storageDir);
                // The path is saved before launching, because the result intent does not carry it.
                imagePathForCamera = file.getAbsolutePath();
                // The file is shared as a content URI through the "com.dalsaro.provider"
                // FileProvider authority, so the camera app can write into it.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.dalsaro.provider", file);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Any exception while creating the file, building the URI or starting the activity
                // becomes a toast saying the phone does not support it.
                startActivityForResult(takePictureIntent, 1);

            } catch (Exception e) {
                Utils.showToast(getActivity(), "Your phone doesn't support it");

            }
        }
    }

    /**
     * Opens AddExpenseActivity with an extra that tells it which table the entry lives in. A cash
     * transfer opens its linked transfer, so an unlinked cash transfer is stopped with a toast. A
     * transfer passes transferId, the cash-in-hand group passes cihId, and an expense passes
     * transactionId.
     */
    private void editButtonClickAction() {
        if (transaction != null) {
            Intent intent = null;
            // The stored type is checked before the flags, because cash transfers are loaded with
            // isTransfer and isATMWDL both false.
            if (transaction.getType().equalsIgnoreCase("Cash Transfer")) {
                int mappedTransferId = getMappedTransferIdFromCashTransfer();
                if (mappedTransferId == -1) {
                    Utils.showToast(getContext(), "Transaction not found");
                    return;
                }
                intent = new Intent(getActivity(), AddExpenseActivity.class);
                intent.putExtra("transferId", mappedTransferId);
            } else if (isTransfer) {
                intent = new Intent(getActivity(), AddExpenseActivity.class);
                intent.putExtra("transferId", transaction.getId());
            } else if (isATMWDL) {
                intent = new Intent(getActivity(), AddExpenseActivity.class);
                intent.putExtra("cihId", transaction.getId());
            } else {
                intent = new Intent(getActivity(), AddExpenseActivity.class);
                intent.putExtra("transactionId", transaction.getId());

                // tells the editor that it was opened from the category details screen
                if (getActivity() instanceof CategoryDetailsActivity) {
                    // Set only when the host is the category details screen; other hosts leave the
                    // extra absent.
                    intent.putExtra("isFromCategoryDetailActivity", true);
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Confirms the transfer row exists, then lets Utils.convertTransferToTransaction build the
     * display Transaction from the same id. Returns null when the row is missing or the query
     * throws.
     */
    private Transaction fetchTransfer(DatabaseManager databaseManager, int itemID) {
        Transfers transfer = null;
        try {
            transfer = databaseManager.getDatabaseHelper().getTransfersDao().queryForId(itemID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (transfer != null) {
            Transaction Transaction = new Transaction();
            Transaction = Utils.convertTransferToTransaction(databaseManager, transfer.getId());
            return Transaction;
        }
        return null;
    }

    /**
     * This method is used for formatting the date to be displayed in Transaction Overview - Detail Fragment.
     *
     * @param transaction whose date is formatted
     */
    private String formatDate(Transaction transaction) {

        // Returns "Today, ", "Yesterday, " or the weekday name, followed by the entry's own stored
        // date text. cal_today is moved to one millisecond past midnight at the start of
        // yesterday. Any time after that which is not today counts as yesterday; for example 18:00
        // yesterday matches, while midnight exactly at the start of yesterday falls through to the
        // weekday name. The weekday uses the default locale in long form.
        Calendar cal_today = Calendar.getInstance();
        cal_today.set(Calendar.HOUR_OF_DAY, 0);
        cal_today.set(Calendar.MINUTE, 0);
        cal_today.set(Calendar.SECOND, 0);
        cal_today.set(Calendar.MILLISECOND, 1);
        Calendar cal_1 = Calendar.getInstance();
        cal_1.set(Calendar.HOUR_OF_DAY, 0);
        cal_1.set(Calendar.MINUTE, 0);
        cal_1.set(Calendar.SECOND, 0);
        cal_1.set(Calendar.MILLISECOND, 1);

        cal_today.add(Calendar.DAY_OF_YEAR, -1);
        cal_1.add(Calendar.DAY_OF_YEAR, -6);

        String yesterdayTodayTomorrow;
        long utc_millis = transaction.getTimeInMillis();
        Calendar cal_mDate = Calendar.getInstance();
        cal_mDate.setTimeInMillis(utc_millis);
        // DateUtils.isToday is checked first, because today's times are also after the yesterday
        // cut-off.
        if (DateUtils.isToday(utc_millis)) {
            yesterdayTodayTomorrow = "Today" + ", " + transaction.getDate();
        } else if (cal_mDate.after(cal_today)) {
            yesterdayTodayTomorrow = "Yesterday" + ", " + transaction.getDate();
        } else {
            String day = cal_mDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            yesterdayTodayTomorrow = day + ", " + transaction.getDate();
        }

        return yesterdayTodayTomorrow;
    }

    /**
     * Returns null for anything that is not a transfer. For a transfer it reads the row fresh from
     * the database, so a khata mapping changed since loading is seen.
     */
    private Transfers getCurrentTransferRecord() {
        if (!isTransfer || transaction == null || getContext() == null) {
            return null;
        }

        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
        return dbManager.fetchTransferFromDB(transaction.getId());
    }

    /**
     * Reads the linked transfer id from the entry's transaction id text. For example " 57 " gives
     * 57, but only if transfer 57 exists. Null or non-numeric text, zero or negative values, a
     * missing row or a detached fragment all give -1.
     */
    private int getMappedTransferIdFromCashTransfer() {
        if (transaction == null || transaction.getTrxn_id() == null) {
            return -1;
        }

        try {
            int transferId = Integer.parseInt(transaction.getTrxn_id().trim());
            if (transferId <= 0 || getContext() == null) {
                return -1;
            }

            DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
            return dbManager.fetchTransferFromDB(transferId) != null ? transferId : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Binds the views and sets up listeners only; nothing is read from the database here. The
     * khata and options icons start hidden, and loadTransactionDetails decides which icons to show
     * per type.
     */
    private void init(View view) {
        btn_edit = view.findViewById(R.id.btn_edit);
        btn_delete = view.findViewById(R.id.btn_delete);
        // Both buttons start with white text and icons. updateView later applies the same colour
        // when an expense or transfer is loaded.
        applyActionButtonColor(btn_edit, android.R.color.white);
        applyActionButtonColor(btn_delete, android.R.color.white);
        viewOptions = view.findViewById(R.id.viewOptions);
        bottomLayout = view.findViewById(R.id.linLayRecurring);
        timeFormat = new SimpleDateFormat("h:mm:ss aa", Locale.getDefault());
        expenseDate = view.findViewById(R.id.expenseDate);
        expenseAmountTV = view.findViewById(R.id.expenseAmountTV);
        // Captured here, before loadTransactionDetails can add a strike-through, so it stays the
        // plain baseline.
        amountDefaultPaintFlags = expenseAmountTV.getPaintFlags();
        expenseAmountTVStriked = view.findViewById(R.id.expenseAmountTVStriked);
        bankName = view.findViewById(R.id.bankName);
        bank_icon_holder = view.findViewById(R.id.bank_icon_holder);
        expenseDetails = view.findViewById(R.id.expenseDetails);
        reimburseLoanStatus = view.findViewById(R.id.reimburseLoanStatus);
        merchantDetails = view.findViewById(R.id.merchantDetails);
        cashbackBlock = view.findViewById(R.id.cashbackBlock);
        cashBackAttachedEntryWarning = view.findViewById(R.id.cashBackAttachedEntryWarning);
        txt_time = view.findViewById(R.id.txt_time);
        reportStatusBadgeContainer = view.findViewById(R.id.reportStatusBadgeContainer);
        reportCategoryStatusBadge = view.findViewById(R.id.reportCategoryStatusBadge);
        sharedOwnerBadge = view.findViewById(R.id.sharedOwnerBadge);
        cashBackAttachedEntryWarningImage = view.findViewById(R.id.cashBackAttachedEntryWarningImage);
        cashBackAttachedEntry = view.findViewById(R.id.cashBackAttachedEntry);
        cashBackAttachedEntryButton = view.findViewById(R.id.cashBackAttachedEntryButton);
        crossButton = view.findViewById(R.id.crossButton);
        // Created here so that submitNewHashTag and refreshHashTagView can use the list once the
        // view exists.
        masterHashList = new ArrayList<>();


        // The receipts scroll horizontally in a single row.
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        try {

            // The adapter receives the shared path list and this fragment as both its tap and
            // long-press handler. A failure to build it is ignored, and the strip stays without an
            // adapter.
            adapter = new ExpenseRecyclerAdapter(imagePathList, getActivity(), this, this);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
        }

        ImageView imgExpenseImage = view.findViewById(R.id.imgExpenseImage);
        // The attach icon opens the camera-or-document choice. On older systems it goes straight
        // to the camera, as decided in selectImageDialog.
        imgExpenseImage.setOnClickListener(v -> selectImageDialog());

        HorizontalScrollView hsv = (HorizontalScrollView) view.findViewById(R.id.hsv);

        hsvLL = (LinearLayout) view.findViewById(R.id.hsvLL);

        ImageView addHashTag = (ImageView) view.findViewById(R.id.addHashTag);
        addHashTag.setOnClickListener(v -> addNewHashTag(getActivity()));

        // The cross on the attached cashback block asks for confirmation before detaching.
        crossButton.setOnClickListener(v -> showDetachDialog());

        txt_count = view.findViewById(R.id.txt_count);
        emiImage = view.findViewById(R.id.emiImage);
        // Routed through the static handler, which decides between the EMI split screen and the
        // undo prompt.
        emiImage.setOnClickListener(v -> onConvertToEmiClick(this, v));
        loanImage = (ImageView) view.findViewById(R.id.loanImage);
        loanImage.setOnClickListener(v -> reimburseloanPopup());
        khataMapImage = (ImageView) view.findViewById(R.id.khataMapImage);
        // Hidden here; refreshKhataMapActionUI and the per-type branches of loadTransactionDetails
        // decide when it appears.
        khataMapImage.setVisibility(View.GONE);
        khataMapImage.setOnClickListener(v -> onKhataMapOptionTapped());
        optionsButton = view.findViewById(R.id.optionsButton);
        optionsButton.setVisibility(View.GONE);
        // Built once and anchored to the options button. showOptionsMenu clears and refills it
        // before each show.
        popup = new PopupMenu(getContext(), optionsButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_detail_options, popup.getMenu());
        optionsButton.setOnClickListener(v -> showOptionsMenu());

        // Both buttons use this fragment's onClick, which tells them apart by view id.
        btn_edit.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
    }

    /**
     * Reuses the delete dialog layout, with the delete button relabelled DETACH. The text says
     * Cashback only when the attached entry's type is CASHBACK; any other case, including no
     * attached entry, says Refund.
     */
    private void showDetachDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_transaction_delete);
        TextView description = (TextView) dialog.findViewById(R.id.description);
        if (cashbackTrxn != null && cashbackTrxn.getType().equalsIgnoreCase("CASHBACK")) {
            description.setText("This Cashback will be DETACHED from the expense transaction, do you want to proceed?");
        } else {
            description.setText("This Refund will be DETACHED from the expense transaction, do you want to proceed?");
        }
        Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
        cancel.setBackgroundTintList(null);
        Button detach = (Button) dialog.findViewById(R.id.delete_button);
        detach.setBackgroundTintList(null);
        detach.setText("DETACH");
        dialog.show();
        detach.setOnClickListener(v -> detachAttachedEntry(dialog));
        cancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Detaches the attached cashback or refund through Utils.detachExpense, with a note naming
     * both ids, for example "DTCH: CB 12 EX 40". It then clears the mapped id on the in-memory
     * entry and drops the attached entry. After that it redraws the category month if that screen
     * is the host, refreshes the graph, sets the data-update flag and closes the screen.
     */
    private void detachAttachedEntry(Dialog dialog) {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
        databaseManager.getDatabaseHelper().getTransactionDao().updateBuilder().where();
        try {
            if (transaction != null && cashbackTrxn != null) {
                // A failure here is reported to the server with its code, and the refresh and
                // close steps below still run.
                Utils.detachExpense(getContext(), transaction, "DTCH: CB " + cashbackTrxn.getId() + " EX " + transaction.getId());
                transaction.setMappedTransactionId(-1);
                if (cashbackTrxn.getType().equalsIgnoreCase("CASHBACK")) {
                    Utils.showToast(getActivity(), "Cashback Detached Successfully");
                } else if (cashbackTrxn.getType().equalsIgnoreCase("REFUND")) {
                    Utils.showToast(getActivity(), "Refund Detached Successfully");
                }
                cashbackTrxn = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION 373a: " + e);
        }
        // The month view is redrawn with the entry's custom month and year, not the calendar month
        // of its time.
        if (transaction != null && getActivity() instanceof CategoryDetailsActivity) {
            ((CategoryDetailsActivity) getActivity()).updateUI(transaction.getCustomMonth(), transaction.getCustomYear());
        }
        databaseManager.refreshGraphTable();
        Utils.updateDataUpdateFlag(getContext());
        getActivity().onBackPressed();
        dialog.dismiss();
    }

    /**
     * Rebuilds the menu for the current type. TRANSFER offers loan tracking. EXPENSE and WALLET
     * EXPENSE offer reimbursement tracking plus either an EMI split or its undo, depending on
     * whether the note or merchant details already carry an EMI marker. Other types get an empty
     * menu.
     */
    private void showOptionsMenu() {
        popup.getMenu().clear();
        if (type.equalsIgnoreCase("TRANSFER")) {
            popup.getMenu().add("Track as Loan Given (L)");
        } else if (type.equalsIgnoreCase("EXPENSE") || type.equalsIgnoreCase("WALLET EXPENSE")) {
            // The same markers decide between split and undo in onConvertToEmiClick, so the menu
            // and the EMI icon agree.
            boolean canSplitInEMIs = !transaction.getNote().contains(" # EMI ") && !transaction.getMerchantDetails().contains("EMIs X ");
            popup.getMenu().add("Track as Reimbursement (R)");
            if (canSplitInEMIs) {
                popup.getMenu().add("Split in EMIs");
            } else {
                popup.getMenu().add("UNDO EMI Split");
            }
        }
        // Items are matched by title text, so these strings must stay equal to the labels added
        // above.
        popup.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if (!title.equalsIgnoreCase("Split in EMIs")) {
                if (title.equalsIgnoreCase("Track as Loan Given (L)") || title.equalsIgnoreCase("Track as Reimbursement (R)")) {
                    reimburseloanPopup();
                } else if (title.equalsIgnoreCase("UNDO EMI Split")) {
                    undoEMISplitPopup();
                }
            }
            return true;
        });
        popup.show();
    }

    /**
     * Only EXPENSE, WALLET EXPENSE, TRANSFER, WALLET TRANSFER IN and PAYMENT RECEIPT can be
     * mapped, compared without regard to case. A missing entry or type gives false.
     */
    private boolean isKhataMappingEligibleType() {
        if (transaction == null || transaction.getType() == null) {
            return false;
        }
        return transaction.getType().equalsIgnoreCase("EXPENSE")
                || transaction.getType().equalsIgnoreCase("WALLET EXPENSE")
                || transaction.getType().equalsIgnoreCase("TRANSFER")
                || transaction.getType().equalsIgnoreCase("WALLET TRANSFER IN")
                || transaction.getType().equalsIgnoreCase("PAYMENT RECEIPT");
    }

    /**
     * Decides whether this page is the one on screen. Without arguments it falls back to the
     * user-visible hint. Inside TransactionOverviewFragment it asks the parent about the
     * zero-based page, computed from the one-based "currentPosition" argument; for example
     * position 3 is page 2, and a missing value counts as 1, which is page 0.
     */
    private boolean isSelectedPagerItem() {
        Bundle args = getArguments();
        if (args == null) {
            return getUserVisibleHint();
        }

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof TransactionOverviewFragment) {
            int position = args.getInt("currentPosition", 1) - 1;
            return ((TransactionOverviewFragment) parentFragment).isSelectedDetailPosition(position);
        }

        return getUserVisibleHint();
    }

    private void appendCashInHandNote() {
        // Appends one of two explanations to the in-memory merchant details, chosen by the
        // preference that excludes cash in hand from reports. The contains checks keep a reload
        // from adding the same note twice.
        if (DataHolder.getInstance().getPreferences(getActivity()).getBoolean("prefExcludeCIHFromReports", false)) {
            if (!transaction.getMerchantDetails().contains("This transaction amount is not included in monthly total expense figure because you have not opted to treat Cash-in-hand as Expense")) {
                transaction.setMerchantDetails(transaction.getMerchantDetails() + "\nThis transaction amount is not included in monthly total expense figure because you have not opted to treat Cash-in-hand as Expense; only declared cash expenses are included in monthly total expense figure. This setting can be changed from app drawer.\n");
            }
        } else if (!transaction.getMerchantDetails().contains("Ledgerly is configured to include Cash-in-hand in monthly total expense figure")) {
            transaction.setMerchantDetails(transaction.getMerchantDetails() + "\nLedgerly is configured to include Cash-in-hand in monthly total expense figure. Your declared cash expenses are auto-adjusted against cash-in-hand (ie they are not counted twice in monthly total expense figure). This setting can be changed from app drawer.\n");
        }
    }

    /**
     * Loads the entry named by the arguments, sets the per-type flags and icons, fills the receipt
     * list, and then fills the amount, cashback, description, merchant, bank, badge, colour and
     * tag views. It finishes by marking the row as seen. Errors while loading are printed and the
     * rest is skipped when no entry was loaded.
     */
    private void loadTransactionDetails() {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
        // The receiver is only registered on the first load; later loads return early from the
        // register method.
        registerDetailBroadcastReceiver();
        bottomLayout.setVisibility(View.VISIBLE);
        try {
            // transId and templateType come from newInstance. A missing id becomes -1 and a
            // missing type becomes "".
            int itemId = getArguments().getInt("transId", -1);
            type = getArguments().getString("templateType", "");
            // A switch on a String compares with equals, so these labels are case-sensitive,
            // unlike the equalsIgnoreCase checks elsewhere in the class.
            switch (type) {
                case "ATMWDL":
                case "CASHRCVD":
                case "Cash Transfer Income":
                    // The cash-in-hand entries are read from the cash-in-flow table. isATMWDL is
                    // set, so the edit intent uses cihId and the seen flag uses table code 3.
                    transaction = Utils.convertCIHToTransaction(databaseManager, itemId);
                    appendCashInHandNote();
                    isTransfer = false;
                    isATMWDL = true;
                    btn_edit.setEnabled(true);
                    btn_delete.setEnabled(true);
                    emiImage.setVisibility(View.GONE);
                    loanImage.setVisibility(View.GONE);
                    khataMapImage.setVisibility(View.GONE);
                    optionsButton.setVisibility(View.GONE);
                    break;
                case "Unknown Income":
                // Unknown Income gets a fixed explanation in place of its merchant details. A cash
                // transfer can be edited or deleted only when its linked transfer resolves. Half
                // alpha makes the disabled buttons look dimmed.
                case "Cash Transfer": {
                    transaction = Utils.convertCIHToTransaction(databaseManager, itemId);
                    if (type.equalsIgnoreCase("Unknown Income")) {
                        transaction.setMerchantDetails("This is auto-managed entry against your cash expenses which are over and above your ATM Withdrawals and Cash Received amount");
                    }
                    // only a cash transfer linked to an existing transfer can be edited or deleted
                    boolean editable = type.equalsIgnoreCase("Cash Transfer") && getMappedTransferIdFromCashTransfer() != -1;
                    isTransfer = false;
                    isATMWDL = false;
                    btn_edit.setEnabled(editable);
                    btn_delete.setEnabled(editable);
                    btn_edit.setAlpha(editable ? 1.0f : 0.5f);
                    btn_delete.setAlpha(editable ? 1.0f : 0.5f);
                    emiImage.setVisibility(View.GONE);
                    loanImage.setVisibility(View.GONE);
                    khataMapImage.setVisibility(View.GONE);
                    optionsButton.setVisibility(View.GONE);
                    break;
                }
                // A carried-in amount can be deleted but not edited, so only the edit button is
                // dimmed.
                case "Carry in":
                    transaction = Utils.convertCIHToTransaction(databaseManager, itemId);
                    appendCashInHandNote();
                    isTransfer = false;
                    isATMWDL = false;
                    btn_edit.setEnabled(false);
                    btn_delete.setEnabled(true);
                    btn_edit.setAlpha(0.5f);
                    emiImage.setVisibility(View.GONE);
                    loanImage.setVisibility(View.GONE);
                    khataMapImage.setVisibility(View.GONE);
                    optionsButton.setVisibility(View.GONE);
                    break;
                case "Carry out":
                    transaction = Utils.convertCIHToTransaction(databaseManager, itemId);
                    appendCashInHandNote();
                    // The carry-forward sentence is added straight after the cash note, with no
                    // separator of its own.
                    transaction.setMerchantDetails(transaction.getMerchantDetails() + "This amount has been carried forward to next month");
                    isTransfer = false;
                    isATMWDL = false;
                    btn_edit.setEnabled(false);
                    btn_delete.setEnabled(true);
                    btn_edit.setAlpha(0.5f);
                    emiImage.setVisibility(View.GONE);
                    loanImage.setVisibility(View.GONE);
                    khataMapImage.setVisibility(View.GONE);
                    optionsButton.setVisibility(View.GONE);
                    break;
                case "EXPENSE":
                case "WALLET EXPENSE":
                case "CASHBACK":
                case "REFUND":
                    // Expense-like rows are read directly from the transactions table by id.
                    transaction = databaseManager.getDatabaseHelper().getTransactionDao().queryForId(itemId);
                    if (!type.equalsIgnoreCase("CASHBACK") && !type.equalsIgnoreCase("REFUND")) {
                        emiImage.setVisibility(View.VISIBLE);
                        loanImage.setVisibility(View.VISIBLE);
                        khataMapImage.setVisibility(View.VISIBLE);
                        // For cash expenses, one of two explanations is added depending on the
                        // preference that excludes cash in hand from reports. The contains check
                        // stops a repeat on reload.
                        if (transaction.getBankName().equalsIgnoreCase("Cash")) {
                            if (DataHolder.getInstance().getPreferences(getActivity()).getBoolean("prefExcludeCIHFromReports", false)) {
                                if (!transaction.getMerchantDetails().contains("This cash expense amount is included in monthly total expense figure because you have not opted to treat Cash-in-hand as Expense")) {
                                    transaction.setMerchantDetails(transaction.getMerchantDetails() + "\nThis cash expense amount is included in monthly total expense figure because you have not opted to treat Cash-in-hand as Expense; This setting can be changed from app drawer.\n");
                                }
                            } else if (!transaction.getMerchantDetails().contains("Ledgerly is configured to include Cash-in-hand in monthly total expense figure")) {
                                transaction.setMerchantDetails(transaction.getMerchantDetails() + "\nLedgerly is configured to include Cash-in-hand in monthly total expense figure. Your declared cash expenses are auto-adjusted against cash-in-hand (ie they are not counted twice in monthly total expense figure). This setting can be changed from app drawer.\n");
                            }
                        }
                    } else {
                        // Cashback and refund rows get no options, EMI, loan or khata icons.
                        optionsButton.setVisibility(View.GONE);
                        emiImage.setVisibility(View.GONE);
                        loanImage.setVisibility(View.GONE);
                        khataMapImage.setVisibility(View.GONE);
                    }
                    btn_edit.setEnabled(true);
                    btn_delete.setEnabled(true);
                    // The white text and icon colour of both buttons is applied again here. The
                    // arguments are passed in updateView's parameter order.
                    updateView(android.R.color.white, R.drawable.ic_edit_white_18dp, android.R.color.white, R.drawable.ic_delete_white_18dp);
                    if (!type.equalsIgnoreCase("CASHBACK") && !type.equalsIgnoreCase("REFUND")) {
                        // The stored reimbursement state decides the badge and is remembered so
                        // that saving the same choice later is skipped.
                        reimburseLoanPrevValue = transaction.getReimbursable();
                        updateReimburseLoanFlagView(reimburseLoanPrevValue);
                    }
                    isTransfer = false;
                    isATMWDL = false;
                    break;
                default: {
                    // Any type not listed above is looked up as a transfer by id. If that lookup
                    // returns null, the later getType call throws, the catch prints the error, and
                    // the method ends after the null check.
                    transaction = fetchTransfer(databaseManager, itemId);
                    // When the shared preferences holder is missing, the app is restarted with
                    // reason code "25", and loading still continues below.
                    if (DataHolder.getInstance() == null || DataHolder.getInstance().getPreferences(getContext()) == null) {
                        Utils.restartApp(getActivity(), "25");
                    }
                    btn_edit.setEnabled(true);
                    btn_delete.setEnabled(true);
                    updateView(android.R.color.white, R.drawable.ic_edit_white_18dp, android.R.color.white, R.drawable.ic_delete_white_18dp);
                    isTransfer = true;
                    isATMWDL = false;
                    String transferType = transaction.getType();
                    // Plain transfers can be tracked as loans and mapped to khata accounts.
                    // Wallet-in and payment-receipt transfers can only be mapped, and other
                    // transfer types get no icons.
                    if (transferType.equalsIgnoreCase("TRANSFER")) {
                        emiImage.setVisibility(View.GONE);
                        loanImage.setVisibility(View.VISIBLE);
                        khataMapImage.setVisibility(View.VISIBLE);
                        reimburseLoanPrevValue = transaction.getReimbursable();
                        updateReimburseLoanFlagView(reimburseLoanPrevValue);
                    } else if (transferType.equalsIgnoreCase("WALLET TRANSFER IN") || transferType.equalsIgnoreCase("PAYMENT RECEIPT")) {
                        optionsButton.setVisibility(View.GONE);
                        emiImage.setVisibility(View.GONE);
                        loanImage.setVisibility(View.GONE);
                        khataMapImage.setVisibility(View.VISIBLE);
                    } else {
                        optionsButton.setVisibility(View.GONE);
                        emiImage.setVisibility(View.GONE);
                        loanImage.setVisibility(View.GONE);
                        khataMapImage.setVisibility(View.GONE);
                    }
                    break;
                }
            }

            // The list is filled only while it is empty, so loading again after a restart of the
            // fragment does not duplicate entries. Only names whose file exists are listed; for
            // example "a.jpg$%^b.pdf" with only b.pdf on disk gives one path.
            if (transaction != null && transaction.getImagePath().trim().length() > 0 && imagePathList.size() <= 0) {
                String[] imageNameArray = Utils.getImageNameArray(transaction.getImagePath());
                imagePathList.clear();
                for (String imageName : imageNameArray) {
                    if (new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageName).exists()) {
                        imagePathList.add(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imageName);
                    }
                }
                if (imagePathList.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Entries with template id 987654325 or 987654324 never show the EMI icon.
            if (transaction != null && (transaction.getTemplateId() == 987654325 || transaction.getTemplateId() == 987654324)) {
                emiImage.setVisibility(View.GONE);
            }
            // Runs after the flags are set, because the icon state depends on isTransfer and on
            // the eligible types.
            refreshKhataMapActionUI();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every step below reads the entry, so a failed or empty load ends here and leaves the
        // views as init left them.
        if (transaction == null) {
            return;
        }

        // Entries with template id 987654324 cannot be edited from here; only delete stays
        // available.
        if (transaction.getTemplateId() == 987654324) {
            btn_edit.setEnabled(false);
            btn_edit.setAlpha(0.5f);
        }
        // Shows the one-based page against the total, for example "3/10".
        txt_count.setText(getArguments().getInt("currentPosition") + "/" + getArguments().getInt("totalCount"));
        // Rows whose bank name is "ACCOUNT" use the cash icon; every other bank name is looked up
        // in Utils.
        if (!transaction.getBankName().equalsIgnoreCase("ACCOUNT")) {
            bank_icon_holder.setImageResource(Utils.getBankImage(transaction.getBankName()));
        } else {
            bank_icon_holder.setImageResource(R.drawable.ic_cat_cash);
        }
        // The amount is always shown as a positive number; its sign only matters for the
        // cashback-attach flow below.
        float amount = transaction.getAmount();
        if (amount < 0.0f) {
            amount = -amount;
        }
        String currencySymbol = Utils.getCurrencySymbol(transaction.getCurrency());
        if (DataHolder.getInstance() == null || DataHolder.getInstance().getPreferences(getContext()) == null) {
            Utils.restartApp(getActivity(), "26");
        }
        String configuredCurrencySymbol = Utils.getCurrencySymbol(Utils.getConfiguredCurrency(getContext()));
        String configuredCurrency = Utils.getConfiguredCurrency(getContext());

        // Only entries that can own an attached cashback or refund show the attached block.
        // Cashback, refund, wallet-in and income rows instead get the button to attach themselves
        // to an expense.
        if (!transaction.getType().equalsIgnoreCase("CASHBACK") && !transaction.getType().equalsIgnoreCase("REFUND")
                && !transaction.getType().equalsIgnoreCase("WALLET TRANSFER IN") && !transaction.getType().equalsIgnoreCase("INCOME")) {
            // The attached row is fetched only when a mapped id is set. Otherwise cashbackTrxn
            // keeps its earlier value, which is null on the first load.
            if (transaction.getMappedTrxnID() != -1) {
                cashbackTrxn = databaseManager.getTransaction(getContext(), transaction.getMappedTrxnID());
            }
            if (cashbackTrxn != null) {
                String attachedCurrencySymbol = Utils.getCurrencySymbol(cashbackTrxn.getCurrency());
                String originalAmountText = currencySymbol + Utils.getAmountFormatted(getContext(), amount, configuredCurrency);
                // For a cancelled entry the struck copy is hidden and the amount is left
                // unchanged. Otherwise the original amount is struck through above, and the
                // attached entry's currency-neutral amount is added to the shown amount as stored.
                // For example, 500 with an attached -50 shows 450 under a struck 500.
                if (transaction.isCancelled()) {
                    expenseAmountTVStriked.setVisibility(View.INVISIBLE);
                } else {
                    expenseAmountTVStriked.setVisibility(View.VISIBLE);
                    expenseAmountTVStriked.setText(originalAmountText);
                    expenseAmountTVStriked.setPaintFlags(expenseAmountTVStriked.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    amount += cashbackTrxn.getCurrencyNeutralAmount();
                }
                cashBackAttachedEntry.setVisibility(View.VISIBLE);
                cashBackAttachedEntryButton.setVisibility(View.VISIBLE);
                // The attached-entry button is only a label here, so any earlier click handler is
                // removed.
                cashBackAttachedEntryButton.setOnClickListener(null);
                cashbackBlock.setVisibility(View.VISIBLE);
                cashBackAttachedEntryWarningImage.setVisibility(View.VISIBLE);
                cashBackAttachedEntryWarning.setVisibility(View.VISIBLE);
                // A different bank on the attached entry means the credit was confirmed from a
                // merchant notice, so the plain paid icon and a red warning are used. A matching
                // bank uses the acknowledged icon and a neutral colour.
                if (!cashbackTrxn.getBankName().equalsIgnoreCase(transaction.getBankName())) {
                    cashBackAttachedEntryWarningImage.setImageResource(R.drawable.ic_status_paid);
                } else {
                    cashBackAttachedEntryWarningImage.setImageResource(R.drawable.ic_status_paid_ack);
                }
                crossButton.setVisibility(View.VISIBLE);
                cashBackAttachedEntryButton.setTypeface(Typeface.DEFAULT);
                String entryLabel;
                if (cashbackTrxn.getType().equalsIgnoreCase("CASHBACK")) {
                    cashBackAttachedEntryButton.setText("ATTACHED CASHBACK");
                    if (!cashbackTrxn.getBankName().equalsIgnoreCase(transaction.getBankName())) {
                        cashBackAttachedEntryWarning.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
                        cashBackAttachedEntryWarning.setText("Attached cashback has been confirmed based on merchant acknowledgement, please check your account for the credited amount");
                    } else {
                        cashBackAttachedEntryWarning.setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_color_2));
                        cashBackAttachedEntryWarning.setText("Attached cashback has been successfully credited to your account");
                    }
                    entryLabel = "Cashback";
                } else {
                    cashBackAttachedEntryButton.setText("ATTACHED REFUND");
                    if (!cashbackTrxn.getBankName().equalsIgnoreCase(transaction.getBankName())) {
                        cashBackAttachedEntryWarning.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
                        cashBackAttachedEntryWarning.setText("Attached refund has been confirmed based on merchant acknowledgement, please check your account for the credited amount");
                    } else {
                        cashBackAttachedEntryWarning.setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_color_2));
                        cashBackAttachedEntryWarning.setText("Attached refund has been successfully credited to your account");
                    }
                    entryLabel = "Refund";
                }
                // The description line is added only when the attached entry has a note.
                String entryDescription = !cashbackTrxn.getNote().isEmpty() ? "\nDescription: " + cashbackTrxn.getNote() : "";
                cashBackAttachedEntryButton.setPadding(0, 0, 0, 0);
                String entryDate = formatDate(cashbackTrxn);
                Calendar entryCalendar = Calendar.getInstance();
                entryCalendar.setTimeInMillis(cashbackTrxn.getTimeInMillis());
                String entryTime = timeFormat.format(entryCalendar.getTime()).toUpperCase();
                // A zero attached amount leaves out the " of amount" part, so the sentence reads,
                // for example, "Refund received Today at 3:07:09 PM".
                String entryAmount = cashbackTrxn.getAmount() != 0.0f
                        ? " of " + attachedCurrencySymbol + Utils.getAmountFormatted(getContext(), Math.abs(cashbackTrxn.getAmount()), cashbackTrxn.getCurrency())
                        : "";
                // formatDate's label decides the wording: other days keep "on <weekday, date>",
                // while today and yesterday are written out as words.
                if (!entryDate.contains("Today") && !entryDate.contains("Yesterday")) {
                    cashBackAttachedEntry.setText(entryLabel + entryAmount + " received on " + entryDate + " at " + entryTime + entryDescription);
                } else if (entryDate.contains("Today")) {
                    cashBackAttachedEntry.setText(entryLabel + entryAmount + " received Today at " + entryTime + entryDescription);
                } else {
                    cashBackAttachedEntry.setText(entryLabel + entryAmount + " received Yesterday at " + entryTime + entryDescription);
                }
            } else {
                expenseAmountTVStriked.setVisibility(View.INVISIBLE);
                cashBackAttachedEntry.setVisibility(View.GONE);
                cashBackAttachedEntryButton.setVisibility(View.GONE);
                cashbackBlock.setVisibility(View.GONE);
                cashBackAttachedEntryWarning.setVisibility(View.GONE);
                cashBackAttachedEntryWarningImage.setVisibility(View.GONE);
                cashBackAttachedEntryButton.setOnClickListener(null);
                crossButton.setVisibility(View.GONE);
                cashbackBlock.setBackground(null);
            }
        } else {
            // For entries that can be attached, the block is always shown, with a bold button
            // whose text names the kind of entry.
            expenseAmountTVStriked.setVisibility(View.INVISIBLE);
            cashBackAttachedEntry.setVisibility(View.GONE);
            crossButton.setVisibility(View.GONE);
            cashbackBlock.setVisibility(View.VISIBLE);
            cashBackAttachedEntryWarning.setVisibility(View.GONE);
            cashBackAttachedEntryWarningImage.setVisibility(View.GONE);
            cashBackAttachedEntryButton.setVisibility(View.VISIBLE);
            cashBackAttachedEntryButton.setTypeface(Typeface.DEFAULT_BOLD);
            if (transaction.getType().equalsIgnoreCase("CASHBACK")) {
                cashBackAttachedEntryButton.setText("ATTACH THIS CASHBACK TO EXPENSE");
            } else if (!transaction.getType().equalsIgnoreCase("WALLET TRANSFER IN") && !transaction.getType().equalsIgnoreCase("INCOME")) {
                cashBackAttachedEntryButton.setText("ATTACH THIS REFUND TO EXPENSE");
            } else {
                cashBackAttachedEntryButton.setText("ATTACH THIS AS CASHBACK/REFUND TO EXPENSE");
            }
            cashBackAttachedEntryButton.setPadding(0, 20, 0, 20);
            // Opens the attach sheet with a signed amount. Cashback and refund amounts are
            // negated, while wallet-in and income amounts are passed as they are; for example, a
            // cashback of 50 is passed as -50.
            cashBackAttachedEntryButton.setOnClickListener(v -> {
                float signedAmount = !transaction.getType().equalsIgnoreCase("WALLET TRANSFER IN") && !transaction.getType().equalsIgnoreCase("INCOME")
                        ? -transaction.getAmount() : transaction.getAmount();
                AttachExpenseToCBREFragment.newInstance(transaction.getId(), transaction.getType(), signedAmount)
                        .show(getActivity().getSupportFragmentManager(), "attach_cbre_to_expense");
            });
            cashbackBlock.setBackground(null);
            cashBackAttachedEntryButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.ColorPrimary));
        }

        // The amount is formatted with the configured currency's rules but prefixed with the
        // entry's own currency symbol.
        String amountText = currencySymbol + Utils.getAmountFormatted(getContext(), amount, configuredCurrency);
        // Red marks an amount in a foreign currency and also every Carry out row.
        if (currencySymbol.equalsIgnoreCase(configuredCurrencySymbol) && !type.equalsIgnoreCase("Carry out")) {
            expenseAmountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.transaction_text_color));
        } else {
            expenseAmountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
        }
        // Cancelled entries are struck through. Others get back the flags saved in init, which
        // clears a strike left from an earlier load of this view.
        if (transaction.isCancelled()) {
            expenseAmountTV.setPaintFlags(expenseAmountTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            expenseAmountTV.setPaintFlags(amountDefaultPaintFlags);
        }
        // A zero amount shows "NA", and a carried-out amount is shown with a leading minus.
        if (amount == 0.0f) {
            expenseAmountTV.setText("NA");
        } else if (type.equalsIgnoreCase("Carry out")) {
            expenseAmountTV.setText("-" + amountText);
        } else {
            expenseAmountTV.setText(amountText);
        }
        expenseDate.setText(formatDate(transaction));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(transaction.getTimeInMillis());
        txt_time.setText(timeFormat.format(calendar.getTime()).toUpperCase());

        // The original amount is in the entry's own currency, and the currency-neutral amount is
        // the one counted in monthly figures. The conversion note below compares the two.
        float originalAmount = transaction.getAmount();
        float currencyNeutralAmount = transaction.getCurrencyNeutralAmount();
        String description = "" + transaction.getNote();
        // Cashback and refund descriptions get a kind prefix. An empty refund note from an account
        // of type Merchant is shown as "Refund - " followed by the bank name.
        if (transaction.getType().equalsIgnoreCase("CASHBACK")) {
            if (description.isEmpty()) {
                description = "Cashback";
            } else {
                description = "Cashback - ".concat(description);
            }
        } else if (transaction.getType().equalsIgnoreCase("REFUND")) {
            if (description.isEmpty()) {
                if (Utils.getAccountType(databaseManager, transaction.getTemplateId(), false).equalsIgnoreCase("Merchant")) {
                    description = "Refund - " + transaction.getBankName();
                } else {
                    description = "Refund";
                }
            } else {
                description = "Refund - ".concat(description);
            }
        }
        // the currency conversion note is shown in a smaller font
        int spanStart = description.length();
        // Start and end begin equal, so when no conversion note is added the size span below
        // covers nothing.
        int spanEnd = spanStart;
        // The note is added only for a foreign currency symbol with both amounts non-zero. When
        // the original is the smaller number it shows a multiplier, neutral ÷ original; for
        // example 10 and 830 show "× 83". Otherwise it shows a divisor, original ÷ neutral.
        if (!currencySymbol.equalsIgnoreCase(configuredCurrencySymbol) && currencyNeutralAmount != 0.0f && originalAmount != 0.0f) {
            if (originalAmount < currencyNeutralAmount) {
                description = description + "\n\nTotal " + configuredCurrencySymbol
                        + Utils.getAmountFormatted(getContext(), currencyNeutralAmount, configuredCurrency) + " ( "
                        + currencySymbol + Utils.getAmountFormatted(getContext(), originalAmount, configuredCurrency)
                        + " X  " + Utils.getAmountFormatted(getContext(), currencyNeutralAmount / originalAmount, configuredCurrency)
                        + " )  is accounted in monthly figure";
            } else {
                // Equal amounts mean the entry has not been converted yet. The saved rate is read
                // under the key of the entry currency followed by the configured currency, for
                // example "USD" and "EUR" give "USDEUR". If a rate is found, the converted amount
                // is stored and the graph refreshed. The note shown in this pass still uses the
                // old values.
                if (originalAmount == currencyNeutralAmount) {
                    float conversionRate = DataHolder.getInstance().getPreferences(getContext()).getFloat(transaction.getCurrency() + configuredCurrency, 0.0f);
                    if (conversionRate != 0.0f) {
                        float convertedAmount = conversionRate * originalAmount;
                        // Table codes 2, 3 and 1 mean transfers, cash-in-flow and transactions,
                        // matching the codes passed to updateSeenFlag.
                        if (isTransfer) {
                            DatabaseManager.getDataBaseManager(getContext()).updateCurrencyUnit(transaction.getId(), 2, convertedAmount);
                        } else if (isATMWDL) {
                            DatabaseManager.getDataBaseManager(getContext()).updateCurrencyUnit(transaction.getId(), 3, convertedAmount);
                        } else {
                            DatabaseManager.getDataBaseManager(getContext()).updateCurrencyUnit(transaction.getId(), 1, convertedAmount);
                        }
                        databaseManager.refreshGraphTable();
                    }
                }
                description = description + "\n\nTotal " + configuredCurrencySymbol
                        + Utils.getAmountFormatted(getContext(), currencyNeutralAmount, configuredCurrency) + " ( "
                        + currencySymbol + Utils.getAmountFormatted(getContext(), originalAmount, configuredCurrency)
                        + " /  " + Utils.getAmountFormatted(getContext(), originalAmount / currencyNeutralAmount, configuredCurrency)
                        + " )  is accounted in monthly figure";
            }
            spanEnd = description.length();
        }

        // A reminder line appears only when typeinfo is set and a reminder time is stored. A
        // reminder at exactly 00:00 counts as having no time, so only the date is printed. Hotel
        // stays always show only the date.
        String reminderText = "";
        if (!transaction.getTypeinfo().isEmpty() && transaction.getReminderTimeInMillies() != 0L) {
            long reminderTimeInMillies = transaction.getReminderTimeInMillies();
            Calendar reminderCalendar = Calendar.getInstance();
            reminderCalendar.setTimeInMillis(transaction.getReminderTimeInMillies());
            boolean hasTime = !(reminderCalendar.get(Calendar.HOUR_OF_DAY) == 0 && reminderCalendar.get(Calendar.MINUTE) == 0);
            Date reminderDate = new Date(reminderTimeInMillies);
            if (transaction.getTypeinfo().equalsIgnoreCase("Flight")) {
                if (hasTime) {
                    reminderText = "Flight Timing : " + new SimpleDateFormat("EEEE, d-MMM-yy hh:mm a", Locale.getDefault()).format(reminderDate) + "\n\n";
                } else {
                    reminderText = "Date of Flight : " + new SimpleDateFormat("EEEE, d-MMM-yy", Locale.getDefault()).format(reminderDate) + "\n\n";
                }
            } else if (transaction.getTypeinfo().equalsIgnoreCase("Train")) {
                if (hasTime) {
                    reminderText = "Train Timing : " + new SimpleDateFormat("EEEE, d-MMM-yy hh:mm a", Locale.getDefault()).format(reminderDate) + "\n\n";
                } else {
                    reminderText = "Date of Travel : " + new SimpleDateFormat("EEEE, d-MMM-yy", Locale.getDefault()).format(reminderDate) + "\n\n";
                }
            } else if (transaction.getTypeinfo().equalsIgnoreCase("Hotel")) {
                reminderText = "Date of Stay : " + new SimpleDateFormat("EEEE, d-MMM-yy", Locale.getDefault()).format(reminderDate) + "\n\n";
            } else if (transaction.getTypeinfo().equalsIgnoreCase("Movie")) {
                if (hasTime) {
                    reminderText = "Show Timing : " + new SimpleDateFormat("EEEE, d-MMM-yy hh:mm a", Locale.getDefault()).format(reminderDate) + "\n\n";
                } else {
                    reminderText = "Date of Show : " + new SimpleDateFormat("EEEE, d-MMM-yy", Locale.getDefault()).format(reminderDate) + "\n\n";
                }
            }
        }

        SpannableString descriptionSpan = new SpannableString(description);
        // The conversion note between spanStart and spanEnd is drawn at 60% size, and the rest of
        // the description keeps the normal size.
        descriptionSpan.setSpan(new RelativeSizeSpan(0.6f), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        expenseDetails.setText(descriptionSpan);

        // Template id 987654324 adds the automatic-recurring sentence. Hashtags are removed from
        // the merchant details, since they appear as chips instead.
        String merchantText = Utils.removeTrailingSpecialCharacters((transaction.getTemplateId() == 987654324
                ? "This recurring transaction is added automatically as instructed by you.\n" : "")
                + Utils.removeHashTags(transaction.getMerchantDetails()));
        // Collects whichever of order id, PNR and transaction id are present, each with its label
        // and a leading space.
        String referenceText = !transaction.getOrderId().isEmpty() ? " Order ID : " + transaction.getOrderId() : "";
        if (!transaction.getPnr().isEmpty()) {
            referenceText = referenceText + " PNR : " + transaction.getPnr();
        }
        if (!transaction.getTrxn_id().isEmpty()) {
            referenceText = referenceText + " Transaction ID : " + transaction.getTrxn_id();
        }

        // For a synced row, the peer device text is split on ";". With three or more parts, part 1
        // is shown as the device label and part 2 is parsed as epoch milliseconds; for example
        // "a;Tablet;1700000000000" shows "[ Tablet ]" with that time formatted. Fewer parts give
        // the plain synced sentence.
        String peerDevice = transaction.getPeerDevice();
        String syncText;
        try {
            if (!peerDevice.isEmpty()) {
                String[] peerDeviceParts = peerDevice.split(";");
                if (peerDeviceParts.length >= 3) {
                    syncText = "This transaction is (S)ynced from another device [ " + peerDeviceParts[1] + " ]. Sync Time: "
                            + Utils.formatDate(Long.parseLong(peerDeviceParts[2].trim())) + "\n\n";
                } else {
                    syncText = "This transaction is (S)ynced from another device\n\n";
                }
            } else {
                syncText = "";
            }
        } catch (Exception e) {
            // A non-numeric time part throws here and the sync line is dropped.
            e.printStackTrace();
            syncText = "";
        }

        // The merchant line joins the sync text, reminder, merchant text, references and balance
        // in that order. A balance of -999.0f is treated as no balance. The balance is also
        // skipped when the merchant text already names one.
        if (merchantText != null && merchantText.length() > 0) {
            if (transaction.getWalletBalance() != -999.0f && !merchantText.contains("Wallet Balance")
                    && !merchantText.contains("Card Balance") && !merchantText.contains("A/c Balance")) {
                // Notes containing WALLET RECHARGE in any case are labelled as wallet balance.
                // Credit card accounts get a card balance label, and all others an account balance
                // label.
                if (transaction.getNote().toUpperCase().contains("WALLET RECHARGE")) {
                    merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + merchantText + " , " + referenceText
                            + " , Wallet Balance: " + Utils.getAmountFormatted(getContext(), transaction.getWalletBalance(), configuredCurrency)));
                } else if (Utils.getAccountType(databaseManager, transaction.getTemplateId(), false).equalsIgnoreCase("Credit Card")) {
                    merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + merchantText + " , " + referenceText + " , "
                            + transaction.getBankName() + " Card Balance: " + Utils.getAmountFormatted(getContext(), transaction.getWalletBalance(), configuredCurrency)));
                } else {
                    merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + merchantText + " , " + referenceText + " , "
                            + transaction.getBankName() + " A/c Balance: " + Utils.getAmountFormatted(getContext(), transaction.getWalletBalance(), configuredCurrency)));
                }
            } else if (referenceText.length() > 0) {
                merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + merchantText + " , " + referenceText));
            } else {
                merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + merchantText));
            }
        } else if (referenceText.length() > 0) {
            if (transaction.getWalletBalance() != -999.0f) {
                if (transaction.getNote().toUpperCase().contains("WALLET RECHARGE")) {
                    merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + referenceText
                            + " , Wallet Balance: " + Utils.getAmountFormatted(getContext(), transaction.getWalletBalance(), configuredCurrency)));
                } else if (Utils.getAccountType(databaseManager, transaction.getTemplateId(), false).equalsIgnoreCase("Credit Card")) {
                    merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + referenceText + " , "
                            + transaction.getBankName() + " Card Balance: " + Utils.getAmountFormatted(getContext(), transaction.getWalletBalance(), configuredCurrency)));
                } else {
                    merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + referenceText + " , "
                            + transaction.getBankName() + " A/c Balance: " + Utils.getAmountFormatted(getContext(), transaction.getWalletBalance(), configuredCurrency)));
                }
            } else {
                merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + referenceText));
            }
        } else if (transaction.getWalletBalance() != -999.0f) {
            if (transaction.getNote().toUpperCase().contains("WALLET RECHARGE")) {
                merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + " Wallet Balance: "
                        + Utils.getAmountFormatted(getContext(), transaction.getWalletBalance(), configuredCurrency)));
            } else if (Utils.getAccountType(databaseManager, transaction.getTemplateId(), false).equalsIgnoreCase("Credit Card")) {
                merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + transaction.getBankName() + " Card Balance: "
                        + Utils.getAmountFormatted(getContext(), transaction.getWalletBalance(), configuredCurrency)));
            } else {
                merchantDetails.setText(Utils.removeTrailingSpecialCharacters(syncText + reminderText + transaction.getBankName() + " A/c Balance: "
                        + Utils.getAmountFormatted(getContext(), transaction.getWalletBalance(), configuredCurrency)));
            }
        } else if (!syncText.isEmpty()) {
            // A sync line alone is shown as it is, without trailing-character cleanup.
            merchantDetails.setText(syncText);
        } else {
            // With nothing to show, the merchant line is hidden.
            merchantDetails.setVisibility(View.GONE);
        }

        // pad short account numbers to four characters
        String maskedAccount;
        // Account numbers shorter than four characters are padded with leading "x" to four: "7"
        // becomes "xxx7", "45" becomes "xx45", and "123" becomes "x123". Longer ones are kept as
        // they are.
        if (transaction.getAccount().length() > 3) {
            maskedAccount = transaction.getAccount();
        } else if (!transaction.getAccount().isEmpty()) {
            if (transaction.getAccount().length() == 3) {
                maskedAccount = "x" + transaction.getAccount();
            } else if (transaction.getAccount().length() == 2) {
                maskedAccount = "xx" + transaction.getAccount();
            } else if (transaction.getAccount().length() == 1) {
                maskedAccount = "xxx" + transaction.getAccount();
            } else {
                maskedAccount = "";
            }
        } else {
            maskedAccount = "";
        }
        // For the one bank name compared on this line the bank line is hidden; for every other
        // bank it is shown.
        if (!transaction.getBankName().equalsIgnoreCase("PAYTM")) {
            bankName.setVisibility(View.VISIBLE);
            // When the padded account equals the bank name, only the name is shown, followed by
            // spaces.
            String bankText = !maskedAccount.equals(transaction.getBankName())
                    ? transaction.getBankName() + " " + maskedAccount : transaction.getBankName() + "     ";
            bankName.setText(bankText);
        } else {
            bankName.setVisibility(View.GONE);
        }

        String category = transaction.getCategory();
        // The report-exclusion badge and the shared-owner badge are updated first, and both keep
        // their shared container in step.
        updateReportCategoryStatusBadge(transaction);
        updateSharedOwnerBadge(transaction);
        // Loads the category colour map into DataHolder. A missing map afterwards restarts the app
        // with reason code "27".
        Utils.getcategoryColorHashMap(getContext());
        if (DataHolder.getInstance() == null || DataHolder.getInstance().getCategoryColorHashMap() == null) {
            Utils.restartApp(getActivity(), "27");
        }
        // A category with a known colour uses it. Otherwise outgoing types use the primary colour,
        // while incoming types (wallet-in, income, cash received, cash-transfer income and payment
        // receipt) use the "Cash In Hand" colour.
        if (DataHolder.getInstance().getCategoryColorHashMap().containsKey(category)) {
            int colorValue = (Integer) DataHolder.getInstance().getCategoryColorHashMap().get(category);
            viewOptions.setBackgroundColor(Utils.getCategoryColor(getContext(), category, colorValue));
        } else if (!type.equalsIgnoreCase("WALLET TRANSFER IN") && !type.equalsIgnoreCase("INCOME")
                && !type.equalsIgnoreCase("CASHRCVD") && !type.equalsIgnoreCase("Cash Transfer Income")
                && !type.equalsIgnoreCase("PAYMENT RECEIPT")) {
            viewOptions.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ColorPrimary));
        } else {
            viewOptions.setBackgroundColor(ContextCompat.getColor(getActivity(),
                    (Integer) DataHolder.getInstance().getCategoryColorHashMap().get("Cash In Hand")));
        }
        // Rebuilt on every load, so chips reflect the tags as now stored.
        refreshHashTagView();
        // Marks the row as seen in its own table, using the same 2, 3 and 1 codes as
        // updateCurrencyUnit.
        if (transaction != null) {
            if (isTransfer) {
                DatabaseManager.getDataBaseManager(getContext()).updateSeenFlag(transaction.getId(), 2);
            } else if (isATMWDL || type.equalsIgnoreCase("Carry in") || type.equalsIgnoreCase("Carry out") || type.equalsIgnoreCase("Cash Transfer") || type.equalsIgnoreCase("Unknown Income")) {
                DatabaseManager.getDataBaseManager(getContext()).updateSeenFlag(transaction.getId(), 3);
            } else {
                DatabaseManager.getDataBaseManager(getContext()).updateSeenFlag(transaction.getId(), 1);
            }
        }
    }

    /**
     * Maps the current entry to the chosen khata account. An existing transfer is updated in
     * place; an expense is moved into a new transfer. After either, the balances of the old and
     * new mappings are recalculated, the graph is refreshed, and the bulk dialog offers the same
     * change for entries with the same note. Any exception becomes a failure toast.
     */
    private void mapCurrentTransactionToKhata(@NonNull Accounts selectedAccount, @Nullable Transfers transferToUpdate) {
        if (getContext() == null || transaction == null) {
            return;
        }

        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
        // A null note is treated as empty, which makes triggerKhataBulkDialog close the screen
        // without offering a bulk change.
        String sourceDescription = transaction.getNote() == null ? "" : transaction.getNote();
        String previousMapping = "";
        String newMapping = createKhataMapping(selectedAccount);
        String newTransferType = "TRANSFER";
        try {
            int transferId;
            if (transferToUpdate != null) {
                if (transferToUpdate.getKhataMapping() != null) {
                    previousMapping = transferToUpdate.getKhataMapping();
                }
                // Wallet-in transfers keep that type after mapping; every other transfer becomes
                // TRANSFER.
                if (transferToUpdate.getType().equalsIgnoreCase("WALLET TRANSFER IN")) {
                    newTransferType = "WALLET TRANSFER IN";
                }
                updateCurrentTransferKhataMapping(transferToUpdate, newMapping, newTransferType, true);
                transferId = transferToUpdate.getId();
            } else {
                // For an expense there is no transfer row yet, so one is created from the expense
                // and the expense row is deleted.
                Transfers movedTransfer = moveCurrentExpenseToKhataTransfer(selectedAccount);
                if (movedTransfer != null) {
                    if (movedTransfer.getType().equalsIgnoreCase("WALLET TRANSFER IN")) {
                        newTransferType = "WALLET TRANSFER IN";
                    }
                    transferId = movedTransfer.getId();
                } else {
                    // -1 means no transfer could be created. It is still passed on as the id to
                    // leave out of the matching search.
                    transferId = -1;
                }
            }
            // Recalculating both mappings moves the amount out of the previous account's balance
            // and into the new one. A blank mapping is skipped.
            recalculateKhataBalances(previousMapping, newMapping);
            dbManager.refreshGraphTable();
            Utils.updateDataUpdateFlag(getContext());
            triggerKhataBulkDialog(sourceDescription, selectedAccount, newTransferType, true, previousMapping, transferId);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getContext(), "Failed to map transaction");
        }
    }

    /**
     * Keeps the category title list in step before an expense is deleted. When exactly one graph
     * row exists for the category, month and year, and its amount is not more than the amount
     * being deleted, the category is removed from the list. For example, a row of 300 with 300
     * deleted is removed, while 120 deleted leaves it.
     */
    private void modifyGraphModel(String category, int month, int amount, int year) {
        QueryBuilder<GraphModel, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getGraphModelDao().queryBuilder();
        Where<GraphModel, Integer> where = queryBuilder.where();
        try {
            where.eq("category", category).and().eq("month", month).and().eq("year", year);
            // Zero or several matching rows leave the list unchanged.
            if (queryBuilder.countOf() == 1L) {
                GraphModel graphModel = queryBuilder.queryForFirst();
                // The comparison uses the rounded amount passed in from deleteTransaction.
                if (graphModel.getAmount() <= amount) {
                    if (DataHolder.getInstance() == null) {
                        Utils.restartApp(getActivity(), "22");
                    }
                    if (DataHolder.getInstance().getCategoryTitleList() != null) {
                        int index = DataHolder.getInstance().getCategoryTitleList().indexOf(graphModel.getCategory());
                        if (index >= 0) {
                            DataHolder.getInstance().getCategoryTitleList().remove(index);
                        }
                        // Reloads the category image map after the list changes. If that map is
                        // missing, the app is restarted with reason code "23".
                        Utils.getcategoryImageHashMap(getContext());
                        if (DataHolder.getInstance().getCategoryImageHashMap() == null) {
                            Utils.restartApp(getActivity(), "23");
                            return;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a transfer from the current expense through Utils, marked "KHATA-MAP", and inserts
     * it. Then it deletes the expense by id, so the entry now exists only as the new transfer.
     * Returns null without changes when the fragment is detached or the conversion gives nothing.
     */
    @Nullable
    private Transfers moveCurrentExpenseToKhataTransfer(@NonNull Accounts selectedAccount) {
        if (getContext() == null || transaction == null) {
            return null;
        }

        Transfers transfer = Utils.convertExpenseToTransfer(transaction, "KHATA-MAP");
        if (transfer == null) {
            return null;
        }
        // The amount is stored as a positive number and the type is forced to TRANSFER, whatever
        // sign and type the conversion produced.
        transfer.setAmount(Math.abs(transfer.getAmount()));
        transfer.setType("TRANSFER");
        transfer.setKhataMapping(createKhataMapping(selectedAccount));
        transfer.setIsCreatedByUser(true);
        // "KHATA-MAP, " is added in front of the existing hops, keeping the earlier history after
        // it.
        transfer.setHops("KHATA-MAP, " + transaction.getHops());
        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
        // The transfer is inserted before the expense is deleted, so a failed insert throws before
        // any row is lost.
        dbManager.insertDataIntoTransferTable(transfer);
        ArrayList<Integer> expenseIds = new ArrayList<>();
        expenseIds.add(transaction.getId());
        dbManager.deleteExpenses(expenseIds);
        return transfer;
    }

    /**
     * Creates a page for the pager and stores the arguments that loadTransactionDetails and
     * isSelectedPagerItem read. currentPosition is one-based and totalCount is the page count
     * shown in the counter.
     */
    public static TransactionOverviewDetailFragment newInstance(String templateType, int transaction, int mItemCount, int count) {
        TransactionOverviewDetailFragment transactionOverviewDetailFragment = new TransactionOverviewDetailFragment();
        Bundle args = new Bundle();
        args.putString("templateType", templateType);
        args.putInt("transId", transaction);
        args.putInt("currentPosition", mItemCount);
        args.putInt("totalCount", count);
        transactionOverviewDetailFragment.setArguments(args);
        return transactionOverviewDetailFragment;
    }

    /**
     * Types that cannot be mapped get a toast. A transfer that is already mapped goes to the unmap
     * confirmation, and an unmapped transfer goes to the account list. An expense goes to the
     * account list with no transfer, which later moves it into a new transfer.
     */
    private void onKhataMapOptionTapped() {
        if (getActivity() == null || getContext() == null || transaction == null) {
            return;
        }

        if (!isKhataMappingEligibleType()) {
            Utils.showToast(getContext(), Utils.labelForKhataAccounts(getContext()) + " mapping is not supported for this transaction type");
            return;
        }

        if (isTransfer) {
            Transfers currentTransfer = getCurrentTransferRecord();
            if (currentTransfer == null) {
                Utils.showToast(getContext(), "Unable to access transfer data");
                return;
            }

            // A blank mapping counts as unmapped, just like null.
            if (currentTransfer.getKhataMapping() == null || currentTransfer.getKhataMapping().trim().isEmpty()) {
                showKhataAccountSelectionDialog(currentTransfer);
            } else {
                showKhataUnmapConfirmationDialog(currentTransfer);
            }
            return;
        }

        showKhataAccountSelectionDialog(null);
    }

    /**
     * Recalculates each non-blank mapping through KhataManager. When both are given, both balances
     * are brought up to date after a move.
     */
    private void recalculateKhataBalances(String previousMapping, String currentMapping) {
        if (getContext() == null) {
            return;
        }

        if (previousMapping != null && !previousMapping.trim().isEmpty()) {
            KhataManager.recalculateKhataAccountBalance(getContext(), previousMapping);
        }
        if (currentMapping != null && !currentMapping.trim().isEmpty()) {
            KhataManager.recalculateKhataAccountBalance(getContext(), currentMapping);
        }
    }

    /**
     * Rebuilds the tag chips. Offered tags come from the database (by note and category) plus the
     * predefined ones, trimmed, lower-cased and de-duplicated. Selected tags come from the tags
     * CSV, or from tags in the merchant details when the CSV is empty. Selected chips are drawn
     * first, then unselected ones; tags not in the offered list get no chip.
     */
    private void refreshHashTagView() {
        hsvLL.removeAllViews();
        masterHashList.clear();
        masterHashList.addAll(DatabaseManager.getDataBaseManager(getContext()).getListOfHashTags(transaction.getNote(), transaction.getCategory()));
        Utils.addPredefinedHashtags(masterHashList);
        if (!DatabaseManager.getDataBaseManager(getContext()).isValidTransactionForSubscription(transaction.getType())) {
            // The removal matches the exact string "#subscription " with its trailing space, and
            // it runs before normalisation.
            masterHashList.remove("#subscription ");
        }
        ArrayList<String> uniqueMasterHashList = new ArrayList<>();
        for (String hashtag : masterHashList) {
            String normalized = hashtag.trim().toLowerCase(Locale.getDefault());
            if (!normalized.isEmpty() && !uniqueMasterHashList.contains(normalized)) {
                uniqueMasterHashList.add(normalized);
            }
        }
        masterHashList.clear();
        masterHashList.addAll(uniqueMasterHashList);

        selectedHashList.clear();
        selectedHashList
                .addAll(Utils.getHashTagListFromTags(this.transaction.getTags()));
        // The merchant details are used as a fallback source of tags only when the tags CSV gives
        // none.
        if (selectedHashList.isEmpty()) {
            selectedHashList.addAll(Utils.getHashTagListFromTags(Utils.extractTagsCsv(this.transaction.getMerchantDetails())));
        }
        ArrayList<String> uniqueSelectedHashList = new ArrayList<>();
        for (String hashtag : selectedHashList) {
            String normalized = hashtag.trim().toLowerCase(Locale.getDefault());
            if (!normalized.isEmpty() && !uniqueSelectedHashList.contains(normalized)) {
                uniqueSelectedHashList.add(normalized);
            }
        }
        selectedHashList.clear();
        selectedHashList.addAll(uniqueSelectedHashList);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
        int leftMargin = 0;
        int topMargin = 0;
        // 4 dp converted to pixels; for example a density of 480 dpi gives 12 px of right and
        // bottom margin between chips.
        int rightMargin = (int) ((densityDpi / 160f) * 4);
        int bottomMargin = (int) ((densityDpi / 160f) * 4);
        lparams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        for (int i = 0; i < masterHashList.size(); i++) {
            if (selectedHashList.contains(masterHashList.get(i))) {
                TextView tv = new TextView(getContext());
                tv.setPadding(4, 2, 4, 2);
                tv.setLayoutParams(lparams);
                tv.setOnClickListener(v -> onHashTagClicked(v, "#business tagging allows you to switch between business and non-business accounts from app drawer profile section.\n\nYou can also tag complete account as business from app drawer accounts screen"));
                tv.setText(masterHashList.get(i));
                tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_hashtag_selected));
                tv.setTextColor(Color.WHITE);
                hsvLL.addView(tv);
            }
        }

        for (int i = 0; i < masterHashList.size(); i++) {
            if (!selectedHashList.contains(masterHashList.get(i))) {
                TextView tv = new TextView(getContext());
                tv.setPadding(4, 2, 4, 2);
                tv.setLayoutParams(lparams);
                tv.setOnClickListener(v -> onHashTagClicked(v, "#business tagging allows you to switch between business and personal accounts from app drawer profile section.\n\nYou can also tag complete account as business from app drawer accounts screen"));
                tv.setText(masterHashList.get(i));
                tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_hashtag_unselected));
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_color));
                hsvLL.addView(tv);
            }
        }
    }

    // Toggles the tapped hashtag on the transaction
    private void onHashTagClicked(View view, String businessTaggingMessage) {
        // Toggles the tapped tag on the entry and saves it at once through updateHashTag. The
        // first time #business is added, a one-time help message is shown, counted in the
        // "help_busines_hashtag" preference; that branch returns straight after. Adding
        // #subscription asks for confirmation and tags matching notes, and removing it untags
        // them.
        String hashTag = ((TextView) view).getText().toString().trim().toLowerCase(Locale.getDefault());
        if (!selectedHashList.contains(hashTag)) {
            view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_hashtag_selected));
            ((TextView) view).setTextColor(Color.WHITE);
            selectedHashList.add(hashTag);
            // The tag is appended to the merchant details with spaces on both sides and added to
            // the tags CSV.
            updateHashTag(transaction.getMerchantDetails().trim() + " " + hashTag + " ", Utils.addHashTagToTags(transaction.getTags(), hashTag));
            if (hashTag.equalsIgnoreCase("#business") && DataHolder.getInstance().getPreferences(getContext()).getInt("help_busines_hashtag", 0) == 0) {
                DataHolder.getInstance().getPreferences(getContext()).edit()
                        .putInt("help_busines_hashtag", DataHolder.getInstance().getPreferences(getContext()).getInt("help_busines_hashtag", 0) + 1)
                        .apply();
                Utils.showMessageOnlyOK(getActivity(), businessTaggingMessage, "Business Tagging", "OK", (dialogInterface, which) -> dialogInterface.dismiss());
                return;
            }
            if (hashTag.equalsIgnoreCase("#subscription")) {
                showSubscriptionOk();
                DatabaseManager.getDataBaseManager(getContext()).updateSubscriptionHashTag(getContext(), true, transaction.getNote());
            }
        } else {
            view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_hashtag_unselected));
            ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.gray_color));
            // Removal uses a case-insensitive Unicode pattern that refuses a match followed by a
            // word character. For example, removing "#car" from "fuel #car #carpool" leaves "fuel
            // #carpool".
            selectedHashList.remove(hashTag);
            // Removing a tag deletes every whole occurrence of the tag from the merchant details,
            // ignoring case.
            updateHashTag(transaction.getMerchantDetails().replaceAll("(?iu)" + Pattern.quote(hashTag) + "(?!\\w)", "").trim(), Utils.removeHashTagFromTags(transaction.getTags(), hashTag));
            if (hashTag.equalsIgnoreCase("#subscription")) {
                DatabaseManager.getDataBaseManager(getContext()).updateSubscriptionHashTag(getContext(), false, transaction.getNote());
            }
        }
    }

    /**
     * Sets the khata icon and its red tint. A mapped transfer shows it at full alpha with an
     * "Unmap" content description; everything else shows it at 0.85 alpha with a "Map"
     * description. It returns early for types that cannot be mapped, leaving the icon as it was.
     */
    private void refreshKhataMapActionUI() {
        if (khataMapImage == null || getContext() == null || !isKhataMappingEligibleType()) {
            return;
        }

        khataMapImage.setImageResource(Utils.iconForKhataAccounts(getContext()));
        khataMapImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.red_alert));

        if (isTransfer) {
            Transfers currentTransfer = getCurrentTransferRecord();
            if (currentTransfer != null && currentTransfer.getKhataMapping() != null && !currentTransfer.getKhataMapping().trim().isEmpty()) {
                khataMapImage.setAlpha(1.0f);
                khataMapImage.setContentDescription("Unmap transaction from " + Utils.labelForKhataAccounts(getContext()));
                return;
            }
        }

        khataMapImage.setAlpha(0.85f);
        khataMapImage.setContentDescription("Map transaction to " + Utils.labelForKhataAccounts(getContext()));
    }

    private void registerDetailBroadcastReceiver() {
        // The receiver is registered only once per fragment, and never without an activity to
        // register it against.
        if (broadcastReceiver != null || getActivity() == null) {
            return;
        }

        IntentFilter filter = new IntentFilter("removeTransferFragment");
        IntentFilter filter2 = new IntentFilter("emi");
        // One receiver serves both local actions. It only sets isFinish, which the next onStart
        // acts on by popping the back stack.
        BroadcastReceiver refreshDetailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isFinish = true;
            }
        };
        broadcastReceiver = refreshDetailReceiver;
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshDetailReceiver, filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshDetailReceiver, filter2);
    }

    /**
     * This method is used for reimburseloan popup
     */
    private void reimburseloanPopup() {
        // Opens the tracking dialog. The title reads "Loan Given" for TRANSFER and "Reimbursement"
        // otherwise. The dialog is stored in reimburseLoanDialog, which updateReimburseLoanFlag
        // dismisses after a choice.
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_detail_track_reimburse_loan, null);
        TextView title = (TextView) promptView.findViewById(R.id.title);

        reimburseLoanDialog = new Dialog(getActivity());
        reimburseLoanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean isTransferType = type.equalsIgnoreCase("TRANSFER");
        if (isTransferType) {
            title.setText("Track as Loan Given (L)");
        } else {
            title.setText("Track as Reimbursement (R)");
        }
        reimburseLoanDialog.setContentView(promptView);

        RecyclerView mRecyclerView = (RecyclerView) promptView.findViewById(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets this fragment, the loan-or-reimbursement mode and the current state, so
        // it can mark the current choice.
        mRecyclerView.setAdapter(new DialogReimburseLoanAdapter(this, isTransferType, reimburseLoanPrevValue));

        reimburseLoanDialog.show();
    }

    /**
     * Leaves the detail screen first, then refreshes the home data. Posting to the content view
     * runs the refresh on a later turn of the main thread; without a content view it runs at once.
     */
    private void returnToHomeAfterDeletingLastTransaction(HomeActivity homeActivity) {
        homeActivity.onBackPressed();
        View contentView = homeActivity.findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.post(() -> homeActivity.refreshHomeAfterFirebaseDataChange());
        } else {
            homeActivity.refreshHomeAfterFirebaseDataChange();
        }
    }

    /**
     * This method is invoked when we give add image option and it select image from the phone storage
     */
    private void selectImage() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] mimeTypes = {"image/*", "application/pdf"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(Intent.createChooser(intent, "Select Document or Image"), 2);
    }

    /**
     * This method is used for showing option for selection of either click from camera or select image from phone
     */
    private void selectImageDialog() {
        // From Android Q onward the user chooses between camera and document. Older versions go
        // straight to the camera permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final CharSequence[] items = {
                    "Take Photo", "Select Document/Image"
            };

            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);

            builder.setTitle("Attach Receipts, Documents or Warranty");
            builder.setItems(items, (dialogInterface, which) -> onTransactionOptionSelected(this, items, dialogInterface, which));
            builder.show();
        } else {
            try {
                checkCameraPermission();
            } catch (ActivityNotFoundException e) {
                Utils.showToast(getActivity(), "Your phone doesn't support it");
            }
        }
    }

    /**
     * Removes the current page from the shared static list and resets the adapter. It stays on the
     * same index, which now shows the next entry, or steps back one when the last page was
     * removed; for example, deleting index 4 of 5 moves to index 3. With only one page, no list or
     * no overview fragment, the screen is closed.
     */
    private void showDataIfExist(CategoryDetailsActivity categoryDetailsActivity) {
        TransactionOverviewFragment transactionOverviewFragment = categoryDetailsActivity.getTransactionOverviewFragment();
        if (transactionOverviewFragment != null) {
            if (TransactionOverviewFragment.transactionArrayList != null) {
                if (TransactionOverviewFragment.transactionArrayList.size() > 1) {
                    int currentPosition = transactionOverviewFragment.pager.getCurrentItem();
                    TransactionOverviewFragment.transactionArrayList.remove(currentPosition);
                    transactionOverviewFragment.resetAdapter();
                    if (currentPosition == TransactionOverviewFragment.transactionArrayList.size()) {
                        transactionOverviewFragment.pager.setCurrentItem(currentPosition - 1, true);
                    } else {
                        transactionOverviewFragment.pager.setCurrentItem(currentPosition, true);
                    }
                } else {
                    getActivity().onBackPressed();
                }
            } else {
                getActivity().onBackPressed();
            }
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * The container id depends on the host activity. Any other host opens nothing.
     */
    private void showEMIFragment() {
        if (getActivity() instanceof TransactionListActivity) {
            letsHaveSomeTransactions(R.id.fragmentContainer, ConvertToEMIFragment.newInstance(transaction.getId()), "convert_to_emi");
        } else if (getActivity() instanceof CategoryDetailsActivity) {
            letsHaveSomeTransactions(R.id.categoryDetailsHolder, ConvertToEMIFragment.newInstance(transaction.getId()), "convert_to_emi");
        } else if (getActivity() instanceof HomeActivity) {
            letsHaveSomeTransactions(R.id.fragmentContainer, ConvertToEMIFragment.newInstance(transaction.getId()), "convert_to_emi");
        }
    }

    /**
     * With no khata accounts, it opens the add-account dialog for that label and shows a toast.
     * Otherwise it lists each account as "Name" or "Name (number)"; the tapped row index selects
     * the same account from khataAccounts.
     */
    private void showKhataAccountSelectionDialog(@Nullable Transfers transferToUpdate) {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        List<Accounts> khataAccounts = KhataManager.getAllKhataAccounts(getContext());
        if (khataAccounts == null || khataAccounts.isEmpty()) {
            Utils.addAccountDialog(getActivity(), Utils.labelForKhataAccounts(getContext()).toUpperCase());
            Utils.showToastLong(getContext(), "No " + Utils.labelForKhataAccounts(getContext()) + " account found");
            return;
        }

        String[] items = new String[khataAccounts.size()];
        for (int i = 0; i < khataAccounts.size(); i++) {
            Accounts account = khataAccounts.get(i);
            String accountNumber = account.getAccount() == null ? "" : account.getAccount().trim();
            items[i] = account.getBankName() + (accountNumber.isEmpty() ? "" : " (" + accountNumber + ")");
        }

        new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog).setTitle("Map to " + Utils.labelForKhataAccounts(getContext()) + " Account").setItems(items, (dialogInterface, which) -> mapCurrentTransactionToKhata(khataAccounts.get(which), transferToUpdate)).setNegativeButton("CANCEL", (dialogInterface, which) -> dialogInterface.dismiss()).show();
    }

    /**
     * Names the current mapping in the question. Only UNMAP changes data; CANCEL just closes.
     */
    private void showKhataUnmapConfirmationDialog(@NonNull Transfers transferToUpdate) {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog).setTitle("Unmap " + Utils.labelForKhataAccounts(getContext())).setMessage("Unmap this transaction from " + Utils.labelForKhataAccounts(getContext()) + " account '" + transferToUpdate.getKhataMapping() + "'?").setPositiveButton("UNMAP", (dialogInterface, which) -> unmapCurrentTransferFromKhata(transferToUpdate)).setNegativeButton("CANCEL", (dialogInterface, which) -> dialogInterface.dismiss()).show();
    }

    /**
     * PROCEED runs the given listener, while CANCEL closes the dialog without running it.
     */
    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog).setMessage(message).setPositiveButton("PROCEED", okListener).setNegativeButton("CANCEL", (dialogInterface, which) -> dialogInterface.dismiss()).create().show();
    }

    private void showSubscriptionOk() {
        // OK registers the subscription through addSubscriptionHashTag and then closes. There is
        // no cancel button here.
        new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog).setTitle("Subscription Manager").setMessage("Ledgerly will add #subscription to all transactions having '" + transaction.getNote() + "' in description.\n\n" + "Also this will be tracked as a subscription under Subscription Manager").setPositiveButton("OK", (dialogInterface, which) -> {
            addSubscriptionHashTag();
            dialogInterface.dismiss();
        }).setIcon(R.drawable.ic_subscription_manager).show();
    }

    /**
     * After a map or unmap, offers the same change for other entries with the same note. A blank
     * note, or no matches, closes the screen with a status message. Otherwise
     * KhataAutoMappingHelper shows the choices, and its callback closes the screen with a message
     * that depends on whether similar entries were changed.
     */
    private void triggerKhataBulkDialog(String description, @Nullable Accounts selectedAccount, String newTransferType, boolean isMapping, String previousMapping, int selfTransferId) {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        if (description == null || description.trim().isEmpty()) {
            closeTransactionScreenWithStatus(isMapping ? "Transaction mapped to " + Utils.labelForKhataAccounts(getContext()) : "Transaction unmapped from " + Utils.labelForKhataAccounts(getContext()));
            return;
        }

        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
        ArrayList<Transfers> transfersList = new ArrayList<>();
        ArrayList<Transaction> expensesList = new ArrayList<>();

        try {
            if (isMapping) {
                String currentMapping = createKhataMapping(selectedAccount);

                List<Transfers> transfersWithSameDesc;
                // When the entry was already mapped elsewhere, transfers are searched with an
                // empty mapping and the flag set to true. A first mapping searches with the new
                // mapping and the flag false. The entry's own transfer id is left out in both
                // cases.
                if (previousMapping != null && !previousMapping.isEmpty()) {
                    transfersWithSameDesc = dbManager.fetchTransfersWithMatchingDescription(description, "", selfTransferId, true);
                } else {
                    transfersWithSameDesc = dbManager.fetchTransfersWithMatchingDescription(description, currentMapping, selfTransferId, false);
                }
                if (transfersWithSameDesc != null) {
                    transfersList.addAll(transfersWithSameDesc);
                }

                // Matching expenses are gathered only when mapping; unmapping looks only at
                // transfers.
                List<Transaction> expensesWithSameDesc = dbManager.fetchExpensesWithMatchingDescription(description);
                if (expensesWithSameDesc != null) {
                    expensesList.addAll(expensesWithSameDesc);
                }
            } else {
                // Unmapping searches for transfers still holding the previous mapping.
                List<Transfers> transfersWithSameDesc = dbManager.fetchTransfersWithMatchingDescription(description, previousMapping, selfTransferId, true);
                if (transfersWithSameDesc != null) {
                    transfersList.addAll(transfersWithSameDesc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed search leaves both lists empty, so the screen closes as if nothing matched.
        if (transfersList.isEmpty() && expensesList.isEmpty()) {
            closeTransactionScreenWithStatus(isMapping ? "Transaction mapped to " + Utils.labelForKhataAccounts(getContext()) : "Transaction unmapped from " + Utils.labelForKhataAccounts(getContext()));
            return;
        }

        KhataAutoMappingHelper.showKhataAutoMappingDialog(getActivity(), transfersList, expensesList, description, description, selectedAccount, newTransferType, isMapping, false,
                (summary, affectedCount, similarUpdated) -> closeTransactionScreenWithStatus(similarUpdated
                        ? (isMapping ? "Transaction mapped to " + Utils.labelForKhataAccounts(getContext())
                        : "Transaction unmapped from " + Utils.labelForKhataAccounts(getContext()))
                        : (isMapping ? "Transaction mapped. Similar transactions were not changed."
                        : "Transaction unmapped. Similar transactions were not changed.")));
    }

    private void undoEMISplitPopup() {
        // The undo only runs after PROCEED.
        showMessageOK("This is an EMI transaction. If you proceed, EMI split will be undone and all matching EMIs will be re-grouped, are you sure to undo the EMI split?", (dialogInterface, which) -> undoEMISplit(dialogInterface));
    }

    // Deletes the EMI parts of this transaction and inserts one transaction with the combined amount
    private void undoEMISplit(DialogInterface dialogInterface) {
        // The base note is the text before " # EMI ", and the base merchant details are the text
        // before "Total amount of transaction was". If either marker is missing, substring throws
        // and the outer catch ends the undo with nothing deleted. The dialog is closed on every
        // path.
        try {
            if (transaction != null) {
                DeleteBuilder<Transaction, Integer> deleteBuilder = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getTransactionDao().deleteBuilder();
                String originalNote = transaction.getNote().substring(0, transaction.getNote().indexOf(" # EMI "));
                String originalMerchantDetails = transaction.getMerchantDetails().substring(0, transaction.getMerchantDetails().indexOf("Total amount of transaction was"));
                try {
                    QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getTransactionDao().queryBuilder();
                    // The EMI parts are selected by note LIKE "<base> # EMI %", an amount within
                    // 0.1 of this part and the same message timestamp. Their ids are reported as
                    // deleted before the rows go, and errors in reporting are ignored.
                    queryBuilder.where().like("note", originalNote + " # EMI %").and()
                            .between("amount", transaction.getAmount() - 0.1, transaction.getAmount() + 0.1)
                            .and().eq("sms_time_stamp", transaction.getSmsTimeStamp());
                    List<Transaction> emiTransactions = queryBuilder.query();
                    ArrayList<Integer> emiTransactionIds = new ArrayList<>();
                    for (Transaction emiTransaction : emiTransactions) {
                        emiTransactionIds.add(emiTransaction.getId());
                    }
                    Utils.sendDeletedBulkDataToWeb(FacebookSdk.getApplicationContext(), emiTransactionIds, "EXPENSE");
                } catch (Exception e) {
                }
                // The delete uses the same three conditions as the query above, so the rows
                // reported and the rows removed match.
                deleteBuilder.where().like("note", originalNote + " # EMI %").and()
                        .between("amount", transaction.getAmount() - 0.1, transaction.getAmount() + 0.1).and()
                        .eq("sms_time_stamp", transaction.getSmsTimeStamp());
                int deletedCount = deleteBuilder.delete();
                // No matching rows means the split cannot be undone, and a toast says so.
                if (deletedCount > 0) {
                    Transaction groupedTransaction = new Transaction();
                    DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(transaction.getTimeInMillis());
                    DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getContext());
                    float emiCount = deletedCount;
                    // The regrouped entry's amounts are this part's amounts times the number of
                    // parts deleted; for example, six parts of 1000 give 6000. It takes its time,
                    // bank, category and other fields from the part being viewed, and -999.0f as
                    // its balance.
                    groupedTransaction = databaseManager.createTransactionEntry(originalNote,
                            dateFormat.format(new Date(transaction.getTimeInMillis())).toUpperCase(),
                            transaction.getBankName(), transaction.getAccount(), transaction.getCategory(),
                            transaction.getTimeInMillis(), transaction.getCurrency(), transaction.getSmsTimeStamp(),
                            calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase(),
                            transaction.getAmount() * emiCount, calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR),
                            transaction.getTemplateId(), transaction.getType(), originalMerchantDetails,
                            transaction.getCity(), transaction.getTrxn_id(), transaction.getPnr(),
                            transaction.getOrderId(), -999.0f, transaction.getCurrencyNeutralAmount() * emiCount,
                            false, -1, transaction.isFilterOut());
                    // An id of -1 leaves the new row for the database to number on insert.
                    groupedTransaction.setId(-1);
                    groupedTransaction.setIsSentToServer(false);
                    groupedTransaction.setIsCreatedByUser(true);
                    groupedTransaction.setIsUserDefinedMapping(true);
                    groupedTransaction.setAckTemplateId(999999);
                    groupedTransaction.setHops("EMI-UNDO," + transaction.getHops());
                    DatabaseManager.getDataBaseManager(getContext()).insertDataIntoTransactionTable(groupedTransaction);
                    DatabaseManager.getDataBaseManager(getContext()).refreshGraphTable();
                    Utils.updateDataUpdateFlag(getContext());
                    Utils.showToast(getContext(), deletedCount + " EMI transactions re-grouped sucessfully");
                    // Restarts HomeActivity with CLEAR_TOP and NEW_TASK and finishes this
                    // activity, so no screen keeps showing the deleted parts.
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } else {
                    Utils.showToast(getContext(), "UNDO is not possible for this transaction");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogInterface.dismiss();
    }

    /**
     * Clears the mapping on the given transfer and recalculates only the previous account's
     * balance. It then offers the same unmap for transfers with the same note. A blank mapping
     * only shows a toast, and a failure shows an error toast.
     */
    private void unmapCurrentTransferFromKhata(@NonNull Transfers transferToUpdate) {
        if (getContext() == null || transaction == null) {
            return;
        }

        String previousMapping = transferToUpdate.getKhataMapping() == null ? "" : transferToUpdate.getKhataMapping();
        if (previousMapping.trim().isEmpty()) {
            Utils.showToast(getContext(), "Transaction is not mapped to " + Utils.labelForKhataAccounts(getContext()));
            return;
        }

        try {
            // A wallet-in transfer keeps that type; any other type is reset to TRANSFER.
            String newTransferType = transferToUpdate.getType().equalsIgnoreCase("WALLET TRANSFER IN") ? "WALLET TRANSFER IN" : "TRANSFER";
            updateCurrentTransferKhataMapping(transferToUpdate, "", newTransferType, false);
            recalculateKhataBalances(previousMapping, "");

            DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
            dbManager.refreshGraphTable();
            Utils.updateDataUpdateFlag(getContext());

            String sourceDescription = transaction.getNote() != null ? transaction.getNote() : "";
            triggerKhataBulkDialog(sourceDescription, null, newTransferType, false, previousMapping, transferToUpdate.getId());
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getContext(), "Failed to unmap transaction");
        }
    }

    /**
     * Writes the mapping, type, positive amount, user-created flag and a history prefix to the
     * transfer row. It then copies the mapping, type and amount onto the in-memory object so
     * callers see the new state. SQL errors reach the caller.
     */
    private void updateCurrentTransferKhataMapping(@NonNull Transfers transferToUpdate, String khataMapping, String newTransferType, boolean markAsUserDefinedChange) throws SQLException {
        if (getContext() == null) {
            return;
        }
        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getContext());
        UpdateBuilder<Transfers, Integer> ub = dbManager.getDatabaseHelper().getTransfersDao().updateBuilder();
        ub.where().eq("id", transferToUpdate.getId());
        ub.updateColumnValue("khata_mapping", khataMapping);
        ub.updateColumnValue("type", newTransferType);
        ub.updateColumnValue("amount", Math.abs(transferToUpdate.getAmount()));
        ub.updateColumnValue("is_created_by_user", true);
        // "KHATA-MAP, " marks a mapping and "KHATA-UNMAP, " an unmap, added in front of the
        // existing hops.
        String hops = (markAsUserDefinedChange ? "KHATA-MAP, " : "KHATA-UNMAP, ") + transferToUpdate.getHops();
        ub.updateColumnValue("hops", hops);
        ub.update();

        transferToUpdate.setKhataMapping(khataMapping);
        transferToUpdate.setType(newTransferType);
        transferToUpdate.setAmount(Math.abs(transferToUpdate.getAmount()));
    }

    /**
     * Shows the tracking badge for state 1 or 2: Reimbursement Pending or Received for expenses,
     * and Loan Given or Settled for the other types. State 1 is red and state 2 is green (RGB 0,
     * 153, 76); state 0 hides the badge. Every non-zero state logs a "reimb" event through the
     * static analytics instance.
     */
    private void updateReimburseLoanFlagView(int reimburseLoan) {
        if (type.equalsIgnoreCase("EXPENSE") || type.equalsIgnoreCase("WALLET EXPENSE")) {
            if (reimburseLoan != 0) {
                reimburseLoanStatus.setVisibility(View.VISIBLE);
                if (reimburseLoan == 1) {
                    reimburseLoanStatus.setText("[ Reimbursement Pending ]");
                    reimburseLoanStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
                } else if (reimburseLoan == 2) {
                    reimburseLoanStatus.setText("[ Reimbursement Received ]");
                    reimburseLoanStatus.setTextColor(Color.rgb(0, 153, 76));
                }
                mFirebaseAnalytics.logEvent("reimb", null);
            } else {
                reimburseLoanStatus.setVisibility(View.GONE);
            }
        } else {
            if (reimburseLoan != 0) {
                reimburseLoanStatus.setVisibility(View.VISIBLE);
                if (reimburseLoan == 1) {
                    reimburseLoanStatus.setText("[ Loan Given ]");
                    reimburseLoanStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
                } else if (reimburseLoan == 2) {
                    reimburseLoanStatus.setText("[ Loan Settled ]");
                    reimburseLoanStatus.setTextColor(Color.rgb(0, 153, 76));
                }
                mFirebaseAnalytics.logEvent("reimb", null);
            } else {
                reimburseLoanStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the "not counted" badge with the category name when the report helper excludes this
     * entry. Tapping it opens the report category preferences. Either way the shared container's
     * visibility is updated afterwards.
     */
    private void updateReportCategoryStatusBadge(Transaction currentTransaction) {
        if (reportCategoryStatusBadge == null || currentTransaction == null || getContext() == null) {
            return;
        }

        boolean isExcluded = ExpenseReportQueryHelper.isTransactionExcludedFromReports(getContext(), currentTransaction);
        if (!isExcluded) {
            reportCategoryStatusBadge.setVisibility(View.GONE);
            reportCategoryStatusBadge.setOnClickListener(null);
            updateReportStatusBadgeContainer();
            return;
        }

        String displayCategory = currentTransaction.getCategory();
        reportCategoryStatusBadge.setText(getString(R.string.transaction_not_counted_badge, displayCategory));
        reportCategoryStatusBadge.setVisibility(View.VISIBLE);
        reportCategoryStatusBadge.setOnClickListener(v -> startActivity(new Intent(getActivity(), CategoryReportPreferencesActivity.class)));
        updateReportStatusBadgeContainer();
    }

    /**
     * The container is shown while at least one of its two badges is visible, and hidden
     * otherwise.
     */
    private void updateReportStatusBadgeContainer() {
        if (reportStatusBadgeContainer == null) {
            return;
        }

        boolean showCategoryBadge = reportCategoryStatusBadge != null && reportCategoryStatusBadge.getVisibility() == View.VISIBLE;
        boolean showSharedBadge = sharedOwnerBadge != null && sharedOwnerBadge.getVisibility() == View.VISIBLE;
        reportStatusBadgeContainer.setVisibility(showCategoryBadge || showSharedBadge ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows who shared the entry only when its owner id is a shared sync owner and has an email to
     * display; otherwise the badge is hidden. The container visibility is updated on every path.
     */
    private void updateSharedOwnerBadge(Transaction currentTransaction) {
        if (sharedOwnerBadge == null || currentTransaction == null || getContext() == null) {
            return;
        }

        String ownerId = currentTransaction.getOwnerId();
        if (!SyncOwnerUtils.isSharedSyncOwner(getContext(), ownerId)) {
            sharedOwnerBadge.setVisibility(View.GONE);
            updateReportStatusBadgeContainer();
            return;
        }

        String ownerEmail = SyncOwnerUtils.getOwnerEmailForDisplay(getContext(), ownerId);
        if (TextUtils.isEmpty(ownerEmail)) {
            sharedOwnerBadge.setVisibility(View.GONE);
            updateReportStatusBadgeContainer();
            return;
        }

        sharedOwnerBadge.setText(getString(R.string.transaction_shared_by_badge, ownerEmail));
        sharedOwnerBadge.setVisibility(View.VISIBLE);
        updateReportStatusBadgeContainer();
    }

    /**
     * Sets each button's left icon, then tints text and icon. The edit button uses the first
     * argument as its colour resource and the delete button uses the third. The delete icon is
     * always the fixed white delete drawable.
     */
    private void updateView(int attachReceiptIcon, int editIcon, int splitEmiIcon, int deleteIcon) {
        btn_edit.setCompoundDrawablesWithIntrinsicBounds(editIcon, 0, 0, 0);
        applyActionButtonColor(btn_edit, attachReceiptIcon);
        btn_delete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_white_18dp, 0, 0, 0);
        applyActionButtonColor(btn_delete, splitEmiIcon);
    }

    /**
     * Same as the two-argument form with no comment text.
     */
    public void addImageFileInToDB(Bitmap photo) {
        addImageFileInToDB(photo, null);
    }

    /**
     * Lists the PDF by its full path for display. It also adds only the file name to the entry's
     * stored image path, joined with "$%^", for example "a.jpg" then "b.pdf" gives
     * "a.jpg$%^b.pdf". The name check is a substring test, so a name already present is not stored
     * again.
     */
    public void addPdfFileInToDB(String pdfFilePath) {
        if (transaction != null) {
            try {
                // Only the PDF file name is stored against the transaction
                String receiptFileName = new File(pdfFilePath).getName();

                // Add to our list for display
                if (!imagePathList.contains(pdfFilePath)) {
                    imagePathList.add(pdfFilePath);
                }

                // Update database - store the PDF file name
                if (!transaction.getImagePath().contains(receiptFileName)) {
                    if (transaction.getImagePath().trim().length() > 0) {
                        receiptFileName = transaction.getImagePath().trim() + "$%^" + receiptFileName;
                    }

                    transaction.setImagePath(receiptFileName);
                    // The cash-in-hand kinds write to cash-in-flow and set its icu column.
                    // Transfers mark the row as user-created. Expenses save the whole updated
                    // entry.
                    if (transaction.getType().equalsIgnoreCase("ATMWDL") || transaction.getType().equalsIgnoreCase("CASHRCVD") || transaction.getType().equalsIgnoreCase("Cash Transfer Income") || transaction.getType().equalsIgnoreCase("Carry out") || transaction.getType().equalsIgnoreCase("Carry in") || type.equalsIgnoreCase("Cash Transfer") || type.equalsIgnoreCase("Unknown Income")) {
                        UpdateBuilder<CashInFlow, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getCashInFlowDao().updateBuilder();
                        updateBuilder.where().eq("id", transaction.getId());
                        updateBuilder.updateColumnValue("image_path", receiptFileName);
                        updateBuilder.updateColumnValue("icu", true);
                        updateBuilder.update();
                    } else if (isTransfer) {
                        UpdateBuilder<Transfers, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransfersDao().updateBuilder();
                        updateBuilder.where().eq("id", transaction.getId());
                        updateBuilder.updateColumnValue("image_path", receiptFileName);
                        updateBuilder.updateColumnValue("is_created_by_user", true);
                        updateBuilder.update();
                    } else {
                        transaction.setImagePath(receiptFileName);
                        transaction.setIsCreatedByUser(true);
                        DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransactionDao().update(transaction);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the stored name list without the deleted entry. selectedPosition indexes the
     * adapter; the stored name is matched by deletingImageName when set, else by position.
     */
    public void deleteImageData(int selectedPosition) {
        // When a name is given, it is matched against the stored names. A name that is not stored
        // gives -1, and then nothing is changed. The name is cleared right away so the next call
        // falls back to the position.
        String[] imageNameArray = Utils.getImageNameArray(transaction.getImagePath());
        int storedPosition = selectedPosition;
        if (deletingImageName != null) {
            storedPosition = Arrays.asList(imageNameArray).indexOf(deletingImageName);
            deletingImageName = null;
        }
        if (storedPosition >= 0 && imageNameArray.length > storedPosition) {
            StringBuilder stringBuilder = new StringBuilder();
            // Rebuilds the stored list without the removed name and then cuts the final "$%^". For
            // example, removing index 1 of a, b, c gives "a$%^c$%^", which becomes "a$%^c";
            // removing the only name gives "".
            for (int i = 0; i < imageNameArray.length; i++) {
                if (i != storedPosition) {
                    stringBuilder.append(imageNameArray[i]).append("$%^");
                }
            }
            if (stringBuilder.length() > 2) {
                stringBuilder.setLength(stringBuilder.length() - 3);
            }
            transaction.setImagePath(stringBuilder.toString());

            try {
                if (transaction.getType().equalsIgnoreCase("ATMWDL") || transaction.getType().equalsIgnoreCase("CASHRCVD") || transaction.getType().equalsIgnoreCase("Cash Transfer Income") || transaction.getType().equalsIgnoreCase("Carry out") || transaction.getType().equalsIgnoreCase("Carry in") || type.equalsIgnoreCase("Cash Transfer") || type.equalsIgnoreCase("Unknown Income")) {
                    UpdateBuilder<CashInFlow, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getCashInFlowDao().updateBuilder();
                    updateBuilder.where().eq("id", transaction.getId());
                    updateBuilder.updateColumnValue("image_path", stringBuilder.toString());
                    // Each table is marked as not sent to the server, so the change is picked up
                    // by the next upload.
                    updateBuilder.updateColumnValue("is_sent_to_server", false);
                    updateBuilder.update();
                } else if (isTransfer) {
                    UpdateBuilder<Transfers, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransfersDao().updateBuilder();
                    updateBuilder.where().eq("id", transaction.getId());
                    updateBuilder.updateColumnValue("image_path", stringBuilder.toString());
                    updateBuilder.updateColumnValue("is_sent_to_server", false);
                    updateBuilder.update();
                } else {
                    UpdateBuilder<Transaction, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransactionDao().updateBuilder();
                    updateBuilder.where().eq("id", transaction.getId());
                    updateBuilder.updateColumnValue("is_sent_to_server", false);
                    updateBuilder.updateColumnValue("image_path", stringBuilder.toString());
                    updateBuilder.update();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            Utils.updateDataUpdateFlag(getContext());

            // The adapter is notified with the adapter position, which can differ from the stored
            // index because the display list skips missing files.
            adapter.notifyItemRemoved(selectedPosition);

            // Delete the file (works for both images and PDFs)
            File fileToDelete = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageNameArray[storedPosition]);
            // The file named at the stored index is deleted if it still exists. The long-press
            // path may already have removed it.
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }
        }
    }

    /**
     * Opens the fragment in the given container with a slide animation and a back-stack entry
     * named after the tag. If a fragment with that tag already exists, it pops back to that entry
     * instead, keeping it on top.
     */
    public void letsHaveSomeTransactions(int container, Fragment fragment, String tag) {
        try {

            if (getActivity().getSupportFragmentManager().findFragmentByTag(tag) == null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                ft.setCustomAnimations(R.anim.pull_in_right, R.anim.pull_out_left);
                ft.replace(container, fragment, tag);
                ft.addToBackStack(tag);
                ft.commit();
            } else {
                getActivity().getSupportFragmentManager().popBackStack(tag, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION 373: " + e);
        }
    }

    /**
     * Loads at most once per start, only for the selected page, and never while a load is already
     * posted. Without a view the load runs at once. Otherwise it is posted with the short delay,
     * and the runnable checks the conditions again when it runs.
     */
    public void loadIfSelected() {
        if (!isStarted || detailsLoadedForCurrentStart || !isSelectedPagerItem() || detailLoadScheduled) {
            return;
        }

        if (rootView == null) {
            detailsLoadedForCurrentStart = true;
            loadTransactionDetails();
            return;
        }

        detailLoadScheduled = true;
        rootView.postDelayed(deferredDetailLoadRunnable, DETAIL_LOAD_DELAY_MS);
    }

    /**
     * Code 1 is a camera capture. The temporary file is compressed to a bitmap, saved as a
     * receipt, and then deleted. Code 2 is a picked document: images are saved through the bitmap
     * path, and PDFs are copied into the pictures directory and kept only if PdfRenderer finds at
     * least one page. Other results and other file types are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            ImageCompression imageCompression = new ImageCompression(getActivity());
            Bitmap photo;

            switch (requestCode) {
                case 1:
                    Utils.showToastLong(getContext(), "Attaching the file...");
                    // An empty path means no capture was pending in this instance, so the result
                    // is reported and dropped.
                    if (imagePathForCamera.length() == 0) {
                        Utils.showToast(getActivity(), "Error while capturing image");
                        new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION image capture");
                        return;
                    }

                    File file = new File(imagePathForCamera);
                    if (file.exists()) {
                        // The compressed bitmap is what gets stored. The camera's temporary file
                        // is deleted after saving whether or not compression produced a bitmap.
                        Bitmap imgRotated = imageCompression.compressImage(file.toString());
                        photo = imgRotated;
                        if (photo != null) {
                            addImageFileInToDB(photo);
                            updateUIForImage();
                        }
                        imagePathForCamera = "";
                        file.delete();
                        mFirebaseAnalytics.logEvent("image", null);
                    } else {
                        Utils.showToast(getActivity(), "Error while capturing image");
                    }
                    break;
                case 2: {
                    Utils.showToastLong(getContext(), "Attaching the file...");
                    if (data != null) {
                        Uri uri = data.getData();
                        try {

                            // The content resolver's type decides the path; a null or other type
                            // is ignored.
                            String mimeType = getActivity().getContentResolver().getType(uri);

                            if (mimeType != null && mimeType.startsWith("image/")) {
                                // Handle IMAGE file
                                Bitmap bitmap = MediaStore.Images.Media
                                        .getBitmap(getActivity().getContentResolver(), uri);
                                if (bitmap != null) {
                                    addImageFileInToDB(bitmap);
                                    updateUIForImage();
                                }
                            } else if (mimeType != null && mimeType.equals("application/pdf")) {
                                // Handle PDF file
                                File pdfDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                if (!pdfDir.exists()) {
                                    pdfDir.mkdirs();
                                }

                                // The copy is named from the entry's message timestamp when it
                                // parses as a number, otherwise from the current time.
                                // Utils.createUniqueDocumentFile gives the unique file.
                                long pdfTimeMillis = System.currentTimeMillis();
                                try {
                                    pdfTimeMillis = Long.parseLong(transaction.getSmsTimeStamp() + "");
                                } catch (NumberFormatException e) {
                                    // keep the current time
                                }
                                File pdfFile = Utils.createUniqueDocumentFile(pdfDir, pdfTimeMillis, "pdf");

                                boolean pdfAttached = false;
                                try {
                                    try (InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                                         FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
                                        // Copies in 1 KB chunks until read returns zero or -1 at
                                        // the end of the stream.
                                        byte[] buffer = new byte[1024];
                                        int bytesRead;
                                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                                            outputStream.write(buffer, 0, bytesRead);
                                        }
                                    }

                                    // Verify it's actually a valid PDF
                                    try (ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                                         PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor)) {
                                        // A PDF that renders with zero pages is not attached. A
                                        // file PdfRenderer cannot open throws, and the user sees
                                        // the error toast.
                                        if (pdfRenderer.getPageCount() > 0) {
                                            // Add PDF to database
                                            addPdfFileInToDB(pdfFile.getAbsolutePath());
                                            pdfAttached = true;
                                            updateUIForImage();
                                            mFirebaseAnalytics.logEvent("document_attached", null);
                                        }
                                    }
                                } finally {
                                    // Runs even on an exception, so a copied file that was not
                                    // attached never stays in the pictures directory.
                                    if (!pdfAttached) {
                                        pdfFile.delete();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showToast(getActivity(), "Error processing file");
                        }
                        // Cleared after any document result, so a stale camera path cannot be
                        // reused.
                        imagePathForCamera = "";
                    }
                }
                break;
            }
        }
    }

    /**
     * Both action buttons are routed by view id to the same actions that the static entry points
     * use.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_edit) editButtonClickAction();
        else if (v.getId() == R.id.btn_delete) deleteButtonClickAction();
    }


    /**
     * Only builds and binds the view. Details load later from onStart or from a visibility change,
     * through loadIfSelected.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_transaction_overview_detail, container, false);
        // Kept so that loadIfSelected can post the deferred load on this view and the destroy
        // callbacks can cancel it.
        rootView = view;

        getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.pull_out_left);
        // Assigns the static analytics instance that later reimbursement and attachment events log
        // to.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        init(view);

        return view;
    }

    /**
     * Stops any posted load and unregisters the local receiver. Clearing isStarted keeps a late
     * runnable from loading.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isStarted = false;
        detailLoadScheduled = false;
        if (rootView != null) {
            rootView.removeCallbacks(deferredDetailLoadRunnable);
        }
        if (broadcastReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = null;
    }

    /**
     * The callback is removed before rootView is cleared, because removal needs the same view it
     * was posted on.
     */
    @Override
    public void onDestroyView() {
        if (rootView != null) {
            rootView.removeCallbacks(deferredDetailLoadRunnable);
        }
        detailLoadScheduled = false;
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Utils.displayReceipt gets the first chance to show the tapped receipt. When it returns null,
     * the images open in ExpenseImageFragment at the tapped position, with the whole list for
     * paging.
     */
    @Override
    public void onItemClicked(View view, int selectPosition) {
        try {
            Uri uri = Utils.displayReceipt(selectPosition, imagePathList, getActivity());
            if (uri == null) {
                ExpenseImageFragment dialog = ExpenseImageFragment.getInstance(selectPosition, "");
                dialog.setImagePathList(imagePathList);
                dialog.show(getChildFragmentManager(), "image");
            }
        } catch (Exception e) {
            Utils.showToast(getActivity(), "Error in opening file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Asks before deleting. On Delete, the file is removed, then the list entry, then the stored
     * name through deleteImageData. Setting deletingImageName first makes that method match the
     * stored name instead of the position, because the stored list can hold names whose files were
     * missing at load.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (position >= 0 && position < imagePathList.size()) {
            String imagePath = imagePathList.get(position);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);
            builder.setTitle("Delete Receipt");
            builder.setMessage("Are you sure you want to delete this receipt?");

            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // First delete the actual file
                    File file = new File(imagePath);
                    if (file.exists()) {
                        // When the file exists but cannot be deleted, an error is shown and both
                        // the list and the stored names stay unchanged.
                        boolean deleted = file.delete();
                        if (deleted) {
                            // Remove from list
                            imagePathList.remove(position);
                            // Update database and UI
                            deletingImageName = new File(imagePath).getName();
                            deleteImageData(position);
                        } else {
                            // Show error if file couldn't be deleted
                            MaterialAlertDialogBuilder errorBuilder = new MaterialAlertDialogBuilder(getActivity(),
                                    R.style.ThemeOverlay_MyMaterialAlertDialog);
                            errorBuilder.setTitle("Error");
                            errorBuilder.setMessage("Failed to delete receipt file.");
                            errorBuilder.setPositiveButton("OK", null);
                            errorBuilder.show();
                        }
                    } else {
                        // File doesn't exist, just remove from list and update DB
                        imagePathList.remove(position);
                        // A file already gone from disk is still removed from the list and from
                        // the stored names.
                        deletingImageName = new File(imagePath).getName();
                        deleteImageData(position);
                    }
                }
            });

            builder.setNegativeButton("Cancel", null);

            builder.show();
        }
    }

    /**
     * Camera requests here ask for one permission, so the one-result branch is the usual one. A
     * two-result array is judged only on its first entry. An empty array, as when the request is
     * interrupted, gives the generic permission error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE: {
                if (grantResults.length == 2) {
                    String perms = "";
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        perms = perms + getString(R.string.error_access_camera);
                    }
                    if (!perms.isEmpty()) {
                        Utils.showToast(getActivity(), perms);
                    } else {
                        dispatchTakePictureIntent();
                    }
                } else if (grantResults.length == 1) {
                    // camera permission
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        dispatchTakePictureIntent();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.error_access_camera));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.error_permission));
                }
                break;
            }

            // A result array of any other length than one shows the storage error; a grant of the
            // single result opens the picker.
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length != 1) {
                    Utils.showToast(getActivity(), getString(R.string.error_access_storage));
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                } else if (permissions[0].contentEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Utils.showToast(getActivity(), getString(R.string.error_access_read_storage));
                }
                break;
        }
    }

    /**
     * The blur preference is applied on every resume, so a change made elsewhere shows when the
     * user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean privacyBlurEnabled = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);
        Utils.makeTextViewBlur(merchantDetails, privacyBlurEnabled);
        Utils.makeTextViewBlur(expenseAmountTV, privacyBlurEnabled);
        Utils.makeTextViewBlur(expenseAmountTVStriked, privacyBlurEnabled);
    }

    /**
     * Each start resets the per-start load flag. If a broadcast asked this page to finish, a
     * HomeActivity host pops back to the charts entry or, failing that, the home entry; other
     * hosts pop one entry. In that case no details load.
     */
    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        detailsLoadedForCurrentStart = false;
        if (DataHolder.getInstance() == null) {
            Utils.restartApp(getActivity(), "24");
        }
        if (isFinish) {
            isFinish = false;
            if (getActivity() instanceof HomeActivity) {

                // pop back to the charts or the home screen
                ExpensesFragment expensesFragment = (ExpensesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("all_expenses_charts");
                // Charts are checked before home, so the closer of the two screens wins when both
                // are in the back stack.
                if (expensesFragment != null) {
                    getActivity().getSupportFragmentManager().popBackStack("all_expenses_charts", 0);
                    return;
                }

                HomeFragment homeFragment = (HomeFragment) getActivity().getSupportFragmentManager().findFragmentByTag("fragment_home");
                if (homeFragment != null) {
                    getActivity().getSupportFragmentManager().popBackStack("fragment_home", 0);
                    return;
                }
            } else getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // Loads now if this page is selected; otherwise setUserVisibleHint or the parent's call
        // loads it later.
        loadIfSelected();
    }

    /**
     * Pagers that report visibility through the user-visible hint start the load here when the
     * page becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadIfSelected();
        }
    }

    /**
     * Saves new merchant details and a normalised tags CSV, first on the in-memory entry and then
     * in its table. If the tags include a filtered tag, the row is also marked filtered-out. For
     * the cash-in-hand kinds, and for Cash-bank entries in the other tables, the month's unknown
     * income is then recalculated. The data-update flag is set even when the write fails.
     */
    public void updateHashTag(String merchantDetails, String tags) {

        if (transaction != null) {
            try {
                String normalizedTags = Utils.normalizeTagsCsv(tags);
                // Decided from the normalised tags, so the same CSV is both checked and stored.
                boolean addToFilterOutCSV = Utils.isFilteredHashTag(getContext(), normalizedTags);
                transaction.setMerchantDetails(merchantDetails);
                transaction.setTags(normalizedTags);

                // Cash-in-hand kinds are found by the entry's type, and Cash Transfer and Unknown
                // Income by the page type, matching how they were loaded.
                if (transaction.getType().equalsIgnoreCase("ATMWDL") || transaction.getType().equalsIgnoreCase("CASHRCVD")
                        || transaction.getType().equalsIgnoreCase("Cash Transfer Income") || transaction.getType().equalsIgnoreCase("Carry out") || transaction.getType().equalsIgnoreCase("Carry in")
                        || type.equalsIgnoreCase("Cash Transfer") || type.equalsIgnoreCase("Unknown Income")) {
                    UpdateBuilder<CashInFlow, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getCashInFlowDao().updateBuilder();
                    updateBuilder.where().eq("id", transaction.getId());
                    updateBuilder.updateColumnValue("merchant_details", merchantDetails);
                    updateBuilder.updateColumnValue("tags", normalizedTags);
                    updateBuilder.updateColumnValue("icu", true);
                    updateBuilder.updateColumnValue("is_sent_to_server", false);
                    if (addToFilterOutCSV) {
                        updateBuilder.updateColumnValue("fo", true);
                    }
                    updateBuilder.update();
                    // Filtered cash-in-hand entries always change the unknown-income figure for
                    // their month, so it is recalculated without checking the bank.
                    if (addToFilterOutCSV) {
                        DatabaseManager.getDataBaseManager(getContext()).updateUnknownIncome(getContext(), transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());
                    }
                } else if (isTransfer) {
                    UpdateBuilder<Transfers, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransfersDao().updateBuilder();
                    updateBuilder.where().eq("id", transaction.getId());
                    updateBuilder.updateColumnValue("merchant_details", merchantDetails);
                    updateBuilder.updateColumnValue("tags", normalizedTags);
                    updateBuilder.updateColumnValue("is_created_by_user", true);
                    updateBuilder.updateColumnValue("is_sent_to_server", false);
                    if (addToFilterOutCSV) {
                        updateBuilder.updateColumnValue("fo", true);
                    }
                    updateBuilder.update();
                    if (addToFilterOutCSV) {
                        if (transaction.getBankName().equalsIgnoreCase("Cash")) {
                            DatabaseManager.getDataBaseManager(getContext()).updateUnknownIncome(getContext(), transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());
                        }
                    }
                } else {
                    // Expenses save the whole entry through the DAO, so the fields set on the
                    // object above are what reach the database.
                    transaction.setIsCreatedByUser(true);
                    transaction.setMerchantDetails(merchantDetails);
                    transaction.setTags(normalizedTags);
                    if (addToFilterOutCSV) {
                        transaction.setFilterOut(true);
                    }
                    transaction.setIsSentToServer(false);
                    DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransactionDao().update(transaction);
                    if (addToFilterOutCSV) {
                        if (transaction.getBankName().equalsIgnoreCase("Cash")) {
                            DatabaseManager.getDataBaseManager(getContext()).updateUnknownIncome(getContext(), transaction.getTimeInMillis(), transaction.getMonth(), transaction.getYear());
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            Utils.updateDataUpdateFlag(getContext());
        }
    }

    // Pass 0 as false, 1 as true, 2 for receiving back money

    public void updateReimburseLoanFlag(int reimburseLoan) {
        // Updates the badge and closes the dialog first, so the screen reflects the choice even if
        // saving fails. The database is written only when the state differs from the last saved
        // one. The state-specific toast is shown whenever the dialog exists.
        try {
            updateReimburseLoanFlagView(reimburseLoan);
            reimburseLoanDialog.dismiss();

            // Choosing the current state again skips the write and the refresh.
            if (transaction != null && reimburseLoan != reimburseLoanPrevValue) {
                reimburseLoanPrevValue = reimburseLoan;
                DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
                Calendar calendar = Calendar.getInstance();

                if (isTransfer) {
                    UpdateBuilder<Transfers, Integer> updateBuilder = databaseManager.getDatabaseHelper().getTransfersDao().updateBuilder();
                    updateBuilder.where().eq("id", transaction.getId());
                    updateBuilder.updateColumnValue("reim", reimburseLoan);
                    updateBuilder.updateColumnValue("is_sent_to_server", false);
                    // "RMBL:" plus the state is added in front of the existing hops, for example
                    // "RMBL:2, " in front of the old value.
                    updateBuilder.updateColumnValue("hops", "RMBL:" + reimburseLoan + ", " + transaction.getHops());
                    // State 2 records the current time as the settle time, and states 0 and 1
                    // clear it to 0.
                    if (reimburseLoan == 2)
                        updateBuilder.updateColumnValue("s_time", calendar.getTimeInMillis());
                    else updateBuilder.updateColumnValue("s_time", 0);
                    updateBuilder.update();
                } else {
                    UpdateBuilder<Transaction, Integer> updateBuilder = databaseManager.getDatabaseHelper().getTransactionDao().updateBuilder();
                    updateBuilder.where().eq("id", transaction.getId());
                    updateBuilder.updateColumnValue("reim", reimburseLoan);
                    updateBuilder.updateColumnValue("is_sent_to_server", false);
                    updateBuilder.updateColumnValue("hops", "RMBL:" + reimburseLoan + ", " + transaction.getHops());
                    if (reimburseLoan == 2)
                        updateBuilder.updateColumnValue("s_time", calendar.getTimeInMillis());
                    else updateBuilder.updateColumnValue("s_time", 0);
                    updateBuilder.update();

                    try {
                        // The attached cashback or refund gets the same state and history through
                        // the same builder, now pointed at its id. A failure here is printed
                        // without undoing the main update.
                        if (transaction.getMappedTrxnID() != -1) {
                            updateBuilder.where().eq("id", transaction.getMappedTrxnID());
                            updateBuilder.updateColumnValue("reim", reimburseLoan);
                            updateBuilder.updateColumnValue("is_sent_to_server", false);
                            updateBuilder.updateColumnValue("hops", "RMBL:" + reimburseLoan + ", " + transaction.getHops());
                            updateBuilder.update();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The flag and graph refresh run only after a real change, so totals that depend
                // on reimbursement follow the new state.
                Utils.updateDataUpdateFlag(getContext());
                databaseManager.refreshGraphTable();
                // The category screen redraws the entry's custom month and year so its totals
                // follow the change.
                if (getActivity() instanceof CategoryDetailsActivity) {
                    ((CategoryDetailsActivity) getActivity()).updateUI(transaction.getCustomMonth(), transaction.getCustomYear());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (reimburseLoanDialog != null) {
            if (reimburseLoan == 0) {
                if (isTransfer) {
                    Utils.showToastLong(getContext(), "Marked as \"Not A Loan\"");
                } else {
                    Utils.showToastLong(getContext(), "Marked as Non-Reimbursable. Amount will be included in expense total");
                }
            } else if (reimburseLoan == 1) {
                if (isTransfer) {
                    Utils.showToastLong(getContext(), "Marked as Loan Given to someone. All Loans can be tracked easily from search screen");
                } else {
                    Utils.showToastLong(getContext(), "Marked as Reimbursement Pending. Amount will NOT be included in expense total");
                }
            } else if (reimburseLoan == 2) {
                if (isTransfer) {
                    Utils.showToastLong(getContext(), "Marked as Loan Settled. All Loans can be tracked easily from search screen");
                } else {
                    Utils.showToastLong(getContext(), "Marked as Reimbursement Received. Amount will NOT be included in expense total");
                }
            }
        }
    }

    /*
     * Refreshes the list of attached receipts.
     */
    public void updateUIForImage() {
        // Redraws the whole receipt strip after items were added to the shared path list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Utils.getSingleImagePath stores the bitmap and returns its file name, which is then resolved
     * inside the pictures directory for display. The name is added to the stored image path joined
     * by "$%^", and the same per-table update rules as for PDFs decide where it is saved.
     */
    public void addImageFileInToDB(Bitmap photo, String comments) {
        if (transaction != null) {
            try {

                String imageFileName = Utils.getSingleImagePath(getContext(), photo, transaction.getSmsTimeStamp());
                String fullPath = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imageFileName;

                if (!imagePathList.contains(fullPath)) {
                    imagePathList.add(fullPath);
                }

                // A substring test, so a name already present in the stored text is not stored a
                // second time.
                if (!transaction.getImagePath().contains(imageFileName)) {
                    if (transaction.getImagePath().trim().length() > 0)
                        imageFileName = transaction.getImagePath().trim() + "$%^" + imageFileName;

                    transaction.setImagePath(imageFileName);
                    if (transaction.getType().equalsIgnoreCase("ATMWDL") || transaction.getType().equalsIgnoreCase("CASHRCVD") || transaction.getType().equalsIgnoreCase("Cash Transfer Income") || transaction.getType().equalsIgnoreCase("Carry out") || transaction.getType().equalsIgnoreCase("Carry in") || type.equalsIgnoreCase("Cash Transfer") || type.equalsIgnoreCase("Unknown Income")) {
                        UpdateBuilder<CashInFlow, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getCashInFlowDao().updateBuilder();
                        updateBuilder.where().eq("id", transaction.getId());
                        updateBuilder.updateColumnValue("image_path", imageFileName);
                        updateBuilder.updateColumnValue("icu", true);
                        updateBuilder.update();
                    } else if (isTransfer) {
                        UpdateBuilder<Transfers, Integer> updateBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransfersDao().updateBuilder();
                        updateBuilder.where().eq("id", transaction.getId());
                        updateBuilder.updateColumnValue("image_path", imageFileName);
                        updateBuilder.updateColumnValue("is_created_by_user", true);
                        updateBuilder.update();
                    } else {
                        transaction.setImagePath(imageFileName);
                        transaction.setIsCreatedByUser(true);
                        DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransactionDao().update(transaction);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same page removal as the category variant: drop the current page, keep the index or step
     * back when the last page was removed, and close the screen when nothing would remain.
     */
    private void showDataIfExist(TransactionListActivity transactionListActivity) {
        TransactionOverviewFragment transactionOverviewFragment = transactionListActivity.getTransactionOverviewFragment();
        if (transactionOverviewFragment != null) {
            if (TransactionOverviewFragment.transactionArrayList != null) {
                if (TransactionOverviewFragment.transactionArrayList.size() > 1) {
                    int currentPosition = transactionOverviewFragment.pager.getCurrentItem();
                    TransactionOverviewFragment.transactionArrayList.remove(currentPosition);
                    transactionOverviewFragment.resetAdapter();
                    if (currentPosition == TransactionOverviewFragment.transactionArrayList.size()) {
                        transactionOverviewFragment.pager.setCurrentItem(currentPosition - 1, true);
                    } else {
                        transactionOverviewFragment.pager.setCurrentItem(currentPosition, true);
                    }
                } else {
                    getActivity().onBackPressed();
                }
            } else {
                getActivity().onBackPressed();
            }
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Like the other variants, except that closing goes through
     * returnToHomeAfterDeletingLastTransaction, which also refreshes the home data.
     */
    private void showDataIfExist(HomeActivity homeActivity) {
        TransactionOverviewFragment transactionOverviewFragment = homeActivity.getTransactionOverviewFragment();
        if (transactionOverviewFragment != null) {
            if (TransactionOverviewFragment.transactionArrayList != null) {
                if (TransactionOverviewFragment.transactionArrayList.size() > 1) {
                    int currentPosition = transactionOverviewFragment.pager.getCurrentItem();
                    TransactionOverviewFragment.transactionArrayList.remove(currentPosition);
                    transactionOverviewFragment.resetAdapter();
                    if (currentPosition == TransactionOverviewFragment.transactionArrayList.size()) {
                        transactionOverviewFragment.pager.setCurrentItem(currentPosition - 1, true);
                    } else {
                        transactionOverviewFragment.pager.setCurrentItem(currentPosition, true);
                    }
                } else {
                    returnToHomeAfterDeletingLastTransaction(homeActivity);
                }
            } else {
                returnToHomeAfterDeletingLastTransaction(homeActivity);
            }
        } else {
            returnToHomeAfterDeletingLastTransaction(homeActivity);
        }
    }
}
