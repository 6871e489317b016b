/*
 * Builds a command tagged "wr" whose fields carry a wearable status array as JSON text and three
 * integer levels; execute does nothing, so the object serves only as field data.
 */
package com.zenrivio.sm.commands;

import android.content.Context;

import com.zenrivio.vsm.mss.commands.CommandCreator;
import com.zenrivio.vsm.mss.commands.VsmBaseCommandEx;

import org.json.JSONArray;

public class WearableStatusCommand extends VsmBaseCommandEx {

    private static final String TAG = WearableStatusCommand.class.getSimpleName();
    public static final CommandCreator NO_OP = new CommandCreator() { };
    private Context context = null;

    public WearableStatusCommand(Context context, JSONArray wearableStatus, int wearablePolicy,
            int onAccessLevel, int oasLevel) {
        super(context, "wr");
        super.putField(Keys.oas, onAccessLevel);
        super.putField(Keys.wp, wearablePolicy);
        super.putField(Keys.pp, oasLevel);
        super.putField(Keys.wst, wearableStatus.toString());
        // Values below 2, negatives included, fill the status fields through the inherited
        // fillStatus; 2 and above skip that and put ost as 3 instead.
        if (onAccessLevel < 2) {
            fillStatus(context);
        }
        else {
            super.putField(VsmBaseCommandEx.Keys.ost, 3);
        }
    }

    @Override
    public void execute() {
        // no-op
    }

    public enum Keys {
        oas,
        wp,
        pp,
        wst
    }
}
