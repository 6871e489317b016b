package com.zenrivio.cloudscan.scan;

import android.content.Context;

import com.intel.android.logging.LeakTracer;
import com.intel.android.logging.LogFacade;

import java.util.List;

/**
 * The base reputation class.
 * 
 */
public class BaseReputation {
    /** the tag of log api. */
    private final String tag = "BaseReputation";

    /** the package name. */
    public String pkgName;

    /** The security score. */
    public int score = 0;

    /**
     * The risk level of the application, 0 while it is unknown.
     */
    public int rating = 0;

    /** The developer score. */
    public int devScore = 0;

    /**
     * the locale code of the description, it is "unknown" until it is set.
     */
    public String locale = "unknown";

    /**
     * It is set when this object is updated.
     */
    public long lastUpdateTime = -1;

    /**
     * The description items for the package.
     */
    public List<ReputationDesc> descriptions;

    /** The status. */
    public int status = 0;

    /**
     * The constructor.
     * 
     */
    public BaseReputation() {
        super();
        LeakTracer.track(this, tag);
    }

    /**
     * To update the timestamp for the object.
     */
    void markUpdated() {
        // Wall-clock time; isExpired measures the age against this value.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Set the locale.
     * 
     * @param locale
     *            the locale.
     */
    void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Check the local is changed ot not.
     * 
     * @param context
     *            The context
     * 
     * @return true if the rating is not 0 and the locale differs from the
     *         current one, false otherwise.
     */
    boolean isLocaleChanged(Context context) {
        String curLocale = ((CloudSettings) SettingsHolder.getInstance(context)).getLocale();

        // A rating of 0 never counts as changed, whatever the locale. The comparison ignores case.
        return rating != 0 && !curLocale.equalsIgnoreCase(locale);
    }

    /**
     * To check if the reputation is expired or not.
     * 
     * <pre>
     * It is expired if it was never updated or the current locale differs.
     * Otherwise the time since the last update is compared with a ttl chosen
     * by the rating.
     * </pre>
     * 
     * @param settings
     *            the module's settings.
     * @return true if need to update with server, false other wise.
     */
    boolean isExpired(SettingsStore settings) {
        // -1 marks a reputation that was never updated or was invalidated. Such a reputation is
        // always expired.
        if (lastUpdateTime == -1) {
            return true;
        }
        String locale = ((CloudSettings) settings).getLocale();

        // A null current locale skips the locale check.
        if (locale != null && !locale.equalsIgnoreCase(this.locale)) {
            return true;
        }
        long ttl, curTime = System.currentTimeMillis();

        // The ttl depends on the rating: 0 uses getTimeout, 1 uses getLastUpdateTime, and any
        // other rating uses getLastSyncTime.
        switch (rating) {
        case 0:
            ttl = settings.getTimeout();
            break;
        case 1:
            ttl = settings.getLastUpdateTime();
            break;
        default:
            ttl = settings.getLastSyncTime();
            break;
        }

        if (LogFacade.isLoggable(tag, 3)) {
            LogFacade.debug(tag, "pkg = " + pkgName + " currentTime - lastUpdateTime = " + (curTime - lastUpdateTime)
                    + " ttl = " + ttl);
        }

        // For example, updated at 1,000 ms with a ttl of 500 and now at 1,500 ms gives expired,
        // because equality counts.
        return curTime - lastUpdateTime >= ttl;
    }

    /**
     * To force the record as expired.
     */
    void invalidate() {
        // Sets the same sentinel that isExpired treats as always expired.
        lastUpdateTime = -1;
    }

    /**
     * Reset the locale.
     */
    void resetLocale() {
        locale = "unknown";
    }

    @Override
    public String toString() {
        String text = "pkgName = " + pkgName + "\n" + "score = " + score + "\n" + "rating = " + rating + "\n" + "\n"
                + "devScore = " + devScore + "\n" + "locale = " + locale + "\n" +

                "lastUpdateTime = " + lastUpdateTime + "\n";

        if (descriptions != null) {
            text += "==Descriptions: \n";
            for (ReputationDesc item : descriptions) {
                text += "name = " + item.name + "\n";
                text += "desc = " + item.desc + "\n";
                text += "group = " + item.group + "\n";
                text += "rating = " + item.rating + "\n";
            }
        }
        return text;
    }
}
