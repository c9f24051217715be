/*
 * Shows the host activity's device list as checkboxes and leaves the choice to the activity. A
 * click asks the activity to select the tapped row, and each bind checks the row whose position
 * equals the activity's selectedPeerPosition. The adapter keeps no selection of its own, so check
 * marks reflect a new selection only once rows are rebound.
 */
package com.dalsaro.adapter;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.WifiDirectActivity;

import java.util.ArrayList;

// Nearby Wi-Fi Direct devices with their state; the device to sync with is checked, and a tap selects another.
public class P2PDeviceAdapter extends RecyclerView.Adapter<P2PDeviceAdapter.ViewHolder> {
    private final ArrayList<WifiP2pDevice> devices;
    private final Context context;
    private final WifiDirectActivity host;

    public P2PDeviceAdapter(ArrayList<WifiP2pDevice> devices, Context context, WifiDirectActivity host) {
        this.devices = devices;
        this.context = context;
        this.host = host;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder((CheckBox) LayoutInflater.from(context).inflate(R.layout.row_dialog_check, parent, false));
        // Set once per view; getAdapterPosition is read at click time, so it reports the row the
        // view shows now, not the row it was created for.
        holder.checkBox.setOnClickListener(view -> host.updateSelectedPeer(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WifiP2pDevice device = devices.get(position);
        // WifiP2pDevice.status runs from CONNECTED (0) to UNAVAILABLE (4), the order of the array.
        String[] states = context.getResources().getStringArray(R.array.p2p_device_states);
        // A status outside the array, such as 5 with a five-entry array, shows no state text
        // instead of throwing.
        String state = device.status >= 0 && device.status < states.length ? states[device.status] : "";
        holder.checkBox.setText(device.deviceName + "\n" + state);
        holder.checkBox.setChecked(position == host.selectedPeerPosition);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return devices == null ? 0 : devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }
}
