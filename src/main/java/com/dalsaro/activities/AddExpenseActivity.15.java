package com.dalsaro.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.Utils;
import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.data.Icon;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddExpenseActivity extends BaseActivity
        implements AmountPickerFragment.OnValueSetListener,
        DatePickerFragment.OnDateValueSelectedListener,
        TimePickerDialog.OnTimeSetListener,
        CategoryPickerFragment.OnCategoryItemClickListener,
        IconDialog.Callback,
        View.OnClickListener,
        ResponseListener {

    public enum TransactionTypeEnum {
        EXPENSE, TRANSFER, TRANSFER_SELF, WALLET_TRANSFER_IN, TYPE_CREDIT_CARD,
        WALLET_RECHARGE, ATM_WITHDRAWAL, CASHBACK, REFUND, INCOME
    }

    private Dialog recurringDialog;
    private boolean isPerformUpdate;
    private EditText amountPickerET;
    private EditText categoryPickerET;
    private EditText datePickerET;
    private TextView txtExpenseImageCount;
    private ArrayList<String> imagePathList = new ArrayList<>();
    private AutoCompleteTextView expenseNoteET;
    private String profile;
    private ScrollView addExpenseSV;
    private String formattedAmountString;
    private String currency = "INR";
    private int amountDialogCounter = 0;
    private int year;
    private int month;
    private int day;
    private int subTextColor;
    private int recurringFlag=0;
    private TextView addNoteLabel;
    private TextView addCategoryLabel;
    private TextView addFrequencyLabel;
    private int hour;
    private int minute;
    private long selectedTimeInMillis;
    private int primaryColor;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // camera permission request
            case 102:
                String permissionError = "";
                // With two results, only the first one is checked before the picture intent is
                // sent.
                if (grantResults.length == 2) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        permissionError = getString(R.string.error_access_camera);
                    }

                    if (!permissionError.isEmpty()) {
                        Utils.showToast(this, permissionError);
                    } else {
                        dispatchTakePictureIntent();
                    }
                } else if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        dispatchTakePictureIntent();
                    } else {
                        Utils.showToast(this, getString(R.string.error_access_camera));
                    }
                } else {
                    Utils.showToast(this, getString(R.string.error_permission));
                }
                break;
        }
    }
    @Override
    public void onDestroy() {
        // Images are cleaned up before super.onDestroy() while the activity state is still usable.
        deleteImagesIfRequired();
        // Business profile only: the status bar colour is reset when this screen closes.
        if (profile.equalsIgnoreCase("Business")) {
//            Over ride new color to status bar after we exit from this activity
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorPrimaryDark));
        }
        super.onDestroy();
    }

    @Override
    public void onIconDialogCancelled() {

    }

    public void updateUIForImage() {
        int count = imagePathList.size();
        // The count badge is hidden when there are no images and always while updating an existing
        // entry.
        if(count != 0 && !isPerformUpdate){
            txtExpenseImageCount.setVisibility(View.VISIBLE);
            txtExpenseImageCount.setText(String.valueOf(count));
        }else{
            txtExpenseImageCount.setVisibility(View.GONE);
        }
    }


    @Override
    public void onIconDialogIconsSelected(@NonNull IconDialog dialog, @NonNull List<Icon> icons) {
        // Only the first selected icon is stored
        for (Icon icon : icons) {
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putInt("selectedIconId", icon.getId()).apply();
            break;
        }
        SharedPreferences selectedCategoryPrefs = DataHolder.getInstance().getPreferences(getApplicationContext());
        String selectedCategory = "";
        String storedCategory = selectedCategoryPrefs.getString("selecteExistingCategory", "");
        if (storedCategory != null) {
            selectedCategory = storedCategory;
        }
        // An empty stored category opens the new-category dialog. Any other value opens the edit
        // dialog for that name.
        if (selectedCategory.isEmpty()) {
            Utils.newCategoryDialog(this);
        } else {
            Utils.modifyCategoryDialog(this, selectedCategory);
        }
    }

    @Override
    public void onPause() {
        try {

            // The keyboard is hidden before the activity pauses. Any failure is only logged, so
            // super.onPause() always runs.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(addExpenseSV.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is paired with the unregister in onStop.
        registerKhataDataReceiverIfRequired();
        if (DataHolder.getInstance() != null) {
        } else {
            // A missing DataHolder singleton triggers an app restart.
            Utils.restartApp(this, "1");
        }
    }

    @Override
    public void onStop() {
        // Unregistering happens before super.onStop() to match the register in onStart.
        unregisterKhataDataReceiverIfRequired();
        super.onStop();
    }

    @Override
    public void onDateSelected(long selectedDate, String formattedDate) {
/*  Updated timestamp from previous time picker value*/
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(selectedTimeInMillis);

        // The previous time of day is read into calendar1 before this overwrite, so the new date
        // keeps it. Swapping these steps would lose the earlier time.
        selectedTimeInMillis = selectedDate;

/* Set calendar to selectedTimeInMillis */
        Calendar calendar6 = Calendar.getInstance();
        calendar6.setTimeInMillis(selectedTimeInMillis);

/*   Now set seconds, minutes & hours from existing time in millis*/
        calendar6.set(Calendar.HOUR_OF_DAY, calendar1.get(Calendar.HOUR_OF_DAY));
        calendar6.set(Calendar.MINUTE, calendar1.get(Calendar.MINUTE));
        calendar6.set(Calendar.SECOND, calendar1.get(Calendar.SECOND));
        calendar6.set(Calendar.MILLISECOND, calendar1.get(Calendar.MILLISECOND));

        selectedTimeInMillis = calendar6.getTimeInMillis();

/* Initiate time picker dialog */
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(selectedTimeInMillis);
        // These fields seed the time picker, so they must follow the merge above.
        month = instance.get(Calendar.MONTH);
        year = instance.get(Calendar.YEAR);
        day = instance.get(Calendar.DAY_OF_MONTH);
        hour = instance.get(Calendar.HOUR_OF_DAY);
        minute = instance.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.AppTheme_DialogTheme, this, hour, minute,DateFormat.is24HourFormat(this));
        timePickerDialog.show();

        Window window = timePickerDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            float widthMultiplier = 0.8F; //%80
            // On a 1080 px wide screen this gives 864 px.
            layoutParams.width = (int) (width * widthMultiplier);
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(R.color.slight_grey_ting_bg);
        }
    }


    @Override
    public void onError(String err) {
    Utils.showToast(this,err);
    }

    @Override
    public void onSuccess(int af) {

    }
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;

        Calendar instance = Calendar.getInstance();
        // Only hour and minute change here, so seconds and milliseconds carried over from
        // onDateSelected stay in the timestamp.
        instance.setTimeInMillis(selectedTimeInMillis);
        instance.set(Calendar.HOUR_OF_DAY, hour);
        instance.set(Calendar.MINUTE, minute);
        selectedTimeInMillis = instance.getTimeInMillis();
        String selectedNewDateWithTime = formatDate(selectedTimeInMillis);
        datePickerET.setText(selectedNewDateWithTime);
        refreshAccountBalanceViews();
    }

    @Override
    public void onValueSet(String totalCost, int counterValue, String currencyCode, String currencyName) {
        // The currency code is normalised before it is stored in currency.
        String selectedCurrency = Utils.getCanonicalCurrencyCode(getApplicationContext(), currencyCode);
        currency = selectedCurrency;
        amountPickerET.setText(totalCost);
        formattedAmountString = totalCost;
        amountDialogCounter = counterValue;
        // Focus moves to the note and its label is highlighted only while the note is still empty.
        // An existing note keeps the current focus.
        if (expenseNoteET.getText().toString().isEmpty()) {
            addCategoryLabel.setTextColor(subTextColor);
            addNoteLabel.setTextColor(primaryColor);
            addFrequencyLabel.setTextColor(subTextColor);
            expenseNoteET.requestFocus();
        }
        refreshBillUpdateCB();
    }

    public void updateCategoryEditText(String categoryItemName) {
        categoryPickerET.setText(categoryItemName);
    }

    public void updateRecurringFlag(int recurringFlag) {
        this.recurringFlag = recurringFlag;
        // recurringDialog must already have been created, or this call throws.
        recurringDialog.dismiss();
        askNumberOfEntries();
    }
}
