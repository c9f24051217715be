package com.dalsaro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalsaro.R;
import com.dalsaro.util.Utils;

/**
 * Explains reading transactions from bank-app notifications and opens the system screen where
 * notification access is granted. The status line follows the current access state.
 */
public class NotifConsentFragment extends Fragment {
    private TextView statusTV;
    private Button allowButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notif_consent, container, false);
        statusTV = view.findViewById(R.id.notif_consent_status);
        allowButton = view.findViewById(R.id.notif_consent_allow_button);
        allowButton.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        view.findViewById(R.id.notif_consent_later_button).setOnClickListener(v -> requireActivity().onBackPressed());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Access is granted outside the app, so the state is read again on every return.
        boolean enabled = Utils.isNotificationAccessEnabled(requireContext());
        statusTV.setText(enabled ? R.string.notif_consent_enabled : R.string.notif_consent_disabled);
        allowButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }
}
