/*
 * Turns Wi-Fi P2P system broadcasts into calls on the sync activity given at construction. On a
 * connection change it asks the manager for connection info, and the asynchronous callback picks
 * the role. The activity's isGO and dataTransferInProgress fields are state shared with this
 * receiver: it writes isGO and reads dataTransferInProgress, so that a running exchange is neither
 * started twice nor reported as failed.
 */
package com.dalsaro.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.dalsaro.activities.WifiDirectActivity;

/**
 * Wi-Fi Direct events for the device sync screen: refreshes the peer list, shows this device's name,
 * and once a group forms starts the data exchange, the group owner as server and the peer as client.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    /**
     * The manager and channel are used only to request connection info once a connection is
     * reported.
     */
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final WifiDirectActivity activity;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiDirectActivity activity) {
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing state extra reads as -1, so it is reported as disabled.
            boolean enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
            activity.appendStatus(enabled ? "P2P enabled" : "P2P disabled");
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            activity.getPeersList();
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                // The callback runs later; connection info reaches the activity before the checks,
                // so its details show even when no exchange starts.
                manager.requestConnectionInfo(channel, info -> {
                    activity.onConnectionInfoAvailable(info);
                    activity.isGO = info.isGroupOwner;
                    // Connection broadcasts can repeat while a transfer runs; this guard keeps a
                    // second server or client from starting.
                    if (!info.groupFormed || activity.dataTransferInProgress) {
                        return;
                    }
                    if (info.isGroupOwner) {
                        activity.startServer();
                    } else {
                        // The client connects to the group owner's address, the same host that
                        // called startServer on the other device.
                        activity.startClient(info.groupOwnerAddress.getHostAddress());
                    }
                });
            } else if (!activity.dataTransferInProgress) {
                // A disconnect during a running transfer is not reported as a failed connection.
                activity.connectionFailed();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            if (device != null) {
                // A null name or address is passed as an empty string.
                activity.updateDeviceDetails(device.deviceName == null ? "" : device.deviceName,
                        device.deviceAddress == null ? "" : device.deviceAddress);
            }
        }
    }
}
