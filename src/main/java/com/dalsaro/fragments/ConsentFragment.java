package com.dalsaro.fragments;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.dataholder.DataHolder;

/**
 * Asks whether the app may read bank SMS. On first launch (SplashActivity) the choice is stored and
 * the screen is left through the host's back handling, which asks for the permission or continues
 * without SMS. From the home screen, allowing asks for the SMS permissions for a rescan.
 */
public class ConsentFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consent, container, false);
        view.findViewById(R.id.consent_allow_sms_button).setOnClickListener(new MultiActionClickListener(this, 1));
        view.findViewById(R.id.consent_without_sms_button).setOnClickListener(new MultiActionClickListener(this, 1));
        return view;
    }

    static void onConsentAction(ConsentFragment fragment, View view) {
        fragment.onConsentAction(view);
    }

    private void onConsentAction(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean withSms = view.getId() == R.id.consent_allow_sms_button;
        if (activity instanceof HomeActivity) {
            // From home, declining only closes the screen and keeps earlier choices.
            activity.getSupportFragmentManager().popBackStack();
            if (withSms) {
                DataHolder.getInstance().getPreferences(activity).edit().putBoolean("isConsetGiven", true).commit();
                // The result comes back to HomeActivity, which opens the rescan dialog.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                        HomeActivity.REQUEST_CODE_ASK_PERMISSIONS_SMS_FOR_RESCAN);
            }
            return;
        }
        DataHolder.getInstance().getPreferences(activity).edit()
                .putBoolean("isConsetGiven", withSms)
                .putBoolean("isConsetGivenWithoutSMS", !withSms)
                .commit();
        activity.onBackPressed();
    }
}
