/*
 * Supplies the quick tour pages to a ViewPager. instantiateItem inflates the layout id stored for
 * the position and picks a background bitmap by the layout root's id. It also fills app-specific
 * text on the security page and license text on the welcome page. The page view itself is returned
 * as the pager's key object, which is why isViewFromObject compares identity and a(View, int,
 * Object) removes that same view. No state is saved or restored across pager recreation.
 */
package com.zenrivio.quicktour.pager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.registration.storage.RegistrationStorage;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils;

import java.util.ArrayList;

public class QuickTourPagerAdapter extends PagerAdapter{
	/**
	 * getCount reports this value while instantiateItem indexes layouts by position, so layouts
	 * needs at least pageCount entries.
	 */
	private int pageCount = 0;
	private int fontColor = Color.WHITE;
	private int backGroundColor = Color.BLACK;
	private ArrayList<Integer> layouts = new ArrayList<Integer>();
    protected transient Activity hostActivity;

	public QuickTourPagerAdapter(Activity activity,int pageCount, int fontColor, int backgroundColor, ArrayList <Integer> layouts) {
	    this.hostActivity = activity;
		this.pageCount = pageCount;
		this.fontColor = fontColor;
		this.backGroundColor = backgroundColor;
		this.layouts = layouts;
	}
	/**
	 * Returns null, so the pager has no adapter state to restore.
	 */
	@Override
	public Parcelable saveState() {
	    return null;
	}

	@Override
	public void a(View view) {
	}

	@Override
	public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public void b(View view) {
	}

	/**
	 * The inflated root must be a LinearLayout or the cast throws; it is inflated without a parent
	 * and then added at child index 0 of the pager.
	 */
	@Override
	public Object instantiateItem(View viewGrp, int paramInt) {
		LinearLayout view = new LinearLayout(hostActivity);
		
		Context context = hostActivity;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = (LinearLayout) inflater.inflate(layouts.get(paramInt),null);
		/* Display background images */
		if (view.getId() == com.zenrivio.resources.ResourceIds.id.qt_linearlayoutId_we) {
			setBackgroundImage(view, com.zenrivio.resources.ResourceIds.drawable.quick_tour_welcome);
		} else if (view.getId() == com.zenrivio.resources.ResourceIds.id.qt_linearlayoutId_more_device) {
			setBackgroundImage(view, com.zenrivio.resources.ResourceIds.drawable.quick_tour_more_device);
		} else if (view.getId() == com.zenrivio.resources.ResourceIds.id.qt_linearlayoutId_se) {
			setBackgroundImage(view, com.zenrivio.resources.ResourceIds.drawable.quick_tour_security);
		} else if (view.getId() == com.zenrivio.resources.ResourceIds.id.qt_linearlayoutId_pr) {
			setBackgroundImage(view, com.zenrivio.resources.ResourceIds.drawable.quick_tour_privacy);
		} else if (view.getId() == com.zenrivio.resources.ResourceIds.id.qt_linearlayoutId_pf) {
			setBackgroundImage(view, com.zenrivio.resources.ResourceIds.drawable.quick_tour_performance);
		} else if (view.getId() == com.zenrivio.resources.ResourceIds.id.qt_linearlayoutId_sa) {
			setBackgroundImage(view, com.zenrivio.resources.ResourceIds.drawable.quick_tour_safebrowsing);
		} else if (view.getId() == com.zenrivio.resources.ResourceIds.id.qt_linearlayoutId_md) {
			setBackgroundImage(view, com.zenrivio.resources.ResourceIds.drawable.quick_tour_missingdevice);
		} else {
			setBackgroundImage(view, 0);
		}

		//For the security pane fill the app name into the text
		if(view.getId()==com.zenrivio.resources.ResourceIds.id.qt_linearlayoutId_se){
			TextView textView = (TextView) view.findViewById(com.zenrivio.resources.ResourceIds.id.subText);
			String subTextTemplate = this.hostActivity.getResources().getString(
							com.zenrivio.resources.ResourceIds.string.qt_security_content_text);
			String subText = StringUtils.formatTemplate(subTextTemplate,
							new String[] { this.hostActivity.getResources().getString(
									com.zenrivio.resources.ResourceIds.string.app_name) });
			// Layouts without a subText view are left unchanged.
			if (textView != null) {
				textView.setText(subText);
			}
		}

		/* For the welcome pane (last page in RTL, otherwise first) display license info and count */
		Context appContext = this.hostActivity;
		// Under a right-to-left layout the welcome page is the last position; otherwise it is
		// position 0.
		boolean isRTL = CommonPhoneUtils.isRtlLayout(appContext);
		if ((isRTL && paramInt == layouts.size() - 1)
				|| (!isRTL && paramInt == 0)) {
			boolean isOneLicense = false;
			String oneLicenseText = "";
			String mLicenseCount = RegistrationStorage.getInstance(hostActivity).getLicenseCount();
			// A non-empty count must be a decimal integer because parseInt is applied to it. A
			// count below 2, such as "1" or "0", selects the one-license text, while an empty
			// count selects the multi-license text.
			if (!TextUtils.isEmpty(mLicenseCount)) {
				int licenseCount = Integer.parseInt(mLicenseCount);
				if (licenseCount < 2) {
					isOneLicense = true;
				}
			}

			// Both templates receive the plan name and the raw count string.
			if (isOneLicense) {
				/* One license */
				oneLicenseText = StringUtils
						.formatTemplate(
								this.hostActivity
										.getResources()
										.getString(
												com.zenrivio.resources.ResourceIds.string.qt_general_content_text_one_license),
								new String[] {
										RegistrationStorage.getInstance(hostActivity)
												.getPlanName(), mLicenseCount });
			} else {
				/* Multiple license */
				oneLicenseText = StringUtils
						.formatTemplate(this.hostActivity.getResources()
								.getString(
										com.zenrivio.resources.ResourceIds.string.qt_general_content_text),
								new String[] {
										RegistrationStorage.getInstance(hostActivity)
												.getPlanName(), mLicenseCount });
			}

			TextView textView = (TextView) view
					.findViewById(com.zenrivio.resources.ResourceIds.id.subText);
			if (textView != null) {
				textView.setText(oneLicenseText);
			}
		}
		
		((ViewPager) viewGrp).addView(view, 0);
		// The view is returned as its own key object.
		return view;
	}
	/**
	 * Removes the view that instantiateItem returned as this page's key.
	 */
	@Override
	public void a(View viewGrp, int paramInt, Object void1) {
		((ViewPager) viewGrp).removeView((View) void1);
		
	}
	@Override
	public boolean isViewFromObject(View view, Object keyObject) {
		// Uses reference identity, which matches because instantiateItem returns the page view
		// itself.
		return (view == (View)keyObject);
	}
	
	/**
	 * Decodes the drawable as an RGB_565 bitmap and sets it as the view's background wrapped in a
	 * BitmapDrawable.
	 */
	public void setBackgroundImage(LinearLayout view,int drawableId){
		 BitmapFactory.Options options = new BitmapFactory.Options();
		 options.inDither=true;                     //optional 
		 options.inPreferredConfig=Bitmap.Config.RGB_565;   //optional 
		 // With scaling off, the bitmap keeps the resource's pixel size whatever the screen
		 // density.
		 options.inScaled = false;
		 Bitmap map = BitmapFactory.decodeResource(hostActivity.getResources(), drawableId, options); 
		
		 view.setBackgroundDrawable(new BitmapDrawable(hostActivity.getResources(),map));   
		 
	}
}
