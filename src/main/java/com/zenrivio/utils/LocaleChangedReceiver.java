/*
 * Hands each broadcast it receives through the PostponableReceiver base to the
 * LocaleChangedManager instance for that context.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.framework.PostponableReceiver;

public final class LocaleChangedReceiver extends PostponableReceiver {

    @Override
    protected void handleReceive(Context context, Intent intent) {
        LocaleChangedManager.getInstance(context).onBroadcast(intent);
    }

}
