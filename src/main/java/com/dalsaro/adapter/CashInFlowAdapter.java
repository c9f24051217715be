/*
 * Binds a list of CashInFlow entries to transaction rows in a RecyclerView, showing note, amount,
 * date, account, bank icon and type icon for each. onBindViewHolder resets the amount and note
 * styling to defaults captured when rows are inflated, then applies per-entry styling such as red
 * text, strike-through, dimming and the unseen badge. formatDate turns each entry's time into a
 * relative label using calendars fixed when the adapter is constructed. Clicks and long clicks are
 * forwarded with the row's current binding position to the two listeners given to the constructor.
 * The long-click listener must be a CashInFlowFragment, because the unseen-badge animation casts
 * it to that type to store the seen flag.
 */
package com.dalsaro.adapter;

import android.animation.Animator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.CashInFlowFragment;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CashInFlowAdapter extends RecyclerView.Adapter<CashInFlowAdapter.ViewHolder> {

    private List<CashInFlow> cashInFlowArrayList;
    private LayoutInflater layoutInflater;
    private Context context;
    private Calendar currentDate;
    /**
     * Set by the constructor to one millisecond past midnight at the start of yesterday; anything
     * after it that is not today is labelled Yesterday.
     */
    private Calendar dayRolledCalendar = Calendar.getInstance();
    /**
     * Set by the constructor to one millisecond past midnight six days before construction.
     */
    private Calendar weekRolledCalendar = Calendar.getInstance();
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * These three statics are written by every ViewHolder constructor and shared by all adapters.
     * They hold the untouched paint flags and colours of a freshly inflated row, which
     * onBindViewHolder restores before styling a row.
     */
    public static int noteDefaultPaintFlags;
    public static int amountDefaultPaintFlags;
    public static ColorStateList amountDefaultTextColors;
    private String defCurrency, defCurrencySymbol;
    private boolean privacyBlurEnabled;


    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mExpenseName;
        private TextView mExpenseDate;
        private TextView mExpenseAmount;
        private TextView mExpenseAccount;
        private ImageView categoryImage;
        private RelativeLayout relLay;
        private ImageView bank_icon_holder;
        private TextView peerDeviceInfo;
        private TextView unseen_icon;
        private ImageView img_attach_icon;

        /**
         * Captures the default styling from the first views it finds, before any bind changes
         * them, so each new row refreshes the shared defaults from an unstyled layout.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mExpenseName = itemView.findViewById(R.id.AllExpenseName);
            noteDefaultPaintFlags = mExpenseName.getPaintFlags();
            mExpenseDate = itemView.findViewById(R.id.AllcategoryExpenseDate);
            mExpenseAmount = itemView.findViewById(R.id.AllExpenseAmount);
            amountDefaultPaintFlags = mExpenseAmount.getPaintFlags();
            amountDefaultTextColors = mExpenseAmount.getTextColors();
            mExpenseAccount = itemView.findViewById(R.id.AllExpenseAccount);
            categoryImage = itemView.findViewById(R.id.categoryImage);
            relLay = itemView.findViewById(R.id.all_expense_view_container);
            bank_icon_holder = itemView.findViewById(R.id.bank_icon_holder);
            // Every row's bank icon is drawn at 90% opacity; this is set once here because binding
            // never changes it.
            bank_icon_holder.setAlpha(0.9f);
            peerDeviceInfo = itemView.findViewById(R.id.peerDeviceInfo);
            img_attach_icon = itemView.findViewById(R.id.img_attach_icon);
            unseen_icon = itemView.findViewById(R.id.unseen);
        }

        public static ImageView getBankIconHolder(ViewHolder holder) {
            return holder.bank_icon_holder;
        }

        public static ImageView getCategoryImage(ViewHolder holder) {
            return holder.categoryImage;
        }

        public static ImageView getImgAttachIcon(ViewHolder holder) {
            return holder.img_attach_icon;
        }

        public static TextView getExpenseAccount(ViewHolder holder) {
            return holder.mExpenseAccount;
        }

        public static TextView getExpenseAmount(ViewHolder holder) {
            return holder.mExpenseAmount;
        }

        public static TextView getExpenseDate(ViewHolder holder) {
            return holder.mExpenseDate;
        }

        public static TextView getExpenseName(ViewHolder holder) {
            return holder.mExpenseName;
        }

        public static TextView getPeerDeviceInfo(ViewHolder holder) {
            return holder.peerDeviceInfo;
        }

        public static RelativeLayout getRelLay(ViewHolder holder) {
            return holder.relLay;
        }

        public static TextView getUnseenIcon(ViewHolder holder) {
            return holder.unseen_icon;
        }
    }

    public CashInFlowAdapter(List<CashInFlow> cashInFlowArrayList, Context context,
                             OnItemClickListener.OnItemClickCallback onItemClickCallback,
                             OnItemLongClickListener onItemLongClickListener) {
        this.cashInFlowArrayList = cashInFlowArrayList;
        this.layoutInflater = LayoutInflater.from(context);
        this.onItemClickCallback = onItemClickCallback;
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


        currentDate = Calendar.getInstance();
        this.onItemLongClickListener = onItemLongClickListener;

        defCurrency = Utils.getConfiguredCurrency(context);
        defCurrencySymbol = Utils.getCurrencySymbol(defCurrency);

        this.context = context;
        privacyBlurEnabled = DataHolder.getInstance().getPreferences(context).getBoolean("privacyBlurEnabled", false);
    }

    public static OnItemClickListener.OnItemClickCallback getOnItemClickCallback(CashInFlowAdapter adapter) {
        return adapter.onItemClickCallback;
    }

    public static OnItemLongClickListener getOnItemLongClickListener(CashInFlowAdapter adapter) {
        return adapter.onItemLongClickListener;
    }

    /**
     * Future entries and entries older than yesterday get a short weekday plus a date, and today
     * and yesterday get a time. For an entry from the current year, the date is the part of
     * getDate() before the first hyphen followed by the month name from Utils.getMonth; for other
     * years the full getDate() string is used. For example, an entry from 23:00 yesterday is after
     * dayRolledCalendar, so it reads "Yesterday, 11:00 PM".
     */
    private String formatDate(CashInFlow cashInFlow) {
        long cashInFlowTimeMilli = cashInFlow.getTimeInMillis();
        Calendar inputDate = Calendar.getInstance();
        inputDate.setTimeInMillis(cashInFlowTimeMilli);
        Date entryDateTime = new Date(cashInFlowTimeMilli);
        SimpleDateFormat onlyTime = new SimpleDateFormat("hh:mm a");
        String formattedDate;

        // Future entries are checked first, so a later time today gets a weekday and date label
        // rather than "Today".
        if (inputDate.after(Calendar.getInstance())) {
            if (currentDate.get(Calendar.YEAR) != cashInFlow.getYear())
                formattedDate = Utils.getWeekdayShort(cashInFlow.getTimeInMillis()) + ", " + cashInFlow.getDate();
            else
                formattedDate = Utils.getWeekdayShort(cashInFlow.getTimeInMillis()) + ", " + cashInFlow.getDate().split("-")[0] + "-" +
                        Utils.getMonth(cashInFlow.getMonth());
        } else if (DateUtils.isToday(cashInFlowTimeMilli))
            formattedDate = "Today, " + onlyTime.format(entryDateTime);

        else if (inputDate.after(dayRolledCalendar))
            formattedDate = "Yesterday, " + onlyTime.format(entryDateTime);

        else if (currentDate.get(Calendar.YEAR) != cashInFlow.getYear())
            formattedDate = Utils.getWeekdayShort(cashInFlow.getTimeInMillis()) + ", " + cashInFlow.getDate();
        else
            formattedDate = Utils.getWeekdayShort(cashInFlow.getTimeInMillis()) + ", " + cashInFlow.getDate().split("-")[0] + "-" +
                    Utils.getMonth(cashInFlow.getMonth());

        return formattedDate;
    }

    @Override
    public int getItemCount() {
        return cashInFlowArrayList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            final CashInFlow cashInFlow = cashInFlowArrayList.get(position);
            // Amount colour, amount flags and note flags are reset first, because a recycled row
            // may still carry red text or strike-through from a previous entry.
            ViewHolder.getExpenseAmount(holder).setPaintFlags(amountDefaultPaintFlags);
            ViewHolder.getExpenseAmount(holder).setTextColor(amountDefaultTextColors);
            ViewHolder.getExpenseName(holder).setPaintFlags(noteDefaultPaintFlags);

            // An unseen entry shows the badge at full opacity and fades it out over 3000 ms. Only
            // when the fade ends is the entry marked seen, the badge hidden and the flag written
            // through the fragment.
            if (!cashInFlow.isSeenByUser()) {
                ViewHolder.getUnseenIcon(holder).setVisibility(View.VISIBLE);
                ViewHolder.getUnseenIcon(holder).setAlpha(1f);

                ViewHolder.getUnseenIcon(holder).animate().alpha(0f).setDuration(3000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        cashInFlow.setIsSeenByUser(true);
                        ViewHolder.getUnseenIcon(holder).setVisibility(View.INVISIBLE);
                        ((CashInFlowFragment) getOnItemLongClickListener(CashInFlowAdapter.this)).updateUnseenFlagInDB();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            } else {
                ViewHolder.getUnseenIcon(holder).setVisibility(View.INVISIBLE);
            }

            String itemNote = cashInFlow.getAtmRef();
            String currency = Utils.getCurrencySymbol(cashInFlow.getCurrency());
            float amount = cashInFlow.getAmount();
            // The currency-neutral amount is the entry's value in the configured default currency.
            // It is used only when the entry's own currency differs.
            float defCurrencyAmount = cashInFlow.getCurrencyNeutralAmount();

            // No conversion note is added when the entry is already in the default currency or
            // either amount is zero; then only a negative amount turns red. Otherwise the note
            // gets two spaces and the default symbol with the converted amount in parentheses, and
            // the amount is always shown red.
            if (currency.equalsIgnoreCase(defCurrencySymbol) || defCurrencyAmount == 0 || amount == 0) {
                if (amount < 0) {
                    ViewHolder.getExpenseAmount(holder).setTextColor(ContextCompat.getColor(context, R.color.red_alert));

                }
            } else {
                itemNote = itemNote + "  (" + defCurrencySymbol + Utils.getAmountFormatted(context, defCurrencyAmount, defCurrency) + ")";
                ViewHolder.getExpenseAmount(holder).setTextColor(ContextCompat.getColor(context, R.color.red_alert));
            }

            // The sign is dropped here, so direction shows only through colour and the type icon.
            String itemAmount = currency + Utils.getAmountFormatted(context, Math.abs(amount), defCurrency);


            // Reversed entries keep their amount but are struck through, and " (Reversed) " is
            // added to the note.
            if (cashInFlow.isCancelled()) {
                ViewHolder.getExpenseAmount(holder).setPaintFlags(ViewHolder.getExpenseAmount(holder).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                ViewHolder.getExpenseName(holder).setPaintFlags(ViewHolder.getExpenseName(holder).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                itemNote = itemNote + " (Reversed) ";
            }

            ViewHolder.getExpenseName(holder).setText(itemNote);
            ViewHolder.getExpenseAmount(holder).setText(itemAmount);
            Utils.makeTextViewBlur(ViewHolder.getExpenseAmount(holder), privacyBlurEnabled);
            ViewHolder.getExpenseDate(holder).setText(formatDate(cashInFlow));
            String itemAccount = cashInFlow.getAccount();

            // Short account numbers are padded with x to four characters, so "12" becomes "xx12".
            // An empty value stays empty, and four or more characters are left unchanged.
            if (!itemAccount.isEmpty() && itemAccount.length() < 4) {
                if (itemAccount.length() == 3)
                    itemAccount = "x" + itemAccount;
                else if (itemAccount.length() == 2)
                    itemAccount = "xx" + itemAccount;
                else if (itemAccount.length() == 1)
                    itemAccount = "xxx" + itemAccount;
            }

            // Cash-type entries with no account show "----" instead of a blank field; the type
            // names are matched ignoring case.
            if (((cashInFlow.getType().equalsIgnoreCase("ATMWDL") || cashInFlow.getType().equalsIgnoreCase("CASHRCVD")
                    || cashInFlow.getType().equalsIgnoreCase("Cash Transfer Income")
                    || cashInFlow.getType().equalsIgnoreCase("Cash Transfer")
                    || cashInFlow.getType().equalsIgnoreCase("Carry out") || cashInFlow.getType().equalsIgnoreCase("Carry in")) && itemAccount.isEmpty()))
                itemAccount = "----";
            // Any non-empty peer device marks the row with "S", and the text is cleared otherwise
            // so recycled rows lose the mark.
            if (!cashInFlow.getPeerDevice().isEmpty()) {
                ViewHolder.getPeerDeviceInfo(holder).setText("S");

            } else {
                ViewHolder.getPeerDeviceInfo(holder).setText("");
            }

            ViewHolder.getExpenseAccount(holder).setText(itemAccount);
            int bankIcon = Utils.getBankImage(cashInFlow.getBankName());
            // If setting the mapped bank image throws, the generic cash icon is shown instead.
            try {
                ViewHolder.getBankIconHolder(holder).setImageResource(bankIcon);
            } catch (Exception e) {
                e.printStackTrace();
                ViewHolder.getBankIconHolder(holder).setImageResource(R.drawable.ic_cat_cash);
            }

            ViewHolder.getRelLay(holder).setTag(true);

            // Only "Cash Transfer", "Carry out" or entries with a positive amount open on tap.
            // Others, such as an "ATMWDL" entry of -500, are dimmed to 60% and have their click
            // listener removed. Alpha and listener are set in both branches because rows are
            // recycled.
            if (!cashInFlow.getType().equalsIgnoreCase("Cash Transfer") && !(amount > 0) && !cashInFlow.getType().equalsIgnoreCase("Carry out")) {
                ViewHolder.getRelLay(holder).setAlpha(0.6f);
                ViewHolder.getRelLay(holder).setOnClickListener(null);
            } else {
                ViewHolder.getRelLay(holder).setAlpha(1.0f);

                ViewHolder.getRelLay(holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, not bind time, so inserts or removals
                        // since binding still reach the right entry; taps on a row being removed
                        // are ignored.
                        final int bindingAdapterPosition = holder.getBindingAdapterPosition();
                        if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                            getOnItemClickCallback(CashInFlowAdapter.this).onItemClicked(v, bindingAdapterPosition);
                        }
                    }
                });
            }

            if (!cashInFlow.getImagePath().isEmpty()) {
                ViewHolder.getImgAttachIcon(holder).setVisibility(View.VISIBLE);
            } else {
                ViewHolder.getImgAttachIcon(holder).setVisibility(View.GONE);
            }
            // The type icon defaults to cash, and "Carry out", "Carry in" and "Cash Transfer" get
            // their own icons; matching ignores case.
            int resId = R.drawable.ic_cat_cash;
            if (cashInFlow.getType().equalsIgnoreCase("Carry out"))
                resId = R.drawable.ic_cat_cash_debit;
            else if (cashInFlow.getType().equalsIgnoreCase("Carry in"))
                resId = R.drawable.ic_cat_cash_credit;
            else if (cashInFlow.getType().equalsIgnoreCase("Cash Transfer")) {
                resId = R.drawable.ic_ab_interbank;
            }


            // Long press is attached to every row, including dimmed ones, and reports the
            // container view with the position at press time.
            ViewHolder.getRelLay(holder).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int bindingAdapterPosition = holder.getBindingAdapterPosition();
                    if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                        getOnItemLongClickListener(CashInFlowAdapter.this).onItemLongClick(ViewHolder.getRelLay(holder), bindingAdapterPosition);
                        return true;
                    }
                    return false;
                }
            });
            ViewHolder.getCategoryImage(holder).setImageResource(resId);


        } catch (Exception e) {

            // Any failure while binding is only printed, so that row keeps whatever it had been
            // given up to that point.
            e.printStackTrace();

        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent without attaching it, so the RecyclerView can add
        // it itself with the parent's layout parameters.
        View allExpensesListItem = layoutInflater.inflate(R.layout.row_all_expenses, parent, false);
        ViewHolder viewHolder = new ViewHolder(allExpensesListItem);
        return viewHolder;

    }

}
