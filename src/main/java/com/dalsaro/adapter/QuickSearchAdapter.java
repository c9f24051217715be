/*
 * Backs a RecyclerView quick-search list of transactions. The constructor copies the caller's list
 * into filteredArrayList as the full source, and filter() rebuilds transactionArrayList, the shown
 * list, from that copy each time the query changes. While filtering, filter() writes highlight
 * indices onto the shared Transaction objects and collects message or device snippets in
 * trxnIDMoreInfoHashMap under a type-plus-id key. onBindViewHolder() later reads both to bold or
 * colour the matched text and to fill the extra-info line. When nothing matches, filter() inserts
 * one placeholder Transaction whose note the binder recognises and draws as a red message.
 */
package com.dalsaro.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.SyncOwnerUtils;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Item count and binding both read transactionArrayList, and that field is the very list object
 * passed to the constructor, not a copy, so a caller holding the reference sees it cleared and
 * refilled by every filter() call.
 */
public class QuickSearchAdapter extends RecyclerView.Adapter<QuickSearchAdapter.ViewHolder> {

    private LayoutInflater layoutInflater;
    /**
     * Full copy made once in the constructor; filter() reads from it on every call and never
     * changes which items it holds, only the highlight indices on the items it shares with the
     * shown list.
     */
    private ArrayList<Transaction> filteredArrayList;
    /**
     * Extra-info text per row, keyed by item.getType() + item.getId(), holding matched snippets
     * each followed by two dots; it is cleared at the start of every filter() call and read in
     * onBindViewHolder() to show qs_moreInfo.
     */
    private HashMap<String, String> trxnIDMoreInfoHashMap;
    /**
     * Passed, together with the bound position, into a new OnItemClickListener for each row on
     * every bind.
     */
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;
    /**
     * Assigned last in the constructor, so every use inside the constructor goes through the
     * parameter rather than this field.
     */
    private Activity context;
    /**
     * The shown list: getItemCount() and onBindViewHolder() read it, and filter() clears and
     * refills it from filteredArrayList.
     */
    public ArrayList<Transaction> transactionArrayList;
    /**
     * Moved in the constructor to one millisecond past midnight of the previous day; formatDate()
     * labels a past time that is not today but falls after this point as Yesterday. The value is
     * fixed when the adapter is created.
     */
    private Calendar dayRolledCalendar = Calendar.getInstance(); // start of yesterday
    /**
     * Set in the constructor to one millisecond past midnight six days before creation.
     */
    private Calendar weekRolledCalendar = Calendar.getInstance(); // start of six days ago
    /**
     * Taken once at construction; formatDate() compares only its year with the item's year.
     */
    private Calendar currentDate; //year is needed
    /**
     * Symbol of the configured currency, used both to detect foreign-currency items and as the
     * prefix of the converted amount added to the note.
     */
    private String defCurrencySymbol;
    /**
     * Passed to Utils.makeTextViewBlur for the amount view on every bind, whatever its value.
     */
    private boolean pixelateAmount;
    /**
     * Category names from R.array.category_array; a row whose category is not in this list shows
     * marginTV.
     */
    private List<String> categoryDefaultList;
    /**
     * Read from preferences in the constructor and left false if that read throws. When true, rows
     * that do not count as expenses are drawn faded.
     */
    private boolean fadeOutEnabled = false;

    /**
     * All settings here are read once, so preference or currency changes made later are seen only
     * by a newly created adapter.
     */
    public QuickSearchAdapter(ArrayList<Transaction> transactionList,
                              Activity context, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        this.transactionArrayList = transactionList;
        filteredArrayList = new ArrayList<Transaction>();
        // Items the caller adds to its list after construction never reach this copy, and the next
        // filter() call replaces the shown list with the copy's contents.
        filteredArrayList.addAll(transactionArrayList);
        this.layoutInflater = LayoutInflater.from(context);
        this.onItemClickCallback = onItemClickCallback;
        this.trxnIDMoreInfoHashMap = new HashMap<>();
        categoryDefaultList = Arrays.asList(context.getResources().getStringArray(R.array.category_array));
        // start of yesterday --------------
        dayRolledCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dayRolledCalendar.set(Calendar.MINUTE, 0);
        dayRolledCalendar.set(Calendar.SECOND, 0);
        // With the millisecond at 1, a time of exactly midnight or one millisecond past it is not
        // after this boundary, so Calendar.after() starts to hold from two milliseconds past
        // midnight.
        dayRolledCalendar.set(Calendar.MILLISECOND, 1);
        // The clock fields are set before stepping back, and Calendar carries the step across
        // month and year boundaries, e.g. from the first day of a month to the last day of the
        // previous one.
        dayRolledCalendar.add(Calendar.DAY_OF_YEAR, -1); //[-]one Day back

        // start of six days ago --------------
        weekRolledCalendar.set(Calendar.HOUR_OF_DAY, 0);
        weekRolledCalendar.set(Calendar.MINUTE, 0);
        weekRolledCalendar.set(Calendar.SECOND, 0);
        weekRolledCalendar.set(Calendar.MILLISECOND, 1);
        weekRolledCalendar.add(Calendar.DAY_OF_YEAR, -6); //[-]six Days back
        currentDate = Calendar.getInstance();
        defCurrencySymbol = Utils.getCurrencySymbol(Utils.getConfiguredCurrency(context));
        // A failure here only leaves fading off; the privacy preference below is read outside any
        // try, so a failure there propagates out of the constructor.
        try{
            fadeOutEnabled = (DataHolder.getInstance().getPreferences(context)).getBoolean("fadeOutTransactions", false);
        }catch (Exception e){
        }
        pixelateAmount = DataHolder.getInstance().getPreferences(context).getBoolean("privacyBlurEnabled", false);
        this.context = context;
    }

    /**
     * Picks a label by testing future, today, yesterday, same year and other year in that order,
     * so the first matching case wins; for example a time later today that is still ahead gets the
     * weekday-and-date form, not Today.
     */
    private String formatDate(Transaction item) {
        long timeMillis = item.getTimeInMillis();
        Calendar transactionDate = Calendar.getInstance();
        transactionDate.setTimeInMillis(timeMillis);

        Date d = new Date(timeMillis);
        // Twelve-hour clock with an AM/PM marker in the default locale, built anew on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        String formattedDate;
        // Compares with a fresh current time on each call, so a scheduled item moves to the past
        // labels once its time passes and the row is bound again.
        if (transactionDate.after(Calendar.getInstance())) { // scheduled future transactions
            formattedDate = Utils.getWeekdayShort(item.getTimeInMillis()) + ", " + item.getDate();
        } else {
            // DateUtils.isToday() checks against the current day, while the yesterday test uses
            // the boundary fixed in the constructor.
            if (DateUtils.isToday(timeMillis))
                formattedDate = "Today, " + sdf.format(d);
            else if (transactionDate.after(dayRolledCalendar))
                formattedDate = "Yesterday, " + sdf.format(d);
            else if (currentDate.get(Calendar.YEAR) == item.getYear())
                formattedDate = Utils.getWeekdayShort(item.getTimeInMillis()) + ", " + item.getDate().split("-")[0] + "-" + Utils.getMonth(item.getMonth());
            else { // different year
                // Other years keep item.getDate() whole, so the year stays visible.
                formattedDate = Utils.getWeekdayShort(item.getTimeInMillis()) + ", " + item.getDate();
            }
        }

        return formattedDate;
    }

    /**
     * ************************ADAPTER OVERRIDDEN METHODS**************************************
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout; viewType is not looked at.
        View view = layoutInflater.inflate(R.layout.row_quick_search, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public int getItemCount() {
        // After filter() has run, this is at least 1, because an empty result gets a placeholder
        // item.
        return transactionArrayList.size();
    }

    /**
     * A row counts as shared-synced when SyncOwnerUtils reports its owner id as a shared sync
     * owner; a null item never does.
     */
    private boolean shouldShowFirebaseSyncedEntry(Transaction item) {
        if (item == null) {
            return false;
        }
        return SyncOwnerUtils.isSharedSyncOwner(context, item.getOwnerId());
    }

    /**
     * Local sync is inferred from a peer device string that is non-null and non-empty.
     */
    private boolean shouldShowLocalSyncBadge(Transaction item) {
        if (item == null) {
            return false;
        }
        String peerDevice = item.getPeerDevice();
        return peerDevice != null && !peerDevice.isEmpty();
    }

    /**
     * Used by the synced keyword in both filter passes, so either kind of sync makes an item
     * match.
     */
    private boolean shouldShowAnySyncedEntry(Transaction item) {
        return shouldShowFirebaseSyncedEntry(item) || shouldShowLocalSyncBadge(item);
    }

    /**
     * Shows a faint icon at alpha 0.35 tinted with the primary text colour, or sets GONE so the
     * icon takes no space in the row.
     */
    private void bindFirebaseSyncIcon(ImageView firebaseSyncIcon, boolean shouldShowSyncedEntry) {
        if (shouldShowSyncedEntry) {
            firebaseSyncIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.TextColorPrimary)));
            firebaseSyncIcon.setVisibility(View.VISIBLE);
            firebaseSyncIcon.setAlpha(0.35f);
        } else {
            firebaseSyncIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Display-source transactions take their category icon from DataHolder; others, and any
     * exception while loading, fall back to Utils.getBackupImage() chosen from type and category.
     */
    private void bindCategoryImage(ImageView categoryImageView, Transaction item) {
        try {
            if (item.isDisplaySourceTransaction()) {
                categoryImageView.setImageDrawable(DataHolder.getInstance().getTransactionCategoryImageIcon(context, item.getCategory()));
            } else {
                categoryImageView.setImageResource(Utils.getBackupImage(item.getType(), item.getCategory()));
            }
        } catch (Exception e) {
            categoryImageView.setImageResource(Utils.getBackupImage(item.getType(), item.getCategory()));
        }
    }

    /**
     * Binds one row in stages: margin and extra info, then either the placeholder look or the full
     * transaction look (badge, opacity, attachment, note, amount, date, sync mark, bank, account,
     * image), then background and click. Holders are recycled, so the branches set properties in
     * both directions, e.g. VISIBLE in one and GONE in the other. Any exception is printed and the
     * row keeps whatever was set before it.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        try {
            // Only the REFUND path below uses this, to look up the account type by template id.
            DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(context);
            final Transaction item = transactionArrayList.get(position);
            // Rows in a default category hide marginTV and rows with a custom category show it.
            if (categoryDefaultList.contains(item.getCategory())) {
                ViewHolder.getMarginTV(viewHolder).setVisibility(View.GONE);
            } else {
                ViewHolder.getMarginTV(viewHolder).setVisibility(View.VISIBLE);
            }
            // An entry exists only for items that filter() matched through message text or device
            // name, under the same type-plus-id key.
            if (trxnIDMoreInfoHashMap.containsKey(item.getType() + item.getId())) {
                ViewHolder.getMoreInfo(viewHolder).setVisibility(View.VISIBLE);
                ViewHolder.getMoreInfo(viewHolder).setText(trxnIDMoreInfoHashMap.get(item.getType() + item.getId()));
            } else {
                ViewHolder.getMoreInfo(viewHolder).setVisibility(View.GONE);
            }

            // These four notes mark a placeholder rather than a real transaction; filter() sets
            // the first two. A placeholder is drawn as a red message with the amount, date,
            // account, bank, category image and sync icon hidden.
            if (item.getNote().equals("There is no matching transaction with this amount or account")
                    || item.getNote().equals("There is no matching transaction with this tag name or bank name")
                    || item.getNote().equals("There is no transaction to search")
                    || item.getNote().equals("There is no 'reimbursement' or 'loan given' transaction")) {
                {
                    ViewHolder.getExpenseName(viewHolder).setTextColor(ContextCompat.getColor(context, R.color.red_alert));
                    ViewHolder.getExpenseName(viewHolder).setText(item.getNote());
                    ViewHolder.getExpenseAmount(viewHolder).setVisibility(View.GONE);
                    ViewHolder.getExpenseDate(viewHolder).setVisibility(View.GONE);
                    ViewHolder.getExpenseAccount(viewHolder).setVisibility(View.GONE);
                    ViewHolder.getExpenseBank(viewHolder).setVisibility(View.GONE);
                    ViewHolder.getCategoryImage(viewHolder).setVisibility(View.GONE);
                    bindFirebaseSyncIcon(ViewHolder.getFirebaseSyncIcon(viewHolder), false);
                }
            } else {
                {
                    // A real transaction restores the normal text colour and every view that a
                    // placeholder may have hidden in this recycled holder.
                    ViewHolder.getExpenseName(viewHolder).setTextColor(ContextCompat.getColor(context, R.color.transaction_text_color));
                    ViewHolder.getExpenseAmount(viewHolder).setVisibility(View.VISIBLE);
                    ViewHolder.getExpenseDate(viewHolder).setVisibility(View.VISIBLE);
                    ViewHolder.getExpenseAccount(viewHolder).setVisibility(View.VISIBLE);
                    ViewHolder.getExpenseBank(viewHolder).setVisibility(View.VISIBLE);
                    ViewHolder.getCategoryImage(viewHolder).setVisibility(View.VISIBLE);
                    boolean shouldShowFirebaseSyncedEntry = shouldShowFirebaseSyncedEntry(item);
                    bindFirebaseSyncIcon(ViewHolder.getFirebaseSyncIcon(viewHolder), shouldShowFirebaseSyncedEntry);
                    // Computed once here and used both for the NC badge and for the opacity
                    // decision below.
                    boolean isExcludedFromCounting = ExpenseReportQueryHelper.isTransactionExcludedFromReports(context, item);

                    // The badge letter follows the type and its colour the state: 1 red, 2 green,
                    // any other non-zero value hides the badge. Example: a TRANSFER in state 1
                    // shows a red L, an expense in state 2 a green R.
                    if (item.getReimbursable() != 0) {//reimbursable txns are labelled with L or R
                        ViewHolder.getReimbursableIcon(viewHolder).setVisibility(View.VISIBLE);
                        if (item.getType().equalsIgnoreCase("TRANSFER")) // i.e. loan given or received
                            ViewHolder.getReimbursableIcon(viewHolder).setText("L");
                        else
                            ViewHolder.getReimbursableIcon(viewHolder).setText("R");

                        if (item.getReimbursable() == 1)
                            ViewHolder.getReimbursableIcon(viewHolder).setTextColor(ContextCompat.getColor(context, R.color.red_alert)); //outstanding, awaiting reimburse
                        else if (item.getReimbursable() == 2)
                            ViewHolder.getReimbursableIcon(viewHolder).setTextColor(Color.rgb(0, 153, 76)); //already reimbursed
                        else
                            ViewHolder.getReimbursableIcon(viewHolder).setVisibility(View.GONE);
                    } else if (isExcludedFromCounting) {
                        ViewHolder.getReimbursableIcon(viewHolder).setVisibility(View.VISIBLE);
                        ViewHolder.getReimbursableIcon(viewHolder).setText("NC");
                        ViewHolder.getReimbursableIcon(viewHolder).setTextColor(ContextCompat.getColor(context, R.color.md_grey_500));
                        ViewHolder.getReimbursableIcon(viewHolder).setContentDescription("Not counted in reports");
                    } else {
                        ViewHolder.getReimbursableIcon(viewHolder).setVisibility(View.GONE);
                        ViewHolder.getReimbursableIcon(viewHolder).setContentDescription("");
                    }

                    //fading out txns that are not counted, alpha='0.2'
                    if (item.getReimbursable() == 0 && item.isCancelled() == false &&
                            !isExcludedFromCounting &&
                            !(DataHolder.getInstance().getPreferences(context).getBoolean("prefExcludeCIHFromReports", false) && Utils.isCIHTypeEntry(item.getType())) &&// not intent to include CIH tx into report
                            !(!DataHolder.getInstance().getPreferences(context).getBoolean("prefExcludeCIHFromReports", false) && Utils.isCashExpenseEntry(item.getType(), item.getBankName())) &&
                            (fadeOutEnabled == false || //default, never fade out
                                    Utils.isItExpense(context, item.getType(), item.getBankName()))) //fade out is enabled && trxn is expense
                    {
                        //full opacity
                        ViewHolder.getExpenseName(viewHolder).setAlpha(1f);
                        ViewHolder.getExpenseAmount(viewHolder).setAlpha(1f);
                        ViewHolder.getCategoryImage(viewHolder).setAlpha(1f);
                        ViewHolder.getExpenseDate(viewHolder).setAlpha(1f);
                        ViewHolder.getExpenseBank(viewHolder).setAlpha(1f);
                        ViewHolder.getReimbursableIcon(viewHolder).setAlpha(1f);
                    } else {
                        //faded out transaction with alpha='0.2';
                        ViewHolder.getExpenseName(viewHolder).setAlpha(0.2f);
                        ViewHolder.getExpenseAmount(viewHolder).setAlpha(0.2f);
                        ViewHolder.getCategoryImage(viewHolder).setAlpha(0.2f);

                        // Secondary details fade only to 0.6, staying more legible than the name,
                        // amount and image at 0.2.
                        ViewHolder.getExpenseDate(viewHolder).setAlpha(0.6f);
                        ViewHolder.getExpenseBank(viewHolder).setAlpha(0.6f);
                        ViewHolder.getReimbursableIcon(viewHolder).setAlpha(0.6f);
                    }

                    //----------------TRANSACTION ATTACHMENT ICON VISIBILITY HANDLING -----------
                    String imagePath = item.getImagePath();
                    // An empty path means no attachment and hides the icon.
                    if (!imagePath.isEmpty()) {
                        ViewHolder.getAttachIcon(viewHolder).setVisibility(View.VISIBLE);
                    } else {
                        ViewHolder.getAttachIcon(viewHolder).setVisibility(View.GONE);
                    }

                    //--------------DISPLAY NOTE: EXPENSE, ----------------------------------------------
                    String suffixPNR_OrderID = "";
                    String base_note = "";
                    String foreignAmount = "";
                    String currenciesAmtFormatted = "";
                    String currencySymbolForeign = "";

                    try {
                        // Only the first character is upper-cased, e.g. coffee becomes Coffee;
                        // notes shorter than two characters are left unchanged.
                        if (item.getNote().length() <= 1)
                            base_note = item.getNote();
                        else
                            base_note = item.getNote().substring(0, 1).toUpperCase() + item.getNote().substring(1);
                        // A note containing " - " or " (" is treated as already carrying merchant
                        // detail and gets no suffix; filter() uses the same test before searching
                        // PNR and order id. PNR wins over order id, and an order id is added only
                        // when shorter than six characters, e.g. 12345 but not 123456.
                        if (!base_note.contains(" - ") && !base_note.contains(" (")) {
                            if (!item.getPnr().isEmpty())
                                suffixPNR_OrderID = " PNR: " + item.getPnr();
                            else if (!item.getOrderId().isEmpty() && item.getOrderId().length() < 6)
                                suffixPNR_OrderID = " Order# " + item.getOrderId();
                        }
                        base_note = base_note + suffixPNR_OrderID;
                        currencySymbolForeign = Utils.getCurrencySymbol(item.getCurrency());
                        float amount = item.getAmount();
                        float currencyNeutralAmount = item.getCurrencyNeutralAmount();
                        // A converted amount appears only when the item's currency symbol differs
                        // from the configured one and both amounts are non-zero; the amount text
                        // then turns red. Example: note Coffee becomes Coffee, two spaces, then
                        // the configured symbol and formatted amount in parentheses.
                        if (!currencySymbolForeign.equalsIgnoreCase(defCurrencySymbol)
                                && currencyNeutralAmount != 0 && amount != 0) {
                            // Math.abs drops the sign of a negative neutral amount.
                            foreignAmount = Utils.getAmountFormatted(context, Math.abs(currencyNeutralAmount), Utils.getConfiguredCurrency(context));
                            currenciesAmtFormatted = "  (" + defCurrencySymbol + foreignAmount + ")";
                            base_note = base_note + currenciesAmtFormatted;
                            ViewHolder.getExpenseAmount(viewHolder).setTextColor(ContextCompat.getColor(context, R.color.red_alert));
                        } else
                            ViewHolder.getExpenseAmount(viewHolder).setTextColor(ContextCompat.getColor(context, R.color.transaction_text_color));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //--------------DISPLAY NOTE VALUE --------------------------------------------------
                    if (item.getType().equalsIgnoreCase("CASHBACK")) {
                        if (base_note.isEmpty())
                            base_note = "Cashback" + " - " + item.getBankName();
                        else
                            base_note = "Cashback" + " - " + base_note;
                    } else if (item.getType().equalsIgnoreCase("REFUND")) {
                        if (base_note.isEmpty()) {
                            // The empty-note refund label keeps the bank name's first character as
                            // stored and lower-cases the rest, and uses it only when the
                            // template's account type is Merchant. An empty bank name makes
                            // substring(0, 1) throw, which ends the bind in the outer catch.
                            String bankNameFormatted = item.getBankName().substring(0, 1);
                            bankNameFormatted = bankNameFormatted + item.getBankName().substring(1).toLowerCase();
                            String accountName = Utils.getAccountType(dataBaseManager, item.getTemplateId(), false);
                            if (accountName.equalsIgnoreCase("Merchant"))
                                base_note = "Refund" + " - " + bankNameFormatted;
                            else
                                base_note = "Refund";
                        } else
                            base_note = "Refund" + " - " + base_note;
                    }

                    String note = base_note;
                    // Only a cancelled Cash In Hand entry gets the (Reversed) marker with its
                    // trailing space; other cancelled items keep the plain note and are set apart
                    // by fading instead.
                    if(item.isCancelled()) {
                        if (item.getCategory().equalsIgnoreCase("Cash In Hand"))
                            note = base_note + " (Reversed) ";
                        else
                            note = base_note;
                    }

                    ViewHolder.getExpenseName(viewHolder).setText(note);

                    //--------------AMOUNT DISPLAY ------------------------------------------------------
                    Utils.makeTextViewBlur(ViewHolder.getExpenseAmount(viewHolder), pixelateAmount);
                    // The displayed amount uses the item's own currency symbol and the absolute
                    // value, formatted through Utils.getAmountFormatted with the configured
                    // currency.
                    String amountFormatted = currencySymbolForeign + Utils.getAmountFormatted(context, Math.abs(item.getAmount()), Utils.getConfiguredCurrency(context));
                    // A start of 0 means no highlight; filter() resets it before each query.
                    if (item.getAmountStartIndex() > 0) {
                        // split(",") yields one more piece than there are commas, as long as the
                        // text does not end in a comma, so this is the comma count.
                        int extraIndex = amountFormatted.split(",").length - 1;
                        Spannable spannable = new SpannableString(amountFormatted);
                        // filter() stores start as the token index + 2 (1 for a match at 0, whose end
                        // then takes back the commas) and end as start + token length + 2, measured
                        // on the amount without a symbol. Here the end drops
                        // the 2 and gains one per comma in the displayed text. E.g. start 2, end 5
                        // and one comma give the span [2, 4).
                        spannable.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, null, null), item.getAmountStartIndex(), item.getAmountEndIndex() - 2 + extraIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ViewHolder.getExpenseAmount(viewHolder).setText(spannable);
                    } else {
                        ViewHolder.getExpenseAmount(viewHolder).setText(amountFormatted);
                    }

                    // The fixed phrase in the merchant details replaces the date with Unconfirmed.
                    if (item.getMerchantDetails().contains("NO SMS received for this transaction"))
                        ViewHolder.getExpenseDate(viewHolder).setText("Unconfirmed");
                    else
                        ViewHolder.getExpenseDate(viewHolder).setText(formatDate(item));

                    // S marks local peer sync only; a row already showing the shared sync icon
                    // gets no S, and the text is cleared otherwise so a recycled row loses it.
                    if (!shouldShowFirebaseSyncedEntry && shouldShowLocalSyncBadge(item)) {
                        ViewHolder.getPeerDeviceInfo(viewHolder).setText("S");
                    } else {
                        ViewHolder.getPeerDeviceInfo(viewHolder).setText("");
                    }

                    //-------------BANK DISPLAY ----------------------------------------------------------
                    String bankName = item.getBankName();
                    // filter() stores the bank start as index + 1 and end as index + length + 2,
                    // so start - 1 and end - 2 give the match range. Example: name abc bank, token
                    // bank at index 4, stored 5 and 10, span [4, 8). The index came from the
                    // lower-cased name and is applied to the original.
                    if (item.getBankStartIndex() > 0) {
                        Spannable spannable = new SpannableString(bankName);
                        ColorStateList textCLRlist = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.transaction_text_color));

                        spannable.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, -1, textCLRlist,
                                null), item.getBankStartIndex() - 1, item.getBankEndIndex() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ViewHolder.getExpenseBank(viewHolder).setText(spannable);

                    } else {
                        ViewHolder.getExpenseBank(viewHolder).setText(bankName);
                    }

                    //-------------ACCOUNT DISPLAY---------------------------------------------------------
                    String account = item.getAccount();
                    // Accounts shorter than four characters are left-padded with x to four, e.g. 7
                    // becomes xxx7 and 123 becomes x123; empty and longer ones stay as they are.
                    if (account.isEmpty() == false && account.length() < 4) {
                        if (account.length() == 3) {
                            account = 'x' + account;
                        } else if (account.length() == 2) {
                            account = "xx" + account;
                        } else if (account.length() == 1) {
                            account = "xxx" + account;
                        }
                    }

                    // Same start - 1, end - 2 mapping as the bank span, shifted by any 'x' padding.
                    if (item.getAccountStartIndex() > 0) {
                        Spannable spannable = new SpannableString(account);
                        // padding counts the added x characters. Example: account 123 shown as
                        // x123 with token 23: filter() stores start 2 and end 5, giving span [2,
                        // 4), which covers 23 in x123.
                        int padding = account.length() - item.getAccount().length();
                        ColorStateList textCLRlist = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.transaction_text_color));

                        spannable.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, -1, textCLRlist,
                                null), item.getAccountStartIndex() - 1 + padding, item.getAccountEndIndex() - 2 + padding, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ViewHolder.getExpenseAccount(viewHolder).setText(spannable);

                    } else if ((item.getType().equalsIgnoreCase("EXPENSE")
                            || item.getType().equalsIgnoreCase("TRANSFER")
                            || item.getType().equalsIgnoreCase("Cash Transfer Income")
                            || item.getType().equalsIgnoreCase("ATMWDL")
                            || item.getType().equalsIgnoreCase("CASHRCVD")) && account.isEmpty()) {
                        ViewHolder.getExpenseAccount(viewHolder).setText("----");
                    } else
                        ViewHolder.getExpenseAccount(viewHolder).setText(account);

                    //-------------CATEGORY IMAGE -----------------------------------------------------
                    bindCategoryImage(ViewHolder.getCategoryImage(viewHolder), item);
                }
            }

            // Future rows get their own background and 0.8 opacity on the whole row, which
            // multiplies with the per-view alpha set above; past rows reset both.
            if (item.getTimeInMillis() > System.currentTimeMillis()) { //future scheduled transaction
                ViewHolder.getRelativeLayout(viewHolder).setBackground(ContextCompat.getDrawable(context, R.drawable.bg_quick_search_future_bg));
                viewHolder.itemView.setAlpha(0.8f);
            } else {
                ViewHolder.getRelativeLayout(viewHolder).setBackground(ContextCompat.getDrawable(context, R.drawable.bg_quick_search_bg));
                viewHolder.itemView.setAlpha(1);
            }

            // A new listener is created on every bind with the position at that time, so after
            // filter() and notifyDataSetChanged() the rows are rebound with positions in the new
            // list.
            ViewHolder.getRelativeLayout(viewHolder).setOnClickListener(new OnItemClickListener(position, onItemClickCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the shown list for a query: lower-cases and trims it, clears the list and the
     * extra-info map, resets every item's highlight indices, matches the first space-separated
     * token against many fields, then narrows the result with each further token. An empty query
     * restores all items and an empty result gets one placeholder. It ends with
     * notifyDataSetChanged(), so it must run on the main thread.
     */
    public void filter(String queryPassed) {
        final String query = queryPassed.toLowerCase(Locale.getDefault()).trim();
        // Clearing first is fine because items are re-added only from filteredArrayList; snippets
        // from the previous query are discarded with the map.
        transactionArrayList.clear();
        trxnIDMoreInfoHashMap.clear();


        // StringTokenizer skips runs of spaces, so no empty tokens appear.
        StringTokenizer tokens = new StringTokenizer(query, " ");

        // Each branch first resets the eight highlight indices on every item, because the items
        // are shared between runs and a stale index would highlight text that no longer matches.
        if (query.length() == 0) {
            for (Transaction item : filteredArrayList) {
                item.setNoteEndIndex(0);
                item.setNoteStartIndex(0);
                item.setAccountStartIndex(0);
                item.setAccountEndIndex(0);
                item.setAmountStartIndex(0);
                item.setAmountEndIndex(0);
                item.setBankEndIndex(0);
                item.setBankStartIndex(0);
            }
            transactionArrayList.addAll(filteredArrayList);
        } else if (query.length() == 1) {
            for (Transaction item : filteredArrayList) {
                item.setNoteEndIndex(0);
                item.setNoteStartIndex(0);
                item.setAccountStartIndex(0);
                item.setAccountEndIndex(0);
                item.setAmountStartIndex(0);
                item.setAmountEndIndex(0);
                item.setBankEndIndex(0);
                item.setBankStartIndex(0);
            }

            String token = tokens.nextToken();
            // Checks come in two kinds: keyword checks written keyword.contains(token), where any
            // fragment of the keyword matches (t, trans and fers all match transfers), and field
            // checks, where the field must contain the token. The added flag keeps an item from
            // being listed twice, while the note, amount, account and bank blocks still set
            // highlight indices after an earlier match.
            for (Transaction item : filteredArrayList) { //[FILTRATION loop]
                //-----NOTE------------------------------------------------
                boolean added = false;
                String noteFormatted = item.getNote().toLowerCase(Locale.getDefault());

                //-----AMOUNT-----------------------------------------------
                float amount = item.getAmount();

                String amountFormatted = Utils.getAmountFormatted(context, amount, Utils.getConfiguredCurrency(context));

                // String form of the absolute float, e.g. 1500 gives 1500.0, so a query of 150
                // matches it by prefix even when the formatted text has a comma.
                String amountZeroDec = "" + Math.abs(amount);

                String IDmoreInfo = "";
                //-----TRANSACTION-----------------------------------------------
                String bank = "" + item.getBankName().toLowerCase(Locale.getDefault());
                String currencyName = "" + item.getCurrency().toLowerCase(Locale.getDefault());
                String msgBody = "" + item.getMerchantDetails().toLowerCase(Locale.getDefault());

                // Only the piece after the first ';' is searched. A value ending in ';' with
                // nothing after it makes split() return one piece and index 1 throw, and filter()
                // has no catch around this.
                String peerDevice = item.getPeerDevice(); // device name follows the ';'
                if (peerDevice.contains(";"))
                    peerDevice = peerDevice.split(";")[1];

                // Expense types match the whole query against the pending and received phrases
                // with state 1 or 2, and the first token against the broader keywords, which also
                // take any item whose mapped id is not -1. Example: reimb is a fragment of every
                // phrase, so state 1 and state 2 expenses both match, and state 0 ones match only
                // when mapped.
                if (item.getType().equalsIgnoreCase("EXPENSE") || item.getType().equalsIgnoreCase("WALLET EXPENSE")) {
                    if (("reimbursements pending".contains(query) || "reimbursementspending".contains(query) || "reimbursement pending".contains(query)
                            || "reimbursementpending".contains(query)) && item.getReimbursable() == 1) { //identified as pending
                        transactionArrayList.add(item);
                        added = true;
                    } else if (("reimbursements received".contains(query) || "reimbursementsreceived".contains(query) || "reimbursement received".contains(query) || "reimbursementreceived".contains(query))
                            && item.getReimbursable() == 2) { //identified as RECEIVED
                        transactionArrayList.add(item);
                        added = true;
                    } else if (("reimbursements".contains(token) || "refunds".contains(token) || "cashback".contains(token))
                            && (item.getReimbursable() != 0 || item.getMappedTrxnID() != -1)) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                } else if (item.getType().equalsIgnoreCase("TRANSFER")) { //Can include LOAN GIVEN type
                    if (("loans given".contains(query) || "loansgiven".contains(query) || "loan given".contains(query) || "loangiven".contains(query))
                            && item.getReimbursable() == 1) { //identified as pending
                        transactionArrayList.add(item);
                        added = true;
                    } else if (("loans settled".contains(query) || "loanssettled".contains(query) || "loan settled".contains(query) || "loansettled".contains(query))
                            && item.getReimbursable() == 2) { //identified as RECEIVED
                        transactionArrayList.add(item);
                        added = true;
                    } else if ("loans".contains(token) && item.getReimbursable() != 0) { // registered as loan
                        transactionArrayList.add(item);
                        added = true;
                    } else if ("transfers".contains(token)) { //all transfers
                        transactionArrayList.add(item);
                        added = true;
                    }
                } else {//FOR TYPE: CASH TRANSFER, SALARY, REFUND etc
                    if ("cashbacks".contains(token) && item.getType().equalsIgnoreCase("CASHBACK")) {
                        transactionArrayList.add(item);
                        added = true;
                    } else if ("refunds".contains(token) && item.getType().equalsIgnoreCase("REFUND")) {
                        transactionArrayList.add(item);
                        added = true;
                    } else if ("income".contains(token) && (item.getType().equalsIgnoreCase("INCOME") || item.getType().equalsIgnoreCase("Cash Transfer Income"))) {
                        transactionArrayList.add(item);
                        added = true;
                    } else if (item.getCategory().equalsIgnoreCase("TRANSFER") == false && item.getCategory().toLowerCase(Locale.getDefault()).contains(token)) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }

                //---SYNCED------
                if ("synced".contains(token) && shouldShowAnySyncedEntry(item) && !added) {
                    transactionArrayList.add(item);
                    added = true;
                }
                //---CATEGORY---------------------------------------------
                if (item.getCategory().toLowerCase(Locale.getDefault()).contains(token) && !added) {
                    transactionArrayList.add(item);
                    added = true;
                }
                //---CURRENCY-----------------------------------------------
                if (currencyName.contains(token) && !added) {
                    transactionArrayList.add(item);
                    added = true;
                }
                //NOTE
                if (noteFormatted.contains(token)) {//this block must work irrespective of (added=true/false)
                    // Stored as index + 1 and index + length + 2, the same encoding used for bank
                    // and account, so 0 still means no match. Example: note lunch with token u at
                    // index 1 gives start 2 and end 4.
                    int start = noteFormatted.indexOf(token) + 1;
                    int end = token.length() + start + 1;
                    item.setNoteStartIndex(start);
                    item.setNoteEndIndex(end);
                    if (!added) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }
                //AMOUNT
                if (amountFormatted.startsWith(query) || amountZeroDec.startsWith(query)) {
                    int indexOf = amountFormatted.indexOf(token);
                    // Example with a formatted amount of 250.00 and token 25: index 0 gives start
                    // 1 and end 2 + 1 + 2 - 0 = 5, which the binder turns into [1, 3), covering 25
                    // after a one-character symbol. When the token is found only in the plain
                    // number string, indexOf returns -1 and start becomes 1.
                    int start = indexOf == 0 ? 1 : indexOf + 2;
                    int end = token.length() + start + 2 - (indexOf == 0 ? amountFormatted.split(",").length - 1 : 0);
                    item.setAmountStartIndex(start);
                    item.setAmountEndIndex(end);
                    if (!added) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }

                //ACCOUNT
                if (item.getAccount().contains(token)) {//this block must work irrespective of (added=true/false)
                    int start = item.getAccount().indexOf(token) + 1;
                    int end = token.length() + start + 1;
                    item.setAccountStartIndex(start);
                    item.setAccountEndIndex(end);
                    if (!added) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }
                //BANK
                if (bank.contains(token)) {//this block must work irrespective of (added=true/false)
                    int start = bank.indexOf(token) + 1;
                    int end = token.length() + start + 1;
                    item.setBankStartIndex(start);
                    item.setBankEndIndex(end);
                    if (!added) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }

                //---------------PNR AND ORDERID FILTER ---------------------------------
                if (!item.getNote().contains(" - ") && !item.getNote().contains(" (")) { //if item is not merchant
                    if (item.getPnr().contains(token)) {
                        if (!added) {
                            transactionArrayList.add(item);
                            added = true;
                        }
                    }

                    if (item.getOrderId().contains(token)) {
                        if (!added) {
                            transactionArrayList.add(item);
                            added = true;
                        }

                    }
                }


                // A message-body match also records a snippet: the pattern extends left over
                // letters, digits and # _ - @, and right over word characters. Example: body ref
                // ab12345 paid with token 123 yields ab12345, stored followed by two dots; a
                // snippet already present is not added again.
                if ((!added && msgBody.contains(token))) { //message body
                    transactionArrayList.add(item);
                    added = true;
                    Pattern p = Pattern.compile("[#_\\-@a-z0-9]*" + Pattern.quote(token) + "\\w*");
                    String testStr = msgBody;
                    Matcher m = p.matcher(testStr);
                    if (m.find()) {
                        IDmoreInfo = trxnIDMoreInfoHashMap.get(item.getType() + item.getId());
                        if (IDmoreInfo != null) {
                            if (!IDmoreInfo.contains(m.group()))
                                IDmoreInfo = IDmoreInfo + m.group() + "..";
                        } else
                            IDmoreInfo = m.group() + "..";
                        trxnIDMoreInfoHashMap.put(item.getType() + item.getId(), IDmoreInfo);
                    }
                }

                //--checking for any Device name associated txns
                if (!added && peerDevice.contains(token)) {
                    transactionArrayList.add(item);
                    added = true;
                    Pattern p = Pattern.compile("[^;]*" + Pattern.quote(token) + "[^;]*");
                    String testStr = peerDevice;
                    Matcher m = p.matcher(testStr);
                    if (m.find()) {
                        IDmoreInfo = trxnIDMoreInfoHashMap.get(item.getType() + item.getId());
                        if (IDmoreInfo != null) {
                            if (!IDmoreInfo.contains(m.group()))
                                IDmoreInfo = IDmoreInfo + m.group() + "..";
                        } else
                            IDmoreInfo = m.group() + "..";
                        trxnIDMoreInfoHashMap.put(item.getType() + item.getId(), IDmoreInfo);
                    }
                }
            }//end of ARRAY LIST FILTERING loop
        } else { //query longer than one character; highlight indices are reset first
            for (Transaction item : filteredArrayList) {
                item.setNoteEndIndex(0);
                item.setNoteStartIndex(0);
                item.setAccountStartIndex(0);
                item.setAccountEndIndex(0);
                item.setAmountStartIndex(0);
                item.setAmountEndIndex(0);
                item.setBankEndIndex(0);
                item.setBankStartIndex(0);
            }
            // Keyword, field and message checks use only this first token, while the phrase and
            // amount checks use the whole query.
            String token = tokens.nextToken();

            // Same checks as the one-character branch. Example: for loans given the phrase test on
            // the whole query adds state 1 transfers, and the loop after this pass keeps only
            // those with given in one of its fields.
            for (Transaction item : filteredArrayList) { //[FILTRATION loop]
                //-----NOTE------------------------------------------------
                boolean added = false;
                String noteFormatted = item.getNote().toLowerCase(Locale.getDefault());

                //-----AMOUNT-----------------------------------------------
                float amount = item.getAmount();


                String amountFormatted = Utils.getAmountFormatted(context, amount, Utils.getConfiguredCurrency(context));

                String amountZeroDec = "" + Math.abs(amount);

                String IDmoreInfo = "";
                //-----TRANSACTION-----------------------------------------------
                String bank = "" + item.getBankName().toLowerCase(Locale.getDefault());
                String currencyName = "" + item.getCurrency().toLowerCase(Locale.getDefault());
                String msgBody = "" + item.getMerchantDetails().toLowerCase(Locale.getDefault());

                String peerDevice = item.getPeerDevice(); // device name follows the ';'
                if (peerDevice.contains(";"))
                    peerDevice = peerDevice.split(";")[1];

                if (item.getType().equalsIgnoreCase("EXPENSE") || item.getType().equalsIgnoreCase("WALLET EXPENSE")) {
                    if (("reimbursements pending".contains(query) || "reimbursementspending".contains(query) || "reimbursement pending".contains(query)
                            || "reimbursementpending".contains(query)) && item.getReimbursable() == 1) { //identified as pending
                        transactionArrayList.add(item);
                        added = true;
                    } else if (("reimbursements received".contains(query) || "reimbursementsreceived".contains(query) || "reimbursement received".contains(query) || "reimbursementreceived".contains(query))
                            && item.getReimbursable() == 2) { //identified as RECEIVED
                        transactionArrayList.add(item);
                        added = true;
                    } else if (("reimbursements".contains(token) || "refunds".contains(token) || "cashback".contains(token))
                            && (item.getReimbursable() != 0 || item.getMappedTrxnID() != -1)) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                } else if (item.getType().equalsIgnoreCase("TRANSFER")) { //Can include LOAN GIVEN type
                    if (("loans given".contains(query) || "loansgiven".contains(query) || "loan given".contains(query) || "loangiven".contains(query))
                            && item.getReimbursable() == 1) { //identified as pending
                        transactionArrayList.add(item);
                        added = true;
                    } else if (("loans settled".contains(query) || "loanssettled".contains(query) || "loan settled".contains(query) || "loansettled".contains(query))
                            && item.getReimbursable() == 2) { //identified as RECEIVED
                        transactionArrayList.add(item);
                        added = true;
                    } else if ("loans".contains(token) && item.getReimbursable() != 0) { // registered as loan
                        transactionArrayList.add(item);
                        added = true;
                    } else if ("transfers".contains(token)) { //all transfers
                        transactionArrayList.add(item);
                        added = true;
                    }
                } else {//FOR TYPE: CASH TRANSFER, REFUND etc
                    if ("cashbacks".contains(token) && item.getType().equalsIgnoreCase("CASHBACK")) {
                        transactionArrayList.add(item);
                        added = true;
                    } else if ("refunds".contains(token) && item.getType().equalsIgnoreCase("REFUND")) {
                        transactionArrayList.add(item);
                        added = true;
                    } else if ("income".contains(token) && (item.getType().equalsIgnoreCase("INCOME") || item.getType().equalsIgnoreCase("Cash Transfer Income"))) {
                        transactionArrayList.add(item);
                        added = true;
                    } else if (item.getCategory().equalsIgnoreCase("TRANSFER") == false && item.getCategory().toLowerCase(Locale.getDefault()).contains(token)) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }

                //---SYNCED------
                if ("synced".contains(token) && shouldShowAnySyncedEntry(item) && !added) {
                    transactionArrayList.add(item);
                    added = true;
                }
                //---CATEGORY---------------------------------------------
                if (item.getCategory().toLowerCase(Locale.getDefault()).contains(token) && !added) {
                    transactionArrayList.add(item);
                    added = true;
                }
                //---CURRENCY-----------------------------------------------
                if (currencyName.contains(token) && !added) {
                    transactionArrayList.add(item);
                    added = true;
                }
                //NOTE
                if (noteFormatted.contains(token)) {//this block must work irrespective of (added=true/false)
                    int start = noteFormatted.indexOf(token) + 1;
                    int end = token.length() + start + 1;
                    item.setNoteStartIndex(start);
                    item.setNoteEndIndex(end);
                    if (!added) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }
                //AMOUNT
                if (amountFormatted.startsWith(query) || amountZeroDec.startsWith(query)) {
                    int indexOf = amountFormatted.indexOf(token);
                    int start = indexOf == 0 ? 1 : indexOf + 2;
                    int end = token.length() + start + 2 - (indexOf == 0 ? amountFormatted.split(",").length - 1 : 0);
                    item.setAmountStartIndex(start);
                    item.setAmountEndIndex(end);
                    if (!added) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }

                //ACCOUNT
                if (item.getAccount().contains(token)) {//this block must work irrespective of (added=true/false)
                    int start = item.getAccount().indexOf(token) + 1;
                    int end = token.length() + start + 1;
                    item.setAccountStartIndex(start);
                    item.setAccountEndIndex(end);
                    if (!added) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }
                //BANK
                if (bank.contains(token)) {//this block must work irrespective of (added=true/false)
                    int start = bank.indexOf(token) + 1;
                    int end = token.length() + start + 1;
                    item.setBankStartIndex(start);
                    item.setBankEndIndex(end);
                    if (!added) {
                        transactionArrayList.add(item);
                        added = true;
                    }
                }

                //---------------PNR AND ORDERID FILTER ---------------------------------
                if (!item.getNote().contains(" - ") && !item.getNote().contains(" (")) { //if item is not merchant
                    if (item.getPnr().contains(token)) {
                        if (!added) {
                            transactionArrayList.add(item);
                            added = true;
                        }
                    }

                    if (item.getOrderId().contains(token)) {
                        if (!added) {
                            transactionArrayList.add(item);
                            added = true;
                        }

                    }
                }


                if ((!added && msgBody.contains(token))) { //message body
                    transactionArrayList.add(item);
                    added = true;
                    Pattern p = Pattern.compile("[#_\\-@a-z0-9]*" + Pattern.quote(token) + "\\w*");
                    String testStr = msgBody;
                    Matcher m = p.matcher(testStr);
                    if (m.find()) {
                        IDmoreInfo = trxnIDMoreInfoHashMap.get(item.getType() + item.getId());
                        if (IDmoreInfo != null) {
                            if (!IDmoreInfo.contains(m.group()))
                                IDmoreInfo = IDmoreInfo + m.group() + "..";
                        } else
                            IDmoreInfo = m.group() + "..";
                        trxnIDMoreInfoHashMap.put(item.getType() + item.getId(), IDmoreInfo);
                    }
                }

                //--checking for any Device name associated txns
                if (!added && peerDevice.contains(token)) {
                    transactionArrayList.add(item);
                    added = true;
                    Pattern p = Pattern.compile("[^;]*" + Pattern.quote(token) + "[^;]*");
                    String testStr = peerDevice;
                    Matcher m = p.matcher(testStr);
                    if (m.find()) {
                        IDmoreInfo = trxnIDMoreInfoHashMap.get(item.getType() + item.getId());
                        if (IDmoreInfo != null) {
                            if (!IDmoreInfo.contains(m.group()))
                                IDmoreInfo = IDmoreInfo + m.group() + "..";
                        } else
                            IDmoreInfo = m.group() + "..";
                        trxnIDMoreInfoHashMap.put(item.getType() + item.getId(), IDmoreInfo);
                    }
                }
            }//end of ARRAY LIST FILTERING loop

            //NOW FILTER THE FILTERED ONE WITH OTHER TOKENS

            while (tokens.hasMoreTokens()) {

                String nextToken = tokens.nextToken();
                // Highlight indices are not touched here, so rows highlight only what the first
                // token matched.
                for (int i = 0; i < transactionArrayList.size(); i++) {
                    Transaction item = transactionArrayList.get(i);
                    // As in the first pass, fields are lower-cased before comparing; unlike it,
                    // the amount matches by substring rather than prefix.
                    boolean found = false;
                    //NOTE
                    if (item.getNote().toLowerCase(Locale.getDefault()).contains(nextToken)) {
                        found = true;
                    }
                    //CATEGORY
                    if (item.getCategory().toLowerCase(Locale.getDefault()).contains(nextToken)) {
                        found = true;
                    }
                    //AMOUNT
                    String amt0Dec = "" + Math.abs(item.getAmount());
                    if (amt0Dec.contains(nextToken)) {
                        found = true;
                    }

                    //BANKNAME
                    if (item.getBankName().toLowerCase(Locale.getDefault()).contains(nextToken)) {
                        found = true;
                    }
                    //ACCOUNT NUMBER
                    if (item.getAccount().contains(nextToken)) {
                        found = true;
                    }
                    //CURRENCY NAME
                    if (item.getCurrency().toLowerCase(Locale.getDefault()).contains(nextToken)) {
                        found = true;
                    }

                    //--checking for "synced" query
                    if ("synced".contains(nextToken) && shouldShowAnySyncedEntry(item)) {
                        // Both the peer device and the shared sync owner count for "synced", as
                        // in the first pass.
                        found = true;
                    }
                    //--MERCHANT DETAILS, only checked when nothing else matched
                    if (!found && item.getMerchantDetails().toLowerCase(Locale.getDefault()).contains(nextToken)) {
                        found = true;

                        Pattern p = Pattern.compile("[#_\\-@a-z0-9]*" + Pattern.quote(nextToken) + "\\w*");
                        String testStr = item.getMerchantDetails().toLowerCase();
                        Matcher m = p.matcher(testStr);
                        while (m.find()) {
                            String IDmoreInfo = trxnIDMoreInfoHashMap.get(item.getType() + item.getId());
                            if (IDmoreInfo != null) {
                                if (!IDmoreInfo.contains(m.group())) {
                                    trxnIDMoreInfoHashMap.put(item.getType() + item.getId(), IDmoreInfo + m.group() + "..");
                                    break;
                                }
                            }
                        }
                    }


                    if (found == false) {
                        // Removal shifts later items left, so i steps back to check the same index
                        // again.
                        transactionArrayList.remove(i);
                        i--;
                    }
                }

            }

        }//end of else PART [when query has more than one character]

        // With no result a placeholder carries the message: a query that parses as a number gets
        // the amount-or-account text, anything else, including an empty query over an empty source
        // list, gets the tag-or-bank text. Example: 12.5 is numeric, 12 34 is not.
        if (transactionArrayList.size() == 0) {
            Transaction item = new Transaction();
            try {
                Double.parseDouble(query);
                item.setNote("There is no matching transaction with this amount or account");

            } catch (NumberFormatException e) {
                item.setNote("There is no matching transaction with this tag name or bank name");
            }
            transactionArrayList.add(item);
        }

        // Redraws the whole list, since membership, highlight indices and extra info may all have
        // changed.
        notifyDataSetChanged();
    }

    /**
     * *************************VIEW HOLDER INNER CLASS*****************************************
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per inflated row, and the binder reaches them through the
         * static getters below.
         */
        private TextView qs_expense_name;
        private TextView qs_expense_Date;
        private TextView qs_expense_amount;
        private TextView qs_expense_account;
        private ImageView qs_categoryImage;
        private TextView qs_expense_bank;
        private TextView qs_moreInfo;
        private TextView peerDeviceInfo;
        private RelativeLayout relLay;
        private TextView reimbursableIcon;
        private ImageView qs_img_attach_icon;
        private ImageView qs_firebase_sync_icon;
        private TextView marginTV;

        public ViewHolder(View view) {
            super(view);
            qs_expense_name = (TextView) view.findViewById(R.id.qs_expense_name);
            qs_expense_Date = (TextView) view.findViewById(R.id.qs_expense_Date);
            qs_expense_amount = (TextView) view.findViewById(R.id.qs_expense_amount);
            qs_expense_account = (TextView) view.findViewById(R.id.qs_expense_account);
            qs_categoryImage = (ImageView) view.findViewById(R.id.qos_categoryImage);
            qs_expense_bank = (TextView) view.findViewById(R.id.qs_expense_bank);
            qs_moreInfo = (TextView) view.findViewById(R.id.qs_moreInfo);
            peerDeviceInfo = (TextView) view.findViewById(R.id.peerDeviceInfo);
            // Receives the background and the click listener in onBindViewHolder().
            relLay = (RelativeLayout) view.findViewById(R.id.qs_rel_lay);
            // A text view rather than an image, because it shows the letters L, R or NC.
            reimbursableIcon = (TextView) view.findViewById(R.id.reimburseIcon);
            qs_img_attach_icon = (ImageView) view.findViewById(R.id.qs_img_attach_icon);
            qs_firebase_sync_icon = (ImageView) view.findViewById(R.id.qs_firebase_sync_icon);
            // Shown or hidden depending on whether the row's category is one of the defaults.
            marginTV = (TextView) view.findViewById(R.id.marginTV);
        }

        /**
         * The static getters take the holder as an argument and return the field unchecked, so a
         * view absent from the layout comes back null.
         */
        public static TextView getMarginTV(ViewHolder holder) {
            return holder.marginTV;
        }

        public static TextView getPeerDeviceInfo(ViewHolder holder) {
            return holder.peerDeviceInfo;
        }

        public static ImageView getCategoryImage(ViewHolder holder) {
            return holder.qs_categoryImage;
        }

        public static TextView getExpenseDate(ViewHolder holder) {
            return holder.qs_expense_Date;
        }

        public static TextView getExpenseAccount(ViewHolder holder) {
            return holder.qs_expense_account;
        }

        public static TextView getExpenseAmount(ViewHolder holder) {
            return holder.qs_expense_amount;
        }

        public static TextView getExpenseBank(ViewHolder holder) {
            return holder.qs_expense_bank;
        }

        public static TextView getExpenseName(ViewHolder holder) {
            return holder.qs_expense_name;
        }

        public static ImageView getFirebaseSyncIcon(ViewHolder holder) {
            return holder.qs_firebase_sync_icon;
        }

        public static ImageView getAttachIcon(ViewHolder holder) {
            return holder.qs_img_attach_icon;
        }

        public static TextView getMoreInfo(ViewHolder holder) {
            return holder.qs_moreInfo;
        }

        /**
         * Returns the badge view that shows L, R or NC.
         */
        public static TextView getReimbursableIcon(ViewHolder holder) {
            return holder.reimbursableIcon;
        }

        /**
         * Row container that carries the background and the click handling.
         */
        public static RelativeLayout getRelativeLayout(ViewHolder holder) {
            return holder.relLay;
        }
    }
}
