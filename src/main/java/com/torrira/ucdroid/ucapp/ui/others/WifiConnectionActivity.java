package com.torrira.ucdroid.ucapp.ui.others;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.map.OfflineAwareActivity;

import org.json.JSONObject;

import java.util.List;

/**
 * Reads a Wi-Fi configuration from the URL in the intent data, for example
 * {"ssid":"Guest","password":"secret"} (no password for an open network), connects to that
 * network and finishes. The configuration comes from the site or, offline, from the local file
 * server.
 */
public class WifiConnectionActivity extends OfflineAwareActivity {

    private final Handler handler = new Handler();

    @Override
    protected String getPageName() {
        return "WifiConnectionActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri configUri = getIntent().getData();
        if (configUri == null) {
            finish();
            return;
        }
        // The configuration is fetched off the main thread and applied back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject config = HttpClient.fetchJson(configUri).getJsonBody();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyConfig(config);
                    }
                });
            }
        }).start();
    }

    private void applyConfig(JSONObject config) {
        String ssid = config != null ? JsonOptReader.optString(config, "ssid") : null;
        if (ssid == null || ssid.isEmpty()) {
            Toast.makeText(this, "The Wi-Fi configuration could not be read.", Toast.LENGTH_LONG).show();
        } else if (connectTo(ssid, JsonOptReader.optString(config, "password"))) {
            Toast.makeText(this, "Connecting to " + ssid, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Could not connect to " + ssid, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Uses the configured network with the SSID, or adds one, then switches to it with the
     * sequence of WifiConnectionManager.connectTo.
     */
    private boolean connectTo(String ssid, String password) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // Configured SSIDs are reported in quotes.
        String quotedSsid = "\"" + ssid + "\"";
        int networkId = -1;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration configured : configuredNetworks) {
                if (quotedSsid.equals(configured.SSID)) {
                    networkId = configured.networkId;
                    break;
                }
            }
        }
        if (networkId == -1) {
            WifiConfiguration network = new WifiConfiguration();
            network.SSID = quotedSsid;
            if (password == null || password.isEmpty()) {
                network.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                network.preSharedKey = "\"" + password + "\"";
            }
            networkId = wifiManager.addNetwork(network);
        }
        if (networkId == -1) {
            return false;
        }

        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        return true;
    }
}
