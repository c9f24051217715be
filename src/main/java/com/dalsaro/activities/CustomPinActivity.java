package com.dalsaro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsaro.R;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;

/**
 * The app's own 4-digit PIN lock, used where the device lock cannot be. Extra "type" 0 sets a PIN
 * and turns the lock on, 1 asks for the PIN and turns the lock off (both from Settings, which
 * hears the result through the "disableBudget" broadcast). Without it, as started at launch, the
 * PIN unlocks the app and HomeActivity opens with the launch extras; with no PIN stored yet, one
 * is set first.
 */
public class CustomPinActivity extends BaseActivity {
    private static final int PIN_LENGTH = 4;
    private static final int MODE_SET = 0;
    private static final int MODE_TURN_OFF = 1;
    private static final int MODE_UNLOCK = -1;

    private int mode;
    private String storedPin;
    private final StringBuilder entered = new StringBuilder();
    /** While setting a PIN: the first entry, awaiting its repeat. */
    private String firstEntry;
    private TextView messageTV, dotsTV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_pin);
        messageTV = findViewById(R.id.pin_message);
        dotsTV = findViewById(R.id.pin_dots);
        // A launch forwards a notification's String "type"; only an int means a Settings request.
        Object type = getIntent().getExtras() == null ? null : getIntent().getExtras().get("type");
        mode = type instanceof Integer ? (Integer) type : MODE_UNLOCK;
        storedPin = DataHolder.getInstance().getPreferences(this).getString("legacyPin", "");
        buildKeypad(findViewById(R.id.pin_keypad));
        showPrompt();
    }

    private void buildKeypad(GridLayout keypad) {
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫"};
        for (String key : keys) {
            Button button = new Button(this);
            button.setBackground(null);
            button.setTextColor(ContextCompat.getColor(this, R.color.WhiteAlways));
            button.setText(key);
            button.setTextSize(26);
            button.setEnabled(!key.isEmpty());
            button.setOnClickListener(v -> onKey(key));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            keypad.addView(button, params);
        }
    }

    private boolean isSettingPin() {
        return mode == MODE_SET || (mode == MODE_UNLOCK && storedPin.isEmpty());
    }

    private void showPrompt() {
        int message;
        if (isSettingPin()) {
            message = firstEntry == null ? R.string.pin_enter_new : R.string.pin_repeat_new;
        } else {
            message = mode == MODE_TURN_OFF ? R.string.pin_enter_to_turn_off : R.string.pin_enter_to_unlock;
        }
        messageTV.setText(message);
        showDots();
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PIN_LENGTH; i++) {
            dots.append(i < entered.length() ? "●" : "○").append(i < PIN_LENGTH - 1 ? "  " : "");
        }
        dotsTV.setText(dots);
    }

    private void onKey(String key) {
        if (key.equals("⌫")) {
            if (entered.length() > 0) {
                entered.deleteCharAt(entered.length() - 1);
            }
            showDots();
            return;
        }
        entered.append(key);
        showDots();
        if (entered.length() == PIN_LENGTH) {
            String pin = entered.toString();
            entered.setLength(0);
            onPinEntered(pin);
        }
    }

    private void onPinEntered(String pin) {
        if (isSettingPin()) {
            if (firstEntry == null) {
                firstEntry = pin;
                showPrompt();
            } else if (firstEntry.equals(pin)) {
                DataHolder.getInstance().getPreferences(this).edit().putString("legacyPin", pin).putBoolean("isLockEnabled", true).apply();
                storedPin = pin;
                firstEntry = null;
                broadcastLockState();
                Utils.showToast(this, getString(R.string.pin_lock_enabled));
                finishOrOpenHome();
            } else {
                firstEntry = null;
                Utils.showToast(this, getString(R.string.pin_mismatch));
                showPrompt();
            }
        } else if (storedPin.equals(pin)) {
            if (mode == MODE_TURN_OFF) {
                DataHolder.getInstance().getPreferences(this).edit().putBoolean("isLockEnabled", false).apply();
                broadcastLockState();
                Utils.showToast(this, getString(R.string.pin_lock_disabled));
            }
            finishOrOpenHome();
        } else {
            messageTV.setText(R.string.pin_wrong);
            showDots();
        }
    }

    private void finishOrOpenHome() {
        if (mode == MODE_UNLOCK) {
            Intent home = new Intent(this, HomeActivity.class);
            if (getIntent().getExtras() != null) {
                home.putExtras(getIntent().getExtras());
            }
            home.setType(getIntent().getType());
            startActivity(home);
        }
        finish();
    }

    // Settings sets its App Lock switch from this.
    private void broadcastLockState() {
        Intent intent = new Intent("disableBudget");
        intent.putExtra("disableBudget", DataHolder.getInstance().getPreferences(this).getBoolean("isLockEnabled", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        if (mode == MODE_UNLOCK) {
            // The app stays locked.
            Utils.closeTheApp(this);
            return;
        }
        // Leaving without a PIN keeps the lock as it was.
        broadcastLockState();
        super.onBackPressed();
    }
}
