/*
 * Hosts plug-in screens by loading an actor class named in the launching intent and forwarding
 * lifecycle, menu and back events to it. onCreate reads the intent extras for actor class, content
 * layout and theme, and finishes at once when neither an actor nor a layout is given. The actor is
 * created once per activity instance, and every callback checks it for null, so a failed load
 * leaves a plain activity. Most callbacks run the base class first and then the actor; back and
 * menu-item handling ask the actor first so it can consume the event.
 */
package com.zenrivio.plugin;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.ActivityActor;
import com.zenrivio.app.BaseActivity;

public class ProxyActivity extends BaseActivity {
    private ActivityActor actor = null;

    /**
     * The class is loaded through the loader this activity reports and built with its no-argument
     * constructor; any failure, including a cast failure, is logged and gives null.
     */
    private final ActivityActor createActor(String file) {
        ActivityActor result = null;
        try {
            ClassLoader classLoader = getClassLoader();
            Class<?> actorClass = classLoader.loadClass(file);
            result = (ActivityActor) actorClass.newInstance();
        } catch (Exception e) {
            LogFacade.info("ProxyActivity", "createActor()", e);
        }
        return result;
    }

    @Override
    public boolean onBackHandled() {
        // The actor gets first refusal; only when it returns false does the base class handle
        // back.
        if ((actor != null) && actor.onBackHandled()) {
            return true;
        }
        return super.onBackHandled();
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        if (actor != null) {
            actor.onApplyThemeResource(this, theme, resid, first);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (actor != null) {
            actor.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // These extras are the whole contract with the launcher: actor class name, layout resource
        // id and theme resource id, where 0 means absent for the ids.
        String actorClass = intent.getStringExtra("RegularActivity.ACTOR_CLASS");
        if (actorClass != null) {
            actor = createActor(actorClass);
        }
        int content = intent.getIntExtra("RegularActivity.CONTENT_VIEW", 0);
        if ((actor == null) && (content == 0)) {
            // super.onCreate is still required before finish, since the platform rejects an
            // activity whose onCreate does not call through.
            super.onCreate(savedInstanceState);
            finish();
        } else {
            // The theme is set before super.onCreate so it is in place when the window is created.
            int themeResId = getIntent().getIntExtra("RegularActivity.THEME", 0);
            if (themeResId != 0) {
                setTheme(themeResId);
            }
            if (actor != null) {
                // onPreCreate runs before the base class creates the activity, giving the actor a
                // chance to change the window or theme first.
                actor.onPreCreate(this, savedInstanceState);
            }
            super.onCreate(savedInstanceState);
            if (content != 0) {
                // The layout is set before actor.onCreate, so the actor can look up views in it.
                setContentView(content);
            }
            if (actor != null) {
                actor.onCreate(this, savedInstanceState);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        if (actor != null) {
            // The menu is shown if either the base class or the actor asks for it; the actor is
            // called even when the base already returned true.
            result |= actor.onCreateOptionsMenu(this, menu);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (actor != null) {
            actor.onDestroy(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (actor != null) {
            actor.onLowMemory(this);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The actor may consume the selection; otherwise the base class handles it.
        if ((actor != null) && actor.onMenuItemSelected(this, featureId, item)) {
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (actor != null) {
            actor.onNewIntent(this, intent);
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        if (actor != null) {
            actor.onOptionsMenuClosed(this, menu);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (actor != null) {
            actor.onPause(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (actor != null) {
            actor.onPostCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (actor != null) {
            actor.onPostResume(this);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        if (actor != null) {
            // As with menu creation, either side returning true keeps the menu visible.
            result |= actor.onPrepareOptionsMenu(this, menu);
        }
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (actor != null) {
            actor.onRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (actor != null) {
            actor.onResume(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (actor != null) {
            actor.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (actor != null) {
            actor.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (actor != null) {
            actor.onStop(this);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (actor != null) {
            actor.onTitleChanged(this, title, color);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (actor != null) {
            actor.onUserInteraction(this);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (actor != null) {
            actor.onUserLeaveHint(this);
        }
    }
}
