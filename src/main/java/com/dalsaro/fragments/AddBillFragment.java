/*
 * Runs a screen that adds a new manual bill or edits an existing one, then stores it through
 * DatabaseManager. onCreateView wires the views and clears two icon-choice preferences.
 * onActivityCreated obtains the analytics and database handles, and onStart needs them because it
 * loads the bill named by the "billID" argument, fills the suggestion lists and frequency spinner,
 * and prefills fields in edit mode. The amount and date are chosen in separate dialog fragments,
 * and updateBillAmount and updateDueDate set the chosen values back here. saveBill validates the
 * fields, builds a Bills record, inserts or updates it, and closes the screen. The preference keys
 * selectedBillIconColor and selectedBillIconId are the state shared with the icon dialog, and they
 * are reset when the view is created and destroyed.
 */
package com.dalsaro.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implements View.OnClickListener so the amount field can register the fragment itself as its
 * click handler; onClick reacts only to that view's id.
 */
public class AddBillFragment extends Fragment implements View.OnClickListener {

    /**
     * Default reference text for a new bill; saveBill replaces it when the chosen frequency is a
     * recurring one.
     */
    private static final String NON_RECURRING_BILL_REFERENCE =
            "This bill was manually added by you. It is a non-recurring bill. ";
    /**
     * Template id for a bill that does not repeat. Recurring frequencies use offsets from it: +1
     * monthly, +7 bi-monthly, +2 quarterly, +3 half-yearly, +4 yearly. The switch in onStart maps
     * these same sums back to spinner positions, so both places must change together.
     */
    private static final int NON_RECURRING_BILL_ID = 987654326;
    private AutoCompleteTextView billTypeACTV, billNameACTV, billAccountACTV;
    private ImageView billIconIV, dateIV;
    private TextView billIconTV, title_text, backButton, dummyTV, info_msg, startDateTV;
    private Spinner frequncy_spinner;
    /**
     * Starts empty. onStart sets it to the configured currency, edit mode replaces it with the
     * bill's own currency, and updateBillAmount replaces it again after the amount picker.
     */
    private String currency = "";
    private EditText amountPickerET;
    /**
     * Null while adding. onStart sets it when the arguments carry a valid billID, and saveBill
     * then takes the update path instead of the insert path.
     */
    private Bills exBill;
    private FirebaseAnalytics mFirebaseAnalytics;
    private DatabaseManager databaseManager = null;
    /**
     * Holds the chosen due date. updateDueDate moves it, and in edit mode it is loaded from the
     * stored bill's due time.
     */
    private Calendar selectedCalender;
    private Button save, cancel;

    /**
     * Creates the calendar at the current time, so the date picker and due-date label have a value
     * before the user picks one.
     */
    public AddBillFragment() {
        // Required empty public constructor
        selectedCalender = Calendar.getInstance();
    }

    /**
     * Stores the id under "billID". onStart reads it with a default of -1, so passing -1 or no
     * argument opens the screen in add mode.
     */
    public static AddBillFragment newInstance(int billID) {
        AddBillFragment fragment = new AddBillFragment();
        Bundle args = new Bundle();
        args.putInt("billID", billID);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Only the category and bill name are checked. When either is empty, a toast is shown and
     * nothing is saved or closed. The amount and date are taken as they are.
     */
    private void saveBill() {
        if (billTypeACTV.getText().toString().isEmpty()) {
            Utils.showToast(getContext(), "Bill category can not be empty");
        } else if (billNameACTV.getText().toString().isEmpty()) {
            Utils.showToast(getContext(), "Bill name can not be empty");
        } else if (billNameACTV.getText().toString().isEmpty()) {
            Utils.showToast(getContext(), "Bill name can not be empty");
        } else {
            // Moves the due date to the start of the chosen day, one millisecond in, so the stored
            // due time does not depend on the hour it was picked.
            selectedCalender.set(Calendar.HOUR_OF_DAY, 0);
            selectedCalender.set(Calendar.MINUTE, 0);
            selectedCalender.set(Calendar.SECOND, 0);
            selectedCalender.set(Calendar.MILLISECOND, 1);
            // For a new bill, millis starts as the current time in milliseconds and becomes the
            // recurring id of a repeating bill. When editing, millis is the bill's existing
            // recurring id instead.
            Calendar generateCalender = Calendar.getInstance();
            long millis = generateCalender.getTimeInMillis();
            if (exBill != null) {
                millis = exBill.getRecurringID();
            }
            // Reuses generateCalender to derive the generate time from the normalised due date.
            // For example, a due date of the 25th gives a generate time on the 15th of the same
            // month.
            generateCalender.setTimeInMillis(selectedCalender.getTimeInMillis());
            generateCalender.add(Calendar.DAY_OF_YEAR, -10);
            long billGenerateTime = generateCalender.getTimeInMillis();
            List<Bills> billsLst = new ArrayList<>();
            // These defaults are also what the spinner's position 0 sets. A position outside 0 to
            // 5 would match no case and keep them.
            int reccurenceID = NON_RECURRING_BILL_ID;
            String reference = NON_RECURRING_BILL_REFERENCE;
            // The positions follow the order in which onStart fills frequencyLst: 0 does not
            // repeat, 1 monthly, 2 bi-monthly, 3 quarterly, 4 every 6 months, 5 yearly.
            switch (frequncy_spinner.getSelectedItemPosition()) {
                case 0:
                    // A recurring id of 0 marks the bill as non-recurring. Later, the millis > 0
                    // check picks the plain "Bill has been added" toast because of it, and it also
                    // overrides an existing recurring id when editing.
                    millis = 0;
                    try {
                        // Any exception from analytics logging is swallowed, so a logging failure
                        // never stops the save.
                        mFirebaseAnalytics.logEvent("manualBill_Non_Recurring", null);
                    } catch (Exception ignored) {
                    }
                    reccurenceID = NON_RECURRING_BILL_ID;
                    reference = NON_RECURRING_BILL_REFERENCE;
                    break;
                case 1:
                    try {
                        mFirebaseAnalytics.logEvent("manualBill_Monthly", null);
                    } catch (Exception ignored) {
                    }
                    // Monthly keeps the generate time at 10 days before the due date.
                    reccurenceID = NON_RECURRING_BILL_ID + 1;
                    reference = "This bill was manually added by you.  It is a monthly recurring bill and will be re-generated 10 days before next due date. ";
                    break;
                case 2:
                    // Cases 2 to 5 subtract another 10 days, so their generate time is 20 days
                    // before the due date. For example, a due date of 30 March gives 10 March.
                    generateCalender.add(Calendar.DAY_OF_YEAR, -10);
                    billGenerateTime = generateCalender.getTimeInMillis();

                    try {
                        mFirebaseAnalytics.logEvent("manualBill_BiMonthly", null);
                    } catch (Exception ignored) {
                    }
                    reccurenceID = NON_RECURRING_BILL_ID + 7;
                    reference = "This bill was manually added by you.  It is a bi-monthly recurring bill and will be re-generated 10 days before next due date. ";
                    break;
                case 3:
                    generateCalender.add(Calendar.DAY_OF_YEAR, -10);
                    billGenerateTime = generateCalender.getTimeInMillis();

                    try {
                        mFirebaseAnalytics.logEvent("manualBill_Quarterly", null);
                    } catch (Exception ignored) {
                    }
                    reccurenceID = NON_RECURRING_BILL_ID + 2;
                    reference = "This bill was manually added by you.  It is a quarterly recurring bill and will be re-generated 20 days before next due date. ";
                    break;
                case 4:
                    generateCalender.add(Calendar.DAY_OF_YEAR, -10);
                    billGenerateTime = generateCalender.getTimeInMillis();

                    try {
                        mFirebaseAnalytics.logEvent("manualBill_Half_Yearly", null);
                    } catch (Exception ignored) {
                    }
                    reccurenceID = NON_RECURRING_BILL_ID + 3;
                    reference = "This bill was manually added by you.  It is a half-yearly recurring bill and will be re-generated 20 days before next due date. ";
                    break;
                case 5:
                    generateCalender.add(Calendar.DAY_OF_YEAR, -10);
                    billGenerateTime = generateCalender.getTimeInMillis();
                    try {
                        mFirebaseAnalytics.logEvent("manualBill_Yearly", null);
                    } catch (Exception ignored) {
                    }
                    reccurenceID = NON_RECURRING_BILL_ID + 4;
                    reference = "This bill was manually added by you.  It is a yearly recurring bill and will be re-generated 20 days before next due date. ";
                    break;
            }

            Bills bills = new Bills();
            // An edited bill keeps its stored generate time, so this step ignores the value
            // computed above. For a new bill, a generate time still in the future is pulled back
            // to now. For example, a due date 60 days away would give 50 days away, which becomes
            // the current time.
            if (exBill != null) {
                billGenerateTime = exBill.getBillGenerateTimeInMillis();
            } else if (billGenerateTime > System.currentTimeMillis()) {
                billGenerateTime = System.currentTimeMillis();
            }
            bills.setBillGenerateTimeInMillis(billGenerateTime);
            // The currency code is normalised through Utils before storing, whichever way it was
            // set.
            bills.setCurrency(Utils.getCanonicalCurrencyCode(getContext(), currency));
            // The field text can begin with a currency symbol, because onStart writes the symbol
            // followed by the amount, so it is parsed through Utils instead of a plain number
            // parse.
            bills.setAmountDue(Utils.parseAmountForPicker(amountPickerET.getText().toString()));
            // Account, category and biller name are stored in upper case, matching the upper-case
            // category suggestions built in onStart.
            bills.setAccount(billAccountACTV.getText().toString().toUpperCase());
            bills.setAccountType(billTypeACTV.getText().toString().toUpperCase());
            bills.setBillDueTimeInMillis(selectedCalender.getTimeInMillis());
            // The stored date string is today's date, not the due date. It is built as day, month
            // text from Utils.getMonth, and year, joined with dashes.
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTimeInMillis(System.currentTimeMillis());
            String date = dateCal.get(Calendar.DAY_OF_MONTH) + "-" + Utils.getMonth(dateCal.get(Calendar.MONTH)) + "-" + dateCal.get(Calendar.YEAR);
            bills.setDate(date);
            bills.setBillerName(billNameACTV.getText().toString().toUpperCase());
            bills.setBillStatus(0);
            // The value is 0 for a non-recurring bill, the current time in milliseconds for a new
            // recurring bill, and the existing recurring id for an edited recurring bill.
            bills.setRecurringId(millis);
            bills.setHops("MNL");
            bills.setBillReference(reference);
            bills.setTemplateIdBill(reccurenceID);
            bills.setType("BILL");
            // The custom icon is saved only while the icon view is enabled, that is when the
            // biller name did not map to a built-in image. Each stored value is -1 when no choice
            // was made.
            if (billIconIV.isEnabled()) {
                int colorID = DataHolder.getInstance().getPreferences(getContext()).getInt("selectedBillIconColor", -1);
                bills.setCustomImageId(DataHolder.getInstance().getPreferences(getContext()).getInt("selectedBillIconId", -1));
                bills.setCustomColorId(colorID);
            }
            // Insert path. The toast wording depends on whether a recurring id was assigned.
            if (exBill == null) {
                if (millis > 0) {
                    Utils.showToast(getContext(), "Recurring Bill has been added");
                } else {
                    Utils.showToast(getContext(), "Bill has been added");
                }
                databaseManager.insertDataInToBillsTable(bills);
                // Catch-up loop for a bill whose due date has already passed. Each pass asks the
                // database for the next recurring copy of the latest bill by its id. The loop ends
                // only when the returned bill is null or is due after the current time.
                while (bills != null && bills.getBillDueTimeInMillis() < System.currentTimeMillis()) {
                    // add more entries in case of expired bills added
                    bills = databaseManager.addNextRecurringBill(bills.getId());
                }

                Utils.logChurnEvent(getContext(), "Manual Bill Added");

            } else {
                // Update path. Copying the existing id makes updateManualBill overwrite that
                // record rather than create a new one.
                bills.setId(exBill.getId());
                databaseManager.updateManualBill(bills);
                Utils.showToast(getContext(), "Bill has been updated");
                Utils.logChurnEvent(getContext(), "Bill Updated");

            }
            // Runs after either path. It updates the data flag and pops the back stack to close
            // this screen.
            Utils.updateDataUpdateFlag(getContext());
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Obtains the analytics and database handles. onStart uses databaseManager to load the edited
     * bill, so it relies on this running first.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        databaseManager = DatabaseManager.getDataBaseManager(getActivity());

    }

    /**
     * Opens the amount picker dialog with the current field text, the currency, a title and the
     * caller name as arguments.
     */
    @Override
    public void onClick(View view)  //MARK: - Amount Picker logic
    {
        if (view.getId() == R.id.amountPickerET) {
            FragmentManager amountPickerFM = getActivity().getSupportFragmentManager();
            AmountPickerFragment amountPickerFragment = new AmountPickerFragment();
            Bundle args = new Bundle();
            args.putString("amount", amountPickerET.getText().toString());
            args.putString("currency", currency);
            args.putString("title", "Amount");
            args.putString("calledFrom", "BillsFragment");
            amountPickerFragment.setArguments(args);
            amountPickerFragment.show(amountPickerFM, "amountPicker");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle saveInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_add_bill, container, false);
        billTypeACTV = view.findViewById(R.id.billTypeACTV);
        info_msg = view.findViewById(R.id.info_msg);
        dummyTV = view.findViewById(R.id.dummyTV);
        billNameACTV = view.findViewById(R.id.billNameACTV);
        // When the bill name loses focus, onBillNameFocusChange looks up a matching built-in image
        // and decides whether the icon can still be chosen.
        billNameACTV.setOnFocusChangeListener((new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                onBillNameFocusChange(AddBillFragment.this, view, b);
            }
        }));
        billAccountACTV = (AutoCompleteTextView) view.findViewById(R.id.billAccountACTV);
        billIconIV = view.findViewById(R.id.billIconIV);
        // Seeds a default colour preference when none is stored, so the icon dialog has a colour
        // to start from, then opens the dialog through Utils.
        billIconIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DataHolder.getInstance().getPreferences(getContext()).getInt("selectedBillIconColor", -1) == -1) {
                    DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillIconColor", 0xFFFFA472).commit();
                }
                Utils.billerImageDialog(getActivity());
            }
        });
        billIconTV = view.findViewById(R.id.billIconTV);

        // The label only forwards to the icon, so the same enabled check and seeding apply to
        // both.
        billIconTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billIconIV.performClick();
            }
        });
        title_text = view.findViewById(R.id.title_text);
        backButton = view.findViewById(R.id.backButton);
        // Closes the screen. Any exception is ignored, including the one raised when getActivity
        // returns null after detaching.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception ignored) {

                }

            }
        });
        save = view.findViewById(R.id.save);
        // Clearing the tint list lets the button's background drawable show its own colours
        // instead of a theme tint.
        save.setBackgroundTintList(null);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveBill();
            }
        });
        cancel = view.findViewById(R.id.cancel);
        cancel.setBackgroundTintList(null);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception ignored) {

                }

            }
        });

        amountPickerET = view.findViewById(R.id.amountPickerET);
        // An input type of 0 shows no soft keyboard, so the amount can only be changed through the
        // picker dialog.
        amountPickerET.setInputType(0);

        amountPickerET.setOnClickListener(this);
        // Gaining focus opens the picker as well as a click does, so focus and click can each show
        // it.
        amountPickerET.setOnFocusChangeListener((new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                onAmountFocusChange(AddBillFragment.this, view, b);
            }
        }));
        frequncy_spinner = view.findViewById(R.id.frequency_spinner);
        startDateTV = view.findViewById(R.id.startDateTV);
        dateIV = view.findViewById(R.id.dateIV);
        // Resets both icon preferences, so a choice left from an earlier screen does not carry
        // over into this one.
        DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillIconColor", -1).commit();
        DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillIconId", -1).commit();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the icon choice again before the view goes away, so it does not carry over into
        // other screens.
        DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillIconColor", -1).commit();
        DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillIconId", -1).commit();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Styles the status bar for this screen. The second setStatusBarColor call replaces the
        // transparent colour set just before it.
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.CategoryColorBills));
        // Reloaded on each start. In edit mode it is later replaced by the bill's own currency.
        currency = Utils.getConfiguredCurrency(getContext());

        // getArguments can return null when the fragment was built with the plain constructor. Any
        // exception here is caught and leaves exBill null, so the screen falls back to add mode.
        Bundle args = getArguments();
        try {
            int billID = args.getInt("billID", -1);
            if (billID != -1) {
                exBill = databaseManager.getBill(billID);
            }

        } catch (Exception e) {

        }
        // In edit mode, a custom icon is copied into the preferences so that saveBill stores it
        // again if the user does not change it. Frequency and date are locked, so an edit keeps
        // the bill's schedule.
        if (exBill != null) {
            //editing a bill
            if (exBill.getCustomImageID() > 0) {
                DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillIconColor", exBill.getCustomColorID()).commit();
                DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillIconId", exBill.getCustomImageID()).commit();
            }
            title_text.setText("UPDATE BILL");
            save.setText("UPDATE BILL");
            frequncy_spinner.setEnabled(false);
            startDateTV.setEnabled(false);
            dateIV.setEnabled(false);
            // The note is shown only for recurring bills; for others it is hidden but keeps its
            // space.
            if (exBill.getRecurringID() > 0) {
                info_msg.setText("NOTE: Amount will be updated only for this bill and all future copies of this bill");
            } else {
                info_msg.setVisibility(View.INVISIBLE);
            }
            info_msg.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_alert));
        } else {
            //adding a new manual bill
            title_text.setText("ADD BILL");
        }
        //updating accountType Suggestion
        List<Bills> accountTypeBills = DatabaseManager.getDataBaseManager(getContext()).fetchBillTypeOptions();
        // A null result from the database is treated as an empty list, so only the built-in
        // categories below are offered.
        if (accountTypeBills == null) {
            accountTypeBills = new ArrayList<>();
        }
        ArrayList<String> accountTypeSuggestions = new ArrayList<>();
        for (Bills account : accountTypeBills) {
            accountTypeSuggestions.add(account.getAccountType());
        }
        // Each built-in category is added only when neither it nor any alias listed beside it is
        // already present. For example, if the stored categories include "RENT", "HOUSE RENT" is
        // not added. Matching uses exact, case-sensitive string equality.
        if (!accountTypeSuggestions.contains("BILL")) {
            accountTypeSuggestions.add("BILL");
        }
        if (!accountTypeSuggestions.contains("SALARY")) {
            accountTypeSuggestions.add("SALARY");
        }
        if (!accountTypeSuggestions.contains("HOUSE RENT") && !accountTypeSuggestions.contains("RENT")) {
            accountTypeSuggestions.add("HOUSE RENT");
        }
        if (!accountTypeSuggestions.contains("SOCIETY CHARGES")) {
            accountTypeSuggestions.add("SOCIETY CHARGES");
        }
        if (!accountTypeSuggestions.contains("MAINTENANCE CHARGES")) {
            accountTypeSuggestions.add("MAINTENANCE CHARGES");
        }
        if (!accountTypeSuggestions.contains("INSURANCE POLICY")) {
            accountTypeSuggestions.add("INSURANCE POLICY");
        }
        // This check and the "SCHOOL FEE" check further down work together. If neither name is
        // stored, both "SCHOOL TUITION FEE" and "SCHOOL FEE" are added. If only "SCHOOL TUITION
        // FEE" is stored, just "SCHOOL FEE" is added.
        if (!accountTypeSuggestions.contains("SCHOOL FEE") && !accountTypeSuggestions.contains("SCHOOL FEES") && !accountTypeSuggestions.contains("SCHOOL TUITION FEE")) {
            accountTypeSuggestions.add("SCHOOL TUITION FEE");
        }
        if (!accountTypeSuggestions.contains("SCHOOL TRANSPORT FEE") && !accountTypeSuggestions.contains("SCHOOL BUS FEE") && !accountTypeSuggestions.contains("SCHOOL TRANSPORT FEES") && !accountTypeSuggestions.contains("SCHOOL BUS FEES")) {
            accountTypeSuggestions.add("SCHOOL TRANSPORT FEE");
        }
        if (!accountTypeSuggestions.contains("TUITION FEE")) {
            accountTypeSuggestions.add("TUITION FEE");
        }
        if (!accountTypeSuggestions.contains("KITTY CONTRIBUTION")) {
            accountTypeSuggestions.add("KITTY CONTRIBUTION");
        }
        if (!accountTypeSuggestions.contains("LIFEGOAL - CHILD EDUCATION FUND")) {
            accountTypeSuggestions.add("LIFEGOAL - CHILD EDUCATION FUND");
        }
        if (!accountTypeSuggestions.contains("LIFEGOAL - MARRIAGE FUND")) {
            accountTypeSuggestions.add("LIFEGOAL - MARRIAGE FUND");
        }
        if (!accountTypeSuggestions.contains("LIFEGOAL - VACATION FUND")) {
            accountTypeSuggestions.add("LIFEGOAL - VACATION FUND");
        }
        if (!accountTypeSuggestions.contains("SCHOOL FEE") && !accountTypeSuggestions.contains("SCHOOL FEES")) {
            accountTypeSuggestions.add("SCHOOL FEE");
        }
        if (!accountTypeSuggestions.contains("TRANSFER")) {
            accountTypeSuggestions.add("TRANSFER");
        }
        if (!accountTypeSuggestions.contains("COOK") && !accountTypeSuggestions.contains("COOK SALARY")) {
            accountTypeSuggestions.add("COOK SALARY");
        }
        if (!accountTypeSuggestions.contains("DRIVER") && !accountTypeSuggestions.contains("DRIVER SALARY")) {
            accountTypeSuggestions.add("DRIVER SALARY");
        }
        if (!accountTypeSuggestions.contains("BABYSITTER") && !accountTypeSuggestions.contains("BABYSITTER SALARY")) {
            accountTypeSuggestions.add("BABYSITTER SALARY");
        }
        if (!accountTypeSuggestions.contains("CARETAKER") && !accountTypeSuggestions.contains("CARETAKER SALARY")) {
            accountTypeSuggestions.add("CARETAKER SALARY");
        }
        if (!accountTypeSuggestions.contains("HELPER") && !accountTypeSuggestions.contains("HELPER SALARY")) {
            accountTypeSuggestions.add("HELPER SALARY");
        }
        if (!accountTypeSuggestions.contains("NEWSPAPER BILL")) {
            accountTypeSuggestions.add("NEWSPAPER BILL");
        }
        if (!accountTypeSuggestions.contains("ELECTRICITY BILL")) {
            accountTypeSuggestions.add("ELECTRICITY BILL");
        }
        if (!accountTypeSuggestions.contains("MILK BILL")) {
            accountTypeSuggestions.add("MILK BILL");
        }
        if (!accountTypeSuggestions.contains("MOBILE BILL")) {
            accountTypeSuggestions.add("MOBILE BILL");
        }
        if (!accountTypeSuggestions.contains("INTERNET BILL")) {
            accountTypeSuggestions.add("INTERNET BILL");
        }
        if (!accountTypeSuggestions.contains("BROADBAND BILL")) {
            accountTypeSuggestions.add("BROADBAND BILL");
        }
        if (!accountTypeSuggestions.contains("DTH BILL")) {
            accountTypeSuggestions.add("DTH BILL");
        }
        if (!accountTypeSuggestions.contains("UTILITY BILL")) {
            accountTypeSuggestions.add("UTILITY BILL");
        }
        if (!accountTypeSuggestions.contains("WATER BILL")) {
            accountTypeSuggestions.add("WATER BILL");
        }
        if (!accountTypeSuggestions.contains("APARTMENT POWER BACKUP CHARGES")) {
            accountTypeSuggestions.add("APARTMENT POWER BACKUP CHARGES");
        }
        if (!accountTypeSuggestions.contains("SOCIETY POWER BACKUP CHARGES")) {
            accountTypeSuggestions.add("SOCIETY POWER BACKUP CHARGES");
        }
        if (!accountTypeSuggestions.contains("GAS BILL")) {
            accountTypeSuggestions.add("GAS BILL");
        }
        if (!accountTypeSuggestions.contains("WATER AND SEWERAGE BILL")) {
            accountTypeSuggestions.add("WATER AND SEWERAGE BILL");
        }
        if (!accountTypeSuggestions.contains("PROPERTY TAX")) {
            accountTypeSuggestions.add("PROPERTY TAX");
        }
        if (!accountTypeSuggestions.contains("INCOME TAX")) {
            accountTypeSuggestions.add("INCOME TAX");
        }
        if (!accountTypeSuggestions.contains("GST")) {
            accountTypeSuggestions.add("GST");
        }
        if (!accountTypeSuggestions.contains("HEATING OIL CHARGES")) {
            accountTypeSuggestions.add("HEATING OIL CHARGES");
        }
        if (!accountTypeSuggestions.contains("AIR CONDITIONER CHARGES")) {
            accountTypeSuggestions.add("AIR CONDITIONER CHARGES");
        }
        if (!accountTypeSuggestions.contains("GARBAGE COLLECTION CHARGES")) {
            accountTypeSuggestions.add("GARBAGE COLLECTION CHARGES");
        }
        // Sorted alphabetically, so stored and built-in categories are mixed together in the
        // dropdown.
        Collections.sort(accountTypeSuggestions);

        ArrayAdapter<String> accountTypeAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.text_dropdown, accountTypeSuggestions);
        // A threshold of 1 shows suggestions after the first typed character.
        billTypeACTV.setThreshold(1);
        billTypeACTV.setAdapter(accountTypeAdapter);

        //updating billerNameSuggestion below
        List<Bills> BillNameBills = DatabaseManager.getDataBaseManager(getContext()).fetchUniqueBillerNames();
        // A null result is treated as no stored biller names, leaving the dropdown empty.
        if (BillNameBills == null) {
            BillNameBills = new ArrayList<>();
        }
        ArrayList<String> BillNameSuggestions = new ArrayList<>();
        for (Bills account : BillNameBills) {
            BillNameSuggestions.add(account.getBillerName());
        }

        ArrayAdapter<String> billNameAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.text_dropdown, BillNameSuggestions);
        billNameACTV.setThreshold(1);
        billNameACTV.setAdapter(billNameAdapter);
        //updating account No: suggestion below
        List<Bills> billAccountBills = DatabaseManager.getDataBaseManager(getContext()).fetchUniqueBillerAccounts("");
        // Accounts are fetched with an empty string argument, and a null result becomes an empty
        // list.
        if (billAccountBills == null) {
            billAccountBills = new ArrayList<>();
        }
        ArrayList<String> billAccountSuggestions = new ArrayList<>();
        for (Bills account : billAccountBills) {
            billAccountSuggestions.add(account.getAccount());
        }

        ArrayAdapter<String> billAccountAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.text_dropdown, billAccountSuggestions);
        billAccountACTV.setThreshold(1);
        billAccountACTV.setAdapter(billAccountAdapter);
        //updating frequency spinner below
        ArrayList<String> frequencyLst = new ArrayList<String>();
        // The order of these labels fixes the spinner positions that saveBill switches on, and the
        // label text must match the cases in refreshDueDateDisplay.
        frequencyLst.add("Does not repeat");
        frequencyLst.add("Monthly");
        frequencyLst.add("Bi-Monthly");
        frequencyLst.add("Quarterly");
        frequencyLst.add("Every 6 months");
        frequencyLst.add("Yearly");
        // Creating adapter for frequency
        ArrayAdapter<String> freqAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spinner_item, frequencyLst);
        freqAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        frequncy_spinner.setAdapter(freqAdapter);
        // Each selection change rewrites the due-date label, including the selections made in code
        // further down.
        frequncy_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                refreshDueDateDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The date label and the calendar icon both open the same date picker.
        startDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker(view);
            }
        });
        dateIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDateTV.performClick();
            }
        });
        // Edit mode fills the fields from the stored bill. The date and frequency views, already
        // disabled, only display the bill's values.
        if (exBill != null) {
            //updating details for editing a bill
            billTypeACTV.setText(exBill.getAccountType());
            billNameACTV.setText(exBill.getBillerName());
            billAccountACTV.setText(exBill.getAccount());

            currency = exBill.getCurrency();
            // The amount is shown with the currency symbol in front, which saveBill parses back
            // through Utils.parseAmountForPicker.
            amountPickerET.setText(Utils.getCurrencySymbol(currency) + exBill.getAmountDue());
            selectedCalender.setTimeInMillis(exBill.getBillDueTimeInMillis());
            // Maps the stored template id back to a spinner position. For example, 987654333 is
            // NON_RECURRING_BILL_ID + 7, which gives position 2, Bi-Monthly. An id that matches no
            // case leaves the spinner where it is.
            switch (exBill.getTemplateIdBill()) {
                case 987654326:
                    frequncy_spinner.setSelection(0);
                    break;
                case 987654327:
                    frequncy_spinner.setSelection(1);
                    break;
                case 987654333:
                    frequncy_spinner.setSelection(2);
                    break;
                case 987654328:
                    frequncy_spinner.setSelection(3);
                    break;
                case 987654329:
                    frequncy_spinner.setSelection(4);
                    break;
                case 987654330:
                    frequncy_spinner.setSelection(5);
                    break;
                default:
                    break;
            }
            // A stored custom icon takes priority. Otherwise the image found by biller name is
            // shown and locks icon choice, unless it is one of the generic telecom or bank images.
            if (exBill.getCustomImageID() > 0 && billIconIV.isEnabled()) {
                //custom bill image
                billIconIV.setImageDrawable(DataHolder.getInstance().getBillerCustomIcon(getActivity(), exBill.getCustomImageID(), exBill.getCustomColorID()));
            } else if (billIconIV.isEnabled()) {
                int image = R.drawable.ic_bank;
                try {
                    image = Utils.getBankImage(billNameACTV.getText().toString());
                } catch (Exception e) {
                }
                if (image == R.drawable.ic_telecom || image == R.drawable.ic_bank) {
                    //do nothing
                } else {
                    billIconIV.setImageResource(image);
                    billIconIV.setEnabled(false);
                    billIconTV.setEnabled(false);
                }
            }
        } else {
            // Add mode starts the amount field with just the currency symbol and the frequency at
            // "Does not repeat".
            amountPickerET.setText(Utils.getCurrencySymbol(currency));
            frequncy_spinner.setSelection(0);
        }
    }

    /**
     * dummyTV is sized to the top system-bar inset and acts as a spacer under the status bar. The
     * root view is padded only on the left, right and bottom.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            dummyTV.getLayoutParams().height = statusBarInsets.top;
            dummyTV.requestLayout();
            v.setPadding(statusBarInsets.left, 0, statusBarInsets.right, statusBarInsets.bottom);
            return insets;
        });
    }

    /**
     * Normalises the currency code before storing it. The amount text is written unchanged, and
     * saveBill parses it later.
     */
    public void updateBillAmount(String strAmount, String strCur) {
        currency = Utils.getCanonicalCurrencyCode(getContext(), strCur);
        amountPickerET.setText(strAmount);
    }

    /**
     * Acts only when the bill name loses focus. The generic telecom and bank images keep the icon
     * choosable, showing the stored custom icon if there is one or a star otherwise. Any other
     * image is shown and disables both the icon and its label. A lookup exception leaves the bank
     * image, which counts as generic.
     */
    static void onBillNameFocusChange(AddBillFragment f, View view, boolean b) {
        if (!b) {
            int image = R.drawable.ic_bank;
            try {
                image = Utils.getBankImage(f.billNameACTV.getText().toString());

            } catch (Exception e) {

            }
            if (image == R.drawable.ic_telecom || image == R.drawable.ic_bank) {
                if (DataHolder.getInstance().getPreferences(f.getContext()).getInt("selectedBillIconId", -1) > 0) {
                    f.updateBillerImage();
                } else {
                    f.billIconIV.setImageResource(R.drawable.ic_star);
                }
                f.billIconIV.setEnabled(true);
                f.billIconTV.setEnabled(true);
            } else {
                f.billIconIV.setImageResource(image);
                f.billIconIV.setEnabled(false);
                f.billIconTV.setEnabled(false);
            }
        }
    }

    /**
     * Opens the amount picker only when the field gains focus, with the title "Due Amount" rather
     * than the "Amount" used by onClick.
     */
    static void onAmountFocusChange(AddBillFragment f, View view, boolean b) {
        if (b) {
            FragmentManager amountPickerFM = f.getActivity().getSupportFragmentManager();
            AmountPickerFragment amountPickerFragment = new AmountPickerFragment();
            Bundle args = new Bundle();
            args.putString("amount", f.amountPickerET.getText().toString());
            args.putString("currency", f.currency);
            args.putString("title", "Due Amount");
            args.putString("calledFrom", "BillsFragment");
            amountPickerFragment.setArguments(args);
            amountPickerFragment.show(amountPickerFM, "amountPicker");
        }
    }

    // Static entry points for AddBillClickListener.
    static void onSaveBillClick(AddBillFragment f, View v) { f.saveBill(); }
    static void onDueDateClick(AddBillFragment f, View v) { f.showStartDatePicker(v); }
    /**
     * Opens the dropdown straight away instead of waiting for the typed character that the
     * threshold of 1 needs.
     */
    static void onBillCategoryClick(AddBillFragment f, View v) { f.billTypeACTV.showDropDown(); }
    static void onBillAccountClick(AddBillFragment f, View v) { f.billAccountACTV.showDropDown(); }
    /**
     * performClick on the spinner opens its selection popup, as a tap would.
     */
    static void onRepeatClick(AddBillFragment f, View v) { f.frequncy_spinner.performClick(); }
    /**
     * Same behaviour as the cancel button: pops the back stack and ignores any exception.
     */
    static void onCancelBillClick(AddBillFragment f, View v) {
        try {
            f.getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception ignored) {

        }
    }

    /**
     * The picker starts at the current selected date and is given the "addBillFragment" tag so the
     * caller can be identified.
     */
    private void showStartDatePicker(View view) {
        int year = selectedCalender.get(Calendar.YEAR);
        int month = selectedCalender.get(Calendar.MONTH);
        int day = selectedCalender.get(Calendar.DAY_OF_MONTH);
        DatePickerFragment datePickerFragment =
                DatePickerFragment.newInstance("addBillFragment", year, month, day);
        datePickerFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Stores the full timestamp as given. saveBill later moves it to the start of the day before
     * saving.
     */
    public void updateDueDate(long timeInMillis) {
        selectedCalender.setTimeInMillis(timeInMillis);
        refreshDueDateDisplay();
    }

    /**
     * Switches on the selected label text, so a label not listed here leaves the due-date text as
     * it was.
     */
    private void refreshDueDateDisplay() {
        switch (frequncy_spinner.getSelectedItem().toString()) {
            case "Does not repeat":
                startDateTV.setText(String.format(Locale.getDefault(), "%1$s %2$s",
                        selectedCalender.get(Calendar.DAY_OF_MONTH),
                        selectedCalender.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())));
                break;
            case "Monthly":
                startDateTV.setText(String.format(Locale.getDefault(), "%1$s %2$s",
                        selectedCalender.get(Calendar.DAY_OF_MONTH), "- Every month"));
                break;
            case "Bi-Monthly":
                startDateTV.setText(String.format(Locale.getDefault(), "%1$s %2$s",
                        selectedCalender.get(Calendar.DAY_OF_MONTH), "- Every 2 months"));
                break;
            case "Quarterly": {
                // Quarterly shows the chosen day followed by four months three apart. The month
                // numbers passed to Utils.getMonth can go past 11; starting in November (10) they
                // are 10, 13, 16 and 19.
                int month = selectedCalender.get(Calendar.MONTH);
                String month1 = Utils.getMonth(month);
                month = month + 3;
                String month2 = Utils.getMonth(month);
                month = month + 3;
                String month3 = Utils.getMonth(month);
                month = month + 3;
                String month4 = Utils.getMonth(month);
                startDateTV.setText(String.format(Locale.getDefault(), "%1$s %2$s",
                        selectedCalender.get(Calendar.DAY_OF_MONTH), "( " + month1 + ", " + month2 + ", " + month3 + ", " + month4 + " )"));
            }
            break;
            case "Every 6 months": {
                // Every 6 months shows the start month and the month six later. For example,
                // starting in August (7), the numbers passed to Utils.getMonth are 7 and 13.
                int month = selectedCalender.get(Calendar.MONTH);
                String month1 = Utils.getMonth(month);
                month = month + 6;
                String month2 = Utils.getMonth(month);
                startDateTV.setText(String.format(Locale.getDefault(), "%1$s %2$s",
                        selectedCalender.get(Calendar.DAY_OF_MONTH), "( " + month1 + ", " + month2 + " )"));
            }
            break;
            // Yearly shows the day and the short month name followed by "- Every year".
            case "Yearly":
                startDateTV.setText(String.format(Locale.getDefault(), "%1$s %2$s",
                        selectedCalender.get(Calendar.DAY_OF_MONTH),
                        selectedCalender.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " - Every year"));
                break;
        }
    }

    /**
     * Redraws the icon from the stored preferences, and only when an image id above 0 is stored;
     * otherwise the current image stays. invalidate forces the view to redraw with the new
     * drawable.
     */
    public void updateBillerImage() {
        int colorID = DataHolder.getInstance().getPreferences(getContext()).getInt("selectedBillIconColor", -1);
        int imageID = DataHolder.getInstance().getPreferences(getContext()).getInt("selectedBillIconId", -1);
        if (imageID > 0) {
            billIconIV.setImageDrawable(DataHolder.getInstance().getBillerCustomIcon(getActivity(), imageID, colorID));
            billIconIV.invalidate();
        }
    }


}
