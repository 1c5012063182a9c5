/*
 * Wraps LocationManager as a LocationListener that holds one position at a time. The context
 * constructor checks the network and GPS providers and loads a location at once. The no-argument
 * constructor leaves that to later getLocation(provider) calls. Each getLocation asks for one
 * update and takes the provider's last known fix if there is one, and onLocationChanged later
 * overwrites the stored value, so the getters read whatever arrived last. The stored location
 * starts null, and the getters map that to 0 or null.
 */
package rs.vallerel.orionring2.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;

/**
 * Gives the device position from LocationManager. Each lookup asks the provider for one fresh
 * fix (delivered on the main looper, so any thread may call) and answers at once with the
 * provider's last known location; a fix that arrives later replaces it.
 */
public class LocationService implements LocationListener {

    private static final String TAG = "LocationService";

    private LocationManager locationManager;
    private Location location;
    /**
     * Stays false with the no-argument constructor, because only the context constructor checks
     * the providers.
     */
    private boolean canGetLocation = false;

    /**
     * For single lookups with getLocation(provider), on the application context.
     */
    public LocationService() {
        locationManager = (LocationManager) RingApplication.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Looks the position up right away: network provider first, GPS when the network gives
     * nothing. canGetLocation() tells whether either provider is enabled.
     */
    public LocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // True when at least one provider is switched on, even if neither has a fix yet.
        canGetLocation = isNetworkEnabled || isGPSEnabled;

        if (isNetworkEnabled) {
            getLocation(LocationManager.NETWORK_PROVIDER);
        }
        // GPS is asked only when the network lookup left location null, so a network fix keeps GPS
        // from being requested at all.
        if (isGPSEnabled && location == null) {
            getLocation(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Requests one update from the provider and returns its last known location, or null when
     * it has none or location permission is missing.
     */
    public Location getLocation(String provider) {
        try {
            // The single update reaches this listener later through onLocationChanged on the main
            // looper; this method does not wait for it.
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            Location lastKnown = locationManager.getLastKnownLocation(provider);
            // A null last known location keeps the previous value, so the return can come from an
            // earlier lookup or from another provider.
            if (lastKnown != null) {
                location = lastKnown;
            }
        } catch (SecurityException e) {
            // Without permission both the request and the read are skipped, and the stored
            // location is returned unchanged.
            if (Ring.DEBUGGING) Ring.debug(TAG, "getLocation", "e = " + e.toString());
        }
        return location;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * 0 when there is no location.
     */
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0d;
    }

    /**
     * 0 when there is no location.
     */
    public double getLongitude() {
        return location != null ? location.getLongitude() : 0d;
    }

    /**
     * The provider of the current location, e.g. "network" or "gps"; null when there is none.
     */
    public String getProvider() {
        return location != null ? location.getProvider() : null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Runs on the main looper and replaces the value that the getters and getLocation return
        // from then on.
        this.location = location;
    }

    // The three callbacks below have no default body before API 30, so they are needed on
    // older devices.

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
