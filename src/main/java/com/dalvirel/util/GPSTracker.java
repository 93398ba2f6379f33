/*
 * Keeps the device position for its callers. The constructor subscribes this listener to the
 * network and GPS providers that are on. getLogLat copies the newest last known location into
 * latitude and longitude through onLocationChanged, the same path the updates take. Callers read
 * the pair after getLogLat, and stopUsingGPS ends the subscription; until then the location
 * manager keeps calling this object.
 */
package com.dalvirel.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device location from the network or GPS provider. While it is in use it listens for
 * updates, so the providers keep a last known fix; latitude and longitude stay 0 without a fix.
 */
public class GPSTracker implements LocationListener {
	/**
	 * Updates come at most once a minute (the value is in milliseconds) and only after a move of
	 * 10 metres.
	 */
	private static final long MIN_TIME = 60000;
	private static final float MIN_DISTANCE = 10;

	private LocationManager locationManager;
	private boolean canGetLocation;
	private double latitude;
	private double longitude;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Read once here, so switching a provider on or off later does not change what
		// canGetLocation reports.
		canGetLocation = isLocationEnabled(context);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				// With the main looper given, the constructor can run on a thread without a
				// looper; the callbacks, and the field writes they make, run on the main thread.
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
			}
		}
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	// Takes the last known fix, GPS before network.
	public void getLogLat() {
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					// Uses the update path so both sources set the fields the same way; the return
					// keeps a network value from overwriting the GPS one.
					onLocationChanged(location);
					return;
				}
			}
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
