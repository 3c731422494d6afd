/*
 * Settings screen for the automatic Wi-Fi connection. It shows whether WifiConnOpaasioService is
 * running, the switch for other connections, and the redetection period and bandwidth fields, all
 * read through the service's static helpers. A switch toggle or a field losing focus calls
 * applySettings(false), which only compares the screen with the stored values and enables the
 * update button when they differ. The update button calls applySettings(true), which starts or
 * stops the service and writes each changed preference. onResume shows the current connection as
 * offline, mobile network, or the Wi-Fi SSID.
 */
package com.torrira.ucdroid.ucapp.opaasio;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.ucapp.ui.modal.ModalTitlebarFragment;

public class WifiConnOpaasioActivity extends OfflineAwareActivity {

    private EditText connectionDestinationText;
    private Switch wifiSwitch;
    private Switch otherConnSwitch;
    private TextView redetectionPeriodLabel;
    private EditText redetectionPeriodInput;
    private TextView bandwidthLabel;
    private EditText bandwidthInput;
    private Button updateButton;
    /**
     * Both switches take the same path: a toggle only refreshes the update button state and
     * applies nothing.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean on) {
            if (button.equals(wifiSwitch)) {
                applySettings(false);
            }
            if (button.equals(otherConnSwitch)) {
                applySettings(false);
            }
        }
    };
    /**
     * Validation runs when a field loses focus, not on each keystroke, so a value below the
     * minimum is raised only once the user leaves the field.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                applySettings(false);
            }
        }
    };
    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            applySettings(true);
        }
    };

    /**
     * Each switch is set before its listener is attached, so the first call does not trigger
     * applySettings. On a later call from onNewIntent the listeners are already attached, so a
     * changed switch state does trigger it.
     */
    private void showSettings(Intent intent) {
        wifiSwitch.setChecked(WifiConnOpaasioService.isServiceRunning(this));
        wifiSwitch.setOnCheckedChangeListener(checkedListener);
        otherConnSwitch.setChecked(WifiConnOpaasioService.isOtherOpaasioConnEnabled(this));
        otherConnSwitch.setOnCheckedChangeListener(checkedListener);
        // The same bounds feed both the label format and the input filter, so the shown range and
        // the filter start out matching.
        int lo = 30;
        int hi = 180;
        redetectionPeriodLabel.setText(String.format(getString(R.string.wifi_redetection_period), lo, hi));
        redetectionPeriodInput.setFilters(new InputFilter[]{new RangeInputFilter(lo, hi)});
        redetectionPeriodInput.setText(String.valueOf(WifiConnOpaasioService.getWifiRedetectionPeriod(this)));
        redetectionPeriodInput.setOnFocusChangeListener(focusListener);
        // lo and hi are reused for the bandwidth field, which allows 1 to 300.
        lo = 1;
        hi = 300;
        bandwidthLabel.setText(String.format(getString(R.string.wifi_bandwidth), lo, hi));
        bandwidthInput.setFilters(new InputFilter[]{new RangeInputFilter(lo, hi)});
        bandwidthInput.setText(String.valueOf(WifiConnOpaasioService.getWifiBandwidth(this)));
        bandwidthInput.setOnFocusChangeListener(focusListener);
        updateButton.setOnClickListener(updateClickListener);
    }

    @Override
    protected String getPageName() {
        return "WifiConnOpaasioActivity";
    }

    private void setupTitlebar() {
        ModalTitlebarFragment labelFragment = (ModalTitlebarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_titlebar_wifi_conn_opaasio);
        labelFragment.setTitlebar(R.drawable.bg_style_titlebar_close_btn, R.string.wifi_automatic_connection_setting);
    }

    /**
     * With applyConfig false, this only recomputes whether the screen differs from the stored
     * settings. With true, it also writes each difference and marks it as the same, so the button
     * ends up disabled.
     */
    private void applySettings(boolean applyConfig) {
        boolean wifiConnChecked = wifiSwitch.isChecked();
        boolean otherConnChecked = otherConnSwitch.isChecked();

        String redetectionPeriodText = redetectionPeriodInput.getText().toString();
        // An empty field counts as 0, which the check below raises to the minimum of 30 and writes
        // back into the field. For example, clearing the field and leaving it shows 30.
        int redetectionPeriod = redetectionPeriodText.isEmpty() ? 0 : Integer.parseInt(redetectionPeriodText);
        if (redetectionPeriod < 30) {
            redetectionPeriod = 30;
            redetectionPeriodInput.setText(String.valueOf(redetectionPeriod));
        }

        String bandwidthText = bandwidthInput.getText().toString();
        // Same rule for bandwidth: an empty field or 0 becomes 1 and is written back.
        int bandwidth = bandwidthText.isEmpty() ? 0 : Integer.parseInt(bandwidthText);
        if (bandwidth < 1) {
            bandwidth = 1;
            bandwidthInput.setText(String.valueOf(bandwidth));
        }

        // Each flag compares the screen with live state: the running service list for the Wi-Fi
        // switch, and shared preferences for the other three values.
        boolean wifiConnSame = wifiConnChecked == WifiConnOpaasioService.isServiceRunning(this);

        boolean otherConnSame = otherConnChecked == WifiConnOpaasioService.isOtherOpaasioConnEnabled(this);

        boolean redetectionPeriodSame = redetectionPeriod == WifiConnOpaasioService.getWifiRedetectionPeriod(this);

        boolean bandwidthSame = bandwidth == WifiConnOpaasioService.getWifiBandwidth(this);

        if (applyConfig) {
            if (!wifiConnSame) {
                wifiConnSame = true;
                Intent intent = new Intent(this, WifiConnOpaasioService.class);
                if (wifiConnChecked) {
                    // From Android O, a service started from here must use startForegroundService,
                    // and the service then calls startForeground in onStartCommand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                } else {
                    stopService(intent);
                }
            }

            if (!otherConnSame) {
                otherConnSame = true;
                WifiConnOpaasioService.setOtherOpaasioConnEnabled(this, otherConnChecked);
            }

            if (!redetectionPeriodSame) {
                redetectionPeriodSame = true;
                WifiConnOpaasioService.setWifiRedetectionPeriod(this, redetectionPeriod);
            }

            if (!bandwidthSame) {
                bandwidthSame = true;
                WifiConnOpaasioService.setWifiBandwidth(this, bandwidth);
            }

            // Shown whenever applyConfig is true, even if every value already matched.
            Toast.makeText(this, "Updated!", Toast.LENGTH_LONG).show();
        }

        if (wifiConnSame && otherConnSame && redetectionPeriodSame && bandwidthSame) {
            updateButton.setEnabled(false);
        } else {
            updateButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though it contains text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setDialogSuppressed(true);

        setContentView(R.layout.activity_wifi_conn_opaasio);

        setupTitlebar();

        // All views must be found before showSettings, which reads and wires every one of them.
        connectionDestinationText = findViewById(R.id.edittext_current_connection_destination);
        wifiSwitch = findViewById(R.id.switch_wifi);
        otherConnSwitch = findViewById(R.id.switch_other_opaas_io_conn);
        redetectionPeriodLabel = findViewById(R.id.textview_wifi_redetection_period);
        redetectionPeriodInput = findViewById(R.id.edittext_wifi_redetection_period);
        bandwidthLabel = findViewById(R.id.textview_wifi_bandwidth);
        bandwidthInput = findViewById(R.id.edittext_wifi_bandwidth);
        updateButton = findViewById(R.id.button_update);

        showSettings(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the stored values into the views when the activity is brought back with a new
        // intent.
        showSettings(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume, so the shown connection follows any network change made while
        // the screen was away.
        StringBuilder affiliation = new StringBuilder();
        // The codes come from getNetworkType: 0 is offline, 1 a non-Wi-Fi connection, 2 Wi-Fi. Any
        // other value leaves the text empty.
        switch (WifiConnOpaasioService.getNetworkType(this)) {
            case 0:
                affiliation.append("<Offline>");
                break;
            case 1:
                affiliation.append("<Mobile Network>");
                break;
            case 2:
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String ssid = wifiManager.getConnectionInfo().getSSID();
                // Drops the first and last characters, which are the quotes Android puts around a
                // readable SSID. For example, "\"Cafe\"" becomes Cafe.
                affiliation.append(ssid.substring(1, ssid.length() - 1));
                break;
        }
        connectionDestinationText.setText(affiliation.toString());
    }

}
