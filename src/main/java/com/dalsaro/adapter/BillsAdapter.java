/*
 * Binds bill records to rows of a RecyclerView list, filling each row with a display name, status
 * icon, amount, paid/due/received date labels, sync indicators and attachment and mismatch
 * markers. The constructor reads the currency and the privacy-blur preference once;
 * onCreateViewHolder inflates a row, and onBindViewHolder reads the bill at the position and
 * writes every widget through ViewHolder's static getters. Row and status-icon clicks go to the
 * supplied callback with the row position. When that callback is a HomeFragment, rows also get
 * compact styling and dividers.
 */
package com.dalsaro.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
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
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.HomeFragment;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.SyncOwnerUtils;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Bills adapter for recycler view
 */

public class BillsAdapter extends RecyclerView.Adapter<BillsAdapter.ViewHolder> {

    /**
     * Backing list read on every bind and count; it must be non-null, since getItemCount calls
     * size() on it directly.
     */
    public ArrayList<Bills> billsArrayList;
    private LayoutInflater layoutInflater;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;
    private Activity activity;
    private String currency;
    /**
     * When true, each bound amount view is blurred; it starts from the stored preference and can
     * be switched later with pixelateAmountView.
     */
    private boolean pixelateAmount = false;
    public BillsAdapter(ArrayList<Bills> billArrayList,
                        Activity activity,
                        OnItemClickListener.OnItemClickCallback onItemClickCallback,
                        OnItemLongClickListener onItemLongClickListener){
        this.billsArrayList = billArrayList;
        this.layoutInflater = LayoutInflater.from(activity);
        this.onItemClickCallback = onItemClickCallback;
        this.currency = Utils.getConfiguredCurrency(activity);
        this.activity = activity;
        // A failure reading preferences is swallowed, so the blur stays off.
        try {
            pixelateAmount = DataHolder.getInstance().getPreferences(activity).getBoolean("privacyBlurEnabled", false);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the shared-sync icon tinted with the primary text color at 35% alpha, or removes it
     * from layout with GONE when the bill is not a shared-sync entry.
     */
    private void bindFirebaseSyncIcon(ImageView iconView, boolean showFirebase) {
        if (showFirebase) {
            iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.TextColorPrimary)));
            iconView.setVisibility(View.VISIBLE);
            iconView.setAlpha(0.35f);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    /**
     * A null bill counts as not shared; otherwise the bill's owner id is checked against the
     * shared sync owner.
     */
    private boolean shouldShowFirebaseSyncedEntry(Bills bill) {
        if (bill == null) {
            return false;
        }
        return SyncOwnerUtils.isSharedSyncOwner(activity, bill.getOwnerId());
    }

    /**
     * True only when the bill names a non-empty peer device; null and empty strings both give
     * false.
     */
    private boolean shouldShowLocalSyncBadge(Bills bill) {
        if (bill == null) {
            return false;
        }
        String peerDevice = bill.getPeerDevice();
        return peerDevice != null && !peerDevice.isEmpty();
    }

    /**
     * Caches every child view of the row layout once, so binding does no lookups; the widgets are
     * private and reached only through the static getters below.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView mBillerAccountName;
        private TextView mBillName;
        private TextView mBillerDueDate;
        private TextView bill_status_date;
        private TextView mBillAmount;
        private ImageView mBillerStatus;
        private ImageView mBillerImage;
        private ImageView img_alert, img_attach_icon;
        private ImageView firebase_sync_icon;
        private RelativeLayout mBillerRelLay;
        private View line_bill_list_tile;
        private RelativeLayout bills_master_rl;
        private TextView peerDeviceInfo;
        public ViewHolder(View itemView) {
            super(itemView);
            this.mBillerAccountName = (TextView) itemView.findViewById(R.id.biller_uid);
            this.mBillName = (TextView) itemView.findViewById(R.id.bill_name);
            this.mBillerDueDate = (TextView) itemView.findViewById(R.id.bill_due_date);
            this.bill_status_date = (TextView) itemView.findViewById(R.id.bill_status_date);
            this.mBillAmount = (TextView) itemView.findViewById(R.id.biller_bill_amount);
            this.peerDeviceInfo = (TextView) itemView.findViewById(R.id.peerDeviceInfo);
            this.mBillerStatus = (ImageView) itemView.findViewById(R.id.bill_status);
            this.mBillerImage = (ImageView) itemView.findViewById(R.id.biller_Image);
            this.img_alert = (ImageView) itemView.findViewById(R.id.img_alert);
            this.img_attach_icon = (ImageView) itemView.findViewById(R.id.img_attach_icon);
            this.firebase_sync_icon = (ImageView) itemView.findViewById(R.id.bill_firebase_sync_icon);
            this.mBillerRelLay = (RelativeLayout) itemView.findViewById(R.id.biller_row_view_container);
            this.bills_master_rl = (RelativeLayout) itemView.findViewById(R.id.bills_master_rl);
            this.line_bill_list_tile = itemView.findViewById(R.id.line_bill_list_tile);
        }

        /**
         * The getters take the holder as an argument instead of being instance methods; each
         * returns the cached widget unchanged.
         */
        public static TextView getBillAmount(ViewHolder holder) {
            return holder.mBillAmount;
        }

        public static TextView getBillerAccountName(ViewHolder holder) {
            return holder.mBillerAccountName;
        }

        public static TextView getPeerDeviceInfo(ViewHolder holder) {
            return holder.peerDeviceInfo;
        }

        public static TextView getBillName(ViewHolder holder) {
            return holder.mBillName;
        }

        public static TextView getBillerDueDate(ViewHolder holder) {
            return holder.mBillerDueDate;
        }

        public static ImageView getBillerStatus(ViewHolder holder) {
            return holder.mBillerStatus;
        }

        public static ImageView getBillerImage(ViewHolder holder) {
            return holder.mBillerImage;
        }

        public static RelativeLayout getBillerRelLay(ViewHolder holder) {
            return holder.mBillerRelLay;
        }

        public static TextView getBillStatusDate(ViewHolder holder) {
            return holder.bill_status_date;
        }

        public static ImageView getFirebaseSyncIcon(ViewHolder holder) {
            return holder.firebase_sync_icon;
        }

        public static View getLineBillListTile(ViewHolder holder) {
            return holder.line_bill_list_tile;
        }

        public static RelativeLayout getBillsMasterRl(ViewHolder holder) {
            return holder.bills_master_rl;
        }

        public static ImageView getImgAttachIcon(ViewHolder holder) {
            return holder.img_attach_icon;
        }

        public static ImageView getImgAlert(ViewHolder holder) {
            return holder.img_alert;
        }
    }

    @Override
    public int getItemCount() {
        // Row count follows the list size, so changes to the list show only after the adapter is
        // notified.
        return billsArrayList.size();
    }

    /**
     * Stores the new blur setting and rebinds all rows so visible amounts pick it up.
     */
    public void pixelateAmountView(boolean enabled) {
        this.pixelateAmount = enabled;
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception while binding is printed and the rest of that row's binding is skipped, so
        // a row can be left partly filled.
        try {

            Bills bill = billsArrayList.get(position);
            int billerImage;
            try {
                // A lookup failure falls back to the generic bank icon, which also makes the name
                // logic below treat the bill as generic.
                billerImage = Utils.getBankImage(bill.getBillerName());
            }catch (Exception e){
                e.printStackTrace();
                billerImage = R.drawable.ic_bank;
            }

            try {
                // If the account already contains the account type, the type alone is shown,
                // prefixed by the biller name only for generic bank or telecom icons with no
                // custom image.
                if(bill.getAccount().contains(bill.getAccountType())){
                    if((billerImage == R.drawable.ic_bank || billerImage == R.drawable.ic_telecom) && bill.getCustomImageID() <= 0)
                        //if image is bank or telecom and doesn't have custom image, combine biller name and account type
                        //Ex: ICICI Bank CREDIT CARD, HDFC Bank SAVINGS, RELIANCE BROADBAND
                        ViewHolder.getBillerAccountName(holder).setText(bill.getBillerName() + " " + bill.getAccountType());
                    else
                        ViewHolder.getBillerAccountName(holder).setText(bill.getAccountType());
                }else if(bill.getAccountType().equalsIgnoreCase("MOBILE BILL") && !bill.getAccount().isEmpty()) {
                    // Only used when the account type is not already in the account string and the
                    // account is non-empty.
                    ViewHolder.getBillerAccountName(holder).setText(bill.getAccount());    //For mobile, use Account field as caller ID
                }else {
                    //In case of EMI, SIP and LOAN, append the account reference
                    String referenceNo = "";
                    // Only EMI, SIP and LOAN get the account appended as a reference; other types
                    // leave referenceNo empty.
                    if( bill.getAccountType().equalsIgnoreCase("EMI") ||
                            bill.getAccountType().equalsIgnoreCase("SIP") ||
                            bill.getAccountType().equalsIgnoreCase("LOAN")) {
                        // The leading space is part of the length counted below, so an account of
                        // seven or more characters gives pos above 7.
                        referenceNo = " " + bill.getAccount();

                        //Get XX in between and last digits
                        int pos = referenceNo.length();

                        //max suffix will be '123456' only
                        if(pos > 7){
                            // Masked references are cut to their last six characters; e.g. account
                            // XXXX1234567 gives " XXXX1234567" (length 12), substring(6, 12) =
                            // "234567", shown as " 234567". Unmasked references are kept whole.
                            if(referenceNo.toLowerCase().contains("xx")) {
                                referenceNo = " " + referenceNo.substring(pos-6, pos);
                            }
                        }
                    }

                    // The biller name is prefixed only for generic icons without a custom image,
                    // and only when the account text does not already contain the biller name
                    // (compared in upper case).
                    if ((billerImage == R.drawable.ic_bank || billerImage == R.drawable.ic_telecom) && !bill.getAccount().toUpperCase().contains(bill.getBillerName().toUpperCase())
                            && bill.getCustomImageID() <= 0) {
                        ViewHolder.getBillerAccountName(holder).setText(bill.getBillerName() + " " + bill.getAccountType() + referenceNo);
                    } else
                        ViewHolder.getBillerAccountName(holder).setText(bill.getAccountType() + referenceNo);
                }
            }catch (NullPointerException npe) {
                //Account is not must, so NPE can occur!
                npe.printStackTrace();
                // Any null among account, account type or biller name ends up here and shows the
                // raw account, which may itself be null.
                ViewHolder.getBillerAccountName(holder).setText(bill.getAccount());
            }
            // The field is overwritten per bill, so the amount below uses the bill's own currency,
            // not the configured one.
            currency = bill.getCurrency();
            // Status codes pick the icon: 0 upcoming, 1 and 2 overdue, 3 paid, 5 paid with
            // acknowledgement, 4 dormant; other values set no icon.
            switch (bill.getBillStatus()) {
                case 0:
                    ViewHolder.getBillerStatus(holder).setImageResource(R.drawable.ic_status_upcoming);
                    break;
                case 1:
                    ViewHolder.getBillerStatus(holder).setImageResource(R.drawable.ic_status_overdue);
                    break;
                case 2:
                    ViewHolder.getBillerStatus(holder).setImageResource(R.drawable.ic_status_overdue);
                    break;
                case 3:
                    ViewHolder.getBillerStatus(holder).setImageResource(R.drawable.ic_status_paid);
                    break;
                case 5:
                    ViewHolder.getBillerStatus(holder).setImageResource(R.drawable.ic_status_paid_ack);
                    break;
                case 4:
                    ViewHolder.getBillerStatus(holder).setImageResource(R.drawable.ic_status_dormant);
                    break;
            }

            // Symbol and formatted amount are joined directly, e.g. a symbol plus "1,250.00".
            ViewHolder.getBillAmount(holder).setText(Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(activity, bill.getAmountDue(), currency));
            if(pixelateAmount)
                Utils.makeTextViewBlur(ViewHolder.getBillAmount(holder), true);

            // Only bills whose template id is at or above this threshold and that have a non-empty
            // account show the extra "A/c" line; all others hide it.
            if(bill.getTemplateIdBill() >= 987654326 && bill.getAccount() != null && !bill.getAccount().isEmpty()) {
                //Set card suffix digits in bill name
                ViewHolder.getBillName(holder).setText("A/c " + bill.getAccount());
                ViewHolder.getBillName(holder).setVisibility(View.VISIBLE);
            }else
                ViewHolder.getBillName(holder).setVisibility(View.GONE);

            // Short format for dates in the current year, the longer one with a two-digit year
            // otherwise; both use the default locale.
            SimpleDateFormat sdf_date_month = new SimpleDateFormat("dd-MMM");
            SimpleDateFormat sdf_date_month_year = new SimpleDateFormat("dd-MMM-yy");
            //For today's date (in time = 00.00.00)
            Calendar date = Calendar.getInstance();
            // Start of today plus one millisecond; its millis are saved so the received-date logic
            // below can restore it after the branches move it back a day.
            Calendar rightNow = Calendar.getInstance();
            rightNow.set(Calendar.HOUR_OF_DAY, 0);
            rightNow.set(Calendar.MINUTE, 0);
            rightNow.set(Calendar.SECOND, 0);
            rightNow.set(Calendar.MILLISECOND, 1);
            long rightNowMillsStartOfDay = rightNow.getTimeInMillis();

            long billPaidTimeInMillis;

            // Get todays date
            Calendar time24 = Calendar.getInstance();
            time24.set(Calendar.HOUR_OF_DAY, 0);
            time24.set(Calendar.MINUTE, 0);
            time24.set(Calendar.SECOND, 0);
            time24.set(Calendar.MILLISECOND, 1);
            // Statuses 3 and 5 label the paid date; all other statuses label the due date.
            if(bill.getBillStatus() == 3 || bill.getBillStatus() == 5){
                //Paid Date
                billPaidTimeInMillis = bill.getBillPaidTimeInMillis();

                date.setTimeInMillis(billPaidTimeInMillis);
                ViewHolder.getBillStatusDate(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorSub));

                // Moves the reference to 00:00:00.001 yesterday, so any paid time after it that is
                // not today reads as yesterday.
                rightNow.add(Calendar.DAY_OF_YEAR, -1);
                // Today is tested first because a today time is also after the yesterday
                // reference.
                if(DateUtils.isToday(billPaidTimeInMillis)) {
                    ViewHolder.getBillStatusDate(holder).setText("Paid: Today");
                }else if(date.after(rightNow)) {
                    //Paid date is after yesterday
                    ViewHolder.getBillStatusDate(holder).setText("Paid: Yesterday");
                }
                else if(bill.getBillPaidTimeInMillis() == 0)
                    ViewHolder.getBillStatusDate(holder).setText("Paid: NA    ");
                else {
                    // A zero paid time never reaches here, as the NA case catches it first.
                    if (rightNow.get(Calendar.YEAR) == date.get(Calendar.YEAR))
                        ViewHolder.getBillStatusDate(holder).setText("Paid: " + sdf_date_month.format(date.getTime()));
                    else
                        ViewHolder.getBillStatusDate(holder).setText("Paid: " + sdf_date_month_year.format(date.getTime()));

                }
            }
            else{
                // Due-date branch: colors red for today or past dates unless the bill is dormant
                // (status 4), which also switches the wording from Overdue to Due.
                long dueTime = bill.getBillDueTimeInMillis();
                date.setTimeInMillis(dueTime);
                ViewHolder.getBillStatusDate(holder).setTextColor(ContextCompat.getColor(activity, R.color.TextColorSub));

                //Today at midnight, for the number of days until the due date
                Calendar todayMillis = Calendar.getInstance();
                // Both ends are truncated to midnight before subtracting, so the time of day does
                // not shift the day count.
                todayMillis.set(Calendar.HOUR_OF_DAY, 0);
                todayMillis.set(Calendar.MINUTE, 0);
                todayMillis.set(Calendar.SECOND, 0);
                todayMillis.set(Calendar.MILLISECOND, 0);

                //get difference of same millis in midnight, else if current time is less than due time, they will always be -0 days
                Calendar dueDate = Calendar.getInstance();
                // Due date truncated to its own midnight in the default time zone.
                dueDate.setTimeInMillis(dueTime);
                dueDate.set(Calendar.HOUR_OF_DAY, 0);
                dueDate.set(Calendar.MINUTE, 0);
                dueDate.set(Calendar.SECOND, 0);
                dueDate.set(Calendar.MILLISECOND, 0);

                //Check diff only on 00.00.00
                int days_diff = (int)Math.round((dueDate.getTimeInMillis() - todayMillis.getTimeInMillis())/(double)(1000*60*60*24));

                // Today is tested first; otherwise a due time earlier today would fall into the
                // overdue branch.
                if(DateUtils.isToday(dueTime)) {
                    if(bill.getBillStatus() != 4)
                        ViewHolder.getBillStatusDate(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
                    ViewHolder.getBillStatusDate(holder).setText("Due: Today");
                }
                else if(date.before(rightNow)) { //Bill due date is below today
                    if(bill.getBillStatus() != 4)
                        ViewHolder.getBillStatusDate(holder).setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
                    // Shifts the reference to just after yesterday's midnight so a due date
                    // yesterday gets the Yesterday wording.
                    rightNow.add(Calendar.DAY_OF_YEAR, -1);
                    if(date.after(rightNow))
                        if(bill.getBillStatus() == 4)
                            ViewHolder.getBillStatusDate(holder).setText("Due: Yesterday");
                        else
                            ViewHolder.getBillStatusDate(holder).setText("Overdue: Yesterday");
                    else if (bill.getBillStatus() == 4)
                        ViewHolder.getBillStatusDate(holder).setText("Due: " + Math.abs(days_diff) + " days ago");
                    else
                        ViewHolder.getBillStatusDate(holder).setText("Overdue: " + Math.abs(days_diff) + " days");
                }
                else if(days_diff == 1)
                    ViewHolder.getBillStatusDate(holder).setText("Due: Tomorrow");
                else {
                    ViewHolder.getBillStatusDate(holder).setText("Due in " +days_diff + " days");
                }
            }

            // Fresh calendars for the received date, since date and rightNow were changed by the
            // branches above.
            date = Calendar.getInstance();

            //Show Received date as dd-MMM; Ex: 20-JUN
            long dateRecvMills = bill.getBillGenerateTimeInMillis();
            date.setTimeInMillis(dateRecvMills);

            rightNow = Calendar.getInstance();
            // Restores start of today and steps back one day, so received times after 00:00:00.001
            // yesterday but not today read as Yesterday.
            rightNow.setTimeInMillis(rightNowMillsStartOfDay);
            rightNow.add(Calendar.DAY_OF_YEAR, -1);
            //show yesterday for the date < today's date
            if(DateUtils.isToday(dateRecvMills))
                ViewHolder.getBillerDueDate(holder).setText("Rcvd: Today");
            else if(date.after(rightNow))
                ViewHolder.getBillerDueDate(holder).setText("Rcvd: Yesterday");
            else {
                if(date.get(Calendar.YEAR) == rightNow.get(Calendar.YEAR))
                    ViewHolder.getBillerDueDate(holder).setText("Rcvd: " + sdf_date_month.format(date.getTime()));
                else
                    ViewHolder.getBillerDueDate(holder).setText("Rcvd: " + sdf_date_month_year.format(date.getTime()));
            }

            // Shared-sync entries show the icon and never the local "S" badge; "S" appears only
            // for unshared bills with a peer device.
            boolean showFirebaseSyncedEntry = shouldShowFirebaseSyncedEntry(bill);
            if (showFirebaseSyncedEntry || !shouldShowLocalSyncBadge(bill)) {
                ViewHolder.getPeerDeviceInfo(holder).setText("");
            } else {
                ViewHolder.getPeerDeviceInfo(holder).setText("S");
            }
            // Runs on every bind, so a recycled row drops an icon shown for a previous bill.
            bindFirebaseSyncIcon(ViewHolder.getFirebaseSyncIcon(holder), showFirebaseSyncedEntry);

            // An empty image path hides the attachment icon; a null path throws and is caught by
            // the outer handler.
            if(!bill.getImagePath().isEmpty())
                ViewHolder.getImgAttachIcon(holder).setVisibility(View.VISIBLE);
            else
                ViewHolder.getImgAttachIcon(holder).setVisibility(View.GONE);

            // A custom image id above zero replaces the looked-up biller icon with a custom icon
            // built from the image and color ids.
            if(bill.getCustomImageID() <= 0)
                ViewHolder.getBillerImage(holder).setImageResource(billerImage);
            else
                ViewHolder.getBillerImage(holder).setImageDrawable(DataHolder.getInstance().getBillerCustomIcon(activity, bill.getCustomImageID(), bill.getCustomColorID()));

            // The alert shows only when something was paid and it differs from the due amount
            // beyond a tolerance; e.g. due 100 shows it for paid below 99.5 or above 120, and
            // hides it for 99.6 or 120.
            if(bill.getAmountPaid() != 0  && (bill.getAmountPaid() < bill.getAmountDue()-0.5f || bill.getAmountPaid()  > bill.getAmountDue()*1.2f))
                ViewHolder.getImgAlert(holder).setVisibility(View.VISIBLE);
            else
                ViewHolder.getImgAlert(holder).setVisibility(View.GONE);

            // The listener captures the position at bind time, so the callback receives the index
            // the row had when last bound.
            ViewHolder.getBillerStatus(holder).setOnClickListener(new OnItemClickListener(position, onItemClickCallback));
            ViewHolder.getBillerRelLay(holder).setOnClickListener(new OnItemClickListener(position, onItemClickCallback));

            // Compact styling for rows shown in the home screen: zero margins, click-highlight
            // backgrounds, 13sp text, and a divider under every row except the last.
            if (onItemClickCallback instanceof HomeFragment) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                params.setMarginEnd(0);
                params.setMarginStart(0);
                ViewHolder.getBillsMasterRl(holder).setLayoutParams(params);
                ViewHolder.getBillsMasterRl(holder).setBackground(ContextCompat.getDrawable(activity, R.drawable.list_item_states)); //for light highlight on click
                ViewHolder.getBillerRelLay(holder).setBackground(ContextCompat.getDrawable(activity, R.drawable.list_item_states)); //for light highlight on click
                ViewHolder.getBillerAccountName(holder).setTextSize(13);
                ViewHolder.getBillAmount(holder).setTextSize(13);
                // Compares with the list size at bind time to hide the divider on the final row.
                if (position != billsArrayList.size() - 1)
                    ViewHolder.getLineBillListTile(holder).setVisibility(View.VISIBLE);
                else
                    ViewHolder.getLineBillListTile(holder).setVisibility(View.GONE);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public BillsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView;
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so layout parameters resolve.
        convertView = layoutInflater.inflate(R.layout.row_bills, parent, false);
        return new BillsAdapter.ViewHolder(convertView);
    }
}
