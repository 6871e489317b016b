package com.zenrivio.sustention;

import android.content.Context;

/**
 * Lock handed out when no sustention manager is registered; holds nothing.
 */
final class DummySustentionLock implements SustentionLock {

    @Override
    public void release(Context context) {
    }
}
