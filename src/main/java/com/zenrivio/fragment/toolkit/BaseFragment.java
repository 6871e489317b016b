package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.resources.ResourceIds;

/**
 * Base of the toolkit's support fragments: set up once from code defaults (onInitialize) and the
 * layout's XML attributes (name, layout), inflates its layout and manages dialogs by id.
 */
public class BaseFragment extends FragmentEx implements FragmentPlugin {
    protected String fragmentName = "";
    protected int layoutResId = 0;

    private boolean initialized = false;
    private SparseArray<Dialog> dialogs;

    private void ensureInitialized(Context context) {
        if (!this.initialized) {
            this.onInitialize(context);

            this.initialized = true;
        }
    }

    /**
     * Sets the defaults of the fragment; runs once, before the XML attributes are read.
     */
    protected void onInitialize(Context context) {
    }

    @Override
    public void initialize(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        this.ensureInitialized(context);

        // Only attributes present in the XML override the defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.styleable.BaseFragment);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);

            if (attr == ResourceIds.styleable.BaseFragment_name) {
                this.fragmentName = a.getString(attr);
            } else if (attr == ResourceIds.styleable.BaseFragment_layout) {
                this.layoutResId = a.getResourceId(attr, 0);
            }
        }

        a.recycle();
    }

    /**
     * Creates the dialog for specified id; null shows nothing.
     */
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    /**
     * Prepares the dialog before each showing.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        dialog.setOwnerActivity(this.getActivity());
    }

    /**
     * Shows the dialog for specified id, created once and then reused.
     */
    public final boolean showDialog(int id) {
        if (null == this.dialogs)
            this.dialogs = new SparseArray<Dialog>();

        Dialog dlg = this.dialogs.get(id);
        if (null == dlg) {
            dlg = this.onCreateDialog(id);
            if (null == dlg) {
                return false;
            }

            this.dialogs.put(id, dlg);
        }

        this.onPrepareDialog(id, dlg);
        dlg.show();
        return true;
    }

    /**
     * Dismisses the dialog with specified id; the next showDialog creates it anew.
     */
    public final void dismissDialog(int id) {
        if (null != this.dialogs) {
            Dialog dlg = this.dialogs.get(id);
            if (null != dlg) {
                dlg.dismiss();
                this.dialogs.remove(id);
            }
        }
    }

    /**
     * Adds the named fragment class to the transaction, in place of the container's current one.
     */
    protected void addFragment(FragmentTransactionEx ft, String className, int containerId,
            String tag, Bundle args, String backStackName) {
        ft.replace(this.getActivity(), className, containerId, tag, args, backStackName);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        this.initialize(activity, attrs, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Covers fragments created in code, which never go through onInflate.
        this.ensureInitialized(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (0 != this.layoutResId) {
            return inflater.inflate(this.layoutResId, container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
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
}
