/*
 * Shows one bill's details together with a line chart of the same biller and account's amounts
 * month by month, and lets the user mark it paid, edit, delete, change its status and attach
 * photos or PDFs as receipts. onCreateView loads the bill named by the "billID" argument and fills
 * the detail views through updateData; onStart then queries one date window per month into
 * xValsLineData, yValsLineData and hashMap before setupLineChart draws them. Tapping or
 * double-tapping the chart looks up the bill id stored in hashMap for that x position, replaces
 * the bills field and reruns updateData, so the panel shows whatever bill the field holds. Receipt
 * files live in the app's external Pictures directory, their names joined by "$%^" in the bill's
 * image_path column and mirrored as full paths in imagePathList for the recycler adapter. Small
 * static listener classes carry an option code that picks the fragment method a click runs.
 */
package com.dalsaro.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.adapter.ExpenseRecyclerAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.ImageCompression;
import com.dalsaro.util.MyMarkerView;
import com.dalsaro.util.Utils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click handler for the back button and the status label, and as both item callbacks
 * of the receipt list: a short press opens a receipt and a long press offers to delete it.
 */
public class BillOverviewDetailFragment extends Fragment implements View.OnClickListener, OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {
    Button backButton;
    /**
     * Chart x position of the month whose bill fills the detail panel. It stays -1 until a queried
     * bill's due time equals the opened bill's, and taps and double-taps move it afterwards.
     */
    public int mSelectedMonthPosition = -1;
    private LineChart mLineChart;
    private TextView mLinechartTitle;
    private View rootView;
    private TextView dummyTV;
    private Bills bills;
    private ExpenseRecyclerAdapter adapter;
    private Button editBtn, attachReceiptBtn;
    /**
     * Full paths of the attached receipt files in display order. The same list is given to the
     * adapter, which is notified after each change made here.
     */
    private final ArrayList<String> imagePathList = new ArrayList<>();
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 102;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 103;
    /**
     * Path of the temp file handed to the camera app; onActivityResult reads it back because the
     * camera result carries no path, then resets it to "".
     */
    private String imagePathForCamera = "";
    private String defCurrency;
    /**
     * Month labels and chart entries; after the reversal at the end of fetchBillssForLineChart a
     * list index equals the entry's x value, which the visible-range scans and the x-axis
     * formatter rely on.
     */
    private final ArrayList<String> xValsLineData = new ArrayList<>();
    private final ArrayList<Entry> yValsLineData = new ArrayList<>();
    private int primaryColor, primaryColorMid, semiWhite;
    /**
     * minAmount ends as the smallest nonzero monthly amount (0 when every month is 0) and
     * maxAmount as the largest, both over all chart months.
     */
    private long minAmount = 0, maxAmount = 0;
    /**
     * Peak and low of the six newest months while the chart is built; after a drag or pinch they
     * hold the values of the visible range instead.
     */
    private long sixMonthMaxAmount;
    private float sixMonthMinAmount, yAxisScaleAmount;
    /**
     * Year of each chart point, indexed like xValsLineData, so a December position looks up its
     * own year for the year line label.
     */
    public ArrayList<Integer> yearArraylist = new ArrayList<>();
    /**
     * x positions of December points, where setupLineChart draws a vertical year line.
     */
    private ArrayList<Integer> indexListOfYearLine;
    /**
     * diffInMonth is the highest x position, so the chart has diffInMonth + 1 points; its default
     * of 5 gives six points when getDiffInMonth finds no dated bill.
     */
    private int lowestVisibleXIndex, diffInMonth = 5;
    private boolean isFitScreen = false;
    /**
     * Chart x position to the id of the bill counted at that month. A position without an entry
     * had no bill, and tapping it shows the no-data view.
     */
    HashMap<Integer, Integer> hashMap = new HashMap<>();
    /**
     * Currency code the amount texts and chart labels are formatted with; replaced by the bill's
     * own currency when that is non-empty.
     */
    private String currency = "INR";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The three colors read here are used only by setupLineChart, which runs later from
        // onStart.
        rootView = inflater.inflate(R.layout.fragment_bill_overview_detail, container, false);
        primaryColor = ContextCompat.getColor(getActivity(), R.color.biller_overview_line_chart_bg_color);
        primaryColorMid = ContextCompat.getColor(getActivity(), R.color.ColorPrimaryMid);
        semiWhite = ContextCompat.getColor(getActivity(), R.color.chart_circle_fill);
        dummyTV = rootView.findViewById(R.id.dummyTV);
        mLineChart = rootView.findViewById(R.id.fbo_line_chart);
        mLinechartTitle = rootView.findViewById(R.id.lineChartTitle);
        mLinechartTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.WhiteAlways));
        backButton = rootView.findViewById(R.id.backButtonBill);
        Button deleteBill = rootView.findViewById(R.id.delete_bill);
        attachReceiptBtn = rootView.findViewById(R.id.attach_receipt);
        editBtn = rootView.findViewById(R.id.edit_button);
        // Option codes pick the action in BillOverviewClickListener: 0 date picker, 1 edit, 2
        // delete, 3 attach receipt.
        editBtn.setOnClickListener(new BillOverviewClickListener(BillOverviewDetailFragment.this, 1));

        deleteBill.setOnClickListener(new BillOverviewClickListener(BillOverviewDetailFragment.this, 2));

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        // If the adapter constructor throws, adapter stays null; every later notify call checks
        // for that.
        try {
            adapter = new ExpenseRecyclerAdapter(imagePathList, getActivity(), this, this);
            recyclerView.setAdapter(adapter);
        } catch (Exception ignored) {
        }
        attachReceiptBtn.setOnClickListener(new BillOverviewClickListener(BillOverviewDetailFragment.this, 3));

        defCurrency = Utils.getConfiguredCurrency(getContext());

        backButton.setOnClickListener(this);
        // Without arguments no bill is loaded, bills stays null, onStart builds no chart and the
        // edit button is hidden.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing id falls back to -1; ORMLite's queryForId returns null when no row
            // matches, which leaves bills null like the no-argument case.
            int billID = bundle.getInt("billID", -1);
            DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
            bills = fetchBill(dataBaseManager, billID);
            // updateData runs with flag true here even when fetchBill returned null; it then shows
            // the container but fills no fields.
            updateData(rootView, true);
        }
        // Editing is offered only for bills that Utils.isManualBill accepts.
        if (bills != null && Utils.isManualBill(bills)) {
            editBtn.setVisibility(View.VISIBLE);
        } else {
            editBtn.setVisibility(View.GONE);
        }
        // Reset to the configured currency and then to the bill's own non-empty currency; the
        // chart formatter and the average label read this field later.
        currency = Utils.getConfiguredCurrency(getContext());
        if (bills != null && bills.getCurrency() != null && !bills.getCurrency().isEmpty()) {
            currency = bills.getCurrency();
        }
        return rootView;
    }

    /**
     * Deletes the current bill and its receipt files, then closes the dialog and leaves the
     * screen. When the recurring box is ticked, future recurring copies go first while bills still
     * describes the row.
     */
    private void confirmDelete(Activity activity, CheckBox checkBox, Dialog dialog, View v) {
        DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(activity);

        try {
            if (checkBox.isChecked())
                dataBaseManager.deleteFutureRecurringBills(bills);

            dataBaseManager.getDatabaseHelper().getBillDao().deleteById(bills.getId());

            // Reports the deleted id to the server with the type "BILL" after the local row is
            // gone.
            Utils.sendDeletedDataToWeb(getContext(), bills.getId(), "BILL");

            // Every stored receipt name is looked up in the app's Pictures directory, and files
            // that no longer exist are skipped.
            if (bills.getImagePath().length() > 0) {
                String[] images = Utils.getImageNameArray(bills.getImagePath());
                for (String s : images) {
                    File imageFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), s);
                    if (imageFile.exists()) {
                        boolean deleted = imageFile.delete();
                    }
                }
            }
        } catch (SQLException e) {
            // An SQLException stops the remaining deletion steps, but the toast, the update flag,
            // the dismiss and the back navigation below still run.
            e.printStackTrace();
        }
        if (checkBox.isChecked()) {
            Utils.showToast(getContext(), "Bill is deleted and also stopped it as recurring bill for future");
        } else {
            Utils.showToast(getContext(), "Bill Deleted");
        }

        Utils.updateDataUpdateFlag(getContext());
        dialog.dismiss();
        activity.onBackPressed();
    }

    /**
     * Returns null both when no row has the id and when the query throws, so callers cannot tell
     * the two apart.
     */
    private Bills fetchBill(DatabaseManager dataBaseManager, int billId) {

        Bills bills = null;
        try {
            Dao<Bills, Integer> billDao = dataBaseManager.getDatabaseHelper().getBillDao();
            bills = billDao.queryForId(billId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bills;
    }

    /**
     * With flag true, fills the detail container from bills; with false, hides it and shows the
     * no-data text and image. Chart taps call it again each time bills changes, so every field is
     * set in both branches of its check to avoid showing the previous bill's value.
     */
    private void updateData(View view, boolean flag) {
        View noData = view.findViewById(R.id.txt_no_data);
        ImageView noDatImage = view.findViewById(R.id.no_bill_imaage);

        boolean privacyBlurEnabled = DataHolder.getInstance().getPreferences(getContext())
                .getBoolean("privacyBlurEnabled", false);

        RelativeLayout container = view.findViewById(R.id.container);
        if (flag) {
            container.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
            noDatImage.setVisibility(View.GONE);

            TextView fbo_biller_id_holder = view.findViewById(R.id.fbo_biller_id_holder);
            TextView fbo_biller_service_type_holder = view.findViewById(R.id.fbo_biller_service_type_holder);
            TextView fbo_due_date_tv = view.findViewById(R.id.fbo_due_date_tv);
            TextView fbo_due_amount_tv = view.findViewById(R.id.fbo_due_amount_tv);
            TextView fbo_bill_received_tv = view.findViewById(R.id.fbo_bill_received_tv);
            TextView fbo_paid_amount_tv = view.findViewById(R.id.fbo_paid_amount_tv);
            TextView fbo_bill_Status_tv = view.findViewById(R.id.fbo_bill_Status_tv);
            TextView fbo_bill_ref_tv = view.findViewById(R.id.fbo_bill_ref_tv);
            TextView fbo_paid_date_tv = view.findViewById(R.id.fbo_paid_date_tv);
            ImageView fbo_paid_date_Iv = view.findViewById(R.id.fbo_paid_date_IV);
            // These listeners are set again on every call. The paid-date text forwards its click
            // to the icon, so both open the date picker.
            fbo_paid_date_Iv.setOnClickListener(new BillOverviewClickListener(BillOverviewDetailFragment.this, 0));
            fbo_paid_date_tv.setOnClickListener(new MultiActionClickListener(fbo_paid_date_Iv, 0));
            TextView fbo_paid_ack_date_tv = view.findViewById(R.id.fbo_paid_ack_date_tv);
            ImageView fbo_biller_image_holder = view.findViewById(R.id.fbo_biller_image_holder);
            ImageView imgAlert = view.findViewById(R.id.img_alert);
            TextView imgAlertMsg = view.findViewById(R.id.alert_message);
            fbo_bill_Status_tv.setOnClickListener(this);


            if (bills != null) {
                try {
                    // Rebuilds imagePathList from the stored names, adding only files that still
                    // exist, so list positions can differ from the stored name order.
                    if (bills.getImagePath().trim().length() > 0) {
                        imagePathList.clear();
                        String[] images = Utils.getImageNameArray(bills.getImagePath());
                        for (String s : images) {
                            File imageFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), s);
                            if (imageFile.exists()) {
                                imagePathList.add(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + s);
                            }
                        }
                        if (imagePathList.size() > 0) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        imagePathList.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Flags a paid amount that is too far from the amount due. With 1000 due, a
                // payment of 999.6 passes, 999 is flagged (below 999.5) and 1201 is flagged (above
                // 1200); an amount paid of 0 never shows the alert.
                if (bills.getAmountPaid() != 0 && (bills.getAmountPaid() < bills.getAmountDue() - 0.5f || bills.getAmountPaid() > bills.getAmountDue() * 1.2f)) {
                    imgAlert.setVisibility(View.VISIBLE);
                    imgAlertMsg.setVisibility(View.VISIBLE);
                } else {
                    imgAlert.setVisibility(View.GONE);
                    imgAlertMsg.setVisibility(View.GONE);
                }
                String accountInfo = "";
                // The account text is hidden when it is the literal string "null" or already
                // contains the account type; the chart title then shows only the biller name.
                if (!bills.getAccount().equalsIgnoreCase("null") && !bills.getAccount().contains(bills.getAccountType())) {
                    accountInfo = bills.getAccount();
                    fbo_biller_id_holder.setText(accountInfo);
                } else {
                    fbo_biller_id_holder.setText("");
                }


                if (!bills.getBillerName().equalsIgnoreCase("null")) {
                    String billerName = bills.getBillerName();
                    // Account type "SIP" gets a spelled-out label; other types are appended as
                    // they are.
                    if (!bills.getAccountType().equalsIgnoreCase("SIP")) {
                        fbo_biller_service_type_holder.setText(billerName + " " + bills.getAccountType());
                    } else {
                        fbo_biller_service_type_holder.setText(billerName + " SIP (Systematic Investment Plan)");
                    }
                    mLinechartTitle.setText(billerName + " " + accountInfo);
                } else {
                    fbo_biller_service_type_holder.setText("");
                }

                // A due time of 0 means unset. Other values are shown as day, month name from
                // Utils.getMonth, then year, separated by "-".
                if (bills.getBillDueTimeInMillis() != 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(bills.getBillDueTimeInMillis());
                    fbo_due_date_tv.setText(calendar.get(Calendar.DAY_OF_MONTH) + "-" + Utils.getMonth(calendar.get(Calendar.MONTH)) + "-" + calendar.get(Calendar.YEAR));
                } else {
                    fbo_due_date_tv.setText("");
                }
                if (bills != null && bills.getCurrency() != null && !bills.getCurrency().isEmpty()) {
                    currency = bills.getCurrency();
                }
                // Amounts are prefixed with the currency symbol and blurred when the
                // privacyBlurEnabled preference is on.
                fbo_due_amount_tv.setText(Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(getContext(), bills.getAmountDue(), currency));
                Utils.makeTextViewBlur(fbo_due_amount_tv, privacyBlurEnabled);

                if (bills.getBillGenerateTimeInMillis() != 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(bills.getBillGenerateTimeInMillis());
                    fbo_bill_received_tv.setText(calendar.get(Calendar.DAY_OF_MONTH) + "-" + Utils.getMonth(calendar.get(Calendar.MONTH)) + "-" + calendar.get(Calendar.YEAR));
                } else {
                    fbo_bill_received_tv.setText("");
                }

                // An amount paid of 0 leaves the paid field blank instead of showing a zero.
                if (bills.getAmountPaid() != 0.0f) {
                    fbo_paid_amount_tv.setText(Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(getContext(), bills.getAmountPaid(), currency));
                    Utils.makeTextViewBlur(fbo_paid_amount_tv, privacyBlurEnabled);
                } else {
                    fbo_paid_amount_tv.setText("");
                }

                // Status codes map to labels and backgrounds: 0 Received, 1 Due, 2 Overdue, 3
                // Paid, 5 Paid & Ack, 4 Inactive. Unknown codes blank the label without changing
                // the background.
                switch (bills.getBillStatus()) {
                    case 0:
                        fbo_bill_Status_tv.setText("Received");
                        fbo_bill_Status_tv.setBackgroundResource(R.drawable.bill_status_bg_upcoming);
                        break;
                    case 1:
                        fbo_bill_Status_tv.setText("Due");
                        fbo_bill_Status_tv.setBackgroundResource(R.drawable.bill_status_bg_past_due);
                        break;

                    case 2:
                        fbo_bill_Status_tv.setText("Overdue");
                        fbo_bill_Status_tv.setBackgroundResource(R.drawable.bill_status_bg_past_due);
                        break;

                    case 3:
                        fbo_bill_Status_tv.setText("Paid");
                        fbo_bill_Status_tv.setBackgroundResource(R.drawable.bill_status_bg_paid);
                        break;
                    case 5:
                        fbo_bill_Status_tv.setText("Paid & Ack");
                        fbo_bill_Status_tv.setBackgroundResource(R.drawable.bill_status_bg_paid);
                        break;
                    case 4:
                        fbo_bill_Status_tv.setText("Inactive");
                        fbo_bill_Status_tv.setBackgroundResource(R.drawable.bill_status_bg_auto);
                        break;
                    default:
                        fbo_bill_Status_tv.setText("");
                }

                // A custom image id of 0 or less falls back to the icon Utils.getBankImage picks
                // from the biller name.
                if (bills.getCustomImageID() <= 0) {
                    fbo_biller_image_holder.setImageResource(Utils.getBankImage(bills.getBillerName()));
                } else {
                    fbo_biller_image_holder.setImageDrawable(DataHolder.getInstance().
                            getBillerCustomIcon(getActivity(),bills.getCustomImageID(), bills.getCustomColorID()));
                }

                String referenceString = "";
                if (!bills.getServiceName().isEmpty()) {
                    referenceString = bills.getServiceName();
                }
                String syncedMsg = "";
                /**
                 * Printing the bill synced device info
                 */
                try {
                    // The peer-device value is split on "_"; with three or more parts, the second
                    // is shown as the device and the third is parsed as a millisecond sync time. A
                    // parse failure is caught and leaves syncedMsg empty.
                    String PEER_DEVICE = bills.getPeerDevice();
                    if (!PEER_DEVICE.isEmpty()) {
                        String[] str = PEER_DEVICE.split("_");
                        if (str.length >= 3)
                            syncedMsg = "This bill is (S)ynced from another device [ " + str[1] + " ]. Sync Time: "
                                    + Utils.formatDate(Long.parseLong(str[2].trim())) + "\n\n";
                        else
                            syncedMsg = "This bill is (S)ynced from another device\n\n";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The sync message is shown only when the bill reference is not the literal
                // "null"; the service name, if any, is joined to the reference with ", ".
                if (!bills.getBillReference().equalsIgnoreCase("null")) {
                    if (referenceString.isEmpty()) {
                        referenceString = syncedMsg + bills.getBillReference();
                    } else {
                        referenceString = syncedMsg + referenceString + ", " + bills.getBillReference();
                    }
                }
                fbo_bill_ref_tv.setText(referenceString);

                // A recorded paid time shows its date and the date icon.
                if (bills.getBillPaidTimeInMillis() != 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(bills.getBillPaidTimeInMillis());
                    fbo_paid_date_tv.setText(calendar.get(Calendar.DAY_OF_MONTH) + "-" + Utils.getMonth(calendar.get(Calendar.MONTH)) + "-" + calendar.get(Calendar.YEAR));
                    fbo_paid_date_Iv.setVisibility(View.VISIBLE);
                } else {
                    // Paid, Paid & Ack and Inactive bills without a paid time show "Not Available"
                    // and keep the icon, so a date can still be picked.
                    if (bills.getBillStatus() == 3 || bills.getBillStatus() == 5 || bills.getBillStatus() == 4) {
                        fbo_paid_date_tv.setText("Not Available");
                        fbo_paid_date_Iv.setVisibility(View.VISIBLE);
                    } else {
                        fbo_paid_date_tv.setText("");
                        // INVISIBLE keeps the icon's space in the layout, unlike GONE.
                        fbo_paid_date_Iv.setVisibility(View.INVISIBLE);
                    }
                }

                if (bills.getBillPaidAckTimeInMillis() != 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(bills.getBillPaidAckTimeInMillis());
                    fbo_paid_ack_date_tv.setText(calendar.get(Calendar.DAY_OF_MONTH) + "-" + Utils.getMonth(calendar.get(Calendar.MONTH)) + "-" + calendar.get(Calendar.YEAR));
                } else {
                    fbo_paid_ack_date_tv.setText("");
                }
            }
        } else {
            container.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
            noDatImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A status tap opens BillStatusFragment for the current bill, which is the one picked on the
     * chart if the user tapped another month.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fbo_bill_Status_tv) {
            // Paid (3) and Paid & Ack (5) pass true for the paid flag; the "position" argument set
            // by newInstance is forwarded unchanged.
            if (bills.getBillStatus() == 3 || bills.getBillStatus() == 5) {
                BillStatusFragment.newInstance(bills.getId(), bills.getBillerName(),
                                bills.getCurrency(), bills.getAmountDue(), bills.getAccount(), true,
                                bills.getBillDueTimeInMillis(), getArguments().getInt("position"), bills.getAccountType())
                        .show(getActivity().getSupportFragmentManager(), "billStatusDialog");
            } else {
                BillStatusFragment.newInstance(bills.getId(), bills.getBillerName(), bills.getCurrency(),
                                bills.getAmountDue(), bills.getAccount(), false, bills.getBillDueTimeInMillis(), getArguments().getInt("position"), bills.getAccountType())
                        .show(getActivity().getSupportFragmentManager(), "billStatusDialog");
            }
        } else if (v.getId() == R.id.backButtonBill) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Packs the bill id and its list position into the arguments that onCreateView and onClick
     * read.
     */
    public static BillOverviewDetailFragment newInstance(int billID, int billPosition) {
        BillOverviewDetailFragment billOverviewDetailFragment = new BillOverviewDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("billID", billID);
        bundle.putInt("position", billPosition);
        billOverviewDetailFragment.setArguments(bundle);
        return billOverviewDetailFragment;
    }

    /**
     * Restores the host toolbar in the primary color; the cast requires the fragment to be hosted
     * by HomeActivity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeActivity) getActivity()).enableToolbar(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
    }

    /**
     * Hides the host toolbar and paints the status bar in the bills category color each time the
     * screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).disableToolbar();
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int color = ContextCompat.getColor(getActivity(), R.color.CategoryColorBills);
        window.setStatusBarColor(color);
    }

    /**
     * The chart is rebuilt on every start, so returning from the edit screen or the status dialog
     * shows fresh amounts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (DataHolder.getInstance() == null) {
            // A null DataHolder makes the app restart before any database work below.
            Utils.restartApp(getActivity(), "12");
        }
        DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
        if (bills != null) {
            fetchBillssForLineChart(dataBaseManager, bills.getAccount(), bills.getBillerName(), bills.getBillDueTimeInMillis());
        }
    }

    /**
     * Builds one chart point per month, newest first, going back diffInMonth months. Each month is
     * a half-open window [1st of month, 1st of next month) on due time, limited to the same
     * account and biller and excluding status 4. The bill ids found are kept in hashMap so chart
     * taps can load them.
     */
    private void fetchBillssForLineChart(DatabaseManager dataBaseManager, String account, String billerName, long dueDateInMillis) {
        Dao<Bills, Integer> dao = dataBaseManager.getDatabaseHelper().getBillDao();
        QueryBuilder<Bills, Integer> queryBuilder = dao.queryBuilder();
        long startTime, endTime;
        Where<Bills, Integer> where = queryBuilder.where();

        // Must run first, because diffInMonth sets the loop count and every x position below.
        getDiffInMonth(dataBaseManager, billerName, account);

        Calendar c = Calendar.getInstance();

        // Clearing the time of day makes each window start exactly at midnight on the 1st after
        // DAY_OF_MONTH is set to 1.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        xValsLineData.clear();
        yValsLineData.clear();
        indexListOfYearLine = new ArrayList<>();

        yearArraylist.clear();
        // -1 marks the six-month minimum as not yet set, since 0 is a valid amount.
        sixMonthMinAmount = -1;
        sixMonthMaxAmount = 0;
        minAmount = 0;
        maxAmount = 0;

        Calendar CAL = Calendar.getInstance();

        // From the 13th on, the chart starts at next month. On the 20th of May with diffInMonth 5,
        // the points run January (x 0) to June (x 5); on the 10th they run December to May.
        if (c.get(Calendar.DAY_OF_MONTH) >= 13) {
            c.add(Calendar.MONTH, +1);
        }
        List<Bills> list = null;
        // Amount of a bill found in the previous pass that belongs to the month handled next
        long carriedAmount = 0;
        hashMap.clear();
        // i counts months back from the newest, so i is 0 for the rightmost point.
        for (int i = 0; i <= diffInMonth; i++) {
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);

            // The window runs from the 1st of this month to the 1st of the next; the -2 step at
            // the end of the loop then lands on the previous month.
            c.set(Calendar.DAY_OF_MONTH, 1);
            startTime = c.getTimeInMillis();
            c.add(Calendar.MONTH, +1);
            endTime = c.getTimeInMillis();
            // pos equals diffInMonth - i, since i never exceeds diffInMonth; the newest month gets
            // the highest x.
            int pos = Math.abs(i - diffInMonth);
            long amount;
            try {
                // The one builder is reused for every month, so both it and its where clause are
                // reset before new conditions are added.
                queryBuilder.reset();
                where.reset();
                where = queryBuilder.where();

                where.and(where.and(where.ge("bill_due_time_in_millis", startTime), where.lt("bill_due_time_in_millis", endTime)),
                        where.ne("bill_status", 4).and().
                                eq("Account", account), where.eq("biller_name", billerName));

                // Newest due date first, so list.get(0) is the latest bill in the month and
                // list.get(count - 1) the earliest. The window includes its start but not its end,
                // so a bill due exactly at midnight on the 1st falls in one window only.
                queryBuilder.orderBy("bill_due_time_in_millis", false);

                // Results are sorted newest due date first, so list.get(0) is the latest bill of
                // the month and list.get(count - 1) the earliest.
                long count = queryBuilder.countOf();

                list = queryBuilder.query();

                // When the earliest bill falls on day 1 to 4, it counts for the previous month.
                // Example: a March window with bills due March 2 and March 20 shows the March 20
                // amount at March, stores the March 2 bill's id under February, and the February
                // pass shows the March 2 amount if it finds no bill of its own.
                if (count >= 1) {
                    CAL.setTimeInMillis(list.get((int) count - 1).getBillDueTimeInMillis());
                    if (CAL.get(Calendar.DAY_OF_MONTH) <= 4) {
                        // A bill due in the first days of a month is shown in the month before,
                        // which is the one handled in the next pass
                        long nextCarriedAmount = carriedAmount;
                        // At pos 0 there is no earlier month to carry into, so the earliest bill
                        // is dropped and the pending carry is passed on unchanged.
                        if (pos > 0) {
                            nextCarriedAmount = (long) list.get((int) count - 1).getAmountDue();
                            hashMap.put(pos - 1, list.get((int) count - 1).getId());
                            if (list.get((int) count - 1).getBillDueTimeInMillis() == dueDateInMillis) {
                                mSelectedMonthPosition = pos - 1;
                            }
                        }
                        // With more than one bill, the latest one still belongs to this month.
                        if (count > 1) {
                            amount = (long) list.get(0).getAmountDue();
                            hashMap.put(pos, list.get(0).getId());
                            if (list.get(0).getBillDueTimeInMillis() == dueDateInMillis) {
                                mSelectedMonthPosition = pos;
                            }
                        } else {
                            // With a single early bill, this month shows only what the following
                            // month carried in, which may be 0.
                            amount = carriedAmount;
                        }
                        carriedAmount = nextCarriedAmount;
                    } else {
                        // A month whose earliest bill is after the 4th shows its latest bill. Any
                        // amount carried from the following month is dropped, and the hashMap
                        // entry at pos is replaced by this month's bill.
                        amount = (long) list.get(0).getAmountDue();
                        hashMap.put(pos, list.get(0).getId());
                        if (list.get(0).getBillDueTimeInMillis() == dueDateInMillis) {
                            mSelectedMonthPosition = pos;
                        }
                        carriedAmount = 0;
                    }
                } else {
                    // A month with no bills shows the carried amount; its hashMap entry, if any,
                    // was written by the previous pass.
                    amount = carriedAmount;
                    carriedAmount = 0;
                }
                // i from 0 to 5 covers the six newest months, the ones visible at first.
                if (i <= 5) {
                    if (sixMonthMaxAmount < amount) {
                        sixMonthMaxAmount = amount;
                    }
                }
                if (i <= 5) {
                    if (sixMonthMinAmount == -1 || sixMonthMinAmount > amount) {
                        sixMonthMinAmount = amount;
                    }
                }
                // Takes the first amount, then only smaller nonzero ones, so zero months do not
                // pull the minimum down once a nonzero amount is seen.
                if (minAmount == 0 || (minAmount > amount && amount != 0)) {
                    minAmount = amount;
                }
                // Calendar.MONTH counts from 0, so 11 is December; its position gets a year line.
                if (month == 11) {
                    indexListOfYearLine.add(diffInMonth - i);
                }
                if (amount > maxAmount) {
                    maxAmount = amount;
                }
            } catch (SQLException e) {
                // On a query failure the month gets 0, and its label and year are still added, so
                // the list indexes stay aligned with x.
                e.printStackTrace();
                amount = 0;
            }

            yValsLineData.add(new Entry(pos, amount));
            // Steps back two months, because the window code already moved one month forward.
            c.add(Calendar.MONTH, -2);

            xValsLineData.add(Utils.getMonth(month));
            yearArraylist.add(year);
        }
        // Reversal turns the newest-first lists into oldest-first order, making list index equal
        // x.
        Collections.reverse(yearArraylist);
        Collections.reverse(xValsLineData);
        Collections.reverse(yValsLineData);

        // When all six newest months are equal (for example all 500), the minimum becomes 0 so the
        // zoom is not centred on a flat line.
        if (sixMonthMaxAmount == sixMonthMinAmount) {
            sixMonthMinAmount = 0;
        }

        // A failure while drawing is reported through UpdateServerFlags instead of crashing the
        // screen.
        try {
            setupLineChart();
        } catch (Exception e) {
            new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION BODF SLC 1: " + e);
        }
    }

    /**
     * Lowest amount among the points currently visible, reading entries by integer x between the
     * lowest and highest visible positions, with -1 as the unset marker.
     */
    private float calculateSixMonthVisibleLowestAmount() {
        int visibleXRangeMaximum = (int) (mLineChart.getHighestVisibleX());
        int visibleXRangeMinimum = (int) (mLineChart.getLowestVisibleX());

        float visibleMinAmount = -1;

        for (int i = visibleXRangeMinimum; i <= visibleXRangeMaximum; i++) {

            float visibleAmount = yValsLineData.get(i).getY();

            if ((visibleAmount < visibleMinAmount) || (visibleMinAmount == -1f)) {
                visibleMinAmount = visibleAmount;
            }
        }
        return visibleMinAmount;
    }

    /**
     * Highest amount among the visible points, starting from 0, so an all-zero range returns 0.
     */
    private float calculateSixMonthVisibleMaxAmount() {

        int visibleXRangeMaximum = (int) (mLineChart.getHighestVisibleX());
        int visibleXRangeMinimum = (int) (mLineChart.getLowestVisibleX());

        float visibleMaxAmount = 0;

        for (int i = visibleXRangeMinimum; i <= visibleXRangeMaximum; i++) {

            float visibleAmount = yValsLineData.get(i).getY();

            if (visibleAmount > visibleMaxAmount) {
                visibleMaxAmount = visibleAmount;
            }
        }
        return visibleMaxAmount;
    }

    /**
     * Sets diffInMonth to the whole months from the earliest dated bill of this biller and account
     * (status 4 excluded) to now, with a floor of 5 and of Utils.getAverageCalculationMonths. If
     * no such bill exists, diffInMonth keeps its previous value.
     */
    private void getDiffInMonth(DatabaseManager dataBaseManager, String billerName, String account) {
        Dao<Bills, Integer> dao = dataBaseManager.getDatabaseHelper().getBillDao();
        QueryBuilder<Bills, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.orderBy("bill_generate_time_in_millis", true);
        queryBuilder.selectColumns("bill_generate_time_in_millis");
        Bills object = null;
        try {
            queryBuilder.where().gt("bill_generate_time_in_millis", 0).and().eq("biller_name", billerName)
                    .and().eq("Account", account).and().ne("bill_status", 4);
            object = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Calendar startTimeStamp = Calendar.getInstance();
        Calendar endTimeStamp = Calendar.getInstance();
        if (object != null) {
            startTimeStamp.setTimeInMillis(object.getBillGenerateTimeInMillis());

            // Day of month is ignored. A first bill generated in November of the year before last,
            // seen in February, gives 2 × 12 + 1 − 10 = 15.
            diffInMonth = (endTimeStamp.get(Calendar.YEAR) - startTimeStamp.get(Calendar.YEAR)) * 12 + endTimeStamp.get(Calendar.MONTH) - startTimeStamp.get(Calendar.MONTH);

            if (diffInMonth < 5) {
                diffInMonth = 5;
            }
            diffInMonth = Math.max(diffInMonth, Utils.getAverageCalculationMonths(getContext()));
        }
    }

    /**
     * Configures the data set, both axes, the limit lines, the initial zoom and the touch
     * listeners from the lists and amounts that fetchBillssForLineChart just filled.
     */
    private void setupLineChart() {
        boolean privacyBlurEnabled = DataHolder.getInstance().getPreferences(getContext())
                .getBoolean("privacyBlurEnabled", false);
        // Point labels: with privacy blur on, "****" for nonzero values; for INR, blank at 0, the
        // symbol plus the value below 1000, and thousands with "K" from 1000 up, so 2500 is
        // formatted as 2.5 followed by "K".
        ValueFormatter lineFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (privacyBlurEnabled) {
                    if (value == 0) {
                        return "";
                    }
                    return "****";
                } else if (currency.equalsIgnoreCase("INR")) {
                    float valueInK = value / 1000;
                    if (value == 0) {
                        return "";
                    } else if (value < 1000) {
                        return Utils.getCurrencySymbol(currency) + Utils.getFormattedValue(getContext(), value);
                    } else {
                        return Utils.getFormattedValue(getContext(), valueInK) + "K";
                    }
                }
                // Other currencies show the plain formatted value without symbol, including a
                // value of 0.
                return Utils.getFormattedValue(getContext(), value);
            }
        };
        LineDataSet set1 = new LineDataSet(yValsLineData, "");
        set1.setFillColor(semiWhite);
        set1.setColor(Color.WHITE);
        set1.setFillAlpha(0);
        set1.setCircleRadius(3f);
        set1.setValueFormatter(lineFormatter);
        set1.setCircleHoleColor(Color.TRANSPARENT);
        set1.setCircleColor(semiWhite);
        set1.setDrawHighlightIndicators(false);
        set1.setLineWidth(1f);
        set1.setDrawValues(true);
        set1.setValueTextSize(11.5f);
        set1.setValueTextColor(Color.WHITE);
        set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_graph_gradient));
        set1.setDrawFilled(true);
        mLineChart.getLegend().setEnabled(false);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.removeAllLimitLines();
        xAxis.setAvoidFirstLastClipping(true);

        // The year-line color is the bills color with brightness cut to 60% and saturation to 20%.
        int darkerColor = ContextCompat.getColor(getContext(), R.color.CategoryColorBills);
        float[] hsv = new float[3];
        Color.colorToHSV(darkerColor, hsv);
        hsv[2] = hsv[2] * 0.6f;
        hsv[1] = hsv[1] * 0.2f;
        darkerColor = Color.HSVToColor(hsv);

        // Each December position gets a vertical line labeled with that point's year from
        // yearArraylist.
        for (int lineMark : indexListOfYearLine) {
            LimitLine limitlineYear = new LimitLine(lineMark, String.valueOf(yearArraylist.get(lineMark)));
            limitlineYear.setLineWidth(0.3f);
            limitlineYear.setLineColor(darkerColor);
            limitlineYear.setTextColor(darkerColor);
            limitlineYear.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
            limitlineYear.setTextSize(10.5f);
            limitlineYear.setTextStyle(Paint.Style.FILL);
            xAxis.addLimitLine(limitlineYear);
        }

        // floats[0] is drawn as the average line and also feeds the upper-limit choice below.
        float[] floats = Utils.getLineChartAvgAndTotal(getContext(), yValsLineData);

        // highestLimit is the upper reference line. Example with a six-month peak of 1000: an
        // all-time peak of 1100 moves the line to 1100 (below 1200); a peak of 1500 with an
        // average of 800 keeps it at 1000 and adds a second line at 1500.
        boolean alreadyInLimit = false;
        float highestLimit = sixMonthMaxAmount;
        if (sixMonthMaxAmount < maxAmount) {
            // When the average reaches the six-month peak, the line goes to 1.2 × average, or to
            // the all-time peak if that is lower.
            if (floats[0] >= sixMonthMaxAmount) {
                highestLimit = floats[0] * 1.2f;
                if (maxAmount < highestLimit) {
                    highestLimit = maxAmount;
                    alreadyInLimit = true;
                }
            } else {
                if (maxAmount < sixMonthMaxAmount * 1.2f) {
                    highestLimit = maxAmount;
                    alreadyInLimit = true;
                }
            }
        } else {
            // The six newest months already hold the all-time peak, so one upper line covers it.
            alreadyInLimit = true;
        }
        LimitLine llXAxis = new LimitLine(highestLimit, "");
        llXAxis.setLineWidth(0.6f);
        llXAxis.setLineColor(Color.argb(112, 255, 255, 255));
        llXAxis.setTextColor(Color.argb(112, 255, 255, 255));
        llXAxis.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        llXAxis.setTextSize(11f);
        llXAxis.setTextStyle(Paint.Style.FILL);

        // The average label rounds to a whole amount and is replaced by "****" under privacy blur.
        LimitLine llXAxis2 = new LimitLine(floats[0], "Avg " + Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(getContext(), Math.round(floats[0]), currency));
        llXAxis2.setLineWidth(0.6f);
        llXAxis2.setLineColor(Color.argb(144, 255, 255, 255));
        llXAxis2.setTextColor(Color.argb(144, 255, 255, 255));
        llXAxis2.enableDashedLine(10f, 8f, 0f);
        llXAxis2.setTextStyle(Paint.Style.FILL);
        llXAxis2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        llXAxis2.setTextSize(11.5f);
        if (privacyBlurEnabled) {
            llXAxis2.setLabel("****");
        }

        YAxis yAxis_left = mLineChart.getAxisLeft();
        yAxis_left.setDrawGridLines(false);
        // The axis starts at 0, so the zoom below scales from a zero baseline.
        yAxis_left.setAxisMinimum(0f);
        yAxis_left.setTextColor(primaryColorMid);
        yAxis_left.setAxisLineColor(primaryColor);
        yAxis_left.setAxisLineWidth(1f);
        yAxis_left.removeAllLimitLines();
        // Each line is added only for a positive value, so a bill with no amounts shows no
        // horizontal lines.
        if (highestLimit > 0) {
            yAxis_left.addLimitLine(llXAxis);
        }
        if (floats[0] > 0) {
            yAxis_left.addLimitLine(llXAxis2);
        }
        // Marks the all-time peak separately when highestLimit stops below it.
        if (!alreadyInLimit) {
            LimitLine llXAxis3 = new LimitLine(maxAmount, "");
            llXAxis3.setLineWidth(0.6f);
            llXAxis3.setLineColor(Color.argb(112, 255, 255, 255));
            llXAxis3.setTextColor(Color.argb(128, 255, 255, 255));
            llXAxis3.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            llXAxis3.setTextSize(11f);
            llXAxis3.setTextStyle(Paint.Style.FILL);
            yAxis_left.addLimitLine(llXAxis3);
        }
        yAxis_left.disableGridDashedLine();
        yAxis_left.setDrawLabels(false);
        yAxis_left.setDrawAxisLine(false);
        yAxis_left.setEnabled(true);

        YAxis yAxis_right = mLineChart.getAxisRight();
        yAxis_right.setEnabled(false);

        // Turns an x position into its month label, and returns blank outside the list for axis
        // ticks beyond the data.
        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                int intValue = (int) value;

                // Ensure the index is within bounds
                if (intValue >= 0 && intValue < xValsLineData.size()) {
                    return xValsLineData.get(intValue);
                } else {
                    return "";
                }
            }
        });

        LineData data = new LineData(set1);
        Description description = new Description();
        description.setText("");
        mLineChart.setDescription(description);
        mLineChart.setData(data);
        mLineChart.setBorderColor(primaryColor);
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setDoubleTapToZoomEnabled(false);
        mLineChart.setPinchZoom(false);
        mLineChart.setGridBackgroundColor(Color.TRANSPARENT);
        mLineChart.setAutoScaleMinMaxEnabled(false);
        // In MPAndroidChart, setVisibleXRange sets both the minimum and maximum range, so this
        // last call replaces the two before it.
        mLineChart.setVisibleXRangeMaximum(6f);
        mLineChart.setVisibleXRangeMinimum(6f);
        mLineChart.setVisibleXRange(5f, 5.1f);

        MyMarkerView customMarker = new MyMarkerView(this.getActivity(), R.layout.my_marker);
        mLineChart.setMarker(customMarker);

        // Highlights the month of the opened bill, which draws the marker there.
        mLineChart.highlightValue(mSelectedMonthPosition, data.getIndexOfDataSet(set1));

        // Zooming x by 0.2 × diffInMonth leaves a five-unit (six-point) window. With diffInMonth
        // 15, the 15-unit axis zoomed 3× shows 5 units around the selected month.
        if (diffInMonth > 5) {
            mLineChart.moveViewToX(mSelectedMonthPosition);
            if (highestLimit != 0 && maxAmount != sixMonthMaxAmount) {
                // Y zoom is the ratio of the all-time peak to the upper line; a 1500 peak over a
                // 1000 line zooms by 1.5 so the view fits the recent range.
                yAxisScaleAmount = maxAmount / highestLimit;
            } else {
                yAxisScaleAmount = 1;
            }
            mLineChart.zoom(0.2f * diffInMonth, yAxisScaleAmount, mSelectedMonthPosition, sixMonthMinAmount, YAxis.AxisDependency.LEFT);
        }
        mLineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // After a drag or pinch, the six-month values are recomputed for the visible
                // window.
                lowestVisibleXIndex = (int) mLineChart.getLowestVisibleX();
                sixMonthMinAmount = calculateSixMonthVisibleLowestAmount();
                sixMonthMaxAmount = (long) calculateSixMonthVisibleMaxAmount();
                // More than 8 visible units labels every second month so labels do not overlap.
                if ((mLineChart.getHighestVisibleX()) - lowestVisibleXIndex > 8) {
                    xAxis.setGranularity(2f);
                    xAxis.setGranularityEnabled(true);
                } else {
                    xAxis.setGranularity(1f);
                    xAxis.setGranularityEnabled(true);
                }
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                // The first double tap only widens label spacing and sets isFitScreen; the second
                // resets the selection to the newest month and zooms back to the six-month window.
                if (!isFitScreen) { // zoom out to show all months

                    if (diffInMonth > 10) {
                        // Integer division gives a step of 3 for diffInMonth 25 and 2 for 15.
                        xAxis.setGranularity((diffInMonth / 10) + 1);
                        xAxis.setGranularityEnabled(true);
                    }
                    isFitScreen = true;
                    Utils.showToast(getContext(), "Zoomed out");
                } else { // zoom back in on the latest month
                    isFitScreen = false;
                    // The newest month is x = diffInMonth, the last point after the reversal.
                    mSelectedMonthPosition = diffInMonth;

                    if (diffInMonth > 5){
                        mLineChart.zoom(0.2f * diffInMonth,1,
                                mSelectedMonthPosition,0, YAxis.AxisDependency.LEFT);
                    }

                    mLineChart.highlightValue(mSelectedMonthPosition, data.getIndexOfDataSet(set1));
                    DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
                    Dao<Bills, Integer> dao = dataBaseManager.getDatabaseHelper().getBillDao();
                    QueryBuilder<Bills, Integer> queryBuilder = dao.queryBuilder();
                    Where<Bills, Integer> where = queryBuilder.where();
                    try {
                        // The bill is reloaded by id from hashMap so the panel shows the newest
                        // month; a month without a stored bill shows the no-data view.
                        if (hashMap != null) {
                            if (hashMap.containsKey(mSelectedMonthPosition)) {
                                where.eq("id", hashMap.get(mSelectedMonthPosition));

                                if (queryBuilder.countOf() > 0) {
                                    bills = queryBuilder.queryForFirst();
                                    updateData(rootView, true);
                                } else {
                                    updateData(rootView, false);
                                }
                            } else {
                                updateData(rootView, false);
                            }
                        }
                        Utils.showToastLong(getContext(), "Zoomed in");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                lowestVisibleXIndex = (int) mLineChart.getLowestVisibleX();
            }
        });
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The entry's x is its chart position and the hashMap key for its bill.
                int pos = (int) e.getX();
                mSelectedMonthPosition = pos;
                DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
                Dao<Bills, Integer> dao = dataBaseManager.getDatabaseHelper().getBillDao();
                QueryBuilder<Bills, Integer> queryBuilder = dao.queryBuilder();
                Where<Bills, Integer> where = queryBuilder.where();
                try {
                    if (hashMap != null) {
                        // Only months with a stored bill id load into the detail panel; other
                        // months show the no-data view.
                        if (hashMap.containsKey(pos)) {
                            where.eq("id", hashMap.get(pos));
                            if (queryBuilder.countOf() > 0) {
                                bills = queryBuilder.queryForFirst();
                                updateData(rootView, true);
                            } else {
                                updateData(rootView, false);
                            }
                        } else {
                            updateData(rootView, false);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected() {
                // Tapping empty space would clear the highlight, so the current month is
                // highlighted again.
                mLineChart.highlightValue(mSelectedMonthPosition, data.getIndexOfDataSet(set1));
            }
        });

        // Redraws the chart with the new data and limit lines.
        mLineChart.invalidate();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // dummyTV acts as a spacer as tall as the top system-bar inset, so content starts below
        // the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            // Get the insets of the system bars
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            dummyTV.getLayoutParams().height = systemBars.top;
            dummyTV.requestLayout();
            return insets;
        });
    }

    // Static entry points for BillOverviewClickListener, DialogSelectionClickListener and
    // DeleteConfirmClickListener.
    static void onMarkPaidClick(BillOverviewDetailFragment f, View v) { f.openDatePicker(v); }
    /**
     * Each of these forwards to the private instance method of the same action, letting static
     * code outside the instance reach it.
     */
    static void onEditBillClick(BillOverviewDetailFragment f, View v) { f.openEditBill(v); }
    static void onDeleteBillClick(BillOverviewDetailFragment f, View v) { f.requestDeleteBill(v); }
    static void onAttachReceiptClick(BillOverviewDetailFragment f, View v) { f.showSelectImageDialog(v); }
    static void onBillOptionSelected(BillOverviewDetailFragment f, CharSequence[] options, DialogInterface dialog, int which) { f.onImageOptionSelected(options, dialog, which); }
    /**
     * Public form of confirmDelete for callers that hold a fragment reference.
     */
    public static void confirmDelete(BillOverviewDetailFragment f, Activity activity, CheckBox checkBox, Dialog dialog, View v) { f.confirmDelete(activity, checkBox, dialog, v); }
    // Cancel button of the delete dialog (DialogActionClickListener 2).
    static void onBillDialogDismissClick(Dialog dialog, View v) { dialog.dismiss(); }

    /**
     * Does nothing when no bill is loaded.
     */
    private void requestDeleteBill(View v) {
        if (bills != null) {
            dialogDelete(getActivity());
        }
    }

    /**
     * Opens AddBillFragment on the same bill id inside the host's fragment container; the cast
     * requires HomeActivity.
     */
    private void openEditBill(View v) {
        if (bills != null) {
            ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer,
                    AddBillFragment.newInstance(bills.getId()), "add_biller fragment");
        }
    }

    private void showSelectImageDialog(View v) {
        selectImageDialog();
    }

    /**
     * Custom delete dialog whose delete button runs confirmDelete with the dialog's checkbox, so
     * the recurring choice travels with the click.
     */
    private void dialogDelete(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().getAttributes().verticalMargin = 0.2f;

        // Set the custom layout for the dialog
        dialog.setContentView(R.layout.dialog_transaction_delete);

        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        cancelButton.setBackgroundTintList(null);

        Button deleteButton = dialog.findViewById(R.id.delete_button);
        deleteButton.setBackgroundTintList(null);

        TextView description = dialog.findViewById(R.id.description);
        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBoxRecurring);
        // The recurring option is made visible only for bills with a recurring id above 0.
        if (bills.getRecurringID() > 0) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText("Also delete matching future recurring bills (if any) and STOP adding this recurring bill in future");
        }
        description.setText("Deleted Bills can not be recovered later.\nDo you wish to continue?");
        dialog.show();

        // Listeners are set after show; both buttons keep references to this dialog.
        deleteButton.setOnClickListener(new DeleteConfirmClickListener(BillOverviewDetailFragment.this, activity, checkBox, dialog, 4));

        cancelButton.setOnClickListener(new DialogActionClickListener(dialog, 2));
    }

    /**
     * From API 29 the user chooses camera or file picker; below that the attach button goes
     * straight to the camera.
     */
    private void selectImageDialog() {
        if (Build.VERSION.SDK_INT >= 29) {
            final CharSequence[] options = {"Take Photo", "Select Document/Image"};

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);
            builder.setTitle("Attach Bill, Documents or Warranty");
            builder.setItems(options, new DialogSelectionClickListener(BillOverviewDetailFragment.this, options, 1));
            builder.show();
        } else {
            try {
                checkCameraPermission();
            } catch (ActivityNotFoundException anfe) {
                Utils.showToast(getActivity(), "Your phone doesn't support it");
            }
        }
    }

    /**
     * Picks the action by comparing the option text, so the labels here must match those in
     * selectImageDialog.
     */
    private void onImageOptionSelected(CharSequence[] options, DialogInterface dialog, int which) {
        if (options[which].equals("Take Photo")) {
            try {
                checkCameraPermission();
            } catch (ActivityNotFoundException anfe) {
                Utils.showToast(getActivity(), "Your phone doesn't support it");
            }
        } else if (options[which].equals("Select Document/Image")) {
            try {
                selectImage();
            } catch (Exception e) {
                Utils.showToast(getActivity(), "Error accessing files");
            }
        }
    }

    /**
     * Opens a chooser limited to images and PDFs; the result comes back to onActivityResult with
     * request code 2.
     */
    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] mimeTypes = {"image/*", "application/pdf"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // Launch the intent with a chooser
        startActivityForResult(Intent.createChooser(intent, "Select Document or Image"), 2);
    }

    /**
     * Opens the picker at once when write-storage permission is held; otherwise the picker opens
     * from onRequestPermissionsResult once the permission is granted.
     */
    private void checkExternalStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            selectImage();
        }
    }

    /**
     * Opens a date picker preset to today, tagged "billOverviewFragment" for whatever receives its
     * result.
     */
    private void openDatePicker(View v) {
        final Calendar c = Calendar.getInstance();
        DatePickerFragment.newInstance("billOverviewFragment", c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                .show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Requests only the missing permissions; with camera already granted it launches the camera at
     * once, otherwise onRequestPermissionsResult does so after a grant.
     */
    private void checkCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA);

        ArrayList<String> permissionReqList = new ArrayList<>();

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionReqList.add(Manifest.permission.CAMERA);
        }
        if (permissionReqList.size() > 0) {
            String[] arr = new String[permissionReqList.size()];
            arr = permissionReqList.toArray(arr);
            requestPermissions(arr, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            dispatchTakePictureIntent();
        }
    }

    /**
     * The photo is written to a new temp file in the app's Pictures directory, shared through the
     * FileProvider authority; request code 1 marks the camera result.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String timeStamp = "" + System.currentTimeMillis();
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // If the Pictures directory does not exist, no camera is launched and no message is shown.
        if (storageDir.exists()) {
            try {
                File image = File.createTempFile(timeStamp, /* prefix */
                        ".jpg",  /* suffix */
                        storageDir  /* directory*/
                );
                // Kept before launch, since the result intent does not return where the photo
                // went.
                imagePathForCamera = image.getAbsolutePath();
                Uri photoUri = FileProvider.getUriForFile(getActivity(),
                        "com.dalsaro.provider", image);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, 1);

            } catch (ActivityNotFoundException anfe) {
                Utils.showToast(getActivity(), "Your phone doesn't support it");
            } catch (Exception e) {
                Utils.showToast(getActivity(), "Error while capturing image");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Two results check only the first entry, the camera; one result launches the camera
            // on grant; any other count, such as an interrupted request with none, shows a general
            // permission error.
            if (grantResults.length == 2) {
                String errorMessages = "";
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    errorMessages = getString(R.string.error_access_camera);
                }
                if (!errorMessages.isEmpty()) {
                    Utils.showToast(getActivity(), errorMessages);
                } else {
                    dispatchTakePictureIntent();
                }
            } else if (grantResults.length == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                } else {
                    Utils.showToast(getActivity(), getString(R.string.error_access_camera));
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.error_permission));
            }
        } else if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            // A grant opens the picker; a denial shows the read-storage message only when the
            // first permission is the write-storage one.
            if (grantResults.length == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                } else {
                    if (permissions[0].contentEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Utils.showToast(getActivity(), getString(R.string.error_access_read_storage));
                    }
                }
            } else {
                String errorMessage = getString(R.string.error_access_storage);
                Utils.showToast(getActivity(), errorMessage);
            }
        }
    }


    /**
     * Handles results only when the user confirmed; cancelled captures and picks are ignored and
     * keep their state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Camera result: the temp photo is compressed, stored as a new receipt, and the
            // uncompressed temp file is deleted either way.
            if (requestCode == 1) {
                Utils.showToastLong(getContext(), "Attaching the file...");
                if (imagePathForCamera.length() == 0) {
                    Utils.showToast(getActivity(), "Error while capturing image");
                } else {
                    ImageCompression imageCompression = new ImageCompression(getActivity());
                    File imgFile = new File(imagePathForCamera);
                    if (imgFile.exists()) {
                        // Only a non-null bitmap is attached; the temp file is still deleted when
                        // compression fails.
                        Bitmap bitmap = imageCompression.compressImage(imgFile.toString());
                        if (bitmap != null) {
                            addImageFileInToDB(bitmap);
                            updateUIForImage();
                        }
                        imagePathForCamera = "";
                        imgFile.delete();
                    } else {
                        Utils.showToast(getActivity(), "Error while capturing image");
                    }
                }
            } else if (requestCode == 2) {
                // Picker result: images are decoded and stored like camera photos, PDFs are copied
                // in; other types attach nothing.
                Utils.showToastLong(getContext(), "Attaching the file...");
                if (data != null) {
                    Uri selectedFileUri = data.getData();

                    try {
                        // Check the MIME type
                        String mimeType = getActivity().getContentResolver().getType(selectedFileUri);

                        // The MIME type comes from the content resolver, not the file name, so a
                        // picked file is handled by its reported type.
                        if (mimeType != null && mimeType.startsWith("image/")) {
                            // Handle as image
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                    getActivity().getContentResolver(),
                                    selectedFileUri
                            );
                            if (bitmap != null) {
                                addImageFileInToDB(bitmap);
                                updateUIForImage();
                            }
                        } else if (mimeType != null && mimeType.equals("application/pdf")) {

                            // PDFs go to the same Pictures directory as the photos, which is where
                            // updateData looks for receipts.
                            File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            if (!storageDir.exists()) {
                                storageDir.mkdirs();
                            }

                            long timestamp;
                            try {
                                // The copy is named from the bill's generation time through
                                // Utils.createUniqueDocumentFile.
                                timestamp = Long.parseLong(("" + (bills.getBillGenerateTimeInMillis())));
                            } catch (NumberFormatException e) {
                                timestamp = System.currentTimeMillis();
                            }

                            File pdfFile = Utils.createUniqueDocumentFile(storageDir, timestamp, "pdf");

                            // Copy PDF from Uri to the new file
                            try (InputStream inputStream = getActivity().getContentResolver().openInputStream(selectedFileUri);
                                 FileOutputStream outputStream = new FileOutputStream(pdfFile)) {

                                // Copies the PDF in 1 KB chunks until read reports no more bytes;
                                // both streams close through try-with-resources.
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = inputStream.read(buffer)) > 0) {
                                    outputStream.write(buffer, 0, length);
                                }
                            }

                            // Opening it with PdfRenderer checks the copy is a readable PDF; only
                            // a PDF with at least one page is stored on the bill.
                            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                            try {
                                PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
                                if (pdfRenderer.getPageCount() > 0) {
                                    addPdfFileInToDB(pdfFile.getAbsolutePath());
                                    updateUIForImage();
                                }


                                pdfRenderer.close();
                            } finally {
                                fileDescriptor.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showToast(getActivity(), "Error processing file");
                    }
                    // Cleared here too, though a picked file never sets it.
                    imagePathForCamera = "";
                }
            }
        }
    }

    /**
     * Maps option 0 to the date picker, 1 to edit, 2 to delete and 3 to attach; other codes do
     * nothing.
     */
    public static class BillOverviewClickListener implements View.OnClickListener {
        private final int option;
        BillOverviewDetailFragment fragment;

        public BillOverviewClickListener(BillOverviewDetailFragment fragment, int option) {
            this.fragment = fragment;
            this.option = option;

        }

        @Override
        public void onClick(View v) {
            switch (option) {
                case 0: {
                    fragment.openDatePicker(v);
                    break;
                }
                case 1: {
                    fragment.openEditBill(v);
                    break;
                }
                case 2: {
                    fragment.requestDeleteBill(v);
                    break;
                }
                case 3: {
                    fragment.showSelectImageDialog(v);
                    break;
                }
            }
        }
    }

    /**
     * Option 4 runs confirmDelete with the dialog, checkbox and activity captured when the dialog
     * was built.
     */
    public static class DeleteConfirmClickListener implements View.OnClickListener {
        private final int option;
        Activity activity;
        BillOverviewDetailFragment fragment;
        CheckBox checkBox;
        Dialog dialog;

        public DeleteConfirmClickListener(BillOverviewDetailFragment fragment, Activity activity, CheckBox checkBox, Dialog dialog,
                                          int option) {
            this.activity = activity;
            this.fragment = fragment;
            this.checkBox = checkBox;
            this.dialog = dialog;
            this.option = option;

        }

        @Override
        public void onClick(View v) {
            switch (option) {
                case 4: {
                    fragment.confirmDelete(activity, checkBox, dialog, v);
                    break;
                }
            }
        }
    }

    /**
     * Option 2 dismisses its dialog; other codes do nothing.
     */
    public static class DialogActionClickListener implements View.OnClickListener {
        private final Dialog dialog;
        private final int option;

        public DialogActionClickListener(Dialog dialog, int option) {
            this.dialog = dialog;
            this.option = option;
        }

        @Override
        public void onClick(View v) {
            switch (option) {
                case 2: {
                    dialog.dismiss();
                    break;
                }
            }
        }
    }

    /**
     * Option 1 passes the tapped row index and the options array to onImageOptionSelected.
     */
    public static class DialogSelectionClickListener implements DialogInterface.OnClickListener {
        private final int option;
        BillOverviewDetailFragment fragment;
        CharSequence[] options;

        public DialogSelectionClickListener(BillOverviewDetailFragment fragment, CharSequence[] options, int option) {
            this.fragment = fragment;
            this.options = options;
            this.option = option;

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (option) {
                case 1: {
                    fragment.onImageOptionSelected(options, dialog, which);
                    break;
                }
            }
        }
    }

    /**
     * Option 0 replays the click on the given image view, letting a label act as its icon.
     */
    public static class MultiActionClickListener implements View.OnClickListener {
        private final int option;
        private final ImageView imageView;

        public MultiActionClickListener(ImageView imageView, int option) {
            this.imageView = imageView;
            this.option = option;

        }

        @Override
        public void onClick(View v) {
            switch (option) {
                case 0: {
                    imageView.performClick();
                    break;
                }
            }
        }
    }

    /**
     * Saves the bitmap through Utils.getSingleImagePath, appends its name to image_path and writes
     * the whole bill back. Two names join as "a.jpg$%^b.jpg"; the presence check is a substring
     * test on that joined string.
     */
    public void addImageFileInToDB(Bitmap bitmap) {
        if (bills != null) {
            try {
                String imageName = Utils.getSingleImagePath(getContext(),bitmap,bills.getBillGenerateTimeInMillis());
                if(!imagePathList.contains(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + imageName)){
                    imagePathList.add(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+imageName);
                }
                if (!bills.getImagePath().contains(imageName)) {
                    String updatePath = "";
                    if(bills.getImagePath().trim().length()>0){
                        updatePath = bills.getImagePath().trim()+ "$%^" + imageName;
                    }else {
                        updatePath = imageName;
                    }
                    bills.setImagePath(updatePath);
                    DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
                    dataBaseManager.getDatabaseHelper().getBillDao().update(bills);
                    // The data update flag is set only when image_path changed.
                    Utils.updateDataUpdateFlag(getContext());
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches an already copied PDF by name. Unlike the image path, only the image_path column is
     * updated, and the in-memory bill changes only after that update succeeds.
     */
    public void addPdfFileInToDB(String pdfPath) {
        if (bills != null) {
            try {
                File file = new File(pdfPath);
                String imageName = file.getName();
                if(!imagePathList.contains(pdfPath)){
                    imagePathList.add(pdfPath);
                }
                // A name already found in image_path, as a substring, leaves both the database and
                // the bill unchanged.
                if (!bills.getImagePath().contains(imageName)) {
                    String updatePath = "";
                    if(bills.getImagePath().trim().length()>0){
                        updatePath = bills.getImagePath().trim()+ "$%^" + imageName;
                    }else {
                        updatePath = imageName;
                    }
                    DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
                    UpdateBuilder<Bills, Integer> updateBuilder = dataBaseManager.getDatabaseHelper().getBillDao().updateBuilder();
                    updateBuilder.where().eq("id",bills.getId());
                    updateBuilder.updateColumnValue("image_path",updatePath);
                    updateBuilder.update();
                    bills.setImagePath(updatePath);
                    Utils.updateDataUpdateFlag(getContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds image_path without the name at nameIndex, then trims the trailing 3-character
     * separator. Example: "a$%^b$%^c" with nameIndex 1 gives "a$%^c$%^" and then "a$%^c". position
     * is the adapter item, and the single-argument form also uses it as the name index.
     */
    public void deleteImageData(int position) {
        // Here the list position is also the name index, so it fits only when the list and the
        // stored names are in the same order.
        deleteImageData(position, position);
    }

    /**
     * position is the adapter item to remove and nameIndex the entry in image_path; the caller has
     * already removed the list entry and the file may already be gone.
     */
    private void deleteImageData(int position, int nameIndex) {
        String[] imageNames = Utils.getImageNameArray(bills.getImagePath());
        if (imageNames.length >= nameIndex) {
            StringBuilder newImageNames = new StringBuilder();
            int i = 0;
            while (i < imageNames.length) {
                if (i != nameIndex) {
                    newImageNames.append(imageNames[i]).append("$%^");
                }
                i = i + 1;
            }
            // Drops the trailing "$%^"; an empty builder, when the only name is removed, stays
            // empty.
            if (newImageNames.length() > 2) {
                newImageNames.setLength(newImageNames.length() - 3);
            }
            bills.setImagePath(newImageNames.toString());

            try {
                DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getActivity());
                dataBaseManager.getDatabaseHelper().getBillDao().update(bills);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Utils.updateDataUpdateFlag(getContext());

            // The adapter is told only about the removed item, matching the entry the caller took
            // out of imagePathList.
            if (adapter != null)
                adapter.notifyItemRemoved(position);

            File imageFile;
            // PDFs are looked for in Pictures first, then in the app's Documents directory.
            if(imageNames[nameIndex].endsWith(".pdf")){
                imageFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageNames[nameIndex]);
                if(!imageFile.exists()){
                    imageFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), imageNames[nameIndex]);
                }
            }else {
                imageFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageNames[nameIndex]);
            }
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    /**
     * Utils.displayReceipt returns a Uri or null; on null, the receipt is shown in an
     * ExpenseImageFragment dialog that starts at that position.
     */
    @Override
    public void onItemClicked(View view, int position) {
        try {
            Uri path = Utils.displayReceipt(position, imagePathList, getActivity());
            if (path == null) {
                ExpenseImageFragment expenseImageFragment = ExpenseImageFragment.getInstance(position, "BILL");
                expenseImageFragment.setImagePathList(imagePathList);
                expenseImageFragment.show(getChildFragmentManager(), "image");
            }
        } catch (Exception e) {
            Utils.showToast(getActivity(), "Error in opening file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Confirms before removing a receipt; positions outside the list are ignored.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (position >= 0 && position < imagePathList.size()) {
            String imagePath = imagePathList.get(position);

            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);
            dialog.setTitle("Delete Receipt");
            dialog.setMessage("Are you sure you want to delete this receipt?");
            dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The path and position are taken when the dialog opens and used when Delete
                    // is pressed.
                    File file = new File(imagePath);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            // The entry is removed only after the file delete succeeds; a failed
                            // delete shows an error and keeps everything.
                            imagePathList.remove(position);
                            deleteImageData(position, storedNameIndex(imagePath, position));
                        } else {
                            MaterialAlertDialogBuilder errorDialog = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);
                            errorDialog.setTitle("Error");
                            errorDialog.setMessage("Failed to delete receipt file.");
                            errorDialog.setPositiveButton("OK", null);
                            errorDialog.show();
                        }
                    } else {
                        // A file already missing from disk still has its list entry and stored
                        // name removed.
                        imagePathList.remove(position);
                        deleteImageData(position, storedNameIndex(imagePath, position));
                    }
                }
            });
            dialog.setNegativeButton("Cancel", null);
            dialog.show();
        }
    }

    /**
     * Refreshes the whole receipt list after a new attachment.
     */
    public void updateUIForImage() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Finds the stored name index by file name, falling back to the list position. With stored
     * "a$%^b$%^c" and a.jpg missing from disk, the list holds b and c; long-pressing c at position
     * 1 gives index 2.
     */
    private int storedNameIndex(String imagePath, int position) {
        int index = Arrays.asList(Utils.getImageNameArray(bills.getImagePath())).indexOf(new File(imagePath).getName());
        return index >= 0 ? index : position;
    }

}
