/*
 * Opens a stored URL in a viewer activity when marked text is clicked, passing along a
 * provisioning id read from ProductProperties. linkifyAll records the URL, enables link movement
 * on the TextView and places anonymous spans over the matched text, all of which delegate to
 * onClick. onClick adds the id either as a pid query parameter or, when createViewIntent picks a
 * browser package, as a header Bundle. If no activity handles that intent it retries with a plain
 * VIEW intent carrying FLAG_ACTIVITY_NEW_TASK.
 */
package com.ixsarix.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.property.ProductProperties;

public class ProvisionedLinkSpan extends ClickableSpan {
	private static String chromePackage = "com.android.chrome";
	private static String browserPackage = "com.android.browser";
	private Context context;
	private String url;
	/**
	 * Read once at construction; it only decides whether a pid is attached, while the value
	 * actually sent is reread on each click.
	 */
	private String provisioningId = null;

	public ProvisionedLinkSpan(Context context) {
		this.context = context;
		provisioningId=ProductProperties.getStringValue(context, "provisioning_id");
	}
	private boolean isPackageEnabled(String packageName) {

		boolean isEnabled = false;
		PackageManager pm = context.getPackageManager();
		try {

			PackageInfo packageInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			if (packageInfo != null && packageInfo.applicationInfo != null) {
				isEnabled = packageInfo.applicationInfo.enabled;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// False when the package is not installed, when no package or application info comes back,
		// or when the application is disabled.
		return isEnabled;
	}

	public void linkify(TextView tv, String clickableText, String entireText,
			String url, SpannableStringBuilder sb) {

		linkifyAll(tv, new String[] { clickableText }, entireText, url, sb);
	}

	public void linkifyAll(TextView tv, String[] clickableTexts,
			String entireText, String url, SpannableStringBuilder sb) {

		// url is a single field, so a later linkify call on this instance redirects every span it
		// created earlier.
		this.url = url;
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		int start = 0;
		// Each search starts just past the previous match, so texts are matched in order and
		// repeats hit successive occurrences: for "a b a" with texts {"a","a"} the spans cover
		// [0,1) and [4,5). A text that is not found is skipped and leaves start unchanged.
		for (String clickableText : clickableTexts) {

			int index = entireText.indexOf(clickableText, start);
			if (index >= 0) {
				// Offsets are found in entireText but set on sb, so both must hold the same
				// characters for the spans to land on the right words.
				sb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						ProvisionedLinkSpan.this.onClick(null);
					}
				}, index, index + clickableText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = index + clickableText.length();
			}
		}
	}

	// Chrome below API 21 or the stock browser can receive the pid as a request header
	private Intent createViewIntent() {
		Intent i = null;
		if (isPackageEnabled(chromePackage)) {
			// When chromePackage is enabled on API 21 or later this returns null without checking
			// browserPackage, so onClick puts the pid in the URL instead.
			if (android.os.Build.VERSION.SDK_INT < 21) {
				i = new Intent(Intent.ACTION_VIEW);
				i.setPackage(chromePackage);
			}
		} else if (isPackageEnabled(browserPackage)) {
			i = new Intent(Intent.ACTION_VIEW);
			i.setPackage(browserPackage);
		}
		return i;
	}

	@Override
	public void onClick(View widget) {
	    
	    String strurl = url;
	    LogFacade.debug("inside cwi","inside cwi pid = "+provisioningId);
	    Intent i=null;
	    if(provisioningId!=null && !"".equals(provisioningId)){
	        String currentPid=ProductProperties.getStringValue(context, "provisioning_id");
	        LogFacade.debug("inside cwi","inside cwi provisioningID = "+currentPid);
	    	i=createViewIntent();
	    	if(i==null){
	    	    	
	    		i=new Intent(Intent.ACTION_VIEW);
	    		// Example: "/p?a=1" becomes "/p?a=1&pid=42" and "/p" becomes "/p?pid=42".
	    		if(strurl.contains("?")){
	    			strurl=strurl+"&"+"pid="+currentPid;
	    		}else{
	    			strurl=strurl+"?"+"pid="+currentPid;
	    		}
	    	
	    		LogFacade.debug("inside cwi","inside cwi in url ");
	    	}else{
	    		LogFacade.debug("inside cwi","inside cwi in header = "+currentPid);
	    		Bundle headers = new Bundle();
	    		headers.putString("pid", currentPid);
	    		i.putExtra("com.android.browser.headers", headers);
	    	}
	    }else{
	    	i=new Intent(Intent.ACTION_VIEW);
	    }
	    i.setData(Uri.parse(strurl));
	    try{
	    	if (LogFacade.isLoggable("cwispannable", Log.DEBUG) ) {
	    		LogFacade.warn("cwispannable", "start activity intent = "+i);
	    	}
	    	context.startActivity(i);
	    }catch(ActivityNotFoundException e){
	    	// The retry drops the package and the header extra, and its own startActivity is
	    	// outside any try, so a failure here propagates to the caller.
	    	Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strurl));
	    	newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	context.startActivity(newIntent);
	    }catch(Exception e){
	    	if (LogFacade.isLoggable("cwispannable", Log.DEBUG) ) {
	    		LogFacade.info("cwispannable", "start activity failed",e);
	    	}
	    }
	    
	}
}
