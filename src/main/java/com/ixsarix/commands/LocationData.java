/*
 * Holds one location fix as strings: its source, provider, time, date, coordinates and accuracy.
 * Every getter returns an empty string in place of null.
 */
package com.ixsarix.commands;

import com.intel.android.logging.LogFacade;

public class LocationData {
    String time = null;
    String date = null;
    String provider = null;
    String source = null;
    String longitude = null;
    String latitude = null;
    String accuracy = null;

    public LocationData(String source, String provider, String time, String date, String latitude, String longitude, String accuracy) {
        this.time = time;
        this.date = date;
        this.provider = provider;
        this.source = source;
        // Each minus sign is replaced by a tilde, so "-33.9" is stored as "~33.9". Unlike the
        // other arguments, longitude and latitude must be non-null, or replace throws
        // NullPointerException.
        this.longitude = longitude.replace("-", "~");
        this.latitude = latitude.replace("-", "~");
        this.accuracy = accuracy;
        // The logged longitude is the converted tilde form.
        if (LogFacade.isLoggable("LocationData", 3)) {
            LogFacade.debug("Location Data constructor", "mstrLon = " + this.longitude);
            LogFacade.debug("Location Data constructor", "mstrAccuracy = " + this.accuracy);
        }
    }

    public String getTime() {
        return time == null ? "" : time;
    }

    public String getDate() {
        return date == null ? "" : date;
    }

    public String getProvider() {
        return provider == null ? "" : provider;
    }

    public String getSource() {
        return source == null ? "" : source;
    }

    public String getLongitude() {
        return longitude == null ? "" : longitude;
    }

    public String getLatitude() {
        return latitude == null ? "" : latitude;
    }

    public String getAccuracy() {
        return accuracy == null ? "" : accuracy;
    }
}
