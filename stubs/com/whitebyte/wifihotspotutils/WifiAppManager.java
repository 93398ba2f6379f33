// A stand-in for com.whitebyte.wifihotspotutils.WifiAppManager (turns the phone into a Wi-Fi
// hotspot, a device feature), because it is not served by Maven Central. Only the members the app
// calls. It holds the hotspot's configuration and on/off state; turning the hotspot on turns Wi-Fi
// client mode off, as on a phone.
package com.whitebyte.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class WifiAppManager {

	private final WifiManager wifiManager;
	private WifiConfiguration apConfiguration;
	private boolean apEnabled;

	public WifiAppManager(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public WifiConfiguration getWifiApConfiguration() {
		return apConfiguration;
	}

	public boolean isWifiApEnabled() {
		return apEnabled;
	}

	public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
		if (enabled) {
			wifiManager.setWifiEnabled(false);
		}
		apConfiguration = wifiConfig;
		apEnabled = enabled;
		return true;
	}

	public boolean createHostpost(String ssid, String password) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.preSharedKey = password;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		return setWifiApEnabled(config, true);
	}
}
