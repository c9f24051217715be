/*
 * Supplies the rows of a home-screen app widget's list, one row per recent transaction. The system
 * asks onGetViewFactory for a factory bound to the widget id in the intent. The factory sets up
 * its fields in onCreate, and onDataSetChanged reloads the list and settings. getViewAt then turns
 * one list entry into a row. The list, default currency, fade-out flag, captured month and a
 * reused Calendar are shared between these callbacks, so rows only reflect what the latest
 * onDataSetChanged loaded. Each row carries a fill-in intent whose extras name the entry a tap
 * should open.
 */
package com.dalsaro.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.constraintlayout.core.parser.TextHelper;
import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.ThemeUtils;
import com.dalsaro.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WidgetListViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory receives the application context rather than the service, and uses it for
        // preference, database and resource lookups.
        return new WidgetListViewFactory(getApplicationContext(), intent);
    }

    public class WidgetListViewFactory implements RemoteViewsFactory {

        private Context context;
        private int appWidgetId;

        private ArrayList<Transaction> transactionArrayList;

        private int month;
        private String defCurrency;
        private Calendar calendar;
        private boolean fadeOutEnabled = false;
        private int prevEntryMonth = -1;

        private Intent fillItemIntent;

        public WidgetListViewFactory(Context context, Intent intent) {
            this.context = context;
            // Falls back to AppWidgetManager.INVALID_APPWIDGET_ID when the launching intent
            // carries no widget id.
            appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        @Override
        public void onCreate() {
            // The same list instance is later filled in place by the database fetch, so it must
            // exist before the first onDataSetChanged.
            transactionArrayList = new ArrayList<>();

            Calendar cal = Calendar.getInstance();
            // Captured once, as a zero-based Calendar month. It is not refreshed later, so a
            // factory that lives past the end of a month keeps comparing against the old month.
            month = cal.get(Calendar.MONTH);

            defCurrency = Utils.getConfiguredCurrency(context);
            calendar = Calendar.getInstance();

            // Any failure while reading the preference is swallowed, which leaves fade-out at its
            // default of false.
            try {
                fadeOutEnabled = DataHolder.getInstance().getPreferences(context)
                        .getBoolean("fadeOutTransactions", false);
            } catch (Exception e1) {
            }
        }

        @Override
        public void onDataSetChanged() {
            // Re-read on every refresh so that a changed currency setting shows on the next widget
            // update.
            defCurrency = Utils.getConfiguredCurrency(context);

            try {
                fadeOutEnabled = DataHolder.getInstance().getPreferences(context)
                        .getBoolean("fadeOutTransactions", false);
            } catch (Exception e) {
            }

            // Fills the existing list object instead of returning a new one, which is why onCreate
            // must have created it.
            DatabaseManager.getDataBaseManager(context).fetchRecentTransactionList(context,
                    transactionArrayList, true);

            // Newest-first order matters because getViewAt decides on month headers by comparing
            // each row with the one before it.
            Utils.sortListAccordingToNewestDateFirst(transactionArrayList);

            // The filter runs whenever there is at least one entry.
            if (transactionArrayList != null && transactionArrayList.size() > 0)
                Utils.filterOutWRandCCTransactions(context, transactionArrayList);
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            // Returns zero for a null list so the host shows no rows instead of failing.
            return (transactionArrayList != null) ? transactionArrayList.size() : 0;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_listview_item);
            Transaction transaction;
            boolean isDarkModeEnabled = Utils.isDarkModeEnabled(context);
            boolean isDarkAmoledThemeEnabled = ThemeUtils.isAmoledThemeActive(context);

            int darkModeColor = Color.parseColor("#2a2a2a");
            int fadeOutDarkModeColor = Color.parseColor("#B3757575"); // 70%
            int darkModeTextColor = Color.parseColor("#E0E0E0");
            int fadeOutdarkModeTextColor = Color.parseColor("#7F9E9E9E"); // 50%
            int amoledModeColor = Color.parseColor("#000000");
            int amoledFadeOutModeColor = Color.parseColor("#7F000000"); // 50%

            // Set to an empty intent first, so a row that fails part-way still gets a click
            // intent, just without entry extras.
            fillItemIntent = new Intent();
            try {
                transaction = transactionArrayList.get(position);
                //Transaction Name
                rv.setTextViewText(R.id.AllExpenseName, Utils.getDisplayNote(transaction.getNote(), transaction.getType()));

                // Set list item background depending on night mode
                if (isDarkModeEnabled) {
                    if (isDarkAmoledThemeEnabled) {
                        rv.setInt(R.id.widgetlist_entry_rv, "setBackgroundColor", amoledModeColor);
                    } else {
                        rv.setInt(R.id.widgetlist_entry_rv, "setBackgroundColor", darkModeColor);
                    }
                } else {
                    // In light mode the row background uses the light gray #E0E0E0, the same value
                    // used as dark-mode text color.
                    rv.setInt(R.id.widgetlist_entry_rv, "setBackgroundColor", darkModeTextColor);
                }

                // Set drawable for category icon
                int catImageRes = DataHolder.getInstance().getCategoryImageInt(context, transaction.getCategory());
                boolean needToShowFallbackIcon = false;
                // A positive resource id means a built-in category icon. Otherwise a custom bitmap
                // is tried, but only for expense categories. If neither is found, the fallback
                // icon is picked from the upper-cased type and the category.
                if (catImageRes > 0) {
                    rv.setImageViewResource(R.id.categoryImage, catImageRes);
                } else {
                    boolean customIconAvail = false;

                    if (DataHolder.getInstance().isExpenseCategory(context, transaction.getCategory())) {
                        Bitmap bmp = DataHolder.getInstance().getCustomCategoryImageIcon(context,
                                transaction.getCategory());
                        if (bmp != null) {
                            rv.setImageViewBitmap(R.id.categoryImage, bmp);
                            customIconAvail = true;
                        }
                    }
                    if (!customIconAvail) {
                        needToShowFallbackIcon = true;
                    }
                }
                if (needToShowFallbackIcon) {
                    rv.setImageViewResource(R.id.categoryImage, Utils.getBackupImage(transaction.getType().toUpperCase(), transaction.getCategory()));
                }

                // All expenses should be separated by month
                if (month == transaction.getMonth() || (position > 0
                        && transactionArrayList.get(position - 1).getMonth() == transaction.getMonth())) {
                    rv.setViewVisibility(R.id.title1txt, View.GONE);
                } else {
                    // The shared calendar is reused for each header, so its state from earlier
                    // rows is overwritten here.
                    calendar.setTimeInMillis(transaction.getTimeInMillis());
                    rv.setViewVisibility(R.id.title1txt, View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The month name is rendered with Locale.US in both branches, regardless
                        // of the device language.
                        rv.setTextViewText(R.id.title1txt, calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
                    } else {
                        rv.setTextViewText(R.id.title1txt, calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
                    }
                }

                prevEntryMonth = transaction.getMonth();

                //Transaction Amount
                float amount = transaction.getAmount();
                String entryCurrency = transaction.getCurrency();
                rv.setViewVisibility(R.id.categoryImageOverlay, View.GONE);
                int color = ContextCompat.getColor(context, R.color.TextColorPrimary);
                // A negative amount marks a credit. The "Carry-out to next month" entry keeps its
                // sign and gets dark red. Other credits get green, are flipped positive and show
                // the overlay icon. For example, -250 becomes 250 with the overlay visible.
                if (amount < 0) {
                    //Credit amount
                    if (transaction.getNote().equalsIgnoreCase("Carry-out to next month")) {
                        color = Color.rgb(145, 28, 28);
                    } else {
                        color = Color.rgb(39, 120, 43);
                        amount = amount * (-1);
                        rv.setViewVisibility(R.id.categoryImageOverlay, View.VISIBLE);
                    }
                }
                // When the entry's currency differs from the default one, the entry currency's
                // symbol is put in front of an amount formatted with the default currency.
                if (!defCurrency.equalsIgnoreCase(entryCurrency)) {
                    // for amount in different currency, prepend amount with currency symbol
                    rv.setTextViewText(R.id.AllExpenseAmount,

                            Utils.getCurrencySymbol(entryCurrency) +
                                    Utils.getAmountFormatted(context, amount, defCurrency));
                } else {
                    rv.setTextViewText(R.id.AllExpenseAmount, Utils.getAmountFormatted(context, amount, defCurrency));
                }

                // Reimbursable entries
                if (transaction.getReimbursable() != 0) {
                    rv.setViewVisibility(R.id.reimburseIcon, View.VISIBLE);

                    if (transaction.getType().equalsIgnoreCase("TRANSFER")) {
                        rv.setTextViewText(R.id.reimburseIcon, "L");
                    } else {
                        rv.setTextViewText(R.id.reimburseIcon, "R");
                    }

                    if (transaction.getReimbursable() == 1) {
                        rv.setInt(R.id.reimburseIcon, "setTextColor", ContextCompat.getColor(context, R.color.red_alert));
                    } else if (transaction.getReimbursable() == 2) {
                        rv.setInt(R.id.reimburseIcon, "setTextColor", Color.rgb(0, 153, 76));
                    } else {
                        rv.setViewVisibility(R.id.reimburseIcon, View.GONE);
                    }
                } else {
                    // Not a reimbursable transaction
                    rv.setViewVisibility(R.id.reimburseIcon, View.GONE);
                }

                // Text is drawn at full strength only when all of these hold: the entry is not
                // reimbursable, not cancelled, not a CIH entry while the exclude preference is on,
                // and not a cash expense while that preference is off. When fade-out is enabled,
                // it must also count as an expense. Every other entry falls to the faded colors
                // below.
                if (transaction.getReimbursable() == 0 && !transaction.isCancelled() &&
                        !(DataHolder.getInstance().getPreferences(context).getBoolean("prefExcludeCIHFromReports", false) && Utils.isCIHTypeEntry(transaction.getType())) &&
                        !(!DataHolder.getInstance().getPreferences(context).getBoolean("prefExcludeCIHFromReports", false) && Utils.isCashExpenseEntry(transaction.getType(), transaction.getBankName())) &&
                        !(fadeOutEnabled == true && !Utils.isItExpense(context, transaction.getType(), transaction.getBankName()))) {
                    // After the earlier sign flip, only a carry-out entry can still be negative
                    // here, so only it receives the computed color.
                    if (amount < 0) {
                        rv.setInt(R.id.AllExpenseAmount, "setTextColor", color);
                        rv.setInt(R.id.AllExpenseName, "setTextColor", color);
                    } else {
                        if (isDarkModeEnabled) {
                            rv.setInt(R.id.AllExpenseAmount, "setTextColor", darkModeTextColor);
                            rv.setInt(R.id.AllExpenseName, "setTextColor", darkModeTextColor);
                        } else {
                            rv.setInt(R.id.AllExpenseAmount, "setTextColor", darkModeColor);
                            rv.setInt(R.id.AllExpenseName, "setTextColor", darkModeColor);
                        }
                    }
                } else {
                    // fade out the text color of these entries
                    if (isDarkModeEnabled) {
                        // set color with 50% alpha
                        rv.setInt(R.id.AllExpenseAmount, "setTextColor", fadeOutdarkModeTextColor);
                        rv.setInt(R.id.AllExpenseName, "setTextColor", fadeOutdarkModeTextColor);
                    } else {
                        // set color with 70% alpha
                        rv.setInt(R.id.AllExpenseAmount, "setTextColor", fadeOutDarkModeColor);
                        rv.setInt(R.id.AllExpenseName, "setTextColor", fadeOutDarkModeColor);
                    }
                }

                // Red color for entries in different currency
                if (!entryCurrency.equalsIgnoreCase(defCurrency)) {
                    int errorRedColor = ContextCompat.getColor(context, R.color.red_alert);
                    rv.setInt(R.id.AllExpenseAmount, "setTextColor", errorRedColor);
                }

                fillItemIntent = new Intent();
                // The table name decides which id extra is added. A name matching none of the
                // three gets only hasToShowAddExpenseActivity.
                String tableName = Utils.getTableName(context, transaction.getId(),
                        transaction.getTimeInMillis(), transaction.getTemplateId());

                fillItemIntent.putExtra("hasToShowAddExpenseActivity", true);
                if (tableName.equalsIgnoreCase("Transaction")) {
                    fillItemIntent.putExtra("transactionId", transaction.getId());
                } else if (tableName.equalsIgnoreCase("CASHFLOW")) {
                    fillItemIntent.putExtra("cihId", transaction.getId());
                } else if (tableName.equalsIgnoreCase("TRANSFER")) {
                    fillItemIntent.putExtra("transferId", transaction.getId());
                }
            } catch (Exception e) {
                // Any exception while building the row is reported with a "GetViewAt" prefix, and
                // the partly filled row is still returned.
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                TextHelper.reportException(e, new StringBuilder("GetViewAt execption: "), flags);
            }

            // The host merges this fill-in intent with the list's pending-intent template when the
            // row is tapped.
            rv.setOnClickFillInIntent(R.id.widgetlist_entry_rv, fillItemIntent);

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the single widget_listview_item layout.
            return 1;
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id. Combined with hasStableIds returning true, ids only
            // match entries while the list order stays unchanged.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    };

}
