/*
 * Preference screen fragment that configures itself from XML attributes, adds its preference XML
 * once, and manages a cache of dialogs keyed by integer ids across save and restore. Setup goes
 * through ensureInitialized, reached from initialize (called by onInflate) and from onAttach, and
 * the flag makes onInitialize run once per instance. onActivityCreated adds preferences before
 * calling the superclass, then rebuilds dialogs recorded by onSaveInstanceState. Dialogs are built
 * lazily by createDialog, cached, and passed through prepareDialog before every show or restore.
 * Callbacks registered through setCallback are held weakly and receive a FragmentEvent when the
 * fragment detaches.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.intel.android.util.SnapshotList;
import com.zenrivio.fragment.FragmentEvent;
import com.zenrivio.fragment.PreferenceFragmentEx;
import com.zenrivio.preference.ConditionalPreference;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;

import java.lang.ref.WeakReference;

/**
 * Preference fragment with dialog support.
 */
public class PreferenceFragment extends PreferenceFragmentEx implements
        FragmentPlugin, NamedFragment {
    /**
     * Read from the name attribute and returned by getPreferenceName; onCreateView passes it to
     * reportScreen, so an empty name means no screen is reported.
     */
    protected String fragmentName = "";
    /**
     * Layout inflated by onCreateView in place of the superclass view when nonzero. Subclasses set
     * it in onInitialize, and a layout attribute read later in initialize overrides that value.
     */
    protected int layoutResId = 0;
    /**
     * Preference XML resource; zero makes addPreferencesOnce do nothing.
     */
    protected int prefXmlResId = 0;
    /**
     * Text for the title view in the created layout; null makes onCreateView hide that view
     * instead.
     */
    protected CharSequence title = null;

    /**
     * Guards onInitialize, which both initialize and onAttach can reach.
     */
    private boolean initialized = false;
    /**
     * Set only after addPreferencesFromResource succeeds, so a failed attempt is tried again on a
     * later onActivityCreated.
     */
    private boolean preferencesAdded = false;
    /**
     * Null until the first showDialog or a restore that finds saved dialogs; entries stay cached
     * until dismissDialog removes them.
     */
    private SparseArray<Dialog> dialogs;
    /**
     * Each callback is wrapped in a WeakReference, so callbacks that have been collected are
     * skipped in onDetach.
     */
    private final SnapshotList<WeakReference> listeners = new SnapshotList<>(1);

    /**
     * Maps each listed fragment name to a fixed screen label, reporting it and logging it at debug
     * level. The name sd, unlisted names, and null or empty names report nothing. Since
     * onCreateView calls this, every view creation reports again.
     */
    private void reportScreen(String fragmentName) {
        if (!TextUtils.isEmpty(fragmentName)) {
            if (fragmentName.equals("general")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - General", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - General");
            } else if (fragmentName.equals("vsm")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - Security Scan", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - Security Scan");
            } else if (fragmentName.equals("ap")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - Privacy", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - Privacy");
            } else if (fragmentName.equals("so")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - Performance", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - Performance");
            } else if (fragmentName.equals("lock")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - Find Device", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - Find Device");
            } else if (fragmentName.equals("backup")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - Backup", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - Backup");
            } else if (fragmentName.equals("csf")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - Call Block", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - Call Block");
            } else if (fragmentName.equals("sd")) {
                // this screen is not reported
            } else if (fragmentName.equals("sa|wp")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - Web Security", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - Web Security");
            } else if (fragmentName.equals("assistant")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - Widget", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - Widget");
            } else if (fragmentName.equals("mms_wearable")) {
                ReportBuilder.reportScreen(getActivity(),
                        "Settings - Wearable", "General", null, true, null);
                LogFacade.debug("REPORT", "Settings - Wearable");
            }
        }
    }

    /**
     * Whichever of initialize or onAttach comes first runs onInitialize; the later call finds the
     * flag set and does nothing.
     */
    private void ensureInitialized(Context context) {
        if (!this.initialized) {
            this.onInitialize(context);

            this.initialized = true;
        }
    }

    /**
     * Stores each cached dialog's own state under the key from dialogKey, plus the array of ids,
     * inside one nested bundle. Every cached dialog is saved, showing or not. Nothing is written
     * when no dialog was ever cached or the cache is empty. For ids 3 and 7 the nested bundle
     * holds mfe:dialog_3, mfe:dialog_7 and mfe:savedDialogIds [3, 7].
     */
    private void saveDialogs(Bundle outState) {
        if (null != this.dialogs) {
            int size = this.dialogs.size();
            if (0 != size) {
                Bundle savedDialogs = new Bundle();
                int[] ids = new int[this.dialogs.size()];

                for (int i = 0; i < size; i++) {
                    int dlgId = this.dialogs.keyAt(i);
                    ids[i] = dlgId;

                    Dialog dlg = this.dialogs.valueAt(i);
                    savedDialogs.putBundle(dialogKey(dlgId),
                            dlg.onSaveInstanceState());
                }

                savedDialogs.putIntArray("mfe:savedDialogIds", ids);
                outState.putBundle("mfe:savedDialogs", savedDialogs);
            }
        }
    }

    /**
     * Recreates each saved dialog through createDialog, caches it, runs prepareDialog, and then
     * hands it its saved state. Ids with no saved bundle, or for which createDialog returns null,
     * are dropped. show is not called here, so whether a dialog reappears is left to
     * Dialog.onRestoreInstanceState.
     */
    private void restoreDialogs(Bundle savedInstanceState) {
        Bundle savedDialogs = savedInstanceState.getBundle("mfe:savedDialogs");
        if (null != savedDialogs) {
            int[] ids = savedDialogs.getIntArray("mfe:savedDialogIds");
            int size = ids.length;

            // Replaces any existing cache with one holding only the restored dialogs.
            this.dialogs = new SparseArray<Dialog>(size);
            for (int id : ids) {
                Bundle myBundle = savedDialogs.getBundle(dialogKey(id));
                if (null != myBundle) {
                    Dialog dlg = this.createDialog(id);
                    if (null != dlg) {
                        this.dialogs.put(id, dlg);
                        this.prepareDialog(id, dlg);
                        dlg.onRestoreInstanceState(myBundle);
                    }
                }
            }
        }
    }

    /**
     * Builds the per-dialog key that saveDialogs and restoreDialogs must agree on; id 12 gives
     * mfe:dialog_12.
     */
    private static String dialogKey(int id) {
        return "mfe:dialog_" + id;
    }

    /**
     * Creates the dialog for specified id.
     */
    protected Dialog createDialog(int id) {
        // With this default no dialog exists, so showDialog returns false and restoreDialogs drops
        // every id until a subclass overrides it.
        return null;
    }

    /**
     * Prepare the dialog before showing
     */
    protected void prepareDialog(int id, Dialog dialog) {
        // Runs before every show and after each restore-time creation; an override that skips
        // super leaves the owner activity unset.
        dialog.setOwnerActivity(this.getActivity());
    }

    /**
     * Initialize the fragment with specified context
     * 
     * @param context
     */
    protected void onInitialize(Context context) {

    }

    /**
     * Initialize the fragment with specified context and attribute set.
     * 
     * @param context
     * @param attrs
     * @param savedInstanceState
     */
    @Override
    public void initialize(Context context, AttributeSet attrs,
            Bundle savedInstanceState) {
        // Runs onInitialize before the attributes are read, so any attribute present overrides a
        // default a subclass set there, such as layoutResId.
        this.ensureInitialized(context);

        TypedArray a = context.obtainStyledAttributes(attrs,
                ResourceIds.styleable.PreferenceFragment);
        final int N = a.getIndexCount();
        // Visits only attributes actually present in attrs, so absent ones keep their current
        // field values.
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);

            if (attr == ResourceIds.styleable.PreferenceFragment_name) {
                this.fragmentName = a.getString(attr);
            } else if (attr == ResourceIds.styleable.PreferenceFragment_layout) {
                this.layoutResId = a.getResourceId(attr, 0);
            } else if (attr == ResourceIds.styleable.PreferenceFragment_prefTitle) {
                this.title = a.getString(attr);
            } else if (attr == ResourceIds.styleable.PreferenceFragment_prefXml) {
                this.prefXmlResId = a.getResourceId(attr, 0);
            }
        }

        // The TypedArray must be recycled once all reads are done.
        a.recycle();
    }

    /**
     * Protected add preferences once
     * 
     * @param savedInstanceState
     */
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        // Does nothing after a successful add or when no XML resource was given.
        if (!this.preferencesAdded && (0 != this.prefXmlResId)) {
            try {
                // Any exception is logged at info level and swallowed, leaving preferencesAdded
                // false.
                this.addPreferencesFromResource(this.prefXmlResId);

                this.preferencesAdded = true;
            } catch (Exception e) {
                LogFacade.info("PreferenceFragment",
                        "addPreferencesFromResource()", e);
            }
        }
    }

    // @see PreferenceFragmentEx
    @Override
    public void removeHiddenPreferences(PreferenceScreen pref) {

        // The index advances only when nothing was removed, because a removal shifts later
        // preferences down. For [A unavailable, B] the loop removes A at index 0 and then checks B
        // at index 0. Only direct children of this screen are checked here.
        for (int i = 0; i < pref.getPreferenceCount();) {

            Preference p = pref.getPreference(i);

            if (p instanceof ConditionalPreference) {
                if (!((ConditionalPreference) p).isAvailable()) {

                    pref.removePreference(p);
                    continue;
                }
            }
            i++;
        }

        // The superclass pass runs after unavailable ConditionalPreferences have already been
        // removed.
        super.removeHiddenPreferences(pref);
    }

    @Override
    public String getPreferenceName() {
        return this.fragmentName;
    }

    /**
     * Shows dialog for specified id.
     * 
     * @param id
     */
    public final boolean showDialog(int id) {
        // Cache is created lazily on first use.
        if (null == this.dialogs)
            this.dialogs = new SparseArray<Dialog>();

        // A cached dialog is reused and prepared again, so prepareDialog runs on every show.
        Dialog dlg = this.dialogs.get(id);
        if (null == dlg) {
            dlg = this.createDialog(id);
            if (null == dlg) {
                // Nothing is cached when createDialog has no dialog for this id.
                return false;
            }

            this.dialogs.put(id, dlg);
        }

        this.prepareDialog(id, dlg);
        dlg.show();
        return true;
    }

    /**
     * Dismiss dialog with specified id
     * 
     * @param id
     */
    public final void dismissDialog(int id) {
        // Unknown ids are ignored. Removing the entry means the next showDialog for this id builds
        // a new dialog through createDialog.
        if (null != this.dialogs) {
            Dialog dlg = this.dialogs.get(id);
            if (null != dlg) {
                dlg.dismiss();

                this.dialogs.remove(id);
            }
        }
    }

    // @see FragmentPlugin

    /**
     * Registers a callback, held weakly, that is notified on detach.
     * 
     * @param callback
     */
    @Override
    public void setCallback(Callback callback) {
        this.listeners.add(new WeakReference(callback));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Preferences from prefXmlResId are added before the superclass step runs.
        this.addPreferencesOnce(savedInstanceState);

        super.onActivityCreated(savedInstanceState);

        if (null != savedInstanceState) {
            // Dialogs are rebuilt only after the superclass step, and only when there is saved
            // state.
            this.restoreDialogs(savedInstanceState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Covers fragments created in code, which never go through onInflate and so never call
        // initialize.
        this.ensureInitialized(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v;

        // A custom layout skips the superclass view entirely.
        if (0 != this.layoutResId) {
            v = inflater.inflate(this.layoutResId, container, false);
        } else {
            v = super.onCreateView(inflater, container, savedInstanceState);
        }

        // The title view is optional and is touched only when it is a TextView.
        View tv = v.findViewById(ResourceIds.id.title);
        if (null != tv && tv instanceof TextView) {
            if (null != this.title) {
                ((TextView) tv).setText(this.title);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        // Reported on each view creation, not once per fragment.
        reportScreen(getPreferenceName());

        return v;
    }

    @Override
    public void onDestroy() {
        // Showing dialogs are dismissed but stay in the cache, and hidden ones are left as they
        // are.
        super.onDestroy();

        if (null != this.dialogs) {
            int size = this.dialogs.size();

            for (int i = 0; i < size; i++) {
                Dialog dlg = this.dialogs.valueAt(i);
                if (dlg.isShowing()) {
                    dlg.dismiss();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Iterates a snapshot of the listeners, and each live callback receives an event wrapping
        // this fragment.
        for (WeakReference weakCallback : this.listeners.getSnapshot()) {
            Callback callback = (Callback) weakCallback.get();
            if (null != callback) {
                callback.onItemHiddenChanged(new FragmentEvent(this));
            }
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
            Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        // Reads the layout attributes in the context of the activity doing the inflating.
        this.initialize(activity, attrs, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Dialog state is written after the superclass state, into the same bundle.
        this.saveDialogs(outState);
    }
}
