/*
 * Shows a list of transactions, lets the caller narrow it with a space-separated search that also
 * totals the matched amounts, and draws each row with its amount, date, account, linked refund or
 * cashback, badges and an unseen marker. filter rebuilds the shown list from the full copy taken
 * at construction, stores highlight offsets on the Transaction objects and match snippets in a
 * map, and onBindViewHolder reads both back when rows are drawn. Whether a transfer row gets the
 * khata icon comes from a database lookup on one background thread; the result is posted back to
 * the main thread, cached by id, and then that row is refreshed. Several steps cast the click
 * listeners to specific fragments, and their host activity, to read bulk mode, the selected tab,
 * the notification window and the reimbursement setting.
 */
package com.dalsaro.adapter;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AttachExpenseToCBREFragment;
import com.dalsaro.fragments.CashInFlowFragment;
import com.dalsaro.fragments.CategoryDetailsFragment;
import com.dalsaro.fragments.ExpensesListFragment;
import com.dalsaro.fragments.HomeFragment;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.SyncOwnerUtils;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes two click interfaces, but filter and onBindViewHolder test and cast them to concrete
 * fragment types to reach fragment and activity state, so how rows behave depends on which screen
 * supplied the listeners.
 */
public class AllExpensesAdapter extends RecyclerView.Adapter<AllExpensesAdapter.ViewHolder> {
    /**
     * The rows on screen. The constructor keeps the caller's list object itself, so filter's clear
     * and refill change the caller's list, and onBindViewHolder replaces an entry in it after
     * reloading a row that has a linked refund or cashback.
     */
    public ArrayList<Transaction> transactionArrayList;
    /**
     * Despite its name, this is the unfiltered set: a copy made in the constructor, not modified
     * by this class afterwards, from which filter starts on every query.
     */
    public ArrayList<Transaction> filteredArrayList;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;
    /**
     * Also serves as the handle to the host screen: its concrete type selects the unseen-marker,
     * divider, text-size and bulk-selection behaviour in onBindViewHolder.
     */
    private OnItemLongClickListener onItemLongClickListener;
    private LayoutInflater layoutInflater;
    /**
     * Match snippets saved by filter, keyed by type followed by id (type TRANSFER and id 42 give
     * TRANSFER42), each wrapped in ".." separators. Cleared at the start of every filter; a row
     * with an entry shows it in its more-info line.
     */
    private HashMap<String, String> trxnIDMoreInfoHashMap;
    /**
     * Default currency code and its symbol; onBindViewHolder compares each transaction's symbol
     * with defCurrencySymbol to decide whether to append a converted amount to the name.
     */
    private String defCurrency;
    private String defCurrencySymbol;
    /**
     * Start of yesterday plus one millisecond, computed once in the constructor; formatDate labels
     * a past time after it that is not today as Yesterday.
     */
    private Calendar dayRolledCalendar = Calendar.getInstance();
    private Calendar weekRolledCalendar = Calendar.getInstance();
    private Calendar currentDate;
    /**
     * Names of the built-in categories from resources; a row whose category is absent from this
     * list shows the margin text view.
     */
    private List<String> categoryDefaultList;
    /**
     * Recomputed on binds under ExpensesListFragment; expenseNotificationHighlight turns the row's
     * name and amount red when it falls inside the notification time window.
     */
    private boolean isExpenseNotification = false;
    private boolean expenseNotificationHighlight = false;
    /**
     * -1 marks that the notification window has not been read yet; the first notification bind
     * copies startTime and endTime from the activity and later binds keep those values.
     */
    private long startTime = -1;
    private long endTime = 0;
    /**
     * When true, totals in filter count every matched row; when false, a row counts only if it is
     * not cancelled and its reimbursable code is 0. Refreshed from the activity in filter and in
     * binds under ExpensesListFragment.
     */
    private boolean reimbursableFlag = false;
    /**
     * Blurs the amount text; taken from the privacy preference and changed by pixelateAmountView.
     */
    private boolean pixelateAmount = false;
    /**
     * From the fadeOutTransactions preference; when set, rows that Utils.isItExpense rejects are
     * dimmed.
     */
    private boolean fadeOutEnabled = false;
    /**
     * Paint flags of the amount view as inflated, written by every ViewHolder constructor and,
     * being static, shared by all adapters; binds restore them to drop a strike-through left on a
     * reused holder.
     */
    private static int amountDefaultPaintFlags;
    private static int noteDefaultPaintFlags;
    /**
     * Known khata-mapping answer per transaction id. Read and written only on the main thread, in
     * bindKhataMappingIndicator and in the posted onKhataMappingLookupDone, so it needs no
     * locking.
     */
    private final Map<Integer, Boolean> khataMappingCache = new HashMap<>();
    /**
     * Ids whose lookup is queued or running, so a row that rebinds before its answer arrives does
     * not queue a second lookup.
     */
    private final Set<Integer> pendingKhataMappingLookups = new HashSet<>();
    /**
     * Posts lookup results back to the main thread, so the cache, the pending set and
     * notifyItemChanged are touched only there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs lookups one after another in submission order. Not final because
     * onDetachedFromRecyclerView shuts it down and the next bind that needs a lookup replaces it.
     */
    private ExecutorService khataLookupExecutor = Executors.newSingleThreadExecutor();
    private Activity activity;

    /**
     * Keeps the list reference, copies it into filteredArrayList, loads the default category names
     * and currency, and builds the yesterday boundary. Both preference reads share one try, so if
     * the first read throws, both flags stay false.
     */
    public AllExpensesAdapter(ArrayList<Transaction> transactionArrayList, Activity activity, OnItemClickListener.OnItemClickCallback onItemClickCallback, OnItemLongClickListener onItemLongClickListener) {
        this.transactionArrayList = transactionArrayList;
        this.filteredArrayList = new ArrayList<Transaction>();
        this.filteredArrayList.addAll(transactionArrayList);
        this.layoutInflater = LayoutInflater.from(activity);
        this.onItemClickCallback = onItemClickCallback;
        this.onItemLongClickListener = onItemLongClickListener;
        trxnIDMoreInfoHashMap = new HashMap<String, String>();
        categoryDefaultList = Arrays.asList(activity.getResources().getStringArray(R.array.category_array));
        // Sets the clock to 00:00:00.001 today, then steps back one day, so a time later than this
        // boundary started yesterday or later.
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

        // Initialize the current date for further comparison
        currentDate = Calendar.getInstance();

        // The currency used to format every amount in rows and in filter's amount matching; its
        // symbol is the reference for the default-versus-foreign test.
        defCurrency = Utils.getConfiguredCurrency(activity);
        defCurrencySymbol = Utils.getCurrencySymbol(defCurrency);
        try {
            fadeOutEnabled = DataHolder.getInstance().getPreferences(activity).getBoolean("fadeOutTransactions", false);
            pixelateAmount = DataHolder.getInstance().getPreferences(activity).getBoolean("privacyBlurEnabled", false);
        } catch (Exception ignore) {
        }
        this.activity = activity;
    }

    /**
     * Each row is inflated from one layout without attaching it to the parent, because
     * RecyclerView attaches the view itself; creating the holder also refreshes the static default
     * paint flags.
     */
    @Override
    public AllExpensesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.row_all_expenses, parent, false);
        AllExpensesAdapter.ViewHolder viewHolder = new AllExpensesAdapter.ViewHolder(view);
        return viewHolder;
    }

    /**
     * Static accessors used from the anonymous listeners in onBindViewHolder to reach the
     * callbacks given to the constructor.
     */
    public static OnItemClickListener.OnItemClickCallback getOnItemClickCallback(AllExpensesAdapter adapter) {
        return adapter.onItemClickCallback;
    }

    public static OnItemLongClickListener getOnItemLongClickListener(AllExpensesAdapter adapter) {
        return adapter.onItemLongClickListener;
    }

    /**
     * Records the name view's original paint flags in a static field shared by all adapter
     * instances; each ViewHolder constructor calls it.
     */
    public static void setNoteDefaultPaintFlags(int paintFlags) {
        noteDefaultPaintFlags = paintFlags;
    }

    /**
     * Stops lookups when the list goes away: shutdownNow drops queued tasks and interrupts a
     * running one, whose finally block still posts its result. bindKhataMappingIndicator creates a
     * fresh executor when a lookup is needed later.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        khataLookupExecutor.shutdownNow();
        // Ids of dropped lookups leave the pending set, so they are looked up again on a later bind.
        pendingKhataMappingLookups.clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Picks the date label in a fixed order: future times first, then Today, then Yesterday, then
     * another year, and otherwise weekday plus day and month. Because the future test runs first,
     * an entry stamped later today than now gets the weekday form rather than Today. Times use the
     * hh:mm a pattern, a 12-hour clock with an AM/PM marker.
     */
    private String formatDate(Transaction transactionHolder) {

        // Convert the transaction date to a Calendar object for comparison
        long transactionDate = transactionHolder.getTimeInMillis();
        {

            Calendar transactionCalendar = Calendar.getInstance();
            transactionCalendar.setTimeInMillis(transactionDate);

            Date date = new Date(transactionDate);
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a");

            // Check if the transaction date is in the future (later than now)
            if (transactionCalendar.after(Calendar.getInstance())) {
                // When it's in future, consider more than current year needs to be shown
                if (currentDate.get(Calendar.YEAR) != transactionHolder.getYear()) {
                    return Utils.getWeekdayShort(transactionHolder.getTimeInMillis()) + ", " + transactionHolder.getDate();
                }
                // Same year: the part of getDate() before its first '-' followed by the month name
                // from Utils.getMonth; other years show the whole getDate() string.
                return Utils.getWeekdayShort(transactionHolder.getTimeInMillis()) + ", " + transactionHolder.getDate().split("-")[0] + "-" + Utils.getMonth(transactionHolder.getMonth());
            }


            // DateUtils.isToday compares with the current day at call time, unlike
            // dayRolledCalendar and currentDate, which are fixed at construction.
            if (DateUtils.isToday(transactionDate)) {
                return "Today, " + format.format(date);
            }

            // Reached only for past times that are not today, so anything after the stored
            // boundary belongs to yesterday.
            if (transactionCalendar.after(dayRolledCalendar)) {
                return "Yesterday, " + format.format(date);
            }
            // The year test compares with currentDate, taken once in the constructor.
            if (currentDate.get(Calendar.YEAR) != transactionHolder.getYear()) {
                return Utils.getWeekdayShort(transactionHolder.getTimeInMillis()) + ", " + transactionHolder.getDate();
            }

            return Utils.getWeekdayShort(transactionHolder.getTimeInMillis()) + ", " + transactionHolder.getDate().split("-")[0] + "-" + Utils.getMonth(transactionHolder.getMonth());
        }
    }

    /**
     * A row has a hashtag if its tag field yields one or, failing that, if the tags extracted from
     * its merchant details do; this drives the hashtag indicator.
     */
    private boolean hasMappedHashtag(Transaction transaction) {
        if (!Utils.getHashTagListFromTags(transaction.getTags()).isEmpty()) {
            return true;
        }
        return !Utils.getHashTagListFromTags(Utils.extractTagsCsv(transaction.getMerchantDetails())).isEmpty();
    }

    /**
     * Decides the khata icon for a row. Ineligible types hide it; a cached answer is applied at
     * once; otherwise the icon is hidden and a lookup is queued, which later refreshes this row
     * through onKhataMappingLookupDone.
     */
    private void bindKhataMappingIndicator(ViewHolder holder, Transaction transaction) {
        if (!isTransferTypeEligibleForKhataMapping(transaction)) {
            ViewHolder.getKhataIndicatorIcon(holder).setVisibility(View.GONE);
            return;
        }

        int transactionId = transaction.getId();
        Boolean cachedState = khataMappingCache.get(transactionId);
        if (cachedState != null) {
            ViewHolder.getKhataIndicatorIcon(holder).setVisibility(cachedState ? View.VISIBLE : View.GONE);
            return;
        }

        // Hidden first so that a recycled holder does not keep the previous row's icon while the
        // answer is unknown.
        ViewHolder.getKhataIndicatorIcon(holder).setVisibility(View.GONE);
        // Set.add returns false when the id is already pending, so a second bind of the same row
        // waits for the first lookup instead of queuing another.
        if (!pendingKhataMappingLookups.add(transactionId)) {
            return;
        }

        // Recreates the executor after onDetachedFromRecyclerView has shut it down, for example
        // when the adapter is attached to a list again.
        if (khataLookupExecutor == null || khataLookupExecutor.isShutdown()) {
            khataLookupExecutor = Executors.newSingleThreadExecutor();
        }

        // The database read runs on the worker thread; the lambda keeps the Transaction object
        // this row was bound with.
        khataLookupExecutor.execute(() -> performKhataMappingLookup(transaction, transactionId));
    }

    /**
     * Runs on the worker. The post sits in finally, so a started lookup always removes its id from
     * the pending set: if the database call throws, false is posted and cached, and the exception
     * then continues out of the task.
     */
    private void performKhataMappingLookup(Transaction transaction, int transactionId) {
        boolean hasKhataMapping = false;
        try {
            hasKhataMapping = isKhataMappedTransfer(transaction);
        } finally {
            boolean finalHasKhataMapping = hasKhataMapping;
            mainHandler.post(() -> onKhataMappingLookupDone(transactionId, finalHasKhataMapping));
        }
    }

    /**
     * Main-thread end of a lookup: records the answer, then refreshes the first shown row with
     * that id. If no shown row has the id, for example because it was filtered out, nothing is
     * refreshed, but the cached answer is applied when the row is bound again.
     */
    private void onKhataMappingLookupDone(int transactionId, boolean hasKhataMapping) {
        pendingKhataMappingLookups.remove(transactionId);
        khataMappingCache.put(transactionId, hasKhataMapping);
        for (int index = 0; index < transactionArrayList.size(); index++) {
            if (transactionArrayList.get(index).getId() == transactionId) {
                notifyItemChanged(index);
                return;
            }
        }
    }

    /**
     * Only TRANSFER and WALLET TRANSFER IN, compared ignoring case, can carry a khata mapping; a
     * null transaction or a null type counts as not eligible.
     */
    private boolean isTransferTypeEligibleForKhataMapping(Transaction transaction) {
        if (transaction == null || transaction.getType() == null) {
            return false;
        }
        String type = transaction.getType();
        return type.equalsIgnoreCase("TRANSFER") || type.equalsIgnoreCase("WALLET TRANSFER IN");
    }

    /**
     * Called on the lookup thread. Reads the transfer stored under the transaction id; a missing
     * transfer, a null mapping or a mapping that is blank after trimming all count as no mapping.
     */
    private boolean isKhataMappedTransfer(Transaction transaction) {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(activity);
        Transfers transfer = databaseManager.fetchTransferFromDB(transaction.getId());
        return transfer != null
                && transfer.getKhataMapping() != null
                && !transfer.getKhataMapping().trim().isEmpty();
    }

    /**
     * Shared-owner rows show the sync icon tinted with the primary text colour at 35% opacity;
     * other rows remove it from the layout.
     */
    private void bindFirebaseSyncIcon(ImageView firebaseSyncIcon, boolean showFirebaseSync) {
        if (showFirebaseSync) {
            firebaseSyncIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.TextColorPrimary)));
            firebaseSyncIcon.setVisibility(View.VISIBLE);
            firebaseSyncIcon.setAlpha(0.35f);
        } else {
            firebaseSyncIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Source transactions get their category icon from DataHolder; other rows, and any row where
     * that load throws, get the fallback image that Utils.getBackupImage picks for the type and
     * category.
     */
    private void bindCategoryImage(ImageView imageView, Transaction transaction) {
        try {
            if (transaction.isDisplaySourceTransaction()) {
                imageView.setImageDrawable(
                        DataHolder.getInstance()
                                .getTransactionCategoryImageIcon(activity, transaction.getCategory())
                );
                return;
            }
            imageView.setImageResource(Utils.getBackupImage(transaction.getType(), transaction.getCategory()));
        } catch (Exception e) {
            imageView.setImageResource(Utils.getBackupImage(transaction.getType(), transaction.getCategory()));
        }
    }

    /**
     * True for either kind of sync badge; filter uses it for the "synced" keyword.
     */
    private boolean shouldShowAnySyncedEntry(Transaction transaction) {
        return shouldShowFirebaseSyncedEntry(transaction) || shouldShowLocalSyncBadge(transaction);
    }

    /**
     * Shared-owner sync: SyncOwnerUtils decides from the row's owner id; a null row has no badge.
     */
    private boolean shouldShowFirebaseSyncedEntry(Transaction transaction) {
        if (transaction == null) {
            return false;
        }

        return SyncOwnerUtils.isSharedSyncOwner(activity, transaction.getOwnerId());
    }

    /**
     * Local sync: any non-null, non-empty peer device string.
     */
    private boolean shouldShowLocalSyncBadge(Transaction transaction) {
        if (transaction == null) {
            return false;
        }

        String peerDevice = transaction.getPeerDevice();
        return peerDevice != null && !peerDevice.isEmpty();
    }

    /**
     * Rebuilds the shown list for a query and returns the total of currency-neutral amounts for
     * the matched rows. The first token picks rows from the full set by testing many fields in
     * turn; each further token drops rows from that result that match none of a smaller set of
     * fields. Requires the long-click listener to be an ExpensesListFragment inside a
     * TransactionListActivity, because the first line casts to both.
     */
    public float filter(String query) {
        String lowerCaseText;
        reimbursableFlag = ((TransactionListActivity) ((ExpensesListFragment) onItemLongClickListener).getActivity()).checkBoxReimburseFlag;

        // The query is lower-cased once with the default locale; most fields are lower-cased the
        // same way before they are compared.
        lowerCaseText = query.toLowerCase(Locale.getDefault());
        // Clearing the shown list and the snippet map first means that no rows or snippets from
        // the previous query survive.
        transactionArrayList.clear();
        trxnIDMoreInfoHashMap.clear();
        float sum = 0f;

        String name = lowerCaseText.trim();
        // Tokens are split on spaces; the trim above makes an all-space query count as empty.
        StringTokenizer st = new StringTokenizer(name, " ");

        // Empty query: reset the highlight offsets, show the whole set, and total only the counted
        // rows. With rows of 100 (normal), 50 (cancelled) and 30 (reimbursable code 1) the sum is
        // 100, or 180 when reimbursableFlag is set.
        if (name.length() == 0) {
            for (Transaction contact : filteredArrayList) {
                contact.setNoteEndIndex(0);
                contact.setNoteStartIndex(0);
                contact.setAccountStartIndex(0);
                contact.setAccountEndIndex(0);
                contact.setAmountStartIndex(0);
                contact.setAmountEndIndex(0);
                if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                    sum = sum + contact.getCurrencyNeutralAmount();
                }
            }
            transactionArrayList.addAll(filteredArrayList);
        } else {

            String sub = "";

            // Highlight offsets from earlier queries are cleared for every query, so a row that
            // no longer matches a part shows no stale highlight.
            if (!name.isEmpty()) {
                for (Transaction contact : filteredArrayList) {
                    contact.setNoteEndIndex(0);
                    contact.setNoteStartIndex(0);
                    contact.setAccountStartIndex(0);
                    contact.setAccountEndIndex(0);
                    contact.setAmountStartIndex(0);
                    contact.setAmountEndIndex(0);
                    contact.setBankEndIndex(0);
                    contact.setBankStartIndex(0);
                }
            }

            sub = st.nextToken();  // The first token in the query

            // First-token pass over the full set. The added flag stops a row being added or summed
            // twice, but the note, amount and account checks below still record highlight offsets
            // for a row already added.
            for (Transaction contact : filteredArrayList) {

                Boolean added = false;

                // Lower-cased note of the transaction, matched against the first token
                String contactName = contact.getNote().toLowerCase(Locale.getDefault());

                // Magnitude of the amount in the transaction's own currency, formatted with the
                // default currency for matching; amountString is Java's float text, e.g. 1234f
                // gives "1234.0".
                float amountF = Math.abs(contact.getAmount());
                String amountFormatted = Utils.getAmountFormatted(activity, amountF, defCurrency);

                String currencyName = contact.getCurrency().toLowerCase(Locale.getDefault());
                String merchantDetails = contact.getMerchantDetails().toLowerCase(Locale.getDefault());
                // For a peer device string containing ';', only the second ';'-separated part is
                // matched, e.g. "a;b" gives "b".
                String peerDevice = contact.getPeerDevice();
                if (peerDevice.contains(";"))
                    peerDevice = peerDevice.split(";")[1];
                String amountString = amountF + "";

                // Keyword rows: the whole query, not the first token, is tested as a substring of
                // these phrases, so "pending" or "reimbursement pending" selects rows with
                // reimbursable code 1. Rows picked by the keyword branches are summed without the
                // cancelled and reimbursable test.
                if (("reimbursements pending".contains(name) || "reimbursementspending".contains(name) || "reimbursement pending".contains(name) || "reimbursementpending".contains(name))
                        && contact.getReimbursable() == 1) {
                    transactionArrayList.add(contact);
                    sum = sum + contact.getCurrencyNeutralAmount();
                    added = true;
                } else if (("reimbursements received".contains(name) || "reimbursementsreceived".contains(name) || "reimbursement received".contains(name) || "reimbursementreceived".contains(name))
                        && contact.getReimbursable() == 2) {
                    transactionArrayList.add(contact);
                    sum = sum + contact.getCurrencyNeutralAmount();
                    added = true;
                } else if (("reimbursements".contains(sub) || "refunds".contains(sub)) && contact.getReimbursable() != 0) {
                    transactionArrayList.add(contact);
                    sum = sum + contact.getCurrencyNeutralAmount();
                    added = true;
                } else if ("synced".contains(sub) && shouldShowAnySyncedEntry(contact)) {
                    transactionArrayList.add(contact);
                    if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                    added = true;
                }

                // Note match: offsets are stored one past the real index, so 0 keeps meaning no
                // match. For the note "coffee beans" and the token "bean": indexOf is 7, start 8,
                // end 8 + 4 + 1 = 13.
                if (contactName.contains(sub)) {
                    int indexOf = contactName.indexOf(sub);
                    int start = indexOf + 1;
                    int end = start + sub.length() + 1;

                    contact.setNoteStartIndex(start);
                    contact.setNoteEndIndex(end);

                    if (!added) {
                        transactionArrayList.add(contact);
                        if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                            sum = sum + contact.getCurrencyNeutralAmount();
                        }
                        added = true;
                    }
                }

                // A currency code containing the token adds the row, without a highlight.
                if (currencyName.contains(sub) && !added) {
                    transactionArrayList.add(contact);
                    if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                    added = true;
                }


                // The amount test uses the whole trimmed query, not just the first token, against
                // the start of the formatted amount or of the float text; the query "12" matches
                // an amount of 12.5 through "12.5".
                if (amountFormatted.startsWith(name) || amountString.startsWith(name)) {
                    /**
                     * The indexes are offset to account for the currency symbol
                     * printed before the amount
                     */
                    int indexOf = amountFormatted.indexOf(sub);
                    // The amount offsets are shifted by two: one for the currency symbol, one so
                    // that 0 still means "no match". Say the query is "12" and the amount is 1234.
                    // With a one-character symbol, amountFormatted "1,234.00" does not contain
                    // "12", so indexOf is -1. That gives start 1 and end 1 + 2 + 2 = 5.
                    // onBindViewHolder then bolds the range [1, 4) of "$1,234.00", which is "1,2".
                    // A match at 0 starts right after the symbol, and its end takes back the
                    // commas that onBindViewHolder adds.
                    int start = indexOf == 0 ? 1 : indexOf + 2;
                    int end = start + sub.length() + 2 - (indexOf == 0 ? amountFormatted.split(",").length - 1 : 0);

                    contact.setAmountStartIndex(start);
                    contact.setAmountEndIndex(end);
                    if (!added) {
                        transactionArrayList.add(contact);
                        if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                            sum = sum + contact.getCurrencyNeutralAmount();
                        }
                        added = true;
                    }
                }

                // Account match with the same one-past offsets. For the account "4821" and the
                // token "82": indexOf is 1, start 2, end 2 + 2 + 1 = 5, which onBindViewHolder
                // turns back into the span [1, 3).
                if (contact.getAccount().toLowerCase().contains(sub)) {
                    int start = contact.getAccount().indexOf(sub) + 1;
                    int end = start + sub.length() + 1;

                    contact.setAccountStartIndex(start);
                    contact.setAccountEndIndex(end);

                    if (!added) {
                        transactionArrayList.add(contact);
                        if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                            sum = sum + contact.getCurrencyNeutralAmount();
                        }
                        added = true;
                    }
                }

                // The checks from here on act only on rows not yet added and record no highlight:
                // bank name, type, the refund and cashback keywords, PNR, order id, category,
                // merchant details and peer device.
                if (contact.getBankName().toLowerCase().contains(sub) && !added) {
                    transactionArrayList.add(contact);
                    if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                    added = true;
                }

                if (contact.getType().toLowerCase().contains(sub) && !added) {
                    transactionArrayList.add(contact);
                    if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                    added = true;
                }

                // Prefix keywords: a token that begins "refunds" (such as "ref") picks REFUND rows
                // or rows whose hops contain RE-ATCH, and one that begins "cashback" picks
                // CASHBACK rows or hops with CB-ATCH. The type is compared case-sensitively here.
                if ((("refunds".startsWith(sub) && (contact.getType().equals("REFUND") || contact.getHops().contains("RE-ATCH")))
                        || ("cashback".startsWith(sub) && (contact.getType().equals("CASHBACK") || contact.getHops().contains("CB-ATCH")))) && !added) {
                    transactionArrayList.add(contact);
                    if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                    added = true;
                }

                // PNR and order id are searched only when the note has neither " - " nor " (", the
                // same test onBindViewHolder uses before appending a PNR or order number to the
                // name.
                if (!contact.getNote().contains(" - ") && !contact.getNote().contains(" (") && contact.getPnr().toLowerCase().contains(sub) && !added) {
                    transactionArrayList.add(contact);
                    if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                    added = true;
                }

                if (!contact.getNote().contains(" - ") && !contact.getNote().contains(" (") && contact.getOrderId().toLowerCase().contains(sub) && !added) {
                    transactionArrayList.add(contact);
                    if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                    added = true;
                }

                if (contact.getCategory().toLowerCase().contains(sub) && !added) {
                    transactionArrayList.add(contact);
                    if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                    added = true;
                }

                // A merchant-details match also saves the word around the token as a snippet. The
                // pattern allows letters, digits and #_-@ before the token and word characters
                // after it, and Pattern.quote keeps regex symbols in the query literal. The
                // details "paid at corner_store ref" with the token "store" save
                // "..corner_store..".
                if (!added && merchantDetails.contains(sub)) {
                    transactionArrayList.add(contact);
                    if (!contact.isCancelled() && (contact.getReimbursable() == 0) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                    added = true;
                    //  Extract the word of the merchant details that contains the searched token
                    Pattern pattern = Pattern.compile("[#_\\-@a-z0-9]*" + Pattern.quote(sub) + "\\w*");
                    Matcher matcher = pattern.matcher(merchantDetails);
                    if (matcher.find()) {
                        trxnIDMoreInfoHashMap.put(contact.getType() + contact.getId(), ".." + matcher.group() + "..");
                    }
                }

                // Peer device match: the ';'-free run around the token becomes the snippet, stored
                // new or appended to an existing entry under the same key when not already there,
                // e.g. "..x.." plus "tab" gives "..x..tab..".
                if (!added && peerDevice.contains(sub)) {
                    transactionArrayList.add(contact);
                    Pattern devicePattern = Pattern.compile("[^;]*" + Pattern.quote(sub) + "[^;]*");
                    Matcher deviceMatcher = devicePattern.matcher(peerDevice);
                    if (deviceMatcher.find()) {
                        String moreInfo = trxnIDMoreInfoHashMap.get(contact.getType() + contact.getId());
                        if (moreInfo == null) {
                            trxnIDMoreInfoHashMap.put(contact.getType() + contact.getId(), ".." + deviceMatcher.group() + "..");
                        } else if (!moreInfo.contains(deviceMatcher.group())) {
                            moreInfo += deviceMatcher.group();
                            moreInfo += "..";
                            trxnIDMoreInfoHashMap.put(contact.getType() + contact.getId(), moreInfo);
                        }
                    }

                    if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    }
                }
            }

            // Each further token narrows the list. The sum is reset per token, so the returned
            // total covers the rows left after the last token. For "coffee card", rows matching
            // "coffee" are kept first, then those with "card" in none of the checked fields or
            // keyword tests are dropped.
            while (st.hasMoreTokens()) {
                sub = st.nextToken();
                sum = 0f; // Reset sum for every further token
                // Index loop with removal: after a remove, the counter steps back, so the row
                // shifted into this slot is checked next. Removing B from [A, B, C] at index 1
                // moves C to index 1, and the decrement plus the loop's increment bring the
                // counter back to 1.
                for (int posCounter = 0; posCounter < transactionArrayList.size(); posCounter++) {
                    Transaction contact = transactionArrayList.get(posCounter);

                    float amountF = Math.abs(contact.getAmount());
                    // Later tokens match fewer fields than the first: type, category, PNR, order
                    // id and peer device are not checked, and the amount is tested with contains
                    // on the float text rather than as a prefix.
                    if (contact.getNote().toLowerCase().contains(sub)
                            || (amountF + "").contains(sub)
                            || contact.getBankName().toLowerCase().contains(sub)
                            || contact.getAccount().toLowerCase().contains(sub)
                            || contact.getCurrency().toLowerCase().contains(sub)
                            || ("synced".contains(sub) && shouldShowAnySyncedEntry(contact))) {
                        if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                            sum = sum + contact.getCurrencyNeutralAmount();
                        }
                    } else if (contact.getMerchantDetails().toLowerCase().contains(sub)) {
                        if ((!contact.isCancelled() && (contact.getReimbursable() == 0)) || reimbursableFlag) {
                            sum = sum + contact.getCurrencyNeutralAmount();
                        }
                        // A merchant match for a later token extends an existing snippet with the
                        // first match not already in it, then keeps scanning without adding more.
                        // A row that got no snippet in the first pass gets none here.
                        Pattern p = Pattern.compile("[#_\\-@a-z0-9]*" + Pattern.quote(sub) + "\\w*");
                        Matcher m = p.matcher(contact.getMerchantDetails().toLowerCase());
                        boolean found = false;
                        while (m.find()) {
                            if (!found) {
                                String moreInfo = trxnIDMoreInfoHashMap.get(contact.getType() + contact.getId());
                                if (moreInfo != null && !moreInfo.contains(m.group())) {
                                    moreInfo += m.group();
                                    moreInfo += "..";
                                    trxnIDMoreInfoHashMap.put(contact.getType() + contact.getId(), moreInfo);
                                    found = true;
                                }
                            }
                        }
                    } else if (("reimbursements pending".contains(name) || "reimbursementspending".contains(name) || "reimbursement pending".contains(name) || "reimbursementpending".contains(name))
                            && (contact.getReimbursable() == 1)) {
                        // The phrase tests again use the whole query, so in "reimbursement
                        // pending" the later token "pending" keeps the code-1 rows even when it
                        // matches no field. Like the first pass, these branches sum without the
                        // counting rule.
                        sum = sum + contact.getCurrencyNeutralAmount();
                    } else if (("reimbursements received".contains(name) || "reimbursementsreceived".contains(name) || "reimbursement received".contains(name) || "reimbursementreceived".contains(name))
                            && contact.getReimbursable() == 2) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    } else if (("reimbursements".contains(sub) || "refunds".contains(sub)) && contact.getReimbursable() != 0) {
                        sum = sum + contact.getCurrencyNeutralAmount();
                    } else {
                        transactionArrayList.remove(posCounter);
                        posCounter--;
                    }
                }
            }
        }
        // One full refresh after the list has been rebuilt; the rows rebind and read the new
        // offsets and snippets.
        notifyDataSetChanged();
        return sum;
    }

    /**
     * Counts the shown, filtered rows, not the full set.
     */
    @Override
    public int getItemCount() {

        return transactionArrayList.size();
    }

    /**
     * Switches the blur and rebinds every row, because the blur is applied during bind.
     */
    public void pixelateAmountView(boolean pixelateAmount) {
        this.pixelateAmount = pixelateAmount;
        notifyDataSetChanged();
    }

    /**
     * Binds one row in a fixed order: background and selection, snippet, blur, linked refund or
     * cashback, unseen marker, name and amount, date, account, icons, click handlers, badges and
     * dimming. Most view states are set in both directions because holders are reused. Any
     * exception is reported through UpdateServerFlags and leaves the rest of the row as it was.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final AllExpensesAdapter.ViewHolder holder, final int holderPos) {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(activity);

            Transaction transactionHolder = transactionArrayList.get(holderPos);
            // On the attach screen the row selected there gets a green border; other rows get the
            // normal state background, which also clears a border left on a reused holder.
            if (onItemClickCallback instanceof AttachExpenseToCBREFragment) {
                // If a list item has been selected, then add the border highlight
                if (((AttachExpenseToCBREFragment) onItemClickCallback).selectedPosition == holderPos)
                    ViewHolder.getRelLay(holder).setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_rectangle_greenborder));
                else
                    ViewHolder.getRelLay(holder).setBackground(ContextCompat.getDrawable(activity, R.drawable.list_item_states));
            } else
                ViewHolder.getRelLay(holder).setBackground(ContextCompat.getDrawable(activity, R.drawable.list_item_states));

            // The checkbox stays hidden unless the list is in bulk mode with getBulkOwnedBy()
            // equal to 1. Selection is looked up by id plus whether the category is Cash In Hand,
            // ignoring case, and a selected row also gets the bottom-border background.
            ViewHolder.getSelectCheckbox(holder).setVisibility(View.GONE);
            if (onItemLongClickListener instanceof ExpensesListFragment && ((TransactionListActivity) ((ExpensesListFragment) onItemLongClickListener).getActivity()).getBulkMode() &&
                    ((TransactionListActivity) ((ExpensesListFragment) onItemLongClickListener).getActivity()).getBulkOwnedBy() == 1) {
                ViewHolder.getSelectCheckbox(holder).setVisibility(View.VISIBLE);
                if (((TransactionListActivity) ((ExpensesListFragment) onItemLongClickListener).getActivity()).isExpenseSelected(transactionHolder.getId(), transactionHolder.getCategory().equalsIgnoreCase("Cash In Hand"))) {
                    ViewHolder.getSelectCheckbox(holder).setChecked(true);
                    ViewHolder.getRelLay(holder).setBackground(ContextCompat.getDrawable(activity, R.drawable.header_border_bottom));

                } else {
                    ViewHolder.getSelectCheckbox(holder).setChecked(false);

                }
            }

            // Shows the snippet filter saved for this row under type followed by id; without one,
            // the more-info line is removed.
            if (trxnIDMoreInfoHashMap.containsKey(transactionHolder.getType() + transactionHolder.getId())) {
                ViewHolder.getExpenseMoreInfo(holder).setVisibility(View.VISIBLE);
                ViewHolder.getExpenseMoreInfo(holder).setText(trxnIDMoreInfoHashMap.get(transactionHolder.getType() + transactionHolder.getId()));
            } else
                ViewHolder.getExpenseMoreInfo(holder).setVisibility(View.GONE);

            // When not blurred, the amount's paint flags return to the inflated defaults, dropping
            // a strike-through from an earlier row; later steps add it again for cancelled rows.
            if (pixelateAmount) {
                Utils.makeTextViewBlur(ViewHolder.getExpenseAmount(holder), true);
            } else {
                Utils.makeTextViewBlur(ViewHolder.getExpenseAmount(holder), false);
                ViewHolder.getExpenseAmount(holder).setPaintFlags(amountDefaultPaintFlags);
            }
            // Rows with a custom category, one not in the default list, show the margin view.
            if (categoryDefaultList.contains(transactionHolder.getCategory()))
                ViewHolder.getMarginTV(holder).setVisibility(View.GONE);
            else
                ViewHolder.getMarginTV(holder).setVisibility(View.VISIBLE);

            // setMappedTransaction stays true only if drawing the linked refund or cashback
            // finishes without an exception; it then makes the later amount step skip and the row
            // reload from the database.
            Transaction mappedTransaction = null;
            boolean setMappedTransaction = false;

            // Refund and cashback rows themselves show the category overlay and none of the
            // linked-entry views.
            if (transactionHolder.getType().equalsIgnoreCase("CASHBACK") || transactionHolder.getType().equalsIgnoreCase("REFUND")) {
                ViewHolder.getCategoryImageOverlay(holder).setVisibility(View.VISIBLE);
                ViewHolder.getCashbackRefundEntry(holder).setVisibility(View.GONE);
                ViewHolder.getCashbackRefundEntryImage(holder).setVisibility(View.GONE);
                ViewHolder.getAllExpenseStrikedAmount(holder).setVisibility(View.GONE);

            } else {
                // INVISIBLE rather than GONE keeps the overlay's space in the layout.
                ViewHolder.getCategoryImageOverlay(holder).setVisibility(View.INVISIBLE);

                // So now that some money has returned back to the account by the merchant
                // we will need to modify the amount field to reflect the reduced amount due
                // REFUND/CASHBACK of this expense (if any).

                if (transactionHolder.getMappedTrxnID() == -1) {
                    // A mapped id of -1 means no linked refund or cashback, so every linked-entry
                    // view is hidden.
                    ViewHolder.getCashbackRefundEntry(holder).setVisibility(View.GONE);
                    ViewHolder.getCashbackRefundEntryImage(holder).setVisibility(View.GONE);
                    ViewHolder.getAllExpenseStrikedAmount(holder).setVisibility(View.GONE);
                } else {
                    // A null linked transaction fails at its getType call and lands in the catch
                    // below, which hides the linked views.
                    try {
                        // first get the CASHBACK or REFUND transaction which this transaction has.
                        mappedTransaction = databaseManager.getTransaction(activity, transactionHolder.getMappedTrxnID());

                    /*
                     If the mapped transaction is CASHBACK then show the text "Cashback" and if it is refund
                     then show the text "Refund".
                     */
                        setMappedTransaction = true;

                        // The label is Refund unless the linked type is CASHBACK, ignoring case.
                        String cashbackRefundEntryText = "Refund";
                        if (mappedTransaction.getType().equalsIgnoreCase("CASHBACK"))
                            cashbackRefundEntryText = "Cashback";

                        float mappedAmount = mappedTransaction.getCurrencyNeutralAmount();
                        String origTrxnCurrency = Utils.getCurrencySymbol(transactionHolder.getCurrency());
                        ViewHolder.getCashbackRefundEntry(holder).setVisibility(View.VISIBLE);
                        ViewHolder.getCashbackRefundEntryImage(holder).setVisibility(View.VISIBLE);
                        // The text is green; the icon chosen below is the acknowledged one when
                        // both rows have the same bank name, ignoring case.
                        ViewHolder.getCashbackRefundEntry(holder).setTextColor(Color.rgb(39, 120, 43));

                        // A zero linked amount shows e.g. "Cashback Issued"; otherwise the label
                        // is followed by the default symbol and the formatted magnitude of the
                        // linked amount.
                        if (mappedAmount != 0) {
                            ViewHolder.getCashbackRefundEntry(holder).setText(cashbackRefundEntryText + "   "
                                    + Utils.getCurrencySymbol(defCurrency)
                                    + Utils.getAmountFormatted(
                                    activity,
                                    Math.abs(mappedAmount),
                                    defCurrency
                            ));
                        } else {
                            ViewHolder.getCashbackRefundEntry(holder).setText(cashbackRefundEntryText + " Issued");
                        }

                        // Draw the double ticks showing that the bank issued cashback/refund to the customer.
                        // This is the case if both the txn bankname are same
                        if (mappedTransaction.getBankName().equalsIgnoreCase(transactionHolder.getBankName()))
                            ViewHolder.getCashbackRefundEntryImage(holder).setImageResource(R.drawable.ic_status_paid_ack);
                        else
                            ViewHolder.getCashbackRefundEntryImage(holder).setImageResource(R.drawable.ic_status_paid);

                        // Also put a strike line over the transaction amount if it is a CANCELLED transaction
                        if (!transactionHolder.isCancelled()) {
                            // Reached for rows that are not cancelled: the struck view shows the
                            // original neutral amount, and the main amount shows the sum of both
                            // neutral amounts, so 500 and 120 show 620.
                            ViewHolder.getAllExpenseStrikedAmount(holder).setVisibility(View.VISIBLE);
                            ViewHolder.getAllExpenseStrikedAmount(holder).setPaintFlags(ViewHolder.getAllExpenseStrikedAmount(holder).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            ViewHolder.getAllExpenseStrikedAmount(holder).setText(Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(
                                    activity,
                                    transactionHolder.getCurrencyNeutralAmount(),
                                    defCurrency
                            ));

                            String amountString = Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(
                                    activity,
                                    transactionHolder.getCurrencyNeutralAmount() + mappedTransaction.getCurrencyNeutralAmount(),
                                    defCurrency
                            );
                            ViewHolder.getExpenseAmount(holder).setText(amountString);
                        } else {
                            // Cancelled rows: no struck view; the main amount is struck through
                            // unless blurred and shows the row's own amount with its own currency
                            // symbol.
                            ViewHolder.getAllExpenseStrikedAmount(holder).setVisibility(View.GONE);

                            if (!pixelateAmount) {
                                ViewHolder.getExpenseAmount(holder).setPaintFlags(ViewHolder.getExpenseAmount(holder).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                            String amountString;
                            amountString = origTrxnCurrency + Utils.getAmountFormatted(activity, transactionHolder.getAmount(), defCurrency);
                            ViewHolder.getExpenseAmount(holder).setText(amountString);
                        }
                    } catch (Exception e) {
                        // The mapped entry could not be shown, so hide its views
                        setMappedTransaction = false;
                        ViewHolder.getCashbackRefundEntry(holder).setVisibility(View.GONE);
                        ViewHolder.getCashbackRefundEntryImage(holder).setVisibility(View.GONE);
                        ViewHolder.getAllExpenseStrikedAmount(holder).setVisibility(View.GONE);
                    }

                }
            }

            // Decide whether the unseen indicator may be shown for the current screen

            int transactionId = transactionHolder.getId();
            // validTab says whether this screen may show the unseen marker. transactionId above is
            // kept for the animation listener, which runs after this bind has returned.
            boolean validTab = false;
            if (onItemLongClickListener instanceof ExpensesListFragment) {
                // Also refreshes reimbursableFlag and reads the selected tab; only the first tab
                // shows unseen markers.
                reimbursableFlag = ((TransactionListActivity) ((ExpensesListFragment) onItemLongClickListener).getActivity()).checkBoxReimburseFlag;
                validTab = ((TransactionListActivity) ((ExpensesListFragment) onItemLongClickListener).getActivity()).tabLayout.getSelectedTabPosition() == 0;

                // So if this is a notification then we'll have to compare the date time of notification and the date time of this expense
                // based on which we can show a red highlight on some expenses.
                expenseNotificationHighlight = false;
                // The notification window is read once, with startTime -1 as the not-yet-read
                // marker; a row is highlighted when its time lies in the window, both ends
                // included, and its merchant details lack the no-SMS text.
                isExpenseNotification = ((TransactionListActivity) ((ExpensesListFragment) onItemLongClickListener).getActivity()).isExpenseNotification;
                if (isExpenseNotification) {
                    if (startTime == -1) {
                        startTime = ((TransactionListActivity) ((ExpensesListFragment) onItemLongClickListener).getActivity()).startTime;
                        endTime = ((TransactionListActivity) ((ExpensesListFragment) onItemLongClickListener).getActivity()).endTime;
                    }
                    if (transactionHolder.getTimeInMillis() >= startTime && transactionHolder.getTimeInMillis() <= endTime
                            && !transactionHolder.getMerchantDetails().contains("NO SMS received for this transaction")) {
                        expenseNotificationHighlight = true;
                    }

                }
            } else if (onItemLongClickListener instanceof CategoryDetailsFragment)
                validTab = ((CategoryDetailsFragment) onItemLongClickListener).isVisibleToUser;
            else if (onItemLongClickListener instanceof HomeFragment) {
                // The home list never shows unseen markers and sets name and amount text to 13sp.
                validTab = false;
                ViewHolder.getExpenseName(holder).setTextSize(13);
                ViewHolder.getExpenseAmount(holder).setTextSize(13);
                ViewHolder.getAllExpenseStrikedAmount(holder).setTextSize(13);
            } else validTab = true;

            // Show the line partitioner only for home fragments
            if (holderPos != transactionArrayList.size() - 1 && onItemLongClickListener instanceof HomeFragment) {
                // Divider between home rows, left off after the last one.
                ViewHolder.getLineExpenseListTile(holder).setVisibility(View.VISIBLE);
            } else {
                ViewHolder.getLineExpenseListTile(holder).setVisibility(View.GONE);
            }

            // An unseen row's marker fades from full to zero opacity over 1500 ms. On start a
            // category screen refreshes its unseen flag; on end the marker is hidden and the host
            // marks the row seen: the expense list in its database, the category and cash-in-flow
            // screens in their own lists at the holder's current position.
            if (!transactionHolder.isSeenByUser() && validTab) {
                ViewHolder.getUnseenIcon(holder).setVisibility(View.VISIBLE);
                ViewHolder.getUnseenIcon(holder).setAlpha(1.0f);

                ViewHolder.getUnseenIcon(holder).animate()
                        .alpha(0.0f)
                        .setDuration(1500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                if (getOnItemLongClickListener(AllExpensesAdapter.this) instanceof CategoryDetailsFragment)
                                    ((CategoryDetailsFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).updateUnseenTransactionFlag();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ViewHolder.getUnseenIcon(holder).setVisibility(View.INVISIBLE);
                                if (getOnItemLongClickListener(AllExpensesAdapter.this) instanceof ExpensesListFragment) {
                                    ((ExpensesListFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).updateUnseenFlagInDB();
                                } else if (getOnItemLongClickListener(AllExpensesAdapter.this) instanceof CategoryDetailsFragment) {
                                    // NO_POSITION (-1) means the holder no longer has a place in
                                    // the adapter, e.g. it was removed during the fade; then
                                    // nothing is marked.
                                    int pos = holder.getBindingAdapterPosition();
                                    if (pos == -1)
                                        return;

                                    // The size check guards against the screen's list having
                                    // shrunk since the bind.
                                    if (((CategoryDetailsFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).transactionArrayList.size() > pos) {
                                        ((CategoryDetailsFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).transactionArrayList.get(pos).setIsSeenByUser(true);
                                        if (((CategoryDetailsFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).seenTrxnArrayList != null)
                                            ((CategoryDetailsFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).seenTrxnArrayList.add(transactionId);
                                        ((CategoryDetailsFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).setUnseenTitleVisibility(false);
                                    }
                                } else if (getOnItemLongClickListener(AllExpensesAdapter.this) instanceof CashInFlowFragment) {
                                    int pos = holder.getBindingAdapterPosition();
                                    if (pos == -1)
                                        return;

                                    if (((CashInFlowFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).transactionArrayList.size() > pos) {
                                        ((CashInFlowFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).transactionArrayList.get(pos).setIsSeenByUser(true);
                                        ((CashInFlowFragment) getOnItemLongClickListener(AllExpensesAdapter.this)).seenTrxnArrayList.add(transactionId);

                                    }
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

            } else if (transactionHolder.isSeenByUser() || (!validTab))
                ViewHolder.getUnseenIcon(holder).setVisibility(View.INVISIBLE);


            // After a linked entry has been drawn, the row is read again from the database and
            // replaces the entry at this position, so the name and badges below use the stored
            // values.
            if (setMappedTransaction) {
                // Reload the transaction from the database
                transactionHolder = databaseManager.getTransaction(activity, transactionHolder.getId());
                transactionArrayList.set(holderPos, transactionHolder);
            }

            // The name and amount text sit in their own try: a failure is reported as Exception 1,
            // and the date, account and badges are still bound.
            try {
                String transactionNote;
                // Capitalises the first character when the note is longer than one character; a
                // one-character note is left unchanged.
                if (transactionHolder.getNote().length() > 1) {
                    transactionNote = transactionHolder.getNote().substring(0, 1).toUpperCase() + transactionHolder.getNote().substring(1);
                } else {
                    transactionNote = transactionHolder.getNote();
                }

                // A PNR is appended when present; otherwise an order id is appended only when it
                // is shorter than 6 characters. Notes containing " - " or " (" get neither.
                if (!transactionNote.contains(" - ") && !transactionNote.contains(" (")) {
                    // So if the pnr field is not empty then append this pnr value to the expense name field
                    if (!transactionHolder.getPnr().isEmpty()) {
                        transactionNote += " PNR: " + transactionHolder.getPnr();
                    } else if (!transactionHolder.getOrderId().isEmpty()) {
                        if (transactionHolder.getOrderId().length() < 6)
                            transactionNote += " Order# " + transactionHolder.getOrderId();
                    }
                }

                // currencyAmount and originalAmount both start as the amount in the transaction's
                // currency; originalAmount becomes its magnitude below and is what the amount view
                // shows.
                String transactionCurrencySymbol = Utils.getCurrencySymbol(transactionHolder.getCurrency());
                float currencyAmount = transactionHolder.getAmount();
                float neutralAmount = transactionHolder.getCurrencyNeutralAmount();
                float originalAmount = transactionHolder.getAmount();

                // Marks a carry-out entry, whose amount is shown with a leading '-'.
                boolean selectFlag = false;

                // The notification highlight colours name and amount red. A foreign-currency row,
                // one whose symbol differs from the default and whose two amounts are both
                // nonzero, gets the default-currency amount appended to the name: two spaces, '(',
                // the default symbol, the formatted amount and ')'.
                if (expenseNotificationHighlight) {
                    ViewHolder.getExpenseName(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
                    ViewHolder.getExpenseAmount(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
                    if (originalAmount < 0) {
                        originalAmount = -originalAmount;
                        // Carry-out entries are shown with a minus sign
                        if (transactionHolder.getNote().equalsIgnoreCase("Carry-out to next month")) {
                            selectFlag = true;
                            // when this transaction's amount is not in the default currency
                        } else if (!transactionCurrencySymbol.equalsIgnoreCase(defCurrencySymbol) && neutralAmount != 0 && currencyAmount != 0) {
                            transactionNote += "  (" + defCurrencySymbol + Utils.getAmountFormatted(activity, Math.abs(neutralAmount), defCurrency) + ")";
                        }
                    } else {
                        // when this transaction's amount is not in the default currency
                        if (!transactionCurrencySymbol.equalsIgnoreCase(defCurrencySymbol) && neutralAmount != 0 && currencyAmount != 0) {
                            ViewHolder.getAllExpenseStrikedAmount(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
                            transactionNote += "  (" + defCurrencySymbol + Utils.getAmountFormatted(activity, neutralAmount, defCurrency) + ")";

                        } else {
                            ViewHolder.getAllExpenseStrikedAmount(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorPrimary));

                        }
                    }
                } else {
                    // Without the highlight, negative rows are red when carry-out or foreign and
                    // green otherwise, positive foreign rows are red, and the rest use the primary
                    // colour. Foreign rows append the converted amount as above, using its
                    // magnitude for negative rows.
                    if (originalAmount < 0) {
                        originalAmount = -originalAmount;
                        // Carry-out entries are shown with a minus sign
                        if (transactionHolder.getNote().equalsIgnoreCase("Carry-out to next month")) {
                            selectFlag = true;
                            ViewHolder.getExpenseAmount(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));

                            // when this transaction's amount is not in the default currency
                        } else if (!transactionCurrencySymbol.equalsIgnoreCase(defCurrencySymbol) && neutralAmount != 0 && currencyAmount != 0) {
                            ViewHolder.getExpenseAmount(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
                            transactionNote += "  (" + defCurrencySymbol + Utils.getAmountFormatted(activity, Math.abs(neutralAmount), defCurrency) + ")";
                        } else {
                            ViewHolder.getExpenseAmount(holder).setTextColor(Color.rgb(39, 120, 43));
                        }
                    } else {
                        // when this transaction's amount is not in the default currency
                        if (!transactionCurrencySymbol.equalsIgnoreCase(defCurrencySymbol) && neutralAmount != 0 && currencyAmount != 0) {
                            ViewHolder.getExpenseAmount(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
                            ViewHolder.getAllExpenseStrikedAmount(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
                            transactionNote += "  (" + defCurrencySymbol + Utils.getAmountFormatted(activity, neutralAmount, defCurrency) + ")";

                        } else {
                            ViewHolder.getExpenseAmount(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorPrimary));
                            ViewHolder.getAllExpenseStrikedAmount(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorPrimary));

                        }
                    }
                    // The name colour is reset here because a reused holder may still carry the
                    // red from a highlighted row.
                    ViewHolder.getExpenseName(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorPrimary));

                }

                // Display the REVERSED label only for cancelled cash-in-hand transactions.
                if (transactionHolder.isCancelled() && transactionHolder.getCategory().equalsIgnoreCase("Cash In Hand")) {
                    ViewHolder.getExpenseName(holder).setPaintFlags(ViewHolder.getExpenseName(holder).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    transactionNote += " (Reversed) ";
                } else {
                    // The flag is cleared explicitly so that a reused holder does not keep the
                    // strike from a reversed row.
                    ViewHolder.getExpenseName(holder).setPaintFlags(ViewHolder.getExpenseName(holder).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                // Unlinked cashback and refund rows get a prefixed name. With an empty note the
                // name is just Cashback or Refund, plus "(from Bank)" when the account type for
                // the template is Merchant; the bank name keeps its first character and
                // lower-cases the rest, so "ABCD" becomes "Abcd". Linked ones fall through to the
                // plain note.
                boolean typeCASHBACK = transactionHolder.getType().equalsIgnoreCase("CASHBACK");
                if (typeCASHBACK && transactionHolder.getMappedTrxnID() == -1) {
                    if (transactionNote.isEmpty()) {
                        String bankName = transactionHolder.getBankName().substring(0, 1) + transactionHolder.getBankName().substring(1).toLowerCase();
                        String accountType = Utils.getAccountType(databaseManager, transactionHolder.getTemplateId(), false);
                        if (accountType.equalsIgnoreCase("Merchant")) {
                            ViewHolder.getExpenseName(holder).setText("Cashback (from " + bankName + ")");
                        } else {
                            ViewHolder.getExpenseName(holder).setText("Cashback");
                        }
                    } else
                        ViewHolder.getExpenseName(holder).setText("Cashback - " + transactionNote);
                } else if (transactionHolder.getType().equalsIgnoreCase("REFUND") && transactionHolder.getMappedTrxnID() == -1) {
                    if (transactionNote.isEmpty()) {
                        String bankName = transactionHolder.getBankName().substring(0, 1) + transactionHolder.getBankName().substring(1).toLowerCase();
                        String accountType = Utils.getAccountType(databaseManager, transactionHolder.getTemplateId(), false);
                        if (accountType.equalsIgnoreCase("Merchant"))
                            ViewHolder.getExpenseName(holder).setText("Refund (from " + bankName + ")");
                        else ViewHolder.getExpenseName(holder).setText("Refund");

                    } else
                        ViewHolder.getExpenseName(holder).setText("Refund - " + transactionNote);
                } else {
                    ViewHolder.getExpenseName(holder).setText(transactionNote);

                }
                // Uses the transaction's own symbol with the amount formatted under the default
                // currency's settings.
                String formattedAmount = transactionCurrencySymbol + Utils.getAmountFormatted(activity, originalAmount, defCurrency);

                // Cancelled rows are struck through unless blurred; the flags were reset earlier
                // in this bind when not blurred.
                if (!pixelateAmount && transactionHolder.isCancelled()) {
                    ViewHolder.getExpenseAmount(holder).setPaintFlags(ViewHolder.getExpenseAmount(holder).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                // Skipped when the linked-entry step has already set the amount text. A zero
                // amount is shown plainly, with no highlight or minus sign.
                if (!setMappedTransaction) {
                    if (originalAmount == 0)
                        ViewHolder.getExpenseAmount(holder).setText(formattedAmount);
                    else {
                        // Bolds the part of the amount that filter matched. add is one less than
                        // the number of pieces split on ',', e.g. 1 for "$1,234.00", and Math.min
                        // keeps the span end inside the text. TextUtils.concat keeps the span when
                        // the minus sign is prefixed.
                        if (transactionHolder.getAmountStartIndex() > 0) {
                            String tempAmount = formattedAmount;
                            int length = tempAmount.split(",").length;
                            int add = length - 1;
                            Spannable spanBoldText = new SpannableString(tempAmount);

                            spanBoldText.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, null, null),
                                    transactionHolder.getAmountStartIndex(),
                                    Math.min(
                                            tempAmount.length(),
                                            transactionHolder.getAmountEndIndex() + add - 2
                                    ),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (selectFlag)
                                ViewHolder.getExpenseAmount(holder).setText(TextUtils.concat("-", spanBoldText));
                            else
                                ViewHolder.getExpenseAmount(holder).setText(spanBoldText);

                        } else if (selectFlag)
                            ViewHolder.getExpenseAmount(holder).setText("-" + formattedAmount);
                        else
                            ViewHolder.getExpenseAmount(holder).setText(formattedAmount);
                    }

                }


            } catch (Exception e) {
                // Reports the failure with the exception text; the row keeps whatever was set
                // before it.
                new UpdateServerFlags(activity, null).prepareApiRequest("Expense Adapter Exception 1 " + e.toString());
            }

            // Transactions without a confirming SMS are shown as unconfirmed
            if (transactionHolder.getMerchantDetails().contains("NO SMS received for this transaction")) {
                ViewHolder.getExpenseDate(holder).setText("Unconfirmed");
            } else {
                ViewHolder.getExpenseDate(holder).setText(formatDate(transactionHolder));
            }

            // Short account numbers are padded with 'x' to four characters, so "21" becomes "xx21"
            // and "7" becomes "xxx7"; an empty account is left for the "----" placeholder below.
            String account = transactionHolder.getAccount();
            if (!account.isEmpty() && account.length() < 4) {
                if (account.length() == 3) {
                    account = "x" + account;
                } else if (account.length() == 2) {
                    account = "xx" + account;
                } else
                    account = "xxx" + account;
            }

            // Highlights the account part that filter matched, in the primary colour at normal
            // weight. The span undoes filter's offsets with start - 1 and end - 2, clamped to the
            // length: start 2 and end 5 from "4821" and "82" cover [1, 3).
            if (transactionHolder.getAccountStartIndex() > 0) {
                Spannable spanAccountText = new SpannableString(account);
                ColorStateList textColor = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.TextColorPrimary));
                spanAccountText.setSpan(
                        new TextAppearanceSpan(
                                null,
                                Typeface.NORMAL,
                                -1,
                                textColor,
                                null
                        ),
                        transactionHolder.getAccountStartIndex() - 1,
                        Math.min(
                                account.length(),
                                transactionHolder.getAccountEndIndex() - 2
                        ),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ViewHolder.getExpenseAccount(holder).setText(spanAccountText);
            } else {
                if (account.isEmpty())
                    account = "----";
                ViewHolder.getExpenseAccount(holder).setText(account);
            }
            // If the bank image cannot be set, the cash icon is used and the failure is reported
            // together with the bank name.
            int imageResource = Utils.getBankImage(transactionHolder.getBankName());
            try {
                ViewHolder.getBankIconHolder(holder).setImageResource(imageResource);
            } catch (Exception e) {
                // Fall back to the cash icon and report the failure
                e.printStackTrace();
                ViewHolder.getBankIconHolder(holder).setImageResource(R.drawable.ic_cat_cash);
                new UpdateServerFlags(activity, null).prepareApiRequest("Expense Adapter Exception : bank icon " + transactionHolder.getBankName() + " e: " + e.toString());
            }
            // Icon and description follow the configured khata label; visibility is then set by
            // bindKhataMappingIndicator, which may start a background lookup.
            String khataLabel = Utils.labelForKhataAccounts(activity).toLowerCase();
            ViewHolder.getKhataIndicatorIcon(holder).setImageResource(Utils.iconForKhataAccounts(activity));
            ViewHolder.getKhataIndicatorIcon(holder).setContentDescription("Mapped to " + khataLabel);
            bindKhataMappingIndicator(holder, transactionHolder);

            ViewHolder.getRelLay(holder).setTag(false);

            // Handlers are attached on each bind and read the holder's current position when
            // clicked, not holderPos, so a row that has moved reports its own place; -1 means it
            // is gone and the click is ignored.
            ViewHolder.getRelLay(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getBindingAdapterPosition();
                    if (pos == -1)
                        return;

                    getOnItemClickCallback(AllExpensesAdapter.this).onItemClicked(v, pos);
                }
            });

            // The long click is consumed even when it is ignored for position -1.
            ViewHolder.getRelLay(holder).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getBindingAdapterPosition();
                    if (pos == -1)
                        return true;

                    getOnItemLongClickListener(AllExpensesAdapter.this).onItemLongClick(ViewHolder.getRelLay(holder), pos);
                    return true;
                }
            });
            // Computed once here and used both for the NC badge and for the dimming below.
            boolean excludedFromReports = ExpenseReportQueryHelper.isTransactionExcludedFromReports(activity, transactionHolder);
            // Reimbursable rows show "L" for TRANSFER and "R" otherwise, red for code 1 and green
            // for code 2; any other nonzero code hides the badge. Rows excluded from reports with
            // no reimbursable code show a grey "NC".
            if (transactionHolder.getReimbursable() != 0) {
                ViewHolder.getReimbursableIcon(holder).setVisibility(View.VISIBLE);
                if (transactionHolder.getType().equalsIgnoreCase("TRANSFER"))
                    ViewHolder.getReimbursableIcon(holder).setText("L");
                else
                    ViewHolder.getReimbursableIcon(holder).setText("R");

                if (transactionHolder.getReimbursable() == 1) {
                    ViewHolder.getReimbursableIcon(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
                } else if (transactionHolder.getReimbursable() == 2) {
                    ViewHolder.getReimbursableIcon(holder).setTextColor(Color.rgb(0, 153, 76));
                } else {
                    ViewHolder.getReimbursableIcon(holder).setVisibility(View.GONE);
                }
            } else if (excludedFromReports) {
                ViewHolder.getReimbursableIcon(holder).setVisibility(View.VISIBLE);
                ViewHolder.getReimbursableIcon(holder).setText("NC");
                ViewHolder.getReimbursableIcon(holder).setTextColor(ContextCompat.getColor(activity, R.color.md_grey_500));
                ViewHolder.getReimbursableIcon(holder).setContentDescription("Not counted in reports");

            } else {
                ViewHolder.getReimbursableIcon(holder).setVisibility(View.GONE);
                ViewHolder.getReimbursableIcon(holder).setContentDescription("");
            }

            // Dims rows that do not count as plain expenses: a reimbursable code, cancellation,
            // exclusion from reports, a cash-in-hand type entry when the exclude preference is on,
            // a cash expense entry when it is off, or, with fade-out enabled, a row that
            // Utils.isItExpense rejects. Main views drop to 0.2 opacity and secondary ones to 0.6;
            // normal rows use 1.0, with the bank and khata icons at 0.9.
            int reimburseCode = transactionHolder.getReimbursable();
            if (reimburseCode != 0 ||
                    transactionHolder.isCancelled() ||
                    excludedFromReports ||
                    (DataHolder.getInstance().getPreferences(activity).getBoolean("prefExcludeCIHFromReports", false) &&
                            Utils.isCIHTypeEntry(transactionHolder.getType())) ||
                    (!DataHolder.getInstance().getPreferences(activity).getBoolean("prefExcludeCIHFromReports", false) &&
                            Utils.isCashExpenseEntry(transactionHolder.getType(), transactionHolder.getBankName()))
                    || (fadeOutEnabled && !Utils.isItExpense(activity, transactionHolder.getType(), transactionHolder.getBankName()))) {
                ViewHolder.getExpenseName(holder).setAlpha(0.2f);
                ViewHolder.getExpenseAmount(holder).setAlpha(0.2f);
                ViewHolder.getCategoryImage(holder).setAlpha(0.2f);
                ViewHolder.getBankIconHolder(holder).setAlpha(0.2f);
                ViewHolder.getKhataIndicatorIcon(holder).setAlpha(0.2f);
                ViewHolder.getExpenseDate(holder).setAlpha(0.6f);
                ViewHolder.getExpenseAccount(holder).setAlpha(0.6f);
                ViewHolder.getReimbursableIcon(holder).setAlpha(0.6f);
                ViewHolder.getHashtagIndicator(holder).setAlpha(0.6f);

            } else {
                ViewHolder.getExpenseName(holder).setAlpha(1.0f);
                ViewHolder.getExpenseAmount(holder).setAlpha(1.0f);
                ViewHolder.getCategoryImage(holder).setAlpha(1.0f);
                ViewHolder.getBankIconHolder(holder).setAlpha(0.9f);
                ViewHolder.getKhataIndicatorIcon(holder).setAlpha(0.9f);
                ViewHolder.getExpenseDate(holder).setAlpha(1.0f);
                ViewHolder.getExpenseAccount(holder).setAlpha(1.0f);
                ViewHolder.getReimbursableIcon(holder).setAlpha(1.0f);
                ViewHolder.getHashtagIndicator(holder).setAlpha(1.0f);
            }

            // Indicate that this transaction has an image (receipt) attached if the imagePath is not an empty String
            if (!transactionHolder.getImagePath().isEmpty())
                ViewHolder.getImgAttachIcon(holder).setVisibility(View.VISIBLE);
            else
                ViewHolder.getImgAttachIcon(holder).setVisibility(View.GONE);

            // The hashtag indicator follows hasMappedHashtag.
            ViewHolder.getHashtagIndicator(holder).setVisibility(hasMappedHashtag(transactionHolder) ? View.VISIBLE : View.GONE);

            // Shared-owner sync takes precedence: such rows show the sync icon and no text, rows
            // with only a peer device show "S", and other rows show nothing.
            boolean showFirebaseSync = shouldShowFirebaseSyncedEntry(transactionHolder);
            if (showFirebaseSync) {
                ViewHolder.getPeerDeviceInfo(holder).setText("");
            } else if (shouldShowLocalSyncBadge(transactionHolder)) {
                ViewHolder.getPeerDeviceInfo(holder).setText("S");
            } else {
                ViewHolder.getPeerDeviceInfo(holder).setText("");
            }

            bindFirebaseSyncIcon(ViewHolder.getFirebaseSyncIcon(holder), showFirebaseSync);

            // The category image is set last; its own try falls back to the backup image.
            bindCategoryImage(ViewHolder.getCategoryImage(holder), transactionHolder);

        } catch (Exception e) {
            // Outer catch: the stack trace is printed and the failure is reported as Exception 2;
            // views not yet reached keep their previous state.
            e.printStackTrace();
            new UpdateServerFlags(activity, null).prepareApiRequest("Expense Adapter Exception 2 " + e.toString());
        }
    }

    // View holder internal class
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mExpenseName;
        private TextView mExpenseMoreInfo;
        private TextView mExpenseDate;
        private TextView mExpenseAmount;
        private TextView mExpenseAccount;
        private TextView mCashbackRefundEntry;
        private ImageView CashbackRefundEntryImage;
        private TextView mAllExpenseStrikedAmount;
        private ImageView categoryImage;
        private ImageView getCategoryImageOverlay;
        private RelativeLayout relLay;
        private ImageView bank_icon_holder;
        private ImageView firebase_sync_icon;
        private ImageView khata_indicator_icon;
        private TextView unseen_icon;
        private TextView reimbursableIcon;
        private ImageView img_attach_icon;
        private TextView hashtagIndicator;
        private TextView peerDeviceInfo;
        private CheckBox selectCheckbox;
        private View line_expense_list_tile;
        private TextView marginTV;

        /**
         * Finds each row view once by id. It also writes the name and amount views' default paint
         * flags into the adapter's static fields, so each new holder overwrites the values used by
         * all adapters.
         */
        public ViewHolder(View view) {
            super(view);
            this.mExpenseName = (TextView) view.findViewById(R.id.AllExpenseName);
            this.mExpenseMoreInfo = (TextView) view.findViewById(R.id.AllExpenseMoreInfo);
            AllExpensesAdapter.setNoteDefaultPaintFlags(mExpenseName.getPaintFlags());
            this.mExpenseDate = (TextView) view.findViewById(R.id.AllcategoryExpenseDate);
            this.mExpenseAmount = (TextView) view.findViewById(R.id.AllExpenseAmount);
            AllExpensesAdapter.amountDefaultPaintFlags = mExpenseAmount.getPaintFlags();
            this.mExpenseAccount = (TextView) view.findViewById(R.id.AllExpenseAccount);
            this.mCashbackRefundEntry = (TextView) view.findViewById(R.id.CashbackRefundEntry);
            this.CashbackRefundEntryImage = (ImageView) view.findViewById(R.id.CashbackRefundEntryImage);
            this.mAllExpenseStrikedAmount = (TextView) view.findViewById(R.id.AllExpenseStrikedAmount);
            this.categoryImage = (ImageView) view.findViewById(R.id.categoryImage);
            this.getCategoryImageOverlay = (ImageView) view.findViewById(R.id.categoryImageOverlay);
            this.relLay = (RelativeLayout) view.findViewById(R.id.all_expense_view_container);
            this.bank_icon_holder = (ImageView) view.findViewById(R.id.bank_icon_holder);
            this.firebase_sync_icon = (ImageView) view.findViewById(R.id.firebase_sync_icon);
            this.khata_indicator_icon = (ImageView) view.findViewById(R.id.khata_indicator_icon);
            this.unseen_icon = (TextView) view.findViewById(R.id.unseen);
            this.reimbursableIcon = (TextView) view.findViewById(R.id.reimburseIcon);
            this.img_attach_icon = (ImageView) view.findViewById(R.id.img_attach_icon);
            this.hashtagIndicator = (TextView) view.findViewById(R.id.hashtag_indicator);
            this.peerDeviceInfo = (TextView) view.findViewById(R.id.peerDeviceInfo);
            this.selectCheckbox = (CheckBox) view.findViewById(R.id.selectCheckbox);
            this.line_expense_list_tile = view.findViewById(R.id.line_expense_list_tile);
            this.marginTV = (TextView) view.findViewById(R.id.marginTV);

        }

        /**
         * Static getters that take the holder and return a view found in the constructor; the
         * adapter reaches every view through them.
         */
        public static TextView getCashbackRefundEntry(ViewHolder holder) {
            return holder.mCashbackRefundEntry;
        }

        public static ImageView getCashbackRefundEntryImage(ViewHolder holder) {
            return holder.CashbackRefundEntryImage;
        }

        public static TextView getAllExpenseStrikedAmount(ViewHolder holder) {
            return holder.mAllExpenseStrikedAmount;
        }

        public static ImageView getBankIconHolder(ViewHolder holder) {
            return holder.bank_icon_holder;
        }

        public static ImageView getFirebaseSyncIcon(ViewHolder holder) {
            return holder.firebase_sync_icon;
        }

        public static ImageView getKhataIndicatorIcon(ViewHolder holder) {
            return holder.khata_indicator_icon;
        }

        public static ImageView getCategoryImageOverlay(ViewHolder holder) {
            return holder.getCategoryImageOverlay;
        }

        public static TextView getHashtagIndicator(ViewHolder holder) {
            return holder.hashtagIndicator;
        }

        public static ImageView getImgAttachIcon(ViewHolder holder) {
            return holder.img_attach_icon;
        }

        public static View getLineExpenseListTile(ViewHolder holder) {
            return holder.line_expense_list_tile;
        }

        public static TextView getMarginTV(ViewHolder holder) {
            return holder.marginTV;
        }

        public static TextView getPeerDeviceInfo(ViewHolder holder) {
            return holder.peerDeviceInfo;
        }

        public static TextView getExpenseName(ViewHolder holder) {
            return holder.mExpenseName;
        }

        public static TextView getExpenseMoreInfo(ViewHolder holder) {
            return holder.mExpenseMoreInfo;
        }

        public static TextView getExpenseDate(ViewHolder holder) {
            return holder.mExpenseDate;
        }

        public static TextView getExpenseAmount(ViewHolder holder) {
            return holder.mExpenseAmount;
        }

        public static TextView getExpenseAccount(ViewHolder holder) {
            return holder.mExpenseAccount;
        }

        public static ImageView getCategoryImage(ViewHolder holder) {
            return holder.categoryImage;
        }

        public static CheckBox getSelectCheckbox(ViewHolder holder) {
            return holder.selectCheckbox;
        }

        public static RelativeLayout getRelLay(ViewHolder holder) {
            return holder.relLay;
        }

        /**
         * TextView marker that onBindViewHolder fades out for unseen rows.
         */
        public static TextView getUnseenIcon(ViewHolder holder) {
            return holder.unseen_icon;
        }

        /**
         * Text badge that onBindViewHolder sets to L, R or NC, or hides.
         */
        public static TextView getReimbursableIcon(ViewHolder holder) {
            return holder.reimbursableIcon;
        }
    }
}
