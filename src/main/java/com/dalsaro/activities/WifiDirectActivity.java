/*
 * Runs a screen that finds nearby devices over Wi-Fi Direct and pulls one device's transaction,
 * transfer, cash-inflow, bill, account, template and category records into the other over a TCP
 * socket. The user picks a peer and taps Sync, which sets thisDeviceInitiatedSync and asks
 * WifiP2pManager to connect. The socket work then runs in ServerAsyncTask, listening on
 * SERVER_PORT, or in ClientAsyncTask, connecting to the group owner; in either role the initiating
 * side calls readData and the other side calls sendData. sendData writes eight serialized lists in
 * a fixed order and readData reads them in that same order, skips rows already present by a
 * time-and-amount key, tags imported rows with the peer's address, name and sync time, and runs a
 * rollback if any read fails. Fields such as peerDeviceList, selectedPeerPosition, myMACaddress,
 * dataTransferSuccess and trace are shared by the UI thread, the tasks' background threads and the
 * Wi-Fi wait thread.
 */
package com.dalsaro.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.adapter.P2PDeviceAdapter;
import com.dalsaro.alarms.WiFiDirectBroadcastReceiver;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Template;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.InviteFragment;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements ConnectionInfoListener, but its callback here only logs whether this device became
 * group owner. The sync direction is held in thisDeviceInitiatedSync, not in the group role.
 */
public class WifiDirectActivity extends BaseActivity implements WifiP2pManager.ConnectionInfoListener {
    /**
     * ServerAsyncTask binds this port and ClientAsyncTask connects to it, so both devices must use
     * the same value. The server binds it on every local address with address reuse turned on, so
     * a quick second sync can bind again.
     */
    static final int SERVER_PORT = 5678;
    /**
     * The registration type, the instance name and the TXT key below describe the DNS-SD service
     * that startRegistrationAndDiscovery advertises. checkServiceInstance compares incoming
     * instance names against SERVICE_INSTANCE, ignoring case.
     */
    public static final String SERVICE_REG_TYPE = "_presence._tcp";
    public static final String SERVICE_INSTANCE = "_dalsaro";
    /**
     * Log tag used for the disconnect-failure and connection-role messages.
     */
    public static final String TAG = "wifidirectdemo";
    public static final String TXTRECORD_PROP_AVAILABLE = "available";
    private Toolbar toolbar;

    private Button syncButton;
    private TextView dummyTV;

    /**
     * True only on the device where Sync was tapped; that side reads (pulls) the peer's data and
     * the other side sends. onSyncClicked sets it before connecting and a failed connect clears
     * it. Both tasks also clear it in onPostExecute, so it lasts for one exchange only.
     */
    public boolean thisDeviceInitiatedSync = false;

    private RecyclerView mRecyclerView;
    private P2PDeviceAdapter p2pAdapter;
    private Animation animation;
    private ImageView refreshIcon;
    private TextView title;
    private TextView searchingTextView;
    private TextView refreshPeers;
    private LinearLayout contactLL;

    private WifiManager wifiManager;
    private WifiP2pManager manager;
    private Channel channel;
    private final IntentFilter intentFilter = new IntentFilter();

    private BroadcastReceiver receiver = null;
    private WifiP2pDnsSdServiceRequest serviceRequest;

    /**
     * Discovered peers in display order. The adapter is built over this same list object and
     * selectedPeerPosition indexes into it, so clearing or reordering the list changes which peer
     * a stored index means, including during a running sync.
     */
    private ArrayList<WifiP2pDevice> peerDeviceList;

    private ProgressDialog progressDialog;

    /**
     * Counters for one pull, which readData zeroes before reading. newCount sums the new
     * transactions, shared transactions, transfers and cash inflows and selects the success
     * message; billCount holds new bills only.
     */
    private int updatedCount = 0, newCount = 0, billCount = 0, updatedBillCount = 0;
    /**
     * thisDeviceName is shown in the title. myMACaddress is matched, ignoring case, against each
     * incoming entry's pd value so that entries which started on this device are not imported
     * back. updateDeviceDetails fills both fields and only replaces them with non-empty values.
     */
    public String thisDeviceName = "", myMACaddress = "";
    /**
     * Index of the chosen peer in peerDeviceList, or -1 when none is chosen. getPeersList moves it
     * to 0 when it is -1 or past the end, and onSyncClicked will not start while it is -1.
     */
    public int selectedPeerPosition = -1;

    private FirebaseAnalytics mFirebaseAnalytics;
    public boolean isGO = false;
    /**
     * dataTransferInProgress is set by each task's constructor and cleared when the task ends or a
     * group removal fails. donotRefreshList is set once a socket is connected, so later peer-list
     * callbacks do not rebuild the list during a transfer. Any user refresh or Sync tap clears it.
     */
    public boolean dataTransferInProgress = false;
    public boolean donotRefreshList = false;
    /**
     * Each task's constructor clears this flag. sendData or readData sets it when they reach their
     * end, and onPostExecute reads it to choose the success or failure branch.
     */
    private boolean dataTransferSuccess = false;

    private CheckBox overwriteCB;

    private String searchingText = "Searching for nearby devices...";
    /**
     * Running log of short step markers and exception texts. It is appended from the UI thread and
     * from background threads, and onStop reports it through UpdateServerFlags with a "P2P TRC:"
     * prefix.
     */
    public String trace = "";

    /**
     * Loads a dialog icon and tints it with the primary text color. mutate() gives this drawable
     * its own state, so the tint does not spread to other drawables loaded from the same resource.
     * When the resource cannot be loaded it returns null, and the caller passes that null on to
     * setIcon.
     */
    private Drawable getTintedDialogIcon(int iconRes) {
        Drawable icon = ContextCompat.getDrawable(this, iconRes);
        if (icon == null) {
            return null;
        }

        Drawable wrappedIcon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(wrappedIcon, ContextCompat.getColor(this, R.color.TextColorPrimary));
        return wrappedIcon;
    }

    /**
     * One worker thread, so Wi-Fi wait tasks queued by onResume and refreshPeerList run one after
     * another and never in parallel. onDestroy shuts this queue down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Runs the blocking poll in waitForWifiEnabled off the main thread.
     */
    private void executeWifiEnableTask() {
        executorService.execute(() -> waitForWifiEnabled());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        // Clears the light-status-bar flag so the status bar icons draw light over the
        // ColorPrimary background.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Stores the SyncNotificationShown flag as true each time this screen is created.
        DataHolder.getInstance().getPreferences(this).edit().putBoolean("SyncNotificationShown", true).apply();

        setContentView(R.layout.activity_wifidirect);

        dummyTV = findViewById(R.id.dummyTV);

        toolbar = ( Toolbar ) findViewById(R.id.toolbar);

        // applyWindowInsets sizes dummyTV to the status bar height and consumes the insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> applyWindowInsets(this, v, insets));

        setSupportActionBar(this.toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.toolbar.setTitle("SYNC DATA");

        peerDeviceList = new ArrayList<>();

        mRecyclerView = findViewById(R.id.peers_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        contactLL = findViewById(R.id.contactLL);
        contactLL.setOnClickListener(view -> openWhatsAppContact(view));

        overwriteCB = findViewById(R.id.syncOverwriteCB);
        // The checkbox mirrors the stored syncOverwriteCB preference. readData reads that
        // preference to decide whether to delete the peer's earlier rows and whether to update
        // same-named categories.
        overwriteCB.setChecked(DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("syncOverwriteCB", false));
        overwriteCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box only shows an explanation dialog and unchecking it shows a
                // toast. In both cases the new state is saved below.
                if(isChecked){
                    new MaterialAlertDialogBuilder(WifiDirectActivity.this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                            .setTitle("Overwrite existing data")
                            .setMessage("Enabling this option will remove previously pulled data from the selected device and replace it with the latest data during sync.\n\nIt will also overwrite all the categories and category budgets on this device (for those categories which have same name on both devices).\n\nBut the transactions which are not associated with the selected device will remain unaffected.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setIcon(getTintedDialogIcon(R.drawable.ic_family_sync_new))
                            .show();
                }else{
                    Utils.showToastLong(getApplicationContext(), "Only new data since the last sync will be pulled from the selected device");
                }

                // commit() writes the preference synchronously before this listener returns.
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("syncOverwriteCB", isChecked).commit();
            }
        });

        // getPeersList replaces this adapter with a new one each time it receives a non-empty peer
        // list.
        p2pAdapter = new P2PDeviceAdapter(peerDeviceList, this, this);
        mRecyclerView.setAdapter(p2pAdapter);

        progressDialog = new ProgressDialog(this);

        refreshIcon = findViewById(R.id.refreshIcon);

        // Spinner animation: one full turn about the icon's center every second, repeated until
        // getPeersList clears it.
        animation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF ,0.5f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setDuration(1000);
        refreshIcon.setAnimation(animation);

        title = findViewById(R.id.title);
        if(!thisDeviceName.isEmpty()){
            title.setText("This device is "+thisDeviceName);
        }

        searchingTextView = findViewById(R.id.searchingTextView);
        refreshPeers = findViewById(R.id.refreshPeers);
        refreshPeers.setOnClickListener(view -> onRefreshClicked(view));

        syncButton = findViewById(R.id.syncButton);
        syncButton.setOnClickListener(view -> onSyncClicked(view));

        // The four Wi-Fi Direct broadcasts that WiFiDirectBroadcastReceiver is registered for, in
        // onResume, refreshPeerList and waitForWifiEnabled.
        intentFilter
                .addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter
                .addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter
                .addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter
                .addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        //  Initialize WiFi Service
        wifiManager=(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // onResume fetches the manager again if it is null here.
        this.manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

        // The permission explainer reuses the delete-dialog layout. The cancel button is hidden
        // and the delete button is relabeled OK and recolored, with its tint list removed so the
        // background color shows.
        Dialog d = new Dialog(WifiDirectActivity.this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_transaction_delete);
        Button cBtn = (Button) d.findViewById(R.id.cancel_button);
        Button dBtn = (Button) d.findViewById(R.id.delete_button);
        dBtn.setBackgroundTintList(null);
        cBtn.setVisibility(View.GONE);
        dBtn.setText("OK");
        dBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.md_blue_500));
        TextView desc = (TextView) d.findViewById(R.id.description);
        TextView tline = (TextView) d.findViewById(R.id.titleLine);
        tline.setVisibility(View.VISIBLE);
        desc.setGravity(Gravity.START);

        TextView consentTV = (TextView) d.findViewById(R.id.consentTV);
        // LinkMovementMethod makes the links in the HTML consent text tappable.
        consentTV.setMovementMethod(LinkMovementMethod.getInstance());
        consentTV.setText(Utils.fromHtml(getResources().getString(R.string.location_consent_string)));
        consentTV.setVisibility(View.VISIBLE);

        // Explain and request the permission needed to discover nearby devices
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
            // Below Android 13 (TIRAMISU), discovery needs fine or coarse location; from 13 on it
            // needs NEARBY_WIFI_DEVICES. The dialog appears only when the matching permission is
            // missing. Its OK button requests that permission with code 107 or 108, and
            // onRequestPermissionsResult branches on those codes.
            if (Utils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) || Utils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            }else{
                desc.setText("To search nearby devices:\n1. Turn ON WiFi on both devices\n2. Open this screen on other device\n3. Tap on OK to continue and enable location permission on next screen");
                d.show();
                dBtn.setOnClickListener(view -> requestFineLocationPermission(d, view));
            }
        }else{
            if (Utils.hasPermission(getApplicationContext(), Manifest.permission.NEARBY_WIFI_DEVICES)) {
            }else{
                desc.setText("To search nearby devices:\n1. Turn ON Wifi on both devices\n2. Open this screen on other device\n3. Tap on OK to continue and enable \"Nearby Wifi devices\" on next screen");
                d.show();
                dBtn.setOnClickListener(view -> requestNearbyWifiPermission(d, view));
            }
        }
    }

    /**
     * Opens a web link in whatever app handles it. If no activity can be started, the exception is
     * caught and Utils.contactUs is used instead.
     */
    private void openWhatsAppContact(View view){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/910000000000")));
        } catch (Exception e) {
            Utils.contactUs(this);
        }
    }

    /**
     * Clearing donotRefreshList lets the next requestPeers callback rebuild the list.
     */
    private void onRefreshClicked(View view){
        donotRefreshList = false;
        refreshPeerList();
    }

    /**
     * Starts a pull from the selected peer. Because the checks run in this order, the "select a
     * device" toast wins when nothing is selected, even if the list is also empty.
     */
    private void onSyncClicked(View view){
        donotRefreshList = false;
        if(selectedPeerPosition==-1){
            trace += ", spos -1";
            Utils.showToast(getApplicationContext(), "Select a device and tap on Sync");
            return;
        }
        if(peerDeviceList.isEmpty()){
            trace += ", spos -11";
            Utils.showToast(getApplicationContext(), "Tap on refresh to discover the nearby devices");
            return;
        }

        // Push-button (PBC) setup needs no PIN; the progress message tells the user to accept the
        // invitation on the other device.
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = peerDeviceList.get(selectedPeerPosition).deviceAddress;
        config.wps.setup = WpsInfo.PBC;

        // Set before connect, so the socket task that starts after the group forms knows this side
        // is the reader.
        thisDeviceInitiatedSync = true;

        try{
            manager.connect(channel, config, new ActionListener() {

                @Override
                public void onSuccess() {
                    // onSuccess only means the framework accepted the request, not that the peer
                    // has joined. The dialog stays up until a task's onPostExecute or
                    // connectionFailed dismisses it. The isFinishing check keeps a dialog from
                    // being shown on a closing activity.
                    if(!isFinishing() && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    progressDialog.setMessage("Waiting "+peerDeviceList.get(selectedPeerPosition).deviceName+" to connect...\n\n[ You will receive Invitation on "+peerDeviceList.get(selectedPeerPosition).deviceName+" shortly. Accept the invitation to initiate data sync ]");
                }

                @Override
                public void onFailure(int reason) {
                    // On failure, any pending connect is cancelled and the initiator flag is
                    // cleared, so a later incoming connection makes this side send. Discovery
                    // restarts to keep the list current and the dialog is hidden.
                    manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                        }
                        @Override
                        public void onFailure(int reason) {
                        }
                    });
                    thisDeviceInitiatedSync = false;
                    trace += " syFld";
                    Utils.showToastLong(getApplicationContext(),
                            "Connection failed! Try again");
                    manager.discoverPeers(channel, new ActionListener() {
                        @Override
                        public void onSuccess() {
                        }
                        @Override
                        public void onFailure(int reasonCode) {
                        }
                    });
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            });
        }catch (SecurityException e){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With Wi-Fi off, setup is left to waitForWifiEnabled on the worker thread, and this
        // method returns before any discovery is scheduled.
        if(wifiManager!=null &&!wifiManager.isWifiEnabled()){
            executeWifiEnableTask();
            return;
        }
        // Register for wifi p2p intents
        if(manager==null){
            manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        }
        // The channel is created once and reused, while the receiver is created again on every
        // resume.
        if(channel==null && manager!=null) {
            channel = manager.initialize(this, getMainLooper(), null);
        }

        if(channel!=null && manager!=null) {
            try {
                // onPause unregisters the receiver but keeps the reference, so this unregister can
                // throw for a receiver that is no longer registered; the catch absorbs that.
                if(receiver!=null){
                    unregisterReceiver(receiver);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            receiver = new WiFiDirectBroadcastReceiver(manager, channel,
                    WifiDirectActivity.this);
            registerReceiver(receiver, intentFilter);
        }

        try {
            // Discovery starts 500 ms later on the main looper. discoverPeersFromResume skips it
            // if manager is still null.
            new Handler(Looper.getMainLooper()).postDelayed(() -> discoverPeersFromResume(), 500);
        } catch (SecurityException e) {
        }
    }

    private static void checkServiceInstance(String instanceName,
                                     String registrationType, WifiP2pDevice srcDevice) {

        if (instanceName.equalsIgnoreCase( SERVICE_INSTANCE)) {
        }
    }

    /**
     * Advertises this device as a DNS-SD service with a one-entry TXT record
     * (TXTRECORD_PROP_AVAILABLE mapped to "visible") and then starts service discovery. The
     * outcome of each step is passed to appendStatus, and a SecurityException from addLocalService
     * is swallowed.
     */
    private void startRegistrationAndDiscovery() {
        HashMap<String, String> record = new HashMap<>();
        record.put(TXTRECORD_PROP_AVAILABLE, "visible");

        WifiP2pDnsSdServiceInfo service = WifiP2pDnsSdServiceInfo.newInstance(SERVICE_INSTANCE, SERVICE_REG_TYPE, record);
        try {
            manager.addLocalService(channel, service, new ActionListener() {
                @Override
                public void onSuccess() {
                    appendStatus("Added Local Service");
                }

                @Override
                public void onFailure(int error) {
                    appendStatus("Failed to add a service");
                }
            });
        } catch (SecurityException e) {
        }

        discoverService();
    }

    /**
     * Each instance response goes to checkServiceInstance. A SecurityException from
     * discoverServices is swallowed, which leaves discovery not started with no further notice.
     */
    private void discoverService() {

        /*
         * Register listeners for DNS-SD services. These are callbacks invoked
         * by the system when a service is actually discovered.
         */

        manager.setDnsSdResponseListeners(channel,
                (instanceName, registrationType, srcDevice) -> checkServiceInstance(instanceName, registrationType, srcDevice),
                new DnsSdTxtRecordListener() {

                    @Override
                    public void onDnsSdTxtRecordAvailable(
                            String fullDomain, Map<String, String> record,
                            WifiP2pDevice device) {

                    }
                });

        // After attaching listeners, create a service request and initiate
        // discovery.
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        manager.addServiceRequest(channel, serviceRequest,
                new ActionListener() {
                    @Override
                    public void onSuccess() {
                        appendStatus("Added service discovery request");
                    }

                    @Override
                    public void onFailure(int arg0) {
                        appendStatus("Failed adding service discovery request");
                    }
                });
        try {

            manager.discoverServices(channel, new ActionListener() {

                @Override
                public void onSuccess() {
                    appendStatus("Service discovery initiated");
                }

                @Override
                public void onFailure(int arg0) {
                    appendStatus("Service discovery failed");
                }
            });
        } catch (SecurityException e) {
        }
    }

    /**
     * Hides the progress dialog and leaves every sync flag as it is.
     */
    public void connectionFailed(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on the UI thread after the Wi-Fi wait and does nothing if Wi-Fi came on. Otherwise a
     * missing discovery permission gets its own toast and returns early, so only one toast is
     * shown.
     */
    private void reportWifiNotEnabled() {
        trace += " WAT complete";
        if(!wifiManager.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (Utils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) || Utils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                } else {
                    Utils.showToastLong(getApplicationContext(), "Try again! Make sure Location permission and WiFi is enabled to sync data with other devices");
                    return;
                }
            } else {
                if (!Utils.hasPermission(getApplicationContext(), Manifest.permission.NEARBY_WIFI_DEVICES)) {
                    Utils.showToastLong(getApplicationContext(), "Try again! Make sure \"Nearby Wifi devices\" permission and WiFi is enabled to sync data with other devices");
                    return;
                }
            }
            Utils.showToastLong(getApplicationContext(), "Try again! Make sure WiFi is turned ON to sync data with other devices");
        }
    }

    /**
     * Polls every 10 ms until Wi-Fi is on. counter grows only after a completed sleep and the loop
     * stops once it passes 500, so the method gives up after 501 sleeps, about five seconds, plus
     * any interrupted attempts.
     */
    private void waitForWifiEnabled(){
        int counter = 0;
        while(!wifiManager.isWifiEnabled()) {
            try {
                Thread.sleep(10);
                counter ++;
            }catch (Exception e1){
                trace = trace + " SAT WET 1:" + e1.toString();
                e1.printStackTrace();
            }
            if(counter > 500){
                break;
            }
        }
        // Once Wi-Fi is on, the channel and receiver are rebuilt from this worker thread. The old
        // receiver is unregistered first so it is not registered twice. Peer discovery is not
        // started here; it waits for the next resume or refresh.
        if(wifiManager.isWifiEnabled()){
            //Now Wifi is on, Now re initialize wifi manager and other objects
            try {
                if(receiver!=null){
                    unregisterReceiver(receiver);
                }
            }catch (Exception e2){
                trace = trace + " SAT WET 2:" + e2.toString();
                e2.printStackTrace();
            }
            channel = manager.initialize(this, getMainLooper(), null);
            receiver = new WiFiDirectBroadcastReceiver(manager, channel, WifiDirectActivity.this);
            registerReceiver(receiver, intentFilter);
        }else{
            trace += " WET OFF";
        }
        // Tell the user if WiFi is still off
        runOnUiThread(() -> reportWifiNotEnabled());

    }

    /**
     * The receiver reference is kept after unregistering. Exceptions from unregistering are
     * printed and ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 107 follows the location request and 108 the nearby-devices request. A denial only
        // shows a warning. In both cases onResume is called directly to run setup and discovery
        // again with whatever was granted.
        if (requestCode == 107) {
            if (!Utils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) && !Utils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Utils.showToastLong(getApplicationContext(), "Permission Denied! Nearby devices may not be discovered");
            }
            onResume();
        }else if (requestCode == 108) {
            if (!Utils.hasPermission(getApplicationContext(), Manifest.permission.NEARBY_WIFI_DEVICES)) {
                Utils.showToastLong(getApplicationContext(), "Permission Denied! Nearby devices may not be discovered");
            }
            onResume();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Static entry points for ListenerAdapter and WifiDirectDialogClickListener.
    static WindowInsetsCompat applyWindowInsets(WifiDirectActivity a, View v, WindowInsetsCompat insets) {
        // Sizes dummyTV to the top system-bar inset so the content starts below the status bar. It
        // then returns CONSUMED, so no child view receives the insets again.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        TextView dummy = a.findViewById(R.id.dummyTV);
        dummy.getLayoutParams().height = systemBars.top;
        dummy.requestLayout();

        return WindowInsetsCompat.CONSUMED;
    }
    /**
     * Each of these forwards to the private instance method of the same name on the given
     * activity.
     */
    static void confirmDeleteSync(WifiDirectActivity a, Dialog d, View v) { a.confirmDeleteSync(d, v); }
    static void dismissAndContactUs(WifiDirectActivity a, Dialog d, View v) { a.dismissAndContactUs(d, v); }
    static void requestFineLocationPermission(WifiDirectActivity a, Dialog d, View v) { a.requestFineLocationPermission(d, v); }
    static void requestNearbyWifiPermission(WifiDirectActivity a, Dialog d, View v) { a.requestNearbyWifiPermission(d, v); }
    static void dismissAndDiscoverPeers(WifiDirectActivity a, Dialog d, View v) { a.dismissAndDiscoverPeers(d, v); }
    static void openTransactionList(WifiDirectActivity a, Dialog d, View v) { a.openTransactionList(d, v); }

    /**
     * Dismisses the explainer and asks for fine location with request code 107, which
     * onRequestPermissionsResult checks.
     */
    private void requestFineLocationPermission(Dialog dialog, View view){
        dialog.dismiss();
        ActivityCompat.requestPermissions(WifiDirectActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 107);
    }

    /**
     * Dismisses the explainer and asks for the nearby-Wi-Fi permission with request code 108.
     */
    private void requestNearbyWifiPermission(Dialog dialog, View view){
        dialog.dismiss();
        ActivityCompat.requestPermissions(WifiDirectActivity.this, new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, 108);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_p2p, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * shutdown() lets a queued or running Wi-Fi wait finish but accepts no new tasks.
     */
    @Override
    public void onDestroy(){
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Handles the refresh, delete-synced-data and help items. For those three the method still
     * returns false; only the home item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == R.id.action_p2p_refresh){
            donotRefreshList = false;
            refreshPeerList();
        }else if(item.getItemId() == R.id.action_p2p_delete){
            // The confirm dialog reuses the delete layout, shifted down by a 0.2 vertical margin.
            // Delete runs confirmDeleteSync and Cancel only dismisses.
            Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (d.getWindow() != null) {
                d.getWindow().getAttributes().verticalMargin = 0.2F;
            }
            d.setContentView(R.layout.dialog_transaction_delete);
            Button cBtn = (Button) d.findViewById(R.id.cancel_button);
            cBtn.setBackgroundTintList(null);
            Button dBtn = (Button) d.findViewById(R.id.delete_button);
            TextView desc = (TextView) d.findViewById(R.id.description);
            desc.setText("Data which has been pulled from any other device(s) till date, will be deleted.\n\nHowever, data which originally belongs to this device will be retained.\n\nAre you sure to delete the synced data?");
            d.show();
            dBtn.setOnClickListener(view -> confirmDeleteSync(d, view));
            cBtn.setOnClickListener(view -> dismissDeleteDialog(d, view));
        }else if(item.getItemId() == R.id.action_p2p_help) {
            showHelp();
        }else if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * Runs on the UI thread. The progress dialog is shown while deleteDataForDevice, called with
     * an empty address, removes the rows pulled from every peer; then the list is redrawn and the
     * dialog hidden.
     */
    private void deleteSync(){
        if(!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setMessage("Deleting the synced data..");

        deleteDataForDevice("");

        p2pAdapter.notifyDataSetChanged();

        if(progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * deleteDataForDevice reports its own failures only into trace, so this success toast appears
     * in every case.
     */
    private void confirmDeleteSync(Dialog dialog, View v){
        deleteSync();
        dialog.dismiss();
        Utils.showToast(getApplicationContext(), "Data Deleted Successfully");
    }

    static void dismissDeleteDialog(Dialog dialog, View v){
        dialog.dismiss();
    }

    /**
     * Deletes imported rows from five tables (transactions, transfers, cash inflows, bills,
     * accounts) by their pd value, each in its own try so one failing table does not stop the
     * rest. An empty address matches every row whose pd is not the empty string, meaning anything
     * pulled from any peer. A non-empty address matches pd values that start with it, which fits
     * the "address;name;time" form that readData writes. Under SQL rules, rows with a NULL pd
     * match neither condition.
     */
    private void deleteDataForDevice(String peerMACAddress){

        try {

            DeleteBuilder<Transaction, Integer> deleteBuilder = DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getTransactionDao().deleteBuilder();
            if(peerMACAddress.isEmpty())
                deleteBuilder.where().ne("pd", "");
            else
                deleteBuilder.where().like("pd", peerMACAddress.concat("%"));
            deleteBuilder.delete();

        }catch (Exception e1){
            trace += " DL 1:" + e1;
            e1.printStackTrace();
        }

        try{

            DeleteBuilder<Transfers, Integer> deleteBuilder2 = DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getTransfersDao().deleteBuilder();
            if(peerMACAddress.isEmpty())
                deleteBuilder2.where().ne("pd", "");
            else
                deleteBuilder2.where().like("pd", peerMACAddress.concat("%"));
            deleteBuilder2.delete();
        }catch (Exception e1){
            trace += " DL 2:" + e1;
            e1.printStackTrace();
        }

        try {
            DeleteBuilder<CashInFlow, Integer> deleteBuilder3 = DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getCashInFlowDao().deleteBuilder();
            if(peerMACAddress.isEmpty())
                deleteBuilder3.where().ne("pd", "");
            else
                deleteBuilder3.where().like("pd", peerMACAddress.concat("%"));
            deleteBuilder3.delete();

        }catch (Exception e1){
            trace += " DL 3:" + e1;
            e1.printStackTrace();
        }

        try{
            DeleteBuilder<Bills, Integer> deleteBuilder4 = DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getBillDao().deleteBuilder();
            if(peerMACAddress.isEmpty())
                deleteBuilder4.where().ne("pd", "");
            else
                deleteBuilder4.where().like("pd", peerMACAddress.concat("%"));
            deleteBuilder4.delete();
        }catch (Exception e1){
            trace += " DL 4:" + e1;
            e1.printStackTrace();
        }

        try{
            DeleteBuilder<Accounts, Integer> deleteBuilder5 = DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getAccountsDao().deleteBuilder();
            if(peerMACAddress.isEmpty())
                deleteBuilder5.where().ne("pd", "");
            else
                deleteBuilder5.where().like("pd", peerMACAddress.concat("%"));
            deleteBuilder5.delete();
        }catch (Exception e1){
            trace += " DL 5:" + e1;
            e1.printStackTrace();
        }

        trace += " DEL cmplete";
        // For a full delete the sync log is cleared entirely. For one peer, the entry that
        // Utils.getSyncLogEntry returns for that address is cut out and the rest is trimmed.
        if(peerMACAddress.isEmpty()){
            DataHolder.getInstance().getPreferences(this).edit().putString("wifiP2PSyncLog", "").apply();
        }else{
            String currentWifiP2PSyncLog = DataHolder.getInstance().getPreferences(this).getString("wifiP2PSyncLog", "");
            String key = Utils.getSyncLogEntry(getApplicationContext(), peerMACAddress);

            String r = currentWifiP2PSyncLog.replace(key, "").trim();

            DataHolder.getInstance().getPreferences(this).edit().putString("wifiP2PSyncLog", r).apply();
        }

        DatabaseManager.getDataBaseManager(getApplicationContext()).refreshGraphTable();
    }


    /**
     * Every stop removes this device's Wi-Fi Direct group; if the removal fails,
     * dataTransferInProgress is cleared. The accumulated trace is then reported through
     * UpdateServerFlags.
     */
    @Override
    public void onStop() {
        if (manager!=null && channel!=null) {
            manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reasonCode) {
                    Log.d(WifiDirectActivity.TAG, "Disconnect failed. Reason :" + reasonCode);
                    dataTransferInProgress = false;
                }
            });
        }

        new UpdateServerFlags(WifiDirectActivity.this, null).prepareApiRequest("P2P TRC:"+trace);

        super.onStop();
    }

    /**
     * The help dialog uses the same reusable layout: the delete button becomes OK and the cancel
     * button becomes Contact Us.
     */
    private void showHelp() {
        Dialog d = new Dialog(WifiDirectActivity.this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_transaction_delete);

        Button cBtn = (Button) d.findViewById(R.id.cancel_button);
        cBtn.setBackgroundTintList(null);
        Button dBtn = (Button) d.findViewById(R.id.delete_button);
        dBtn.setText("OK");
        cBtn.setText("Contact Us");
        dBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        TextView desc = (TextView) d.findViewById(R.id.description);
        desc.setGravity(Gravity.START);
        desc.setText("Steps to Sync data:\n1. Open 'Sync Data' screen on both devices\n2. Devices will discover automatically\n3. If devices do not show up, tap on 'Refresh Device List'\n4. Select the device from list and tap on 'Sync Data'. Data will be pulled from the selected device\n5. In case of any errors, close the 'Sync Data' screen on both devices and try again\n6. If still data is not synced, Turn ON Wifi and enable Location Permission on both devices and try again");

        d.show();
        dBtn.setOnClickListener(view -> dismissHelpDialog(d, view));
        cBtn.setOnClickListener(view -> dismissAndContactUs(d, view));
    }

    static void dismissHelpDialog(Dialog dialog, View v){
        dialog.dismiss();
    }

    private void dismissAndContactUs(Dialog dialog, View v){
        dialog.dismiss();

            Utils.contactUs(this);
    }

    /**
     * Used by the success dialog's OK button: it closes the dialog and starts a new discovery
     * round.
     */
    private void dismissAndDiscoverPeers(Dialog dialog, View v){
        dialog.dismiss();
        discoverPeersLocal();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing TransactionListActivity to the front and closes
     * the activities above it instead of stacking a new one. The intent carries
     * isShowAllTransactions set to true.
     */
    private void openTransactionList(Dialog dialog, View v){
        dialog.dismiss();

        discoverPeersLocal();
        Intent intent = new Intent(this, TransactionListActivity.class);
        intent.putExtra("isShowAllTransactions", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Called from onPostExecute on the reading side, and only after a successful pull. It reads
     * newCount and the selected peer's name, so both must still describe the sync that just
     * finished.
     */
    private void showSyncSuccessMsg(){
        // wifiP2PSyncDone records that at least one pull has succeeded on this device.
        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("wifiP2PSyncDone", true).apply();
        Dialog d = new Dialog(WifiDirectActivity.this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sync");
        // Analytics: a "p1" event with item id "sync" plus a plain "sync" event. The span click
        // below logs the same pair of events for share or rate.
        mFirebaseAnalytics.logEvent("p1", bundle);
        mFirebaseAnalytics.logEvent("sync", null);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_sync_success);
        Button okBtn = (Button) d.findViewById(R.id.ok_button);
        Button vBtn = (Button) d.findViewById(R.id.view_trxn_button);
        TextView desc = (TextView) d.findViewById(R.id.description);
        TextView shareApp = d.findViewById(R.id.shareApp);

        desc.setGravity(Gravity.START);
        String msg;
        // Example: newCount 12 gives "12 new transactions received from" followed by the peer
        // name, and 0 gives the "no new transactions" text. The count includes transfers and cash
        // inflows but not bills.
        if(newCount>0){
            msg = newCount+" new transactions received from "+peerDeviceList.get(selectedPeerPosition).deviceName;
        }else{
            msg = "No new transactions are available to sync from "+peerDeviceList.get(selectedPeerPosition).deviceName;
        }
        // The peer name and the count are also reported through UpdateServerFlags.
        new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("p2p sync ok ("+peerDeviceList.get(selectedPeerPosition).deviceName+"):"+newCount);

        desc.setText(msg);
        boolean rateAppCompleted = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("RateAppCompleted", false);
        // RateAppCompleted decides what the link does. When it is set, a tap opens InviteFragment
        // in inviteFragmentContainer; otherwise the tap shows the rate dialog.
        String rateStr = rateAppCompleted?"Love DalsaRo? Recommend it to your friends and family":"Love DalsaRo? Rate us 5 star on Google play store";
        SpannableString spannableString = new SpannableString(rateStr);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Bundle bundle = new Bundle();
                if(rateAppCompleted){
                    letsHaveSomeTransactions(R.id.inviteFragmentContainer, new InviteFragment(), "invite_fragment");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "shareWiFi");
                    mFirebaseAnalytics.logEvent("p1", bundle);
                    mFirebaseAnalytics.logEvent("shareWiFi", null);
                }else{
                    try {
                        Utils.showRateDialog(WifiDirectActivity.this, mFirebaseAnalytics);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rateWiFi");
                        mFirebaseAnalytics.logEvent("p1", bundle);
                        mFirebaseAnalytics.logEvent("rateWiFi", null);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        // Both possible sentences start with the same 13 characters, so the clickable range from
        // 13 to 27 (end exclusive) always starts at the space after that lead-in and covers the
        // next 14 characters. Changing either sentence means checking these indexes again.
        spannableString.setSpan(clickableSpan, 13, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        shareApp.setText(spannableString);
        shareApp.setMovementMethod(LinkMovementMethod.getInstance());
        shareApp.setHighlightColor(Color.TRANSPARENT);
        d.show();
        // Discovery restarts at once if the discovery permission is held, so the peer list
        // refreshes behind the dialog.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
            if (Utils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) || Utils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                discoverPeersLocal();
            }
        }else{
            if (Utils.hasPermission(getApplicationContext(), Manifest.permission.NEARBY_WIFI_DEVICES)) {
                discoverPeersLocal();
            }
        }
        okBtn.setOnClickListener(view -> dismissAndDiscoverPeers(d, view));
        vBtn.setOnClickListener(view -> openTransactionList(d, view));

        // With nothing new, only OK is shown and the share/rate line is hidden. With new entries,
        // only the view-transactions button is shown.
        if(newCount<1){

            okBtn.setVisibility(View.VISIBLE);
            vBtn.setVisibility(View.GONE);
            shareApp.setVisibility(View.GONE);

        }else{
            okBtn.setVisibility(View.GONE);
            vBtn.setVisibility(View.VISIBLE);

        }
    }

    /**
     * A server socket that accepts a connection and then sends or receives
     * the sync data on the stream.
     */
    public class ServerAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Both sockets are fields so that onPostExecute, on the UI thread, can close them after
         * doInBackground returns.
         */
        private ServerSocket mServerSocket;
        private Socket mSocket;
        /**
         * Construction, not execution, clears dataTransferSuccess and marks a transfer as in
         * progress, so both hold from the moment startServer creates the task.
         */
        public ServerAsyncTask() {
            dataTransferSuccess = false;
            dataTransferInProgress = true;
        }

        /**
         * Runs on the UI thread before the socket work. The sender shows "Sending data..." and the
         * reader names the selected peer. If reading the peer name throws, for example because
         * selectedPeerPosition is -1 or past the end, the group is removed, but the task still
         * goes on to doInBackground.
         */
        @Override
        public void onPreExecute() {

            if(!isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            try {
                if (!thisDeviceInitiatedSync) {
                    progressDialog.setMessage("Sending data...");
                } else {
                    progressDialog.setMessage("Receiving data from " + peerDeviceList.get(selectedPeerPosition).deviceName + "...");
                }
            }catch (Exception e1){
                trace += ", SAT Pre:" + e1;
                e1.printStackTrace();
                manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.d(WifiDirectActivity.TAG, "Disconnect failed. Reason :" + reason);
                        dataTransferInProgress = false;
                    }
                });
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The socket is created unbound so that SO_REUSEADDR can be set first; the option
                // only takes effect when set before bind. It then binds SERVER_PORT on all local
                // interfaces.
                mServerSocket = new ServerSocket();
                mServerSocket.setReuseAddress(true);
                mServerSocket.bind((new InetSocketAddress(SERVER_PORT)));
                // The peer's client tries once, 3 s after the group forms: a peer that has not
                // connected within 10 s never will, and the task must end to free the executor.
                mServerSocket.setSoTimeout(10000);
                // accept() blocks until the client connects or the 10 s timeout throws
                // SocketTimeoutException, which the outer catch turns into a failed transfer.
                mSocket = mServerSocket.accept();
                // From here on, peer-change callbacks no longer rebuild the device list.
                donotRefreshList = true;

                // The socket role and the direction are independent: the initiating side reads
                // whether it is the server or the client.
                if (thisDeviceInitiatedSync) {
                    readData(mSocket);
                } else {
                    // -1 means the output stream could not be set up; the task then returns with
                    // dataTransferSuccess still false.
                    int returnStatus = sendData(mSocket);
                    if(returnStatus==-1)
                        return null;

                    // The sender blocks here until the reader closes its end, which the reader
                    // does in its onPostExecute. So the sender's onPostExecute, which closes this
                    // socket, runs only after the reader has finished.
                    try {
                        if (mSocket != null) {
                            // Wait until the peer closes the connection
                            InputStream iss = mSocket.getInputStream();
                            while (true) {
                                int t = iss.read();
                                if (t < 0) {
                                    break;
                                }
                            }
                        }
                        return null;
                    }catch (Exception e2){
                        // sendData has already set dataTransferSuccess by now, so a reset during
                        // this wait still counts as a successful send.
                        trace += " SAT IBg:" + e2.toString();
                        e2.printStackTrace();
                        dataTransferInProgress = false;
                    }
                }

            }catch (Exception e1){
                trace += " SAT IBg:" + e1;
                e1.printStackTrace();

                dataTransferInProgress = false;
            }
            return null;
        }

        /**
         * Runs on the UI thread. It hides the dialog and clears the in-progress flag, then
         * branches on dataTransferSuccess and the direction. Every branch closes both the socket
         * and the server socket; only a successful send also removes the group and, once that
         * removal succeeds, restarts discovery.
         */
        @Override
        public void onPostExecute(Void result) {

            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            dataTransferInProgress = false;
            if(dataTransferSuccess) {
                if (thisDeviceInitiatedSync) {
                    // Redraws the peer list before the success dialog opens.
                    p2pAdapter.notifyDataSetChanged();

                    try {
                        if (mSocket != null) {
                            mSocket.close();
                        }
                    }catch (Exception e) {
                        trace += " SAT Post 1:" + e;
                        e.printStackTrace();
                    }
                    try{
                        if(mServerSocket != null) {
                            mServerSocket.close();
                        }
                    }catch (IOException e) {
                        trace += " SAT Post 2:" + e;
                        e.printStackTrace();
                    }
                    showSyncSuccessMsg();
                } else {
                    Utils.showToastLong(WifiDirectActivity.this, "Data Sent Successfully!");
                    try {
                        if (mSocket != null) {
                            mSocket.close();
                        }
                    }catch (IOException e) {
                        trace += " SAT Post:3" + e;
                        e.printStackTrace();
                    }
                    try{
                        if(mServerSocket != null) {
                            mServerSocket.close();
                        }
                    }catch (IOException e) {
                        trace += " SAT Post:4" + e;
                        e.printStackTrace();
                    }

                    manager.removeGroup(channel, new ActionListener() {

                        @Override
                        public void onFailure(int reasonCode) {
                            Log.d(WifiDirectActivity.TAG, "Disconnect failed. Reason :" + reasonCode);
                        }

                        @Override
                        public void onSuccess() {
                            discoverPeersLocal();
                        }
                    });
                }
            }else{
                trace += " Trfr fld srv";
                Utils.showToast(WifiDirectActivity.this, "Data Transfer failed. Please ensure both phones are using latest version of the app and try again");
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                }catch (Exception e) {
                    trace += " SAT Post 5:" + e;
                    e.printStackTrace();
                }

                try{

                    if(mServerSocket != null) {
                        mServerSocket.close();
                    }
                }catch (Exception e) {
                    trace += " SAT Post 6:" + e;
                    e.printStackTrace();
                }
            }
            // Cleared on every outcome, so the next connection makes this side send unless Sync is
            // tapped again.
            thisDeviceInitiatedSync = false;
            trace += " SAT cmplete";
        }
    }

    /**
     * A client socket that connects to the group owner and then sends or
     * receives the sync data on the stream.
     */
    public class ClientAsyncTask extends AsyncTask<Void, Void, Void> {
        boolean connectionEstablished = true;
        private String groupOwnerAddress;
        private Socket mSocket;

        /**
         * groupOwnerAddress is the host the client connects to on SERVER_PORT. As in the server
         * task, construction clears the success flag and marks a transfer as in progress.
         */
        public ClientAsyncTask(String groupOwnerAddress) {
            this.groupOwnerAddress = groupOwnerAddress;
            dataTransferSuccess = false;
            dataTransferInProgress = true;
        }

        @Override
        public void onPreExecute() {
            if(!isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            try {
                if (!thisDeviceInitiatedSync) {
                    progressDialog.setMessage("Sending data...");
                } else {
                    progressDialog.setMessage("Receiving data from " + peerDeviceList.get(selectedPeerPosition).deviceName + "...");
                }
            }catch (Exception e1){
                trace += " CAT Pre:" + e1;
                e1.printStackTrace();
                manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.d(WifiDirectActivity.TAG, "Disconnect failed. Reason :" + reason);
                        dataTransferInProgress = false;
                    }
                });
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Waits 3 s so the group owner has time to open its server socket. There is one
                // connect attempt with a 500 ms timeout, and the server gives up after waiting 10
                // s.
                Thread.sleep(3000);
                mSocket = new Socket();
                // bind(null) takes an ephemeral local port on any local address before connecting.
                mSocket.bind(null);
                mSocket.connect((new InetSocketAddress(groupOwnerAddress,
                        SERVER_PORT)), 500);
                donotRefreshList = true;

                // As in the server task, the initiator reads and the other side sends, then waits
                // for the reader to close the connection.
                if (thisDeviceInitiatedSync) {
                    readData(mSocket);
                } else {
                    int returnStatus = sendData(mSocket);
                    if(returnStatus == -1)
                        return null;

                    try {
                        if (mSocket != null) {
                            // Wait until the peer closes the connection
                            InputStream iss = mSocket.getInputStream();
                            while (true) {
                                int t = iss.read();
                                if (t < 0) {
                                    break;
                                }
                            }
                        }
                        return null;
                    }catch (Exception e2){
                        trace += " CAT IBg 1:" + e2.toString();
                        e2.printStackTrace();
                    }
                }

            } catch (Exception e1) {
                // A refused or timed-out connect ends here. There is no retry, and onPostExecute
                // reports a failure.
                trace += " CAT IBg 2:" + e1;
                connectionEstablished = false;

                dataTransferInProgress = false;
                e1.printStackTrace();
            }
            return null;
        }

        /**
         * Same branching as the server task, except that there is no server socket to close. On
         * the failure path the socket is closed before the toast.
         */
        @Override
        public void onPostExecute(Void result) {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            dataTransferInProgress = false;
            if (dataTransferSuccess) {

                if (thisDeviceInitiatedSync) {
                    p2pAdapter.notifyDataSetChanged();
                    try {
                        if (mSocket != null) {
                            mSocket.close();
                        }
                    }catch (Exception e) {
                        trace += " CAT Post 1:" + e;
                        e.printStackTrace();
                    }
                    showSyncSuccessMsg();
                } else {

                    Utils.showToastLong(WifiDirectActivity.this, "Data Sent Successfully!");
                    try {
                        if (mSocket != null) {
                            mSocket.close();
                        }
                    }catch (Exception e) {
                        trace += " CAT Post 2:" + e;
                        e.printStackTrace();
                    }
                    // The sending side removes the group after a successful send; discovery
                    // restarts only if that removal succeeds.
                    manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

                        @Override
                        public void onFailure(int reasonCode) {
                            Log.d(WifiDirectActivity.TAG, "Disconnect failed. Reason :" + reasonCode);

                        }

                        @Override
                        public void onSuccess() {
                            discoverPeersLocal();
                        }

                    });

                }
            }else{
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                }catch (Exception e) {
                    trace += " CAT Post 3:" + e;
                    e.printStackTrace();
                }
                trace += " Trfr Fld clnt";
                Utils.showToastLong(WifiDirectActivity.this, "Data Transfer failed. Please ensure both phones are using latest version of the app and try again");
            }
            trace += " CAT cmplete";
            thisDeviceInitiatedSync = false;
        }
    }

    /**
     * The transaction details are serialised and sent on the output stream
     */
    public int sendData(Socket s) {
        // Writes exactly eight objects in this order: unmapped transactions, mapped (shared)
        // transactions, transfers, cash inflows, bills, accounts, templates, categories. readData
        // reads them back in the same order, so adding, removing or reordering a block must be
        // done on both sides. Each block has its own try, so a failing query writes nothing for
        // its slot and only notes the error in trace. Returns -1 only when the stream cannot be
        // opened; otherwise it sets dataTransferSuccess and returns 0.
        ObjectOutputStream os;
        try {
            // The ObjectOutputStream constructor writes the stream header at once, which lets the
            // peer's ObjectInputStream constructor return.
            os = new ObjectOutputStream(s.getOutputStream());

            /**
             * Serialize the transaction details and write it to output stream
             */
            try {
                Calendar calendar = Calendar.getInstance();
                QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager
                        .getDataBaseManager(WifiDirectActivity.this)
                        .getDatabaseHelper().getTransactionDao().queryBuilder();

                // Sends rows with mapped_trxn_id -1 and fo false, oldest first. The OR leaves out
                // only rows that have template_id 987654324 and a time later than now; rows with
                // any other template id are sent whatever their time.
                Where<Transaction,Integer> where = queryBuilder.where();

                where.and(where.eq("mapped_trxn_id", -1), where.or(where.le("time_in_millis",  calendar.getTimeInMillis()), where.ne("template_id", 987654324)), where.eq("fo", Boolean.FALSE));
                queryBuilder.orderBy("time_in_millis", true);
                List<Transaction> transactionsList = queryBuilder.query();

                if (transactionsList != null && transactionsList.size() > 0) {
                    os.writeObject(transactionsList);
                } else {
                    // An empty result is replaced by a one-element list whose entry has id -1, so
                    // the reader always gets a list for this slot; readData skips entries with id
                    // -1.
                    ArrayList<Transaction> list = new ArrayList<Transaction>();
                    Transaction dummy = new Transaction();
                    dummy.setId(-1);
                    list.add(dummy);
                    os.writeObject(list);
                }
            } catch (Exception ee) {
                trace += " SND 1:" +ee.toString();
                ee.printStackTrace();
            }

            /**
             * Serialize the shared transaction details and write it to output stream
             */
            try {
                Calendar calendar = Calendar.getInstance();
                QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager
                        .getDataBaseManager(WifiDirectActivity.this)
                        .getDatabaseHelper().getTransactionDao().queryBuilder();

                // Same filter as the block above, but for rows whose mapped_trxn_id is not -1.
                // readData inserts these rows one at a time so it can repair their mappings.
                Where<Transaction,Integer> where = queryBuilder.where();

                where.and(where.ne("mapped_trxn_id", -1), where.or(where.le("time_in_millis",  calendar.getTimeInMillis()), where.ne("template_id", 987654324)), where.eq("fo", Boolean.FALSE));
                queryBuilder.orderBy("time_in_millis", true);
                List<Transaction> transactionsList = queryBuilder.query();

                if (transactionsList != null && transactionsList.size() > 0) {
                    os.writeObject(transactionsList);
                } else {
                    ArrayList<Transaction> list = new ArrayList<Transaction>();
                    Transaction dummy = new Transaction();
                    dummy.setId(-1);
                    list.add(dummy);
                    os.writeObject(list);
                }
            } catch (Exception ee) {
                trace += " SND 2:" +ee.toString();
                ee.printStackTrace();
            }

            /**
             * Serialize the transfer details and write it to output stream
             */
            try {
                Calendar calendar = Calendar.getInstance();
                QueryBuilder<Transfers, Integer> queryBuilder = DatabaseManager
                        .getDataBaseManager(WifiDirectActivity.this)
                        .getDatabaseHelper().getTransfersDao().queryBuilder();

                // Transfers have no mapping column, so only the time/template condition and fo
                // apply.
                Where<Transfers,Integer> where = queryBuilder.where();

                where.and(where.or(where.le("time_in_millis",  calendar.getTimeInMillis()), where.ne("template_id", 987654324)), where.eq("fo", Boolean.FALSE));
                queryBuilder.orderBy("time_in_millis", true);
                List<Transfers> transferList = queryBuilder.query();

                if (transferList != null && transferList.size() > 0) {
                    os.writeObject(transferList);
                } else {
                    ArrayList<Transfers> list = new ArrayList<Transfers>();
                    Transfers dummy = new Transfers();
                    dummy.setId(-1);
                    list.add(dummy);
                    os.writeObject(list);
                }
            } catch (Exception ee) {
                trace += " SND 3:" +ee.toString();
                ee.printStackTrace();
            }

            /**
             * Serialize the CashInFlow details and write it to output stream
             */
            try {
                Calendar calendar = Calendar.getInstance();
                QueryBuilder<CashInFlow, Integer> queryBuilder = DatabaseManager
                        .getDataBaseManager(WifiDirectActivity.this)
                        .getDatabaseHelper().getCashInFlowDao().queryBuilder();
                // Cash inflows also leave out type "Unknown Income"; the reader recomputes that
                // type itself for the months it receives.
                Where<CashInFlow, Integer> where = queryBuilder.where();

                where.and(where.or(where.le("time_in_millis", calendar.getTimeInMillis()), where.ne("template_id", 987654324)), where.ne("type", "Unknown Income"), where.eq("fo", Boolean.FALSE));
                queryBuilder.orderBy("time_in_millis", true);
                List<CashInFlow> cashInFlowList = queryBuilder.query();

                if (cashInFlowList != null && cashInFlowList.size() > 0) {
                    os.writeObject(cashInFlowList);
                } else {
                    ArrayList<CashInFlow> list = new ArrayList<>();
                    CashInFlow dummy = new CashInFlow();
                    dummy.setId(-1);
                    list.add(dummy);
                    os.writeObject(list);
                }
            } catch (Exception ee) {
                trace += " SND 4:" +ee.toString();
                ee.printStackTrace();
            }

            /**
             * Serialize the bill details and write it to output stream
             */
            try {
                QueryBuilder<Bills, Integer> queryBuilder = DatabaseManager
                        .getDataBaseManager(getApplicationContext())
                        .getDatabaseHelper().getBillDao().queryBuilder();

                // Bills are filtered only on fo and ordered by bill_generate_time_in_millis; no
                // time or template condition applies.
                queryBuilder = queryBuilder.where().eq("fo", Boolean.FALSE).queryBuilder();

                queryBuilder.orderBy("bill_generate_time_in_millis", true);
                List<Bills> bills = queryBuilder.query();

                if (bills != null && bills.size() > 0) {
                    os.writeObject(bills);
                } else {
                    ArrayList<Bills> list = new ArrayList<>();
                    Bills dummy = new Bills();
                    dummy.setId(-1);
                    list.add(dummy);
                    os.writeObject(list);
                }
            } catch (Exception ee) {
                trace += " SND 5:" + ee.toString();
                ee.printStackTrace();
            }

            /**
             * Serialize the account details and write it to output stream
             */
            try{
                QueryBuilder<Accounts, Integer> queryBuilder = DatabaseManager
                        .getDataBaseManager(getApplicationContext())
                        .getDatabaseHelper().getAccountsDao().queryBuilder();

                // Accounts are filtered on af rather than fo. The placeholder has an empty bank
                // name instead of id -1, because readData only inserts accounts whose bank name is
                // not empty.
                queryBuilder = queryBuilder.where().eq("af", Boolean.FALSE).queryBuilder();

                List<Accounts> accountList = queryBuilder.query();

                if (accountList != null && accountList.size() > 0) {
                    os.writeObject(accountList);
                } else {
                    ArrayList<Accounts> list = new ArrayList<>();
                    Accounts dummy = new Accounts();
                    dummy.setBankName("");
                    list.add(dummy);
                    os.writeObject(list);
                }
            }catch (Exception ee) {
                trace += " SND 6:" + ee.toString();
                ee.printStackTrace();
            }

            /**
             * Serialize the template details and write it to output stream
             */
            try{
                // All templates are sent without a filter. The placeholder again uses an empty
                // bank name, which readData checks before inserting.
                List<Template> accountList = DatabaseManager
                        .getDataBaseManager(getApplicationContext())
                        .getDatabaseHelper().getTemplateDao().queryForAll();

                if (accountList != null && accountList.size() > 0) {
                    os.writeObject(accountList);
                } else {
                    ArrayList<Template> list = new ArrayList<>();
                    Template dummy = new Template();
                    dummy.setBankName("");
                    list.add(dummy);
                    os.writeObject(list);
                }
            }catch (Exception ee) {
                trace += " SND 7:" + ee.toString();
                ee.printStackTrace();
            }

            try{
                QueryBuilder<Category, Integer> queryBuilder = DatabaseManager
                        .getDataBaseManager(getApplicationContext())
                        .getDatabaseHelper().getCategoryDao().queryBuilder();

                // Categories leave out the cash-in-hand and multiple types, whose names come from
                // this device's string resources. The list is written even when empty, since this
                // last slot has no placeholder.
                Where<Category,Integer> where = queryBuilder.where();

                String cashInHand = getResources().getString(R.string.category_type_cash_in_hand);
                String multiple = getResources().getString(R.string.category_type_multiple);

                where.and(where.ne("category", cashInHand), where.ne("category", multiple));

                List<Category> categoryList = queryBuilder.query();

                os.writeObject(categoryList);
            }catch (Exception ee) {
                trace += " SND 8:" + ee.toString();
                ee.printStackTrace();
            }

            // Reached whenever the stream opened, even if some blocks above failed.
            dataTransferSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            trace += " SND 9:" + e;

            // The failure is reported with its message, and -1 tells the task to end without
            // waiting for the peer.
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION P2P SNDDT: " + e.getMessage());
            return -1;
        }

        trace += " SND cmplete";
        return 0;
    }

    /**
     * Pulls and merges the eight blocks written by sendData. Data blocks are checked against this
     * device's rows by a key made of the time in milliseconds followed by the amount cut to an
     * int, so 25.9 and 25.1 at the same millisecond count as one entry. New rows get id and sms id
     * -1 and a pd of "peerAddress;peerName;syncTime", with the same syncTime for every row of one
     * pull. Any exception jumps to the rollback in the catch. The method always returns 0 and
     * reports success only through dataTransferSuccess.
     */
    public int readData(Socket s) {
        // Entries received from the peer, kept to roll back the insertions on error
        ArrayList<Transaction> newTransactions = new ArrayList<>();
        ArrayList<Transaction> newSharedTransactions = new ArrayList<>();
        ArrayList<Transfers> newTransfers = new ArrayList<>();
        ArrayList<CashInFlow> newCashInFlows = new ArrayList<>();
        ArrayList<Bills> newBills = new ArrayList<>();
        ArrayList<Accounts> newAccounts = new ArrayList<>();

        try {
            // The constructor blocks until the sender's stream header arrives. resolveClass admits
            // only the names that isSyncDataClass accepts. Any other class in the stream raises
            // InvalidClassException, which ends the read in the catch below and triggers the
            // rollback.
            ObjectInputStream is = new ObjectInputStream(s.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isSyncDataClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in sync data");
                    }
                    return super.resolveClass(desc);
                }
            };

            DatabaseManager db = DatabaseManager.getDataBaseManager(getApplicationContext());
            ArrayList<Integer> mappedLocalTrxnIDs = new ArrayList<>();
            ArrayList<Integer> mappedRemoteTrxnIDs = new ArrayList<>();

            // The selected peer's address and name are read from peerDeviceList on this background
            // thread throughout the method, so selectedPeerPosition and the list must keep
            // pointing at this peer until the read ends.
            String peerDevice = peerDeviceList.get(selectedPeerPosition).deviceAddress;

            HashMap<String, Integer> trxnMapList = new HashMap<>();
            List<Integer> duplicateList = new ArrayList<>();

            // Both preferences are read once per pull. prefShowFirebaseSyncedEntries defaults to
            // true and is passed to applySharedEntryReportVisibility.
            boolean overwriteFlag = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("syncOverwriteCB", false);
            boolean prefShowFirebasedSynced = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("prefShowFirebaseSyncedEntries", true);

            // With overwrite on, every row earlier pulled from this peer is deleted first, so the
            // peer's data is imported fresh. The rollback does not undo this delete.
            if(overwriteFlag){
                deleteDataForDevice(peerDevice);
            }

            /**
             * build the transaction hash list
             */
            QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(WifiDirectActivity.this).getDatabaseHelper().getTransactionDao().queryBuilder();

            // One sync timestamp shared by every row this pull inserts; the same value goes into
            // the sync log.
            long timeInMillis = System.currentTimeMillis();

            Iterator iterator = queryBuilder.query().iterator();
            while (iterator.hasNext()) {
                Transaction transaction = (Transaction) iterator.next();
                // Key example: time 1000 and amount 25.9 give "100025". A later local row with the
                // same key replaces the stored id, which does not matter because only the key's
                // presence is checked.
                trxnMapList.put(transaction.getTimeInMillis()+""+((int)transaction.getAmount()), transaction.getId());
            }

            /**
             * Now Read the Transactions list
             */
            updatedBillCount = 0;
            // The counters restart so that the success message reflects only this pull.
            billCount = 0;
            updatedCount = newCount = 0;
            // Block 1: transactions without a mapping. The cast is unchecked, so a first object
            // that is not a list fails here or in the loop and leads to the rollback.
            List<Transaction> transactionsList = (List<Transaction>) is.readObject();
            if(transactionsList!=null && transactionsList.size()>0) {
                for (Transaction trxn : transactionsList) {
                    // Entries with id -1 are the sender's empty-list placeholder. Entries whose pd
                    // contains this device's address, ignoring case, started here and are skipped.
                    // While myMACaddress is still empty, every entry matches that test.
                    if (trxn.getId() != -1) {
                        //Avoid the shared transactions, which are actually created by this device
                        if (trxn.getPeerDevice().toUpperCase().contains(myMACaddress.toUpperCase())) {
                            continue;
                        }
                        Integer existingTrxnID = trxnMapList.get(trxn.getTimeInMillis()+""+((int)trxn.getAmount()));
                        if (existingTrxnID == null) {
                            trxn.setSmsId(-1);
                            trxn.setId(-1);
                            // pd becomes "address;name;syncTime"; deleteDataForDevice later finds
                            // these rows by the address prefix.
                            trxn.setPeerDevice(peerDevice + ";" + peerDeviceList.get(selectedPeerPosition).deviceName + ";" + timeInMillis);
                            applySharedEntryReportVisibility(trxn, prefShowFirebasedSynced);
                            newTransactions.add(trxn);
                            newCount++;
                        }
                    }
                }
                if (newTransactions.size() > 0) {
                    // Inserted as one batch after the loop.
                    db.insertDataIntoTransactionTable(newTransactions);
                }
            }

            /**
             * Now Read the Shared Transactions list
             */
            transactionsList.clear();

            // Block 2: transactions with a mapping. Each one is inserted on its own, so the id it
            // holds right after insertion can be paired with the id it had on the peer.
            List<Transaction> sharedTransactionsList = (List<Transaction>) is.readObject();
            if(sharedTransactionsList!=null && sharedTransactionsList.size()>0) {
                for (Transaction trxn : sharedTransactionsList) {
                    if (trxn.getId() != -1) {
                        //Avoid the shared transactions, which are actually created by this device
                        if (trxn.getPeerDevice().toUpperCase().contains(myMACaddress.toUpperCase())) {
                            continue;
                        }
                        Integer existingTrxnID = trxnMapList.get(trxn.getTimeInMillis()+""+((int)trxn.getAmount()));
                        if (existingTrxnID == null) {
                            // mappedLocalTrxnIDs records the peer's id before it is reset to -1,
                            // and mappedRemoteTrxnIDs records the id after insertion. Both adds
                            // sit under the same test, so index i in one list matches index i in
                            // the other.
                            if(trxn.getMappedTrxnID() != -1){
                                mappedLocalTrxnIDs.add(trxn.getId());
                            }
                            trxn.setSmsId(-1);
                            trxn.setId(-1);

                            trxn.setPeerDevice(peerDevice+ ";" + peerDeviceList.get(selectedPeerPosition).deviceName + ";" + timeInMillis);
                            applySharedEntryReportVisibility(trxn, prefShowFirebasedSynced);
                            db.insertDataIntoTransactionTable(trxn);
                            newCount++;
                            newSharedTransactions.add(trxn);

                            if(trxn.getMappedTrxnID() != -1){
                                mappedRemoteTrxnIDs.add(trxn.getId());
                            }
                        }
                    }
                }
            }

            /**
             * Now Read the Transfers list
             */
            trxnMapList.clear();
            {
                // Transfers get their own key map, built from this device's transfers with the
                // same time-plus-int-amount key.
                QueryBuilder<Transfers, Integer> transferQueryBuilder = DatabaseManager.getDataBaseManager(WifiDirectActivity.this).getDatabaseHelper().getTransfersDao().queryBuilder();

                Iterator transferIterator = transferQueryBuilder.query().iterator();
                while (transferIterator.hasNext()) {
                    Transfers transfer = (Transfers) transferIterator.next();
                    trxnMapList.put(transfer.getTimeInMillis()+""+((int)transfer.getAmount()), transfer.getId());
                }
            }
            // Block 3: transfers, with the same skip, duplicate and tagging rules as block 1 and
            // one batch insert.
            List<Transfers> transfersList = (List<Transfers>) is.readObject();
            if(transfersList!=null && transfersList.size()>0){
                for (Transfers transfer : transfersList) {
                    if (transfer.getId() != -1) {
                        // Avoid the shared transactions, which are actually
                        // created by this device
                        if (transfer.getPeerDevice().toUpperCase().contains(myMACaddress.toUpperCase())) {
                            continue;
                        }
                        Integer existingTrxnID = trxnMapList.get(transfer.getTimeInMillis()+""+((int)transfer.getAmount()));
                        if (existingTrxnID == null) {
                            transfer.setSmsId(-1);
                            transfer.setId(-1);
                            transfer.setPeerDevice(peerDevice  + ";" + peerDeviceList.get(selectedPeerPosition).deviceName + ";" + timeInMillis);
                            applySharedEntryReportVisibility(transfer, prefShowFirebasedSynced);
                            newTransfers.add(transfer);
                        }
                    }
                }
                if (newTransfers.size() > 0) {
                    db.insertDataIntoTransferTable(newTransfers);
                }
            }
            // With duplicateList empty, this adds exactly the number of queued transfers; for
            // example, 3 new transfers raise newCount by 3.
            newCount += newTransfers.size() - duplicateList.size();

            /**
             * Now Read the CashInFlow list
             */
            trxnMapList.clear();
            {
                QueryBuilder<CashInFlow, Integer> cashInFlowQueryBuilder = DatabaseManager.getDataBaseManager(WifiDirectActivity.this).getDatabaseHelper().getCashInFlowDao().queryBuilder();

                Iterator cashInFlowIterator = cashInFlowQueryBuilder.query().iterator();
                while (cashInFlowIterator.hasNext()) {
                    CashInFlow cashInFlow = (CashInFlow) cashInFlowIterator.next();
                    trxnMapList.put(cashInFlow.getTimeInMillis()+""+((int)cashInFlow.getAmount()), cashInFlow.getId());
                }
            }

            // millis starts at now and falls to the time of the oldest newly queued cash inflow,
            // which sets where the unknown-income recalculation begins.
            long millis = System.currentTimeMillis();
            // Block 4: cash inflows. Placeholders, entries from this device, the peer's "Unknown
            // Income" rows and entries already present by key are skipped.
            List<CashInFlow> cashInFlowList = (List<CashInFlow>) is.readObject();
            if(cashInFlowList!=null && cashInFlowList.size()>0){
                Iterator<CashInFlow> cashInFlowIterator = cashInFlowList.iterator();
                while(cashInFlowIterator.hasNext()){
                    CashInFlow cashInFlow = cashInFlowIterator.next();
                    if(cashInFlow.getId()==-1)
                    {
                        continue;
                    }
                    // Avoid the shared transactions, which are actually
                    // created by this device
                    if (cashInFlow.getPeerDevice().toUpperCase().contains(myMACaddress.toUpperCase())) {
                        continue;
                    }

                    if(cashInFlow.getType().equalsIgnoreCase("Unknown Income")) {
                        //We are ignoring the Peer UnknownIncome, will be recalculated at this end after sync
                        continue;
                    }

                    Integer existingTrxnID = trxnMapList.get(cashInFlow.getTimeInMillis()+""+((int)cashInFlow.getAmount()));
                    if(existingTrxnID == null) {
                        cashInFlow.setSmsId(-1);
                        cashInFlow.setId(-1);
                        cashInFlow.setPeerDevice(peerDevice + ";" + peerDeviceList.get(selectedPeerPosition).deviceName + ";" + timeInMillis);
                        applySharedEntryReportVisibility(cashInFlow, prefShowFirebasedSynced);
                        newCashInFlows.add(cashInFlow);
                        if(cashInFlow.getTimeInMillis()<millis){
                            millis = cashInFlow.getTimeInMillis();
                        }
                    }
                }
                if (newCashInFlows.size() > 0) {
                    db.insertDataIntoCashInFlowTable(newCashInFlows);
                }
                // Recalculate the unknown income from a month before the oldest received entry up to now
                Calendar nowCalendar = Calendar.getInstance();
                // Example: with no new inflows, millis is the time taken above, so
                // updateUnknownIncome runs for the previous month and usually once more for the
                // current month. Calendar.MONTH is zero-based, 0 for January, and is passed on as
                // it is. The loop only runs when a list arrived, which the sender's placeholder
                // ensures.
                nowCalendar.setTimeInMillis(millis);
                nowCalendar.add(Calendar.MONTH, -1);
                int previousMonth;
                int previousYear;
                while (nowCalendar.getTimeInMillis() < System.currentTimeMillis()) {
                    previousMonth = nowCalendar.get(Calendar.MONTH);
                    previousYear = nowCalendar.get(Calendar.YEAR);
                    db.updateUnknownIncome(getApplicationContext(), nowCalendar.getTimeInMillis(), previousMonth, previousYear);
                    nowCalendar.add(Calendar.MONTH, 1);
                }
            }
            newCount += newCashInFlows.size() - duplicateList.size();

            /**
             * Now Read the Bill list
             */
            trxnMapList.clear();
            {
                QueryBuilder<Bills, Integer> billQueryBuilder = DatabaseManager.getDataBaseManager(WifiDirectActivity.this).getDatabaseHelper().getBillDao().queryBuilder();

                Iterator billIterator = billQueryBuilder.query().iterator();
                while (billIterator.hasNext()) {
                    Bills bill = (Bills) billIterator.next();
                    // Bills use a three-part key of generate time, due time and due amount cut to
                    // an int; for example, 1000, 2000 and 99.5 give "1000200099".
                    trxnMapList.put(bill.getBillGenerateTimeInMillis()+""+bill.getBillDueTimeInMillis()+""+((int)bill.getAmountDue()), bill.getId());
                }
            }

            // Block 5: bills. Imported bills are counted in billCount, not newCount.
            List<Bills> billsList = (List<Bills>) is.readObject();
            if(billsList!=null && billsList.size()>0){
                for (Bills bill : billsList) {
                    if (bill.getId() != -1) {
                        //Avoid the shared bills, which are actually
                        // created by this device
                        if (bill.getPeerDevice().toUpperCase().contains(myMACaddress.toUpperCase())) {
                            continue;
                        }

                        Integer existingTrxnID = trxnMapList.get(bill.getBillGenerateTimeInMillis()+""+bill.getBillDueTimeInMillis()+""+((int)bill.getAmountDue()));
                        if (existingTrxnID != null) {
                            continue;
                        } else {
                            bill.setSmsId(-1);
                            bill.setId(-1);
                            bill.setPeerDevice(peerDevice + ";" + peerDeviceList.get(selectedPeerPosition).deviceName + ";" + timeInMillis);
                            applySharedEntryReportVisibility(bill, prefShowFirebasedSynced);
                            newBills.add(bill);
                        }
                    }
                }
                if (newBills.size() > 0) {
                    db.insertDataInToBillsTable(newBills);
                }
            }
            billCount = newBills.size();

            /**
             * Account List
             */
            List<Accounts> accountList = (List<Accounts>) is.readObject();
            // Block 6: accounts, matched by bank name plus account. Existing accounts get the
            // peer's balance and last update date through updateAccountBalance, with errors
            // ignored. Unknown accounts with a non-empty bank name are inserted with the peer's
            // pd. The rollback does not revert these balance updates.
            if(accountList!=null && accountList.size()>0){
                Iterator<Accounts> accountIterator = accountList.iterator();
                while(accountIterator.hasNext()){
                    Accounts account = accountIterator.next();
                    if(!db.isAccountExistInAccountTable(account.getBankName(), account.getAccount())){
                        if(!account.getBankName().isEmpty()) {
                            account.setPeerDevice(peerDevice + ";" + peerDeviceList.get(selectedPeerPosition).deviceName + ";" + timeInMillis);
                            newAccounts.add(account);
                        }
                    }else{
                        try {
                           db.updateAccountBalance(account.getBankName(), account.getAccount(),
                                   account.getBalanceAmount(), account.getLastUpdateDate());
                        }catch (Exception e) {

                        }
                    }
                }
                if (newAccounts.size() > 0) {
                    db.insertDataIntoAccountTable(newAccounts);
                }
            }

            /**
             * Template List
             */
            try{
                // Block 7: templates, in a try that swallows every error, so a template problem
                // never marks the pull as failed. A template is created only when no row with its
                // template_id exists, and its pd is the peer address alone, without name or time.
                List<Template> templateList = (List<Template>) is.readObject();
                QueryBuilder<Template, Integer> templateQueryBuilder = db.getDatabaseHelper().getTemplateDao().queryBuilder();
                if(templateList!=null && templateList.size()>0){
                    Iterator<Template> templateIterator = templateList.iterator();
                    while(templateIterator.hasNext()){
                        Template template = templateIterator.next();

                        if(!template.getBankName().isEmpty()) {
                            templateQueryBuilder.where().eq("template_id", template.getTemplateID());

                            long id = templateQueryBuilder.countOf();

                            if(id == 0) {
                                template.setPeerDevice(peerDevice);
                                db.getDatabaseHelper().getTemplateDao().create(template);
                            }
                        }
                    }
                }
            } catch (Exception e1) {}

            /**
             * Category List
             */
            List<Category> categoryList = (List<Category>) is.readObject();
            QueryBuilder<Category, Integer> categoryQueryBuilder = db.getDatabaseHelper().getCategoryDao().queryBuilder();

            if(categoryList.size()==1 && categoryList.get(0).getCategory().isEmpty()) {
                // Only the placeholder entry was sent
            }else {
                String[] categoryArray = getResources().getStringArray(R.array.category_array_without_cash_in_hand_and_multiple);
                String cashIn = getResources().getString(R.string.category_type_cash_in_hand);
                String multiple = getResources().getString(R.string.category_type_multiple);
                List<String> deletedCategoryList = new ArrayList<>();
                List<Category> categories;

                try {
                    // Local categories other than cash-in-hand and multiple are compared by name,
                    // ignoring case, with each incoming category. Names already present are not
                    // inserted; with overwrite on, the local row is updated from the peer's.
                    // Incoming categories whose image Utils.isLegacyImage flags are dropped, and
                    // their names are collected in deletedCategoryList.
                    categoryQueryBuilder.where().ne("category", cashIn).and().ne("category", multiple);
                    categories = categoryQueryBuilder.query();
                    List<Category> filteredCategories = new ArrayList<>();
                    for (Category newCategory : categoryList) {
                        if(!Utils.isLegacyImage(getApplicationContext(), newCategory.getImageName())) {
                            boolean newCat = true;
                            String categoryName = newCategory.getCategory();
                            for (Category existingCategory : categories) {
                                if (existingCategory.getCategory().equalsIgnoreCase(categoryName)) {
                                    newCat = false;
                                    if (overwriteFlag) {
                                        db.updateDataIntoCategoryTable(newCategory, categoryName);
                                    }
                                    break;
                                }
                            }

                            if (newCat) {
                                filteredCategories.add(newCategory);
                            }
                        } else {
                            deletedCategoryList.add(newCategory.getCategory());
                        }
                    }
                    // categoryList is refilled in place with only the new categories. If anything
                    // above throws first, it keeps the received contents and those are inserted
                    // below.
                    categoryList.clear();
                    categoryList.addAll(filteredCategories);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                if (categoryList.size() > 0) {
                    ArrayList<Category> temporaryCL = new ArrayList<>(categoryList);
                    // A copy of the list is passed to the insert. Utils' category color and image
                    // maps are requested again after the insert.
                    DatabaseManager.getDataBaseManager(getApplicationContext()).insertDataIntoCategoryTable(temporaryCL);

                    Utils.getcategoryColorHashMap(getApplicationContext());
                    Utils.getcategoryImageHashMap(getApplicationContext());
                }

                // Move the peer's transactions of legacy categories to "Misc" and drop their merchant mappings
                UpdateBuilder<Transaction, Integer> mapTransactionUpdateBuilder = db.getDatabaseHelper().getTransactionDao().updateBuilder();
                try {
                    // Merchant mappings are deleted by category name alone, not only those for
                    // this peer.
                    mapTransactionUpdateBuilder.where().in("category", deletedCategoryList).and().like("pd", ("%" + peerDevice + "%"));
                    mapTransactionUpdateBuilder.updateColumnValue("category", "Misc");
                    mapTransactionUpdateBuilder.update();

                    DeleteBuilder<MerchantMapping, Integer> merchantMappingDeleteBuilder = db.getDatabaseHelper().getMerchantMappingDao().deleteBuilder();
                    merchantMappingDeleteBuilder.where().in("category_name", deletedCategoryList);
                    merchantMappingDeleteBuilder.delete();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            // Point the mapped transactions to the ids given on this device
            UpdateBuilder<Transaction, Integer> transactionUpdateBuilder = db.getDatabaseHelper().getTransactionDao().updateBuilder();

            // For each pair, every local transaction whose mapped_trxn_id equals the peer's old id
            // is pointed at the id given here; for example, the pair (7, 42) rewrites
            // mapped_trxn_id 7 to 42. An error for one pair is printed and the loop goes on.
            if(mappedLocalTrxnIDs.size()>0){
                for(int i =0; i<mappedLocalTrxnIDs.size(); i++) {
                    try {
                        transactionUpdateBuilder.where().eq("mapped_trxn_id", mappedLocalTrxnIDs.get(i));
                        transactionUpdateBuilder.updateColumnValue("mapped_trxn_id", mappedRemoteTrxnIDs.get(i));
                        transactionUpdateBuilder.update();
                    }catch (Exception cee) {
                        cee.printStackTrace();

                    }
                }
            }

            // Reached only when every read succeeded; onPostExecute treats this as a completed
            // pull.
            dataTransferSuccess = true;

            //Persist the peerAddress in the preference file
            String currentWifiP2PSyncLog = DataHolder.getInstance().getPreferences(WifiDirectActivity.this).getString("wifiP2PSyncLog", "");
            // The sync log is a space-separated string of uppercase "address;name;time" entries. A
            // peer without an entry is appended. For a known peer, the old entry returned by
            // Utils.getSyncLogEntry is removed and a new one with this pull's time is added at the
            // end.
            String syncKey = Utils.getSyncLogEntry(WifiDirectActivity.this, peerDevice);
            if(syncKey.isEmpty()){
                //New Peer
                currentWifiP2PSyncLog +=peerDevice+";"+peerDeviceList.get(selectedPeerPosition).deviceName+";"+timeInMillis;
                DataHolder.getInstance().getPreferences(WifiDirectActivity.this).edit().putString("wifiP2PSyncLog", currentWifiP2PSyncLog.toUpperCase()+" ").apply();
            }else{
                String r = currentWifiP2PSyncLog.replace(syncKey, "");
                DataHolder.getInstance().getPreferences(WifiDirectActivity.this).edit().putString("wifiP2PSyncLog", r.trim()+(peerDevice+";"+peerDeviceList.get(selectedPeerPosition).deviceName+";"+timeInMillis).toUpperCase()+" ").apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
            trace += " RDD 2:" + e;
            /**
             * If any error occurs, just delete the already inserted
             * records
             */
            DeleteBuilder<Transaction, Integer> deleteBuilder = DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getTransactionDao().deleteBuilder();
            // Rollback: tries to delete this pull's inserted transactions, shared transactions,
            // transfers, cash inflows and bills using the lists collected above. KhataManager
            // recomputes balances for the transfers before they are deleted. Accounts, templates
            // and categories are not rolled back, and dataTransferSuccess stays false.
            try {
                deleteBuilder.where().in("id", newTransactions).or().in("id", newSharedTransactions);
                deleteBuilder.delete();
                KhataManager.recalculateKhataAccountBalance(getApplicationContext(), (List) newTransfers);
                DeleteBuilder<Transfers, Integer> transferDeleteBuilder = DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getTransfersDao().deleteBuilder();
                transferDeleteBuilder.where().in("id", newTransfers);
                transferDeleteBuilder.delete();
                DeleteBuilder<CashInFlow, Integer> cashInFlowDeleteBuilder = DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getCashInFlowDao().deleteBuilder();
                cashInFlowDeleteBuilder.where().in("id", newCashInFlows);
                cashInFlowDeleteBuilder.delete();
                DeleteBuilder<Bills, Integer> billDeleteBuilder = DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getBillDao().deleteBuilder();
                billDeleteBuilder.where().in("id", newBills);
                billDeleteBuilder.delete();
            } catch (Exception e1) {
                trace += " RDD 3:" + e1;
                e1.printStackTrace();
            }

            // The failure is reported with the exception message.
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION P2P RDDT: " + e.getMessage());
        }

        // The graph table is refreshed whether the pull succeeded or was rolled back.
        DatabaseManager.getDataBaseManager(getApplicationContext()).refreshGraphTable();

        trace += " RD cmplete";
        return 0;
    }

    /**
     * AsyncTask.execute runs tasks one at a time on a shared serial executor, so a task still
     * blocked in accept delays any task started after it.
     */
    public void startClient(String groupOwnerAddress) {
        new ClientAsyncTask(groupOwnerAddress).execute();
    }

    /**
     * Server side of a transfer, listening on SERVER_PORT; it queues with other tasks in the same
     * way as startClient.
     */
    public void startServer() {
        new ServerAsyncTask().execute();
    }

    /**
     * Only logs the role: a group owner returns after its log line, and a member logs that it is
     * connected as a peer.
     */
    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo info) {
        if (info.isGroupOwner) {
            Log.d(TAG, "Connected as group owner");
            return;
        }
        Log.d(TAG, "Connected as peer");
    }

    /**
     * Empty values are ignored, so a later call without a name or address does not erase what is
     * stored. A non-empty name also updates the title.
     */
    public void updateDeviceDetails(String deviceName, String MACaddress){

        if(!deviceName.isEmpty()) {
            thisDeviceName = deviceName;
            title.setText("This device is " + thisDeviceName);
        }
        if(!MACaddress.isEmpty()) {
            myMACaddress = MACaddress;
        }
    }

    /**
     * Stores the tapped row index and redraws the whole list.
     */
    public void updateSelectedPeer(int position){
        selectedPeerPosition = position;
        p2pAdapter.notifyDataSetChanged();
    }

    public void appendStatus(String status) {
    }

    /**
     * Maps null to the empty string, so the filter check in Utils never receives null.
     */
    private String safeString(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * Allow-list for readData's resolveClass: any class in the app's databasemodel package,
     * one-dimensional primitive arrays, ArrayList, Date, String, the boxed primitives with their
     * Number superclass, Enum, BigDecimal and BigInteger. Everything else, including other
     * collections and object or nested arrays, is refused. A model class that gains a field of
     * another type would therefore make every pull fail until that type is added here.
     */
    private static boolean isSyncDataClass(String name) {
        if (name.startsWith("com.dalsaro.databasemodel.")) {
            return true;
        }
        // Two-character names such as "[I" (int[]) or "[B" (byte[]): a "[" followed by one of the
        // JVM descriptor letters for boolean, byte, char, short, int, long, float and double.
        if (name.length() == 2 && name.charAt(0) == '[' && "ZBCSIJFD".indexOf(name.charAt(1)) >= 0) {
            return true;
        }
        switch (name) {
            case "java.util.ArrayList":
            case "java.util.Date":
            case "java.lang.String":
            case "java.lang.Number":
            case "java.lang.Enum":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Double":
            case "java.lang.Float":
            case "java.lang.Short":
            case "java.lang.Byte":
            case "java.lang.Boolean":
            case "java.lang.Character":
            case "java.math.BigDecimal":
            case "java.math.BigInteger":
                return true;
            default:
                return false;
        }
    }

    /**
     * filterOut is set when the user chose to hide synced entries, or when
     * Utils.isAccountFilteredOut matches the entry's bank, account or tags. With
     * prefShowFirebaseSyncedEntries false, the result is true without calling Utils.
     */
    private void applySharedEntryReportVisibility(Transaction transaction, boolean prefShowFirebasedSynced) {
        transaction.setFilterOut(!prefShowFirebasedSynced || Utils.isAccountFilteredOut(this,
                safeString(transaction.getBankName()),
                safeString(transaction.getAccount()),
                safeString(transaction.getTags())));
    }

    private void applySharedEntryReportVisibility(Transfers transfer, boolean prefShowFirebasedSynced) {
        transfer.setFilterOut(!prefShowFirebasedSynced || Utils.isAccountFilteredOut(this,
                safeString(transfer.getBankName()),
                safeString(transfer.getAccount()),
                safeString(transfer.getTags())));
    }

    private void applySharedEntryReportVisibility(CashInFlow cashInFlow, boolean prefShowFirebasedSynced) {
        cashInFlow.setFilterOut(!prefShowFirebasedSynced || Utils.isAccountFilteredOut(this,
                safeString(cashInFlow.getBankName()),
                safeString(cashInFlow.getAccount()),
                safeString(cashInFlow.getTags())));
    }

    /**
     * Bills depend on the preference alone; no account filter is checked.
     */
    private void applySharedEntryReportVisibility(Bills bill, boolean prefShowFirebasedSynced) {
        bill.setFilterOut(!prefShowFirebasedSynced);
    }

    /**
     * Clears the list and shows the spinner first, so the screen shows a search even when the
     * method returns early because of Wi-Fi. Wi-Fi is checked with the current WifiManager and
     * again with a newly fetched one; if it is off, the wait task takes over. Otherwise manager,
     * channel and receiver are rebuilt together when any of them is missing, and discovery starts
     * 500 ms later through discoverPeersQuietly. Because that method does nothing on failure, a
     * failed discovery cannot lead back into this method.
     */
    private void refreshPeerList() {

        refreshIcon.setVisibility(View.VISIBLE);
        searchingTextView.setVisibility(View.VISIBLE);
        refreshIcon.setAnimation(animation);
        peerDeviceList.clear();
        p2pAdapter.notifyDataSetChanged();
        if(wifiManager!=null && !wifiManager.isWifiEnabled()) {
            executeWifiEnableTask();
            return;
        }

        wifiManager=(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if(wifiManager!=null && !wifiManager.isWifiEnabled()) {
            executeWifiEnableTask();
            return;
        }

        try{
            if(manager==null || channel==null || receiver==null){
                manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
                channel = manager.initialize(this, getMainLooper(), null);
                receiver = new WiFiDirectBroadcastReceiver(manager, channel,
                        WifiDirectActivity.this);
                registerReceiver(receiver, intentFilter);
            }

            // Start peer discovery after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> discoverPeersQuietly(), 500);
        }catch (SecurityException e1){
        }

    }

    /**
     * Asks the framework for the current peers. The channel was created with the main looper, so
     * the callback runs on the UI thread.
     */
    public void getPeersList() {
        try {
            manager.requestPeers(channel, list -> {
                // The list stays as it is while a transfer holds the socket.
                if(donotRefreshList){
                    return;
                }
                ArrayList<WifiP2pDevice> arrayList = new ArrayList<>(list.getDeviceList());
                // Incoming devices are merged by name, ignoring case. A device already listed
                // keeps its old entry, and devices that have gone away are not removed in this
                // branch. Example: the list [A] and the result [a, B] give [A, B].
                if (arrayList.size() > 0) {
                    for (WifiP2pDevice element : arrayList) {
                        List<WifiP2pDevice> peerTempList = peerDeviceList;

                        boolean newDevice = true;
                        for (WifiP2pDevice dev : peerTempList) {
                            if (dev.deviceName.equalsIgnoreCase(element.deviceName)) {
                                newDevice = false;
                            }
                        }
                        if(newDevice) {
                            peerDeviceList.add(element);
                        }

                    }
                    // Keeps the selection valid: -1 or an index past the end becomes 0, the first
                    // device.
                    if(peerDeviceList.size()>0 && (selectedPeerPosition==-1 || selectedPeerPosition>=peerDeviceList.size())){
                        selectedPeerPosition = 0;
                    }else if(peerDeviceList.size()<=0){
                        selectedPeerPosition = -1;
                    }
                    // A new adapter is attached for each result, which replaces the RecyclerView's
                    // item views. Then the spinner stops and the refresh link appears.
                    p2pAdapter = new P2PDeviceAdapter(peerDeviceList, this, this);
                    mRecyclerView.setAdapter(p2pAdapter);

                    p2pAdapter.notifyDataSetChanged();
                    refreshIcon.clearAnimation();
                    refreshIcon.setVisibility(View.GONE);
                    searchingTextView.setVisibility(View.GONE);
                    refreshPeers.setVisibility(View.VISIBLE);
                } else {
                    // An empty result clears the list and the selection, but the spinner keeps
                    // turning until a later non-empty result stops it.
                    selectedPeerPosition = -1;
                    peerDeviceList.clear();
                    p2pAdapter.notifyDataSetChanged();
                }
            });

        }catch (SecurityException e){

        }
    }

    /**
     * Discovery used after a sync and from the success dialog. On failure it shows a toast and
     * falls back to refreshPeerList, which starts a new round through discoverPeersQuietly unless
     * Wi-Fi is off. A SecurityException is swallowed.
     */
    private void discoverPeersLocal(){

        try{
            manager.discoverPeers(channel, new ActionListener() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onFailure(int reasonCode) {
                    trace += " dscvr p fld";
                    Utils.showToastLong(getApplicationContext(), "No device found nearby, close this screen and try again");

                    refreshPeerList();
                }
            });
        }catch (SecurityException e){

        }
    }

    /**
     * Like discoverPeersLocal, but it skips the call when manager is null, adds the failure reason
     * code to trace, and does not catch SecurityException.
     */
    private void discoverPeersFromResume(){
        if(manager!=null) {
            manager.discoverPeers(channel, new ActionListener() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onFailure(int reasonCode) {
                    trace += " rsm dscvr fld "+reasonCode;
                    Utils.showToastLong(getApplicationContext(), "No device found nearby, close this screen and try again");

                    refreshPeerList();
                }
            });
        }
    }

    /**
     * Nothing happens on failure, so a call from refreshPeerList cannot lead back into
     * refreshPeerList. manager must be non-null here, since there is no check.
     */
    private void discoverPeersQuietly(){
        manager.discoverPeers(channel, new ActionListener() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onFailure(int reasonCode) {

            }
        });
    }

    /**
     * Shows a fragment in containerId with slide animations and a back-stack entry named by tag.
     * When a fragment with that tag already exists, the back stack is popped back to that entry
     * instead, so repeated taps do not stack copies. Errors are printed and reported with the code
     * "EXCEPTION 21".
     */
    public void letsHaveSomeTransactions(int containerId, Fragment fragment, String tag) {
        try {
            if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.pull_out_left);
                fragmentTransaction.replace(containerId, fragment, tag);
                fragmentTransaction.addToBackStack(tag);

                fragmentTransaction.commit();
            } else {
                getSupportFragmentManager().popBackStack(tag, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION 21: " + e.getMessage());
        }
    }
}
