/*
 * Shows a list of transfer and income records in a RecyclerView and filters it by a typed search
 * query. The constructor keeps the passed list as the displayed list and copies its records into a
 * second list that serves as the full source. filter() clears and rebuilds the displayed list from
 * that copy, writes highlight offsets onto each matching record, and stores search snippets in a
 * map keyed by record type plus id; it returns the summed currency-neutral amount of the matches.
 * onBindViewHolder then reads those offsets and snippets back to bold the matched text. Both
 * methods also read live flags, times and selection state from the hosting
 * TransactionListActivity, which they reach through the long-click listener when it is one of the
 * two list fragments.
 */
package com.dalsaro.adapter;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.fragments.IncomeListFragment;
import com.dalsaro.fragments.TransfersListFragment;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransferAdapter extends RecyclerView.Adapter<TransferAdapter.ViewHolder> {
    /**
     * The list the rows are drawn from. It is the same list object the caller passed in, so
     * filter() clearing and refilling it also changes the caller's list.
     */
    public ArrayList<Transfers> transfersArrayList;
    /**
     * Copy of the records passed to the constructor. Every filter pass reads from this copy, and
     * nothing below adds to it or removes from it. The records inside are still the shared
     * objects, and their highlight offsets are overwritten on each pass.
     */
    public ArrayList<Transfers> filteredArrayList;
    /**
     * Maps type + id to the snippet text shown under a row, such as "..acme@pay..". It is emptied
     * at the start of each filter() call and read by onBindViewHolder.
     */
    private HashMap<String, String> trxnIDMoreInfoHashMap;
    private LayoutInflater layoutInflater;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;
    private OnItemLongClickListener onItemLongClickListener;
    private Calendar currentDate;
    private String defCurrency, defCurrencySymbol;
    private Context context;
    private boolean pixelateAmount;
    /**
     * Set once in the constructor to 00:00:00.001 on the day before construction. formatDate
     * treats any time after it, other than today, as "Yesterday".
     */
    private Calendar dayRolledCalendar = Calendar.getInstance();
    /**
     * Set once in the constructor to 00:00:00.001 six days before the day of construction.
     */
    private Calendar weekRolledCalendar = Calendar.getInstance();
    private boolean isExpenseNotification = false;
    private boolean transferNotificationHighlight = false;
    /**
     * startTime of -1 means the notification window has not yet been read from the host activity.
     * It is copied once, together with endTime, on the first bind that sees notification mode and
     * is kept after that.
     */
    private long startTime = -1, endTime = 0;
    /**
     * When true, every matched row counts toward the filter total. When false, only rows that are
     * not cancelled and have reimbursable 0 count. The tests read as (!cancelled && reimbursable
     * == 0) || reimbursableFlag, because && binds tighter than ||.
     */
    private boolean reimbursableFlag = false;

    /**
     * Stores the callbacks, copies the records into the full source list, fixes the two calendar
     * bounds for the day of construction, and reads the configured currency and the privacy-blur
     * preference. None of these values is reread later, so a change to the preference only applies
     * to a newly built adapter.
     */
    public TransferAdapter(ArrayList<Transfers> expenses, Context context, OnItemClickListener.OnItemClickCallback onItemClickCallback, OnItemLongClickListener onItemLongClickListener) {
        this.transfersArrayList = expenses; // expenses added via constructor
        this.filteredArrayList = new ArrayList<>();
        this.filteredArrayList.addAll(expenses);
        this.layoutInflater = LayoutInflater.from(context);
        this.trxnIDMoreInfoHashMap = new HashMap<>();
        this.onItemClickCallback = onItemClickCallback;
        // Example: built at 15:30 on some day, this calendar ends up at 00:00:00.001 of the
        // previous day. Zeroing the fields must happen before the day is subtracted so that the
        // result is a day boundary.
        dayRolledCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dayRolledCalendar.set(Calendar.MINUTE, 0);
        dayRolledCalendar.set(Calendar.SECOND, 0);
        dayRolledCalendar.set(Calendar.MILLISECOND, 1);
        dayRolledCalendar.add(Calendar.DAY_OF_YEAR, -1);
        weekRolledCalendar.set(Calendar.HOUR_OF_DAY, 0);
        weekRolledCalendar.set(Calendar.MINUTE, 0);
        weekRolledCalendar.set(Calendar.SECOND, 0);
        weekRolledCalendar.set(Calendar.MILLISECOND, 1);
        weekRolledCalendar.add(Calendar.DAY_OF_YEAR, -6);
        this.onItemLongClickListener = onItemLongClickListener;
        currentDate = Calendar.getInstance();
        this.context = context;
        defCurrency = Utils.getConfiguredCurrency(context);
        defCurrencySymbol = Utils.getCurrencySymbol(defCurrency);
        // Privacy blur comes from the "userBudget" preferences and defaults to off when the key is
        // absent.
        SharedPreferences sharedPref = context.getSharedPreferences(
                "userBudget", Context.MODE_PRIVATE);
        pixelateAmount = sharedPref.getBoolean("privacyBlurEnabled", false);
    }

    /**
     * Looks up the row views of row_all_expenses once per holder, so that binding only sets their
     * content. The bank icon's alpha is fixed here rather than on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mExpenseName, mExpenseMoreInfo;
        private TextView mExpenseDate, mExpenseAccount;
        private TextView mExpenseAmount, unseen_icon, reimbursableIcon, peerDeviceInfo;
        private ImageView categoryImage, bank_icon_holder;
        private RelativeLayout relLay;
        private ImageView img_attach_icon;
        private CheckBox selectCheckbox;

        public ViewHolder(View view) {
            super(view);
            mExpenseName = view.findViewById(R.id.AllExpenseName);
            mExpenseMoreInfo = view.findViewById(R.id.AllExpenseMoreInfo);
            mExpenseDate = view.findViewById(R.id.AllcategoryExpenseDate);
            mExpenseAmount = view.findViewById(R.id.AllExpenseAmount);
            mExpenseAccount = view.findViewById(R.id.AllExpenseAccount);
            categoryImage = view.findViewById(R.id.categoryImage);
            relLay = view.findViewById(R.id.all_expense_view_container);
            bank_icon_holder = view.findViewById(R.id.bank_icon_holder);
            bank_icon_holder.setAlpha(0.9f);
            unseen_icon = view.findViewById(R.id.unseen);
            peerDeviceInfo = view.findViewById(R.id.peerDeviceInfo);
            reimbursableIcon = view.findViewById(R.id.reimburseIcon);
            selectCheckbox = view.findViewById(R.id.selectCheckbox);
            img_attach_icon = view.findViewById(R.id.img_attach_icon);
        }
    }

    /**
     * Builds the date label for a row. Times later than now get the weekday plus a date. Today
     * gets "Today, hh:mm AM/PM". Times after yesterday's start get "Yesterday, ...". Anything
     * older gets the same weekday-and-date form as the future case. When the record's year equals
     * the current year, only the part of getDate() before its first dash is kept and the month
     * name from Utils.getMonth is appended. Otherwise the whole getDate() string is shown.
     */
    private String formatDate(Transfers expense) {
        long timeinMillis = expense.getTimeInMillis();
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeInMillis(timeinMillis);
        Date date = new Date(timeinMillis);
        // Uses a 12-hour clock with an AM/PM marker in the default locale.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        Calendar calendar = Calendar.getInstance();

        // A future timestamp is caught first, so a future time is never labelled Today or
        // Yesterday.
        if (rightNow.after(calendar)) {
            // currentDate was captured at construction, so this compares against the year at that
            // moment.
            int year = currentDate.get(Calendar.YEAR);
            if (year != expense.getYear())
                return Utils.getWeekdayShort(expense.getTimeInMillis()) + ", " + expense.getDate();
            else
                return Utils.getWeekdayShort(expense.getTimeInMillis()) + ", " + expense.getDate().split("-")[0] + "-" + Utils.getMonth(expense.getMonth());
        }

        // This test must come before the yesterday test, because today's times also fall after
        // dayRolledCalendar and would otherwise be labelled Yesterday.
        if (DateUtils.isToday(timeinMillis)) {
            return "Today, " + timeFormat.format(date);
        } else if (rightNow.after(dayRolledCalendar)) {
            return "Yesterday, " + timeFormat.format(date);
        } else {
            int year = currentDate.get(Calendar.YEAR);
            if (year != expense.getYear())
                return Utils.getWeekdayShort(expense.getTimeInMillis()) + ", " + expense.getDate();
            else
                return Utils.getWeekdayShort(expense.getTimeInMillis()) + ", " + expense.getDate().split("-")[0] + "-" + Utils.getMonth(expense.getMonth());
        }
    }

    /**
     * Rebuilds the displayed list for a query and returns the total of getCurrencyNeutralAmount
     * over the counted matches. The query is lowercased and trimmed, and then split on spaces. The
     * first token, and in places the whole line, picks rows from the full copy and sets their
     * highlight offsets. Each further token then removes rows that do not contain it. The total is
     * a long, so each float added is cut to a whole number after the addition: adding 10.7 and
     * then 5.6 gives 10 and then 15.
     */
    public long filter(String newQuery) {
        String query = newQuery.toLowerCase(Locale.getDefault());
        long filteredAmount = 0;

        // Reads the loan-counting checkbox from the host activity. The fragment's activity must be
        // a TransactionListActivity or the cast throws. With any other listener type the flag
        // keeps its previous value.
        if (onItemLongClickListener instanceof TransfersListFragment)
            reimbursableFlag = ((TransactionListActivity) ((TransfersListFragment) onItemLongClickListener).getActivity()).checkBoxReimburseFlag;
        else if (onItemLongClickListener instanceof IncomeListFragment)
            reimbursableFlag = ((TransactionListActivity) ((IncomeListFragment) onItemLongClickListener).getActivity()).checkBoxReimburseFlag;

        // Clearing first means rows never pile up across calls. The snippet map is reset for the
        // same reason.
        transfersArrayList.clear();
        trxnIDMoreInfoHashMap.clear();
        String thisLine = query.trim();
        StringTokenizer st = new StringTokenizer(thisLine, " ");

        // Empty or blank query: every record is shown again and all highlight offsets are zeroed.
        // The total counts only rows that are not cancelled and have no loan status, unless
        // reimbursableFlag is set.
        if (thisLine.length() == 0) { // if filter string is empty
            for (Transfers expense : filteredArrayList) {
                expense.setNoteEndIndex(0);
                expense.setNoteStartIndex(0);
                expense.setAccountStartIndex(0);
                expense.setAccountEndIndex(0);
                expense.setAmountEndIndex(0);
                expense.setAmountStartIndex(0);
                if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                    filteredAmount += expense.getCurrencyNeutralAmount();
            }
            this.transfersArrayList.addAll(filteredArrayList);
        } else { // if filter string is not empty
            // Non-empty query: offsets are zeroed here before matching, so highlights from an
            // earlier query do not linger on records that no longer match.
            for (Transfers expense : filteredArrayList) {
                expense.setNoteEndIndex(0);
                expense.setNoteStartIndex(0);
                expense.setAccountStartIndex(0);
                expense.setAccountEndIndex(0);
                expense.setAmountEndIndex(0);
                expense.setAmountStartIndex(0);
            }
        }

        // First-token pass over every record. addFlag keeps a record from being added twice within
        // one pass. The note, amount and account offsets are still set whenever those fields
        // match, even if an earlier check already added the record.
        if (thisLine.length() >= 1) { // if filter string is not empty
            // The query is non-blank and trimmed here, so at least one token exists and
            // nextToken() cannot fail.
            String subStringToHighlight = st.nextToken(); // first token
            for (Transfers expense : filteredArrayList) {
                boolean addFlag = false;
                String fNote = expense.getNote().toLowerCase(Locale.getDefault());
                float orignAmount = expense.getAmount();
                String oAmnt = Utils.getAmountFormatted(context, orignAmount, expense.getCurrency());
                String fCurrency = expense.getCurrency().toLowerCase(Locale.getDefault());
                String fMerchantDetails = expense.getMerchantDetails().toLowerCase(Locale.getDefault());
                String peerDevice = expense.getPeerDevice();
                // A peer-device value containing "_" is treated as ";"-separated, and only its
                // second piece is searched. Such a value must contain a ";", or index 1 does not
                // exist and an exception is thrown.
                if (peerDevice.contains("_")) {
                    String[] parsedArray = peerDevice.split(";");
                    peerDevice = parsedArray[1];
                }
                // The raw float text, such as "1500.0", so that the amount can also match
                // unformatted digits.
                String fAmount = orignAmount + "";

                // For Splitting it and calculate total
                if (("loans given".contains(thisLine) || "loansgiven".contains(thisLine) || "loan given".contains(thisLine) || "loangiven".contains(thisLine)) && expense.getReimbursable() == 1) {
                    // The loan tests check whether the whole query is a substring of a phrase, so
                    // any prefix such as "lo" or "loan g" qualifies. For example, "loan" with
                    // reimbursable 1 takes the first branch. The same query with reimbursable 2
                    // takes the second branch, and any other non-zero value falls to the "loans"
                    // test. Loan rows are always added to the total here, without the cancelled
                    // check.
                    this.transfersArrayList.add(expense);
                    filteredAmount += expense.getCurrencyNeutralAmount();
                    addFlag = true;
                } else if (("loans settled".contains(thisLine) || "loanssettled".contains(thisLine) || "loan settled".contains(thisLine) || "loansettled".contains(thisLine)) && expense.getReimbursable() == 2) {
                    this.transfersArrayList.add(expense);
                    filteredAmount += expense.getCurrencyNeutralAmount();
                    addFlag = true;
                } else if ("loans".contains(subStringToHighlight) && expense.getReimbursable() != 0) {
                    this.transfersArrayList.add(expense);
                    filteredAmount += expense.getCurrencyNeutralAmount();
                    addFlag = true;
                } else if ("synced".contains(subStringToHighlight) && !expense.getPeerDevice().isEmpty()) {
                    this.transfersArrayList.add(expense);
                    if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                        filteredAmount += expense.getCurrencyNeutralAmount();
                    addFlag = true;
                }
                // Note offsets are stored one-based: start is the match index + 1, and end is
                // start + token length + 1. Example: note "grocery store" with token "store" has
                // index 8, so start is 9 and end is 15.
                if (fNote.contains(subStringToHighlight)) {
                    int noteStartIndex = fNote.indexOf(subStringToHighlight) + 1;
                    int noteEndIndex = noteStartIndex + subStringToHighlight.length() + 1;
                    expense.setNoteStartIndex(noteStartIndex);
                    expense.setNoteEndIndex(noteEndIndex);
                    // to avoid duplicates, add only if it is not already added.
                    if (!addFlag) {
                        this.transfersArrayList.add(expense);
                        if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                            filteredAmount += expense.getCurrencyNeutralAmount();
                        addFlag = true;
                    }
                }
                // Matches the currency code, for example token "us" against "usd". No offsets are
                // set for this match.
                if (fCurrency.contains(subStringToHighlight) && !addFlag) {
                    this.transfersArrayList.add(expense);
                    if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                        filteredAmount += expense.getCurrencyNeutralAmount();
                    addFlag = true;
                }

                // Tests whether the formatted or raw amount starts with the whole query line.
                // Start is 1 when the token is at index 0, and index + 2 otherwise. When the index
                // is 0, end is start + token length + 2 minus the number of commas. Example: if
                // the formatted amount is "1,500.00" and the token is "1,5", start is 1 and end is
                // 5. If only the raw text matches, indexOf gives -1 and start also becomes 1.
                if (oAmnt.startsWith(thisLine) || fAmount.startsWith(thisLine)) {
                    int indexOf = oAmnt.indexOf(subStringToHighlight);
                    int amtStartIndex = indexOf == 0 ? 1 : indexOf + 2;
                    int amtEndIndex = amtStartIndex + subStringToHighlight.length() + 2 - (indexOf == 0 ? oAmnt.split(",").length - 1 : 0);
                    expense.setAmountStartIndex(amtStartIndex);
                    expense.setAmountEndIndex(amtEndIndex);
                    if (!addFlag) {
                        this.transfersArrayList.add(expense);
                        if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                            filteredAmount += expense.getCurrencyNeutralAmount();
                        addFlag = true;
                    }
                }

                // The bank name is matched against the whole query line, not the first token.
                if (expense.getBankName().toLowerCase(Locale.getDefault()).contains(thisLine) && !addFlag) {
                    this.transfersArrayList.add(expense);
                    if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                        filteredAmount += expense.getCurrencyNeutralAmount();
                    addFlag = true;
                }

                // The test uses the lowercased account and the whole line, but the offset comes
                // from indexOf of the first token in the original-case account. Example: account
                // "4821" and query "21" give start 3 and end 6.
                if (expense.getAccount().toLowerCase(Locale.getDefault()).contains(thisLine)) {
                    int accountStartIndex = expense.getAccount().indexOf(subStringToHighlight) + 1;
                    int accountEndIndex = accountStartIndex + subStringToHighlight.length() + 1;
                    expense.setAccountStartIndex(accountStartIndex);
                    expense.setAccountEndIndex(accountEndIndex);
                    if (!addFlag) {
                        this.transfersArrayList.add(expense);
                        if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                            filteredAmount += expense.getCurrencyNeutralAmount();
                        addFlag = true;
                    }
                }

                // Merchant details are used only when nothing else matched. The regex widens the
                // token to the surrounding run of #, _, -, @, lowercase letters and digits before
                // it, plus word characters after it. Example: "paid to acme@pay" with token "pay"
                // stores "..acme@pay..".
                if (!addFlag && fMerchantDetails.contains(subStringToHighlight)) {
                    this.transfersArrayList.add(expense);
                    // Pattern.quote makes the token literal, so characters like "." or "(" in a
                    // query do not act as regex syntax.
                    Pattern p = Pattern.compile("[#_\\-@a-z0-9]*" + Pattern.quote(subStringToHighlight) + "\\w*");
                    Matcher m = p.matcher(fMerchantDetails);
                    if (m.find()) {
                        String moreInfoString = expense.getType() + expense.getId();
                        trxnIDMoreInfoHashMap.put(moreInfoString, ".." + m.group() + "..");
                    }
                    if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                        filteredAmount += expense.getCurrencyNeutralAmount();
                    addFlag = true;
                }

                // The peer-device match takes the whole ";"-free stretch around the token. It
                // starts a snippet for the row, or appends to an existing one if that text is not
                // already in it, and ends each piece with "..".
                if (!addFlag && peerDevice.contains(subStringToHighlight)) {
                    this.transfersArrayList.add(expense);
                    Pattern p = Pattern.compile("[^;]*" + Pattern.quote(subStringToHighlight) + "[^;]*");
                    Matcher m = p.matcher(peerDevice);
                    if (m.find()) {
                        String moreInfoString = trxnIDMoreInfoHashMap.get(expense.getType() + expense.getId());
                        if (moreInfoString == null) {
                            moreInfoString = m.group();
                            moreInfoString += "..";
                            trxnIDMoreInfoHashMap.put(expense.getType() + expense.getId(), moreInfoString);
                        } else if (!moreInfoString.contains(m.group())) {
                            moreInfoString += m.group();
                            moreInfoString += "..";
                            trxnIDMoreInfoHashMap.put(expense.getType() + expense.getId(), moreInfoString);
                        }
                    }
                    if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                        filteredAmount += expense.getCurrencyNeutralAmount();
                    addFlag = true;
                }
            }
            // Each further token filters the rows kept so far. The total is reset for every token,
            // so the returned sum covers only the rows left after the last token. A row stays if
            // the token appears in its note, raw amount, bank, peer device, account or currency,
            // or if the token is part of "synced" and the row has a peer device. Otherwise the
            // merchant and loan fallbacks below decide.
            while (st.hasMoreTokens()) { // narrows the results by each further token
                filteredAmount = 0L;
                String anotherToken = st.nextToken();
                // size() is read again on every loop, because removals shrink the list during the
                // loop.
                for (int i = 0; i < transfersArrayList.size(); i++) {
                    Transfers expense = transfersArrayList.get(i);
                    if (!expense.getNote().toLowerCase(Locale.getDefault()).contains(anotherToken)
                            && !("" + expense.getAmount()).contains(anotherToken)
                            && !expense.getBankName().toLowerCase(Locale.getDefault()).contains(anotherToken)
                            && !expense.getPeerDevice().toLowerCase(Locale.getDefault()).contains(anotherToken)
                            && !expense.getAccount().toLowerCase(Locale.getDefault()).contains(anotherToken)
                            && !expense.getCurrency().toLowerCase(Locale.getDefault()).contains(anotherToken)
                            && !("synced".contains(anotherToken) && !expense.getPeerDevice().isEmpty())) {
                        // A match that only hits merchant details keeps the row. The first widened
                        // match not already in the row's snippet is appended, and then the scan
                        // stops. A row without a snippet entry gets nothing appended, because
                        // continue just moves on to the next match.
                        if (expense.getMerchantDetails().toLowerCase(Locale.getDefault()).contains(anotherToken)) {
                            if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                                filteredAmount += expense.getCurrencyNeutralAmount();
                            Pattern p = Pattern.compile("[#_\\-@a-z0-9]*" + Pattern.quote(anotherToken) + "\\w*");
                            Matcher m = p.matcher(expense.getMerchantDetails().toLowerCase());
                            while (m.find()) {
                                System.out.println(m.group());
                                String moreInfoString = trxnIDMoreInfoHashMap.get(expense.getType() + expense.getId());
                                if (moreInfoString == null)
                                    continue;
                                if (!moreInfoString.contains(m.group())) {
                                    moreInfoString += m.group();
                                    moreInfoString += "..";
                                    trxnIDMoreInfoHashMap.put(expense.getType() + expense.getId(), moreInfoString);
                                    break;
                                }
                            }
                        } else if ((("loans given".contains(thisLine) || "loansgiven".contains(thisLine) || "loan given".contains(thisLine) || "loangiven".contains(thisLine)) && expense.getReimbursable() == 1)) {
                            filteredAmount += expense.getCurrencyNeutralAmount();
                        } else if ((("loans settled".contains(thisLine) || "loanssettled".contains(thisLine) || "loan settled".contains(thisLine) || "loansettled".contains(thisLine)) && expense.getReimbursable() == 2)) {
                            filteredAmount += expense.getCurrencyNeutralAmount();
                        } else if ("loans".contains(anotherToken) && expense.getReimbursable() != 0) {
                            filteredAmount += expense.getCurrencyNeutralAmount();
                        } else {
                            // remove(i) shifts the next row into slot i, so i is stepped back to
                            // avoid skipping it.
                            this.transfersArrayList.remove(i);
                            i--;
                            continue;
                        }
                    } else {
                        if (!expense.isCancelled() && expense.getReimbursable() == 0 || reimbursableFlag)
                            filteredAmount += expense.getCurrencyNeutralAmount();
                    }
                }
            }
        }
        // The displayed list may have changed in any way, so every row is refreshed.
        notifyDataSetChanged();
        return filteredAmount;
    }

    @Override
    public int getItemCount() {
        // Counts only the rows the current filter keeps.
        return transfersArrayList.size();
    }

    /**
     * Fills one row, but only when the host activity's selected tab is not 0. Any exception during
     * binding is caught, printed and reported to the server with its message, so one bad record
     * does not crash the list.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            int tabLaySelectPos = 0;
            if (onItemLongClickListener instanceof TransfersListFragment)
                tabLaySelectPos = ((TransactionListActivity) ((TransfersListFragment) onItemLongClickListener).getActivity()).tabLayout.getSelectedTabPosition();
            else if (onItemLongClickListener instanceof IncomeListFragment)
                tabLaySelectPos = ((TransactionListActivity) ((IncomeListFragment) onItemLongClickListener).getActivity()).tabLayout.getSelectedTabPosition();

            // At tab position 0 this method sets nothing on the holder.
            if (tabLaySelectPos != 0) {
                final Transfers expense = transfersArrayList.get(position);

                // For the transfers fragment, a row is drawn red when notification mode is on and
                // its time lies within [startTime, endTime], both ends included, and its merchant
                // details lack the "NO SMS received" marker. This branch also refreshes
                // reimbursableFlag, which the income branch does not.
                if (onItemLongClickListener instanceof TransfersListFragment) {
                    transferNotificationHighlight = false;
                    reimbursableFlag = ((TransactionListActivity) ((TransfersListFragment) onItemLongClickListener).getActivity()).checkBoxReimburseFlag;
                    isExpenseNotification = ((TransactionListActivity) ((TransfersListFragment) onItemLongClickListener).getActivity()).isExpenseNotification;
                    if (isExpenseNotification) {
                        if (startTime == -1) {
                            startTime = ((TransactionListActivity) ((TransfersListFragment) onItemLongClickListener).getActivity()).startTime;
                            endTime = ((TransactionListActivity) ((TransfersListFragment) onItemLongClickListener).getActivity()).endTime;
                        }
                        if (expense.getTimeInMillis() >= startTime && expense.getTimeInMillis() <= endTime && !expense.getMerchantDetails().contains("NO SMS received for this transaction"))
                            transferNotificationHighlight = true;
                    }
                } else if (onItemLongClickListener instanceof IncomeListFragment) {
                    // Same notification-window test as above, for the income fragment.
                    transferNotificationHighlight = false;
                    isExpenseNotification = ((TransactionListActivity) ((IncomeListFragment) onItemLongClickListener).getActivity()).isExpenseNotification;
                    if (isExpenseNotification) {
                        if (startTime == -1) {
                            startTime = ((TransactionListActivity) ((IncomeListFragment) onItemLongClickListener).getActivity()).startTime;
                            endTime = ((TransactionListActivity) ((IncomeListFragment) onItemLongClickListener).getActivity()).endTime;
                        }
                        if (expense.getTimeInMillis() >= startTime && expense.getTimeInMillis() <= endTime && !expense.getMerchantDetails().contains("NO SMS received for this transaction"))
                            transferNotificationHighlight = true;
                    }
                }
                // Shows the search snippet built by filter() for this type + id, and hides the
                // line when there is none.
                if (trxnIDMoreInfoHashMap.containsKey(expense.getType() + expense.getId())) {
                    holder.mExpenseMoreInfo.setVisibility(View.VISIBLE);
                    holder.mExpenseMoreInfo.setText(trxnIDMoreInfoHashMap.get(expense.getType() + expense.getId()));
                } else
                    holder.mExpenseMoreInfo.setVisibility(View.GONE);
                // The checkbox is hidden by default. It appears only in bulk mode when the bulk
                // owner value is 3 for the transfers fragment or 2 for the income fragment. A
                // selected row also gets the header_border_bottom background.
                holder.selectCheckbox.setVisibility(View.GONE);
                if (onItemLongClickListener instanceof TransfersListFragment) {
                    if (((TransactionListActivity) ((TransfersListFragment) onItemLongClickListener).getActivity()).getBulkMode() && ((TransactionListActivity) ((TransfersListFragment) onItemLongClickListener).getActivity()).getBulkOwnedBy() == 3) {
                        holder.selectCheckbox.setVisibility(View.VISIBLE);
                        if (((TransactionListActivity) ((TransfersListFragment) onItemLongClickListener).getActivity()).isExpenseSelected(expense.getId(), false)) {
                            holder.selectCheckbox.setChecked(true);
                            holder.relLay.setBackground(ContextCompat.getDrawable(context, R.drawable.header_border_bottom));
                        } else
                            holder.selectCheckbox.setChecked(false);
                    }
                } else if (onItemLongClickListener instanceof IncomeListFragment) {
                    if (((TransactionListActivity) ((IncomeListFragment) onItemLongClickListener).getActivity()).getBulkMode() && ((TransactionListActivity) ((IncomeListFragment) onItemLongClickListener).getActivity()).getBulkOwnedBy() == 2) {
                        holder.selectCheckbox.setVisibility(View.VISIBLE);
                        // For income, the selection lookup is told whether the row's category is
                        // "Cash In Hand".
                        if (((TransactionListActivity) ((IncomeListFragment) onItemLongClickListener).getActivity()).isExpenseSelected(expense.getId(), expense.getCategory().equalsIgnoreCase("Cash In Hand"))) {
                            holder.selectCheckbox.setChecked(true);
                            holder.relLay.setBackground(ContextCompat.getDrawable(context, R.drawable.header_border_bottom));
                        } else
                            holder.selectCheckbox.setChecked(false);
                    }
                }

                String expenseText = expense.getNote() + " " + expense.getKhataMapping();
                String currency = Utils.getCurrencySymbol(expense.getCurrency());
                float amt = expense.getAmount();
                float neutralAmt = expense.getCurrencyNeutralAmount();
                if (transferNotificationHighlight) {
                    holder.mExpenseName.setTextColor(ContextCompat.getColor(context, R.color.red_alert));
                    holder.mExpenseAmount.setTextColor(ContextCompat.getColor(context, R.color.red_alert));
                } else {
                    holder.mExpenseName.setTextColor(ContextCompat.getColor(context, R.color.transaction_text_color));
                    // For a foreign-currency row whose symbol differs from the default and whose
                    // two amounts are both non-zero, the default-currency equivalent is appended
                    // to the name in parentheses and the amount is drawn red.
                    if (!currency.equalsIgnoreCase(defCurrencySymbol) && neutralAmt != 0 && amt != 0) {
                        expenseText += ("  (" + defCurrencySymbol + Utils.getAmountFormatted(context, neutralAmt, this.defCurrency) + ")");
                        holder.mExpenseAmount.setTextColor(ContextCompat.getColor(context, R.color.red_alert));
                    } else
                        holder.mExpenseAmount.setTextColor(ContextCompat.getColor(context, R.color.transaction_text_color));
                }
                if (pixelateAmount)
                    Utils.makeTextViewBlur(holder.mExpenseAmount, true);
                else {
                    // Without blur, all paint flags on the amount view are cleared, including any
                    // left over from an earlier bind of this recycled view.
                    Utils.makeTextViewBlur(holder.mExpenseAmount, false);
                    holder.mExpenseAmount.setPaintFlags(0);
                }
                holder.mExpenseName.setText(expenseText);

                String amountText = currency + Utils.getAmountFormatted(context, amt, expense.getCurrency());
                // Applies the amount offsets from filter(). The bold span runs from start to end -
                // 2 + the comma count of the displayed text. Example: with a one-character symbol
                // and "1,500.00", token "1,5" gives start 1, end 5 and one comma, so characters 1
                // to 3 ("1,5") are bold.
                if (expense.getAmountStartIndex() > 0) {
                    String[] splitString = amountText.split(",");
                    int size = splitString.length - 1;
                    SpannableString span = new SpannableString(amountText);
                    span.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, null, null), expense.getAmountStartIndex(), expense.getAmountEndIndex() - 2 + size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.mExpenseAmount.setText(span);
                } else
                    holder.mExpenseAmount.setText(amountText);

                // An unseen row shows its dot, which fades out over 1500 ms. When the fade ends,
                // the record is marked seen in memory, the dot is hidden, and the owning fragment
                // is asked to store the flag.
                if (!expense.isSeenByUser()) {
                    holder.unseen_icon.setVisibility(View.VISIBLE);
                    holder.unseen_icon.setAlpha(1);
                    holder.unseen_icon.animate().alpha(0).setDuration(1500).setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            expense.setIsSeenByUser(true);
                            holder.unseen_icon.setVisibility(View.INVISIBLE);
                            if (onItemLongClickListener instanceof TransfersListFragment)
                                ((TransfersListFragment) onItemLongClickListener).updateUnseenFlagInDB();
                            else if (onItemLongClickListener instanceof IncomeListFragment)
                                ((IncomeListFragment) onItemLongClickListener).updateUnseenFlagInDB();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }
                    });
                } else {
                    // In this branch the record is already seen, so the dot ends up invisible.
                    if (!expense.isSeenByUser())
                        holder.unseen_icon.setVisibility(View.VISIBLE);
                    else
                        holder.unseen_icon.setVisibility(View.INVISIBLE);
                }
                // Records carrying the "NO SMS received" marker show "Unconfirmed" in place of a
                // date.
                if (expense.getMerchantDetails().contains("NO SMS received for this transaction"))
                    holder.mExpenseDate.setText("Unconfirmed");
                else
                    holder.mExpenseDate.setText(formatDate(expense));

                // Accounts shorter than four characters are left-padded with "x" to four, so "7"
                // becomes "xxx7". An empty account stays empty.
                String accountDigits = expense.getAccount();
                if (!accountDigits.isEmpty() && accountDigits.length() < 4) {
                    if (accountDigits.length() == 3)
                        accountDigits = "x" + accountDigits;
                    else if (accountDigits.length() == 2)
                        accountDigits = "xx" + accountDigits;
                    else if (accountDigits.length() == 1)
                        accountDigits = "xxx" + accountDigits;
                }
                // The account span uses start - 1 + pad and end - 2 + pad, where pad is the number
                // of added "x" characters. Example: account "21" with query "21" gives start 1 and
                // end 4, pad 2, and a span from 2 to 4 over "21" in "xx21".
                if (expense.getAccountStartIndex() > 0) {
                    SpannableString span = new SpannableString(accountDigits);
                    ColorStateList blueColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.transaction_text_color));
                    int padLength = accountDigits.length() - expense.getAccount().length();
                    span.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, -1, blueColor, null), expense.getAccountStartIndex() - 1 + padLength, expense.getAccountEndIndex() - 2 + padLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.mExpenseAccount.setText(span);
                } else
                    holder.mExpenseAccount.setText(accountDigits);

                // Loan rows get an "L" badge: red for reimbursable 1 and green for 2. Any other
                // non-zero value shows the badge with no colour change.
                if (expense.getReimbursable() != 0) {
                    holder.reimbursableIcon.setVisibility(View.VISIBLE);
                    holder.reimbursableIcon.setText("L");
                    if (expense.getReimbursable() == 1)
                        holder.reimbursableIcon.setTextColor(ContextCompat.getColor(context, R.color.red_alert));
                    else if (expense.getReimbursable() == 2)
                        holder.reimbursableIcon.setTextColor(Color.rgb(0, 153, 76));
                } else
                    holder.reimbursableIcon.setVisibility(View.GONE);

                if (!expense.getImagePath().isEmpty())
                    holder.img_attach_icon.setVisibility(View.VISIBLE);
                else
                    holder.img_attach_icon.setVisibility(View.GONE);

                // The bank name "ACCOUNT" uses the cash icon. For other names, the resource from
                // Utils.getBankImage is tried, and the cash icon is used if setting it throws.
                if (!expense.getBankName().equalsIgnoreCase("ACCOUNT")) {
                    int res = Utils.getBankImage(expense.getBankName());
                    try {
                        holder.bank_icon_holder.setImageResource(res);
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.bank_icon_holder.setImageResource(R.drawable.ic_cat_cash);
                    }
                } else
                    holder.bank_icon_holder.setImageResource(R.drawable.ic_cat_cash);

                // The position is read at click time rather than captured at bind, because rows
                // move when the list is refiltered. NO_POSITION, meaning the row is no longer
                // bound to an item, is ignored.
                holder.relLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int adapterAbsPos = holder.getBindingAdapterPosition();
                        if (adapterAbsPos == RecyclerView.NO_POSITION)
                            return;
                        TransferAdapter.this.onItemClickCallback.onItemClicked(view, adapterAbsPos);
                    }
                });

                // The long click is always consumed by returning true, even when no position is
                // available, so no plain click follows it.
                holder.relLay.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int adapterAbsPos = holder.getBindingAdapterPosition();
                        if (adapterAbsPos == RecyclerView.NO_POSITION)
                            return true;
                        onItemLongClickListener.onItemLongClick(holder.relLay, adapterAbsPos);
                        return true;
                    }
                });

                // An "S" marks rows that have a peer device.
                if (!expense.getPeerDevice().isEmpty())
                    holder.peerDeviceInfo.setText("S");
                else
                    holder.peerDeviceInfo.setText("");

                // The icon is chosen by the upper-cased type. Unlisted types fall back to a
                // category-based icon.
                switch (expense.getType().toUpperCase()) {
                    case "TRANSFER":
                        holder.categoryImage.setImageResource(R.drawable.ic_ab_interbank);
                        break;
                    case "INCOME":
                        holder.categoryImage.setImageResource(R.drawable.ic_salary);
                        break;
                    case "PAYMENT RECEIPT":
                        holder.categoryImage.setImageResource(R.drawable.ic_transfer_in);
                        break;
                    case "WALLET RECHARGE":
                        holder.categoryImage.setImageResource(R.drawable.ic_add_account);
                        break;
                    case "WALLET TRANSFER IN":
                        holder.categoryImage.setImageResource(R.drawable.ic_transfer_in);
                        break;
                    case "CASHRCVD":
                        holder.categoryImage.setImageResource(R.drawable.ic_cat_cash);
                        break;
                    case "CASH TRANSFER INCOME":
                        holder.categoryImage.setImageResource(R.drawable.ic_cat_cash);
                        break;
                    default:
                        if (expense.getCategory().equalsIgnoreCase("Bills"))
                            holder.categoryImage.setImageResource(R.drawable.ic_cat_bills);
                        else if (expense.getCategory().equalsIgnoreCase("Cash In Hand"))
                            holder.categoryImage.setImageResource(R.drawable.ic_cat_cash);
                        else
                            holder.categoryImage.setImageResource(R.drawable.ic_cat_credit_card);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Sends the exception message to the server as a flag update.
            UpdateServerFlags upFlag = new UpdateServerFlags(context, null);
            upFlag.prepareApiRequest("Transfer Adapter Exception " + e.getMessage());
        }
    }

    /**
     * Every row uses the single row_all_expenses layout. It is inflated without attaching, so that
     * RecyclerView can add it itself.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.row_all_expenses, parent, false);
        return new ViewHolder(view);
    }
}
