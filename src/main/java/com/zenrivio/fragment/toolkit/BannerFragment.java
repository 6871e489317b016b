package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.view.View;

import com.zenrivio.resources.ResourceIds;

/**
 * View model: a banner in the status pane (a status feature with a risk level), shown from the
 * start unless showByDefault is off; while closable the user can close it with its close view.
 */
public class BannerFragment extends StatusFeatureFragment {
    protected boolean showByDefault = true;
    private boolean closable = true;
    private View closeView;

    public void setClosable(boolean closable) {
        this.closable = closable;

        if (null != this.closeView) {
            this.closeView.setVisibility(closable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A banner is shown and hidden by its own state (showByDefault, setHidden, closing); only an
     * unavailable feature hides it here.
     */
    @Override
    protected void updateHidden() {
        if (null != this.getActivity() && !this.isFeatureAvailable()) {
            this.setHidden(true);
        }
    }

    /**
     * Called when the user closes the banner; hides it.
     */
    protected void onClose() {
        this.setHidden(true);
    }

    /**
     * Called each time the banner is shown (View.VISIBLE) or hidden (View.GONE).
     */
    protected void onVisibilityChanged(int visibility) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.closeView = view.findViewById(ResourceIds.id.close);
        if (null != this.closeView) {
            this.closeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClose();
                }
            });
            this.setClosable(this.closable);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restored fragment keeps its hidden state.
        if (null == savedInstanceState && !this.showByDefault) {
            this.setHidden(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        this.onVisibilityChanged(hidden ? View.GONE : View.VISIBLE);
    }
}
