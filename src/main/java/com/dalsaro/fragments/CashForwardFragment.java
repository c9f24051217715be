/*
 * Lets the user split the cash in hand left from one month between an amount carried into the next
 * month and an amount recorded as spent. newInstance stores the amount, month and year as
 * arguments, and onCreateView reads them back. A seek bar, scaled by divider, sets
 * carryForwardAmount; currentAmount always holds the rest, and both listeners share these fields.
 * On save, a negative cash inflow and an expense are written at the last minute of the period,
 * then a positive inflow one minute later, before graph data is refreshed and the screen is
 * popped. The toolbar is disabled while the fragment is shown and re-enabled in onDestroy.
 */
package com.dalsaro.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CashForwardFragment extends Fragment {

    /**
     * Used as a Calendar month value, so month + 1 is the following month.
     */
    private int month;
    /**
     * The part moved to the next month; it starts at 0 and only the slider changes it.
     */
    private int carryForwardAmount;
    /**
     * The part declared as spent; kept equal to the cash in hand minus carryForwardAmount.
     */
    private int currentAmount;
    /**
     * Currency units per slider step, so large amounts still fit a usable seek bar range.
     */
    private int divider = 1;

    /**
     * The keys must match the ones onCreateView reads back.
     */
    public static CashForwardFragment newInstance(int amount, int month, int year) {
        CashForwardFragment cashForwardFragment = new CashForwardFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("amount", amount);
        bundle.putInt("month", month);
        bundle.putInt("year", year);
        cashForwardFragment.setArguments(bundle);
        return cashForwardFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cash_forward, container, false);

        // Undone in onDestroy, which re-enables the toolbar with the primary colour.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).disableToolbar();
        }

        // Any failure while cancelling the notification is only logged, so the screen still
        // builds.
        try {
            NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(11103);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView cashForwardHeaderTV = view.findViewById(R.id.cash_forward_title);
        TextView todayCashLeftTV = view.findViewById(R.id.cash_forward_balance);
        TextView currentCashLabelTV = view.findViewById(R.id.current_cash_in_hand_label_tv);
        TextView cashForwardLabelTV = view.findViewById(R.id.carry_forward_cash_label_tv);
        TextView cashForwardAmountTV = view.findViewById(R.id.carry_forward_cash_tv);
        TextView currentCashAmountTV = view.findViewById(R.id.current_cash_in_hand_tv);

        Bundle bundle = getArguments();
        final int cashInHandOfPreviousMonth = bundle.getInt("amount");
        month = bundle.getInt("month");
        final int year = bundle.getInt("year");
        // Falls back to 1 when unset; onClick uses it to find where the settled period ends.
        final int monthStartDay = DataHolder.getInstance().getPreferences(getContext()).getInt("monthStartDay", 1);

        Calendar monthStartCalendar = Calendar.getInstance();
        // Clearing first leaves no current-time fields; MONTH set to 12 rolls over, so reading it
        // gives 0 (January).
        monthStartCalendar.clear();
        monthStartCalendar.set(Calendar.YEAR, year);
        monthStartCalendar.set(Calendar.MONTH, month + 1);

        // update text with carry forward month
        cashForwardHeaderTV.setText("Adjust the slider to set the Carry Forward and Cash Spend amounts");
        currentCashLabelTV.setText(getString(R.string.mark_as_spent) + " in " + Utils.getMonth(month));
        cashForwardLabelTV.setText(getString(R.string.carry_forward) + " " + Utils.getMonth(monthStartCalendar.get(Calendar.MONTH)));

        String currency = Utils.getCurrencySymbol(Utils.getConfiguredCurrency(getContext()));
        String amountText = currency + cashInHandOfPreviousMonth;
        currentCashAmountTV.setText(amountText);
        todayCashLeftTV.setText("Cash in hand ".concat(amountText));
        cashForwardAmountTV.setText(currency + "0");

        // set divider according to the amount value
        if (cashInHandOfPreviousMonth <= 1000) {
            divider = 1;
        } else if (cashInHandOfPreviousMonth <= 10000) {
            divider = 10;
        } else {
            divider = 100;
        }

        currentAmount = cashInHandOfPreviousMonth;
        carryForwardAmount = 0;

        // seek bar to control the carry forward amount.
        SeekBar cashSeekBar = view.findViewById(R.id.cash_used_sb);
        cashSeekBar.incrementProgressBy(1);
        cashSeekBar.setMax(cashInHandOfPreviousMonth / divider);
        cashSeekBar.setProgress(0);
        cashSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Converts the step index back into currency units.
                int currentProgress = divider * i;
                // At the last step the whole amount is carried, so the remainder lost to integer
                // division is kept; with 12345, step 123 carries 12345, not 12300.
                if (i >= cashInHandOfPreviousMonth / divider) {
                    carryForwardAmount = cashInHandOfPreviousMonth;
                    currentAmount = 0;
                } else {
                    carryForwardAmount = currentProgress;
                    currentAmount = cashInHandOfPreviousMonth - currentProgress;
                }
                String cash = currency + currentAmount;
                currentCashAmountTV.setText(cash);

                String carry_forward_cash = currency + carryForwardAmount;
                cashForwardAmountTV.setText(carry_forward_cash);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button enterCashForward = view.findViewById(R.id.save_cash_forward_button);
        enterCashForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // Start days above 15 end the period in the same month. Setting a day the month
                // lacks, such as 31 in a 30-day month, rolls into the next month; resetting to day
                // 1 there and stepping back one day gives the month's last day.
                if (monthStartDay > 15) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, monthStartDay);

                    if (calendar.get(Calendar.MONTH) != month) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                    }
                } else {
                    // Otherwise the period ends in the following month; with start day 10 the
                    // result, after the step back, is the 9th of the next month.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month + 1);
                    calendar.set(Calendar.DAY_OF_MONTH, monthStartDay);
                }
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                // The outflow and expense land at 23:59 on the period's final day.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 0);

                Calendar currentCalendar = Calendar.getInstance();
                // Holds the same instant in a separate object, so the later one-minute shift of
                // calendar leaves it unchanged.
                currentCalendar.setTimeInMillis(calendar.getTimeInMillis());

                DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
                if (carryForwardAmount != 0) {
                    // The carried amount leaves the closing period as a negative inflow.
                    databaseManager.insertDataInToCashInFlowTable(-carryForwardAmount,
                            "Carry-out to next month", "Carry out", currentCalendar, "Cash");
                    databaseManager.updateUnknownIncome(getContext(), calendar.getTimeInMillis(), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
                } else {
                    Utils.showToastLong(getContext(), "Entire cash amount declared as an expense for " + Utils.getMonth(month));
                }
                // The spent part is stored as a Misc expense dated at the period end.
                if (currentAmount != 0) {
                    SimpleDateFormat smsDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                    // These shadow the fields and may name the month after the settled one when
                    // the period ends in the next month.
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);
                    String transactionDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();
                    String transactionDate = smsDateFormat.format(new Date(calendar.getTimeInMillis())).toUpperCase();

                    Transaction transaction = new Transaction();
                    transaction.setAmount(currentAmount);
                    transaction.setCurrencyNeutralAmount(currentAmount);
                    transaction.setCurrency(Utils.getConfiguredCurrency(getContext()));
                    transaction.setDate(transactionDate);
                    transaction.setCategory("Misc");
                    transaction.setNote("Cash-in-hand adjustment by me");
                    transaction.setTimeInMillis(calendar.getTimeInMillis());
                    transaction.setSmsTimeStamp(calendar.getTimeInMillis());
                    transaction.setMonth(month);
                    transaction.setYear(year);
                    transaction.setDay(transactionDay);
                    transaction.setBankName("Cash");
                    transaction.setIsSeenByUser(true);

                    // Under the Business profile the expense is tagged in its merchant details.
                    if (DataHolder.getInstance().getPreferences(getContext()).getString("selected_profile", "All Accounts")
                            .equalsIgnoreCase("Business")) {
                        transaction.setMerchantDetails("#business ");
                    }

                    transaction.setTemplateId(0);
                    transaction.setHops("MNL-CF-ADJST");
                    transaction.setType("EXPENSE");
                    // Index 0 holds the month and index 1 the year.
                    int[] adjustedMonthYear = Utils.getUpdatedMonthYear(getContext(), calendar.getTimeInMillis(), month, year);
                    transaction.setCustomMonth(adjustedMonthYear[0]);
                    transaction.setCustomYear(adjustedMonthYear[1]);
                    DatabaseManager.getDataBaseManager(getContext()).insertDataIntoTransactionTable(transaction);
                }
                if (carryForwardAmount != 0) {
                    // One minute and one millisecond later the carry-in falls after the period
                    // boundary and after the carry-out.
                    calendar.add(Calendar.MINUTE, 1);
                    calendar.add(Calendar.MILLISECOND, 1);
                    databaseManager.insertDataInToCashInFlowTable(carryForwardAmount,
                            "Carry-in from previous month", "Carry in", calendar, "Cash");
                    databaseManager.updateUnknownIncome(getContext(), calendar.getTimeInMillis(), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
                    // Only shown when nothing was spent; the other single-sided case is handled by
                    // the earlier toast.
                    if (currentAmount == 0) {
                        Utils.showToastLong(getContext(), "Entire cash amount carried forward to " + Utils.getMonth(monthStartCalendar.get(Calendar.MONTH))
                                + " as cash-in-hand");
                    }
                }
                // Runs after every insert so the graphs and the data-updated flag reflect the new
                // rows before going back.
                databaseManager.refreshGraphTable();

                Utils.updateDataUpdateFlag(getContext());
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the toolbar that onCreateView disabled.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).enableToolbar(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
        }
    }
}
