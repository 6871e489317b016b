package com.zenrivio.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.ResourceIds;

public class OnlineHelp extends BaseActivity {
	protected WebView webView;
	private AppAlertDialog dialog = null;
	protected String helpUrl;
	protected String helpContext;
	protected String anchor;
	private Context context;

	/**
	 * Maps a help context code to an anchor in the generated page. An unknown code gives null, so
	 * the page opens at its top.
	 */
	private String getHelpAnchor(String helpContext) {
		String helpAnchor = null;
		if (helpContext.equals("VSM")) {
			helpAnchor = "#vsm";
		} else if (helpContext.equals("AA")) {
			helpAnchor = "#privacy";
		} else if (helpContext.equals("SA")) {
			helpAnchor = "#ws";
		} else if (helpContext.equals("WS")) {
			helpAnchor = "#backup";
		} else if (helpContext.equals("OPTIMIZE")) {
			helpAnchor = "#optimize";
		} else if (helpContext.equals("CSF")) {
			helpAnchor = "#aa-trustnumber";
		} else if (helpContext.equals("LOCK")) {
			helpAnchor = "#find";
		} else if (helpContext.equals("SUB")) {
			helpAnchor = "#find-wipe";
		} else if (helpContext.equals("APLOCK")) {
			helpAnchor = "#aa-lock";
		} else if (helpContext.equals("WSUP")) {
			helpAnchor = "#bu-media";
		} else if (helpContext.equals("WSRE")) {
			helpAnchor = "#bu-restore";
		} else if (helpContext.equals("WSWI")) {
			helpAnchor = "#bu-localwipe";
		} else if (helpContext.equals("CSFBL")) {
			helpAnchor = "#aa-blocknumber";
		} else if (helpContext.equals("CSFLO")) {
			helpAnchor = "#aa-viewblockedcontent";
		} else if (helpContext.equals("CSFKE")) {
			helpAnchor = "#aa-keywordblacklist";
		} else if (helpContext.equals("MM")) {
			helpAnchor = "#aa-setprofile";
		} else if (helpContext.equals("IOT")) {
			helpAnchor = "#wearables";
		}
		return helpAnchor;
	}
	
	/**
	 * Regenerates help.html on every call and builds the file URL from the returned path, adding
	 * the anchor when there is one.
	 */
	private void loadHelpFile() {
		HelpGenerator generator = new HelpGenerator(context);
			helpUrl = "file://"+generator.generateHelpHtml();
			if (anchor != null) {
				helpUrl += anchor;
			}
			webView.loadUrl(helpUrl);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get help context parameter from intent
		final Bundle extras = getIntent().getExtras();

		if (extras != null) {
			helpContext = extras.getString("HELP_CONTEXT");
		}

		// Get the anchor name from help context
		if (helpContext != null) {
			anchor = getHelpAnchor(helpContext);
		}
		// The application context is passed to HelpGenerator, so the generator holds no reference
		// to this activity.
		context = this.getApplicationContext();
		
		// Set the layout
		setContentView(ResourceIds.layout.help_view);
		webView = (WebView) findViewById(ResourceIds.id.helpWebView);
		loadHelpFile();
	}
	
	/**
	 * @see com.zenrivio.app.BaseActivity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		helpUrl = null;
		helpContext = null;
		anchor = null;
	}

	/**
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		final Bundle extras = newIntent.getExtras();

		// With no extras, the previous help context and anchor stay in effect for this load.
		if (extras != null) {
			helpContext = extras.getString("HELP_CONTEXT");
		}

		// Get the anchor name from help context
		if (helpContext != null) {
			anchor = getHelpAnchor(helpContext);
		}
		loadHelpFile();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (null != dialog) {
			dialog.dismiss();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (null == webView) {
			webView = (WebView) findViewById(ResourceIds.id.helpWebView);
		}
		// helpUrl is null only before the first load or after onDestroy, so the page is rebuilt
		// only in those cases.
		if (helpUrl == null) {
			loadHelpFile();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (null != dialog) {
			dialog.show();
		}
	}

}
