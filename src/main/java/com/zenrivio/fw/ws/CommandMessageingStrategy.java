/*
 * Wraps the parent registration strategy, which is built here with a SequenceStrategy, and adds a
 * device and configuration gate in front of it. Each of the three overrides calls
 * isServiceAvailable first and only defers to the parent when that check passes, so the parent
 * never sees the channels while the service is off.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.messaging.MessagingChannel;
import com.zenrivio.messaging.MessagingService;
import com.zenrivio.messaging.RetryRegistrationStrategy;
import com.zenrivio.messaging.SequenceStrategy;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;

import java.util.Collection;

/**
 * Constructed from the XML format:
 * <com
 *      classname="com.zenrivio.fw.ws.CommandMessageingStrategy">
 * </com>
 */
public class CommandMessageingStrategy extends RetryRegistrationStrategy {

    /**
     * A new SequenceStrategy is created for every instance. The context field that
     * isServiceAvailable reads is inherited, not declared in this class.
     */
    public CommandMessageingStrategy(Context context, AttributeSet attrs) {
        super(context, new SequenceStrategy());
    }

    /**
     * The check is rebuilt from ConfigManager on every call, so a change to C2DM_ENABLED or the
     * MCC blacklist takes effect without rebuilding the strategy. The && short-circuits, so
     * devices at SDK level 8 or lower never touch ConfigManager.
     */
    private boolean isServiceAvailable() {
        // Requires API level 9 or higher.
        return Build.VERSION.SDK_INT > 8
                // Make sure it is enabled
                && ConfigManager
                        .getInstance(context)
                        .getBooleanConfig(Configuration.C2DM_ENABLED)
                // Not available on blacklisted MCCs
                && !ConfigManager.getInstance(context).isCurrentMccBlacklisted();
    }


    @Override
    public boolean isAnyAvailable(Collection<MessagingChannel> channels) {
        // Because of the short-circuit, the parent's check runs only when the service is
        // available.
        return isServiceAvailable() && super.isAnyAvailable(channels);
    }

    @Override
    public MessagingService.Registration findRegistration(Collection<MessagingChannel> channels) {
        // Returns null instead of asking the parent when the service is unavailable, so callers
        // must handle a null registration.
        return isServiceAvailable() ? super.findRegistration(channels) : null;
    }

    @Override
    public MessagingService.Registration register(Collection<MessagingChannel> channels) throws Exception {
        if (!isServiceAvailable()) {
            // The message text is the only thing that tells this failure apart from other
            // exceptions thrown by the parent's register.
            throw new Exception("SERVICE_NOT_AVAILABLE");
        }
        return super.register(channels);
    }

}
