/*
 * Applies co-branding images to the hosting activity's own views and shows no view of its own.
 * onCreate hands loadBranding to a background executor. That method saves the brand files if
 * needed and loads two drawables off the UI thread. It then posts a runnable that puts them into
 * the activity's banner ImageView and branding TextView, skipping either one when the id is
 * missing or the view has another type.
 */
package com.ixsarix.managers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.resources.ResourceIds;

public class CoBrandingFragment extends FragmentEx {
	

	private void loadBranding(){
		// This runs later on a background thread, so the fragment may already be detached and
		// getActivity null; in that case nothing is loaded.
		final Activity activity = getActivity();
		
        if (activity != null) {
            
            // The brand files are written on first use so the drawable lookups below have
            // something to read.
            if (!BrandManager.hasBrandingFiles(activity))
                BrandManager.saveBrandingFiles(activity);
            
            final Drawable bannerDrawable = BrandManager.getBrandDrawable(activity, 1);
            final Drawable brandingDrawable = BrandManager.getBrandDrawable(activity, 3);
            
            // Views may only be changed on the UI thread, so only the finished drawables cross
            // over and the file work stays in the background.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    View brand = activity.findViewById(ResourceIds.id.banner);
                    if (brand != null && brand instanceof ImageView) {
                        Drawable bg = ((ImageView)brand).getDrawable();
                        // The size comes from the drawable the view holds before the swap, so the
                        // new banner is laid out in the old image's bounds.
                        ViewGroup.LayoutParams params = brand.getLayoutParams();
                        params.height = bg.getIntrinsicHeight();
                        params.width = bg.getIntrinsicWidth();
                        brand.setLayoutParams(params);
                        ((ImageView)brand).setImageDrawable(bannerDrawable);
                        if (LogFacade.isLoggable("CoBrandingFragment", Log.DEBUG))
                            LogFacade.debug("CoBrandingFragment", "Set banner size to: h = " + Integer.toString(params.height) + ", w = " + Integer.toString(params.width));
                    }
                    
                    brand = activity.findViewById(ResourceIds.id.branding);
                    if (brand != null && brand instanceof TextView) {
                        ((TextView)brand).setCompoundDrawablesWithIntrinsicBounds(brandingDrawable, null, null, null);
                    }
                }
            });
            
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BackgroundExecutor.execute(new Runnable() {
            public void run() {
                loadBranding();
            }
        });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// An empty view marked GONE takes no layout space; all of the fragment's work happens in
		// onCreate.
		View theFragmentsView = new View(getActivity().getApplicationContext());
		theFragmentsView.setVisibility(View.GONE);
		return theFragmentsView;
	}
}
