/*
 * Tracks the device location for an activity: construction checks fine-location permission and, if
 * it is granted, picks a provider, passes on the last known fix and registers for periodic
 * updates. Each fix is stored in mylocation and forwarded through
 * NorlabexLocationListener.OnUpdateLocation. Without permission only the system dialog is
 * requested; checkLocationPermission() has to be called again once the user grants it before
 * updates start. stopRequestLocation() unregisters the listener, and getAddress() turns the latest
 * stored fix into a short place label using the Geocoder.
 */
package com.norlabex.sgsweather;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reports location fixes to the activity, which must implement NorlabexLocationListener. Updates
 * start only once fine-location permission is granted.
 */
public class NorlabexLocation {
    /**
     * Latest fix from the cached location or the listener; getAddress() returns an empty string
     * while it is null.
     */
    private Location mylocation;
    private LocationManager locationManager;
    /**
     * Provider chosen in init_gps(), preferring network over GPS.
     */
    private String provider;
    private LocationListener locationListener;
    private NorlabexLocationListener norlabexLocationListener;
    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 88;

    public interface NorlabexLocationListener {
        void OnUpdateLocation(Location location);
    }

    public NorlabexLocation(Activity activity) {
        if (activity instanceof NorlabexLocationListener) {
            norlabexLocationListener = (NorlabexLocationListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnUpdateLocation");
        }

        // The constructor reaches location work only through this check, so when permission is
        // already held, updates are registered before it returns.
        checkLocationPermission(activity);
    }

    /**
     * Returns true when permission was already held and location work has started; false means
     * only the permission dialog was requested.
     */
    public boolean checkLocationPermission(Activity activity) {
        Log.d("Location", "checkLocationPermission");

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Asked also when a rationale is due: a permission denied once can still be granted
            // from the dialog.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);

            // MY_PERMISSIONS_REQUEST_LOCATION is an
            // app-defined int constant. The callback method gets the
            // result of the request.

            // No location work has begun.
            return false;
        } else {
            // init_gps() must run first, because requestLocation() does nothing while
            // locationManager is null.
            init_gps(activity);
            requestLocation(activity);
            return true;
        }
    }

    private void requestLocation(Activity activity) {
        Log.d("Location", "request location");

        // Still null when init_gps() has not run or found no permission.
        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.d("Location", "permission not allowed");
                return;
            }
            // Registers the chosen provider with a 5000 ms minimum interval and a 5 m minimum
            // distance.
            locationManager.requestLocationUpdates(provider, 5000, 5, locationListener);

            try {
                // If GPS is also enabled, the same listener is registered for it, so with network
                // chosen both providers feed OnUpdateLocation; exceptions here are only logged.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5, locationListener);
                }
            } catch (Exception e) {
                Log.d("Location", e.toString());
            }
        } else {
            Log.d("Location", "locationManager is empty");
        }
    }

    public void stopRequestLocation() {
        Log.d("Location", "stop request ");

        if (locationManager != null) {
            // removeUpdates drops this listener from every provider it was registered with;
            // nothing happens when init_gps() never set a manager.
            locationManager.removeUpdates(locationListener);
        }
    }

    private void init_gps(Activity activity) {
        Log.d("Location", "init gps");

        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Network stays the default even when neither provider is enabled.
            provider = LocationManager.NETWORK_PROVIDER;

            // getProviders(true) lists only enabled providers; network wins when both are present.
            List<String> providers = locationManager.getProviders(true);
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }

            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                public void onLocationChanged(@NonNull Location location) {
                    Log.d("Location", "onLocationChanged");
                    mylocation = location;
                    norlabexLocationListener.OnUpdateLocation(mylocation);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.d("Location", "onStatusChanged");
                }

                public void onProviderEnabled(@NonNull String provider) {
                    Log.d("Location", "onProviderEnabled");
                }

                public void onProviderDisabled(@NonNull String provider) {
                    Log.d("Location", "onProviderDisabled " + provider);
                }
            };

            // Passes on any cached fix at once, so the activity need not wait for the first
            // update; this happens during the constructor when permission is held.
            Location lastknownlocation = locationManager.getLastKnownLocation(provider);
            if (lastknownlocation != null) {
                mylocation = lastknownlocation;
                norlabexLocationListener.OnUpdateLocation(mylocation);
            }
        } else {
            Log.d("Location", "permission not allowed");
        }
    }

    public String getAddress(Activity activity) {
        Log.d("Location", "Location getAddress");

        // Without a fix there is nothing to look up, so the label is empty.
        if (mylocation == null) {
            Log.d("Location", "Location empty");
            return "";
        }
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        String strAdd = "";
        String city = "";
        String sublocality = "";
        try {
            // Asks for one result; Geocoder.getFromLocation is a blocking call, and an IOException
            // returns an empty label.
            List<Address> addresses = geocoder.getFromLocation(mylocation.getLatitude(), mylocation.getLongitude(), 1);
            if (addresses != null) {
                // An empty result list makes get(0) throw, which the general catch below turns
                // into an empty string.
                Address returnedAddress = addresses.get(0);
                addresses.get(0).getAddressLine(0);

                city = returnedAddress.getLocality() == null ? "" : returnedAddress.getLocality();
                String street = returnedAddress.getThoroughfare();
                sublocality = returnedAddress.getSubLocality();

                // Label order is sublocality, then street, then city alone; a null locality
                // becomes an empty city, so sublocality X with no locality yields "X, ".
                if (sublocality != null && !sublocality.equalsIgnoreCase(""))
                    strAdd = sublocality + ", " + city;
                else if (street != null && !street.equalsIgnoreCase(""))
                    strAdd = street + ", " + city;
                else
                    strAdd = city;

            } else {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Location", "Error :: " + e.toString());
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Location", "Error :: " + e.toString());
            return "";
        }
        return strAdd;
    }
}
