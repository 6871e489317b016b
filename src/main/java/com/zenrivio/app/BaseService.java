package com.zenrivio.app;

import android.app.Service;

/**
 * Base of the app's Android services (the MDM services).
 */
public abstract class BaseService extends Service {
}
