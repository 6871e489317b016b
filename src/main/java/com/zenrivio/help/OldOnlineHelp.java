/*
 * Activity that shows the remote online help in a WebView. onCreate runs initViews for the layout
 * and help context, sets the provisioning id when allowed, and then fetchHelpUrl, which reads the
 * URL from ConfigManager and the anchor and tutorial flag from attributes. onResume calls
 * loadHelpPage, which checks the URL and the network, fills the locale into the URL and hands it
 * to initWebView. The WebView client shows a progress dialog during loads, jumps to the anchor
 * after the first page finishes and shows an error dialog on failure. The static reloadOnResume
 * flag, set in onPause, decides whether a resume reloads the page or re-shows the pending dialog.
 */
package com.zenrivio.help;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManagerDelegate;
import com.intel.android.attributes.AttributesProvider;
import com.intel.android.logging.LogFacade;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OldOnlineHelp extends BaseActivity {
	/**
	 * Static, so the value is shared by every instance; initViews sets it true and onPause updates
	 * it.
	 */
	private static boolean reloadOnResume = true;
	protected boolean supportTutorial = false;
	private AppAlertDialog dialog = null;
	private ProgressDialog progressDialog = null;
	protected String helpUrl;
	protected String helpContext;
	protected String anchor;

	protected Attributes helpAttributes;
	private Context context;
	protected WebView webView;
	/**
	 * Set once the first requested page has finished, so the anchor is loaded only once.
	 */
	private boolean pageLoaded = false;
	/**
	 * URL most recently passed to shouldOverrideUrlLoading; onPageFinished ignores pages that
	 * finish while it names another URL.
	 */
	private String pendingUrl = null;
	/**
	 * Sent as a "pid" request header when set; onCreate sets it only when isConfigDone holds.
	 */
	private String provisioningId = null;
	protected AttributesProvider attributeManager;

	/**
	 * Maps a help context code to a fixed anchor fragment and returns null for an unknown code.
	 * readAttributes and onNewIntent use it only as the default when the attributes have no
	 * HelpAnchor_<context> entry; helpContext must not be null.
	 */
	private String getHelpAnchor(final String helpContext) {
		LogFacade.debug("OnlineHelp", "loading url ac:" + helpContext);
		String helpAnchor = null;
		if (helpContext.equals("VSM")) {
			helpAnchor = "#unique_2";
		} else if (helpContext.equals("AA")) {
			helpAnchor = "#unique_6";
		} else if (helpContext.equals("SA")) {
			helpAnchor = "#unique_47";
		} else if (helpContext.equals("WS")) {
			helpAnchor = "#unique_39";
		} else if (helpContext.equals("OPTIMIZE")) {
			helpAnchor = "#unique_24";
		} else if (helpContext.equals("CSF")) {
			helpAnchor = "#unique_17";
		} else if (helpContext.equals("LOCK")) {
			helpAnchor = "#unique_30";
		} else if (helpContext.equals("SUB")) {
			helpAnchor = "#unique_36";
		} else if (helpContext.equals("APLOCK")) {
			helpAnchor = "#unique_13";
		} else if (helpContext.equals("WSUP")) {
			helpAnchor = "#unique_42";
		} else if (helpContext.equals("WSRE")) {
			helpAnchor = "#unique_43";
		} else if (helpContext.equals("WSWI")) {
			helpAnchor = "#unique_44";
		} else if (helpContext.equals("CSFBL")) {
			helpAnchor = "#unique_18";
		} else if (helpContext.equals("CSFLO")) {
			helpAnchor = "#unique_23";
		} else if (helpContext.equals("CSFKE")) {
			helpAnchor = "#unique_20";
		} else if (helpContext.equals("MM")) {
			helpAnchor = "#unique_14";
		} else if (helpContext.equals("IOT")) {
			helpAnchor = "#unique_46";
		}
		return helpAnchor;
	}

	/**
	 * The dialog is stored in the field so that onPause can dismiss it and onResume can show it
	 * again; when finish is true, pressing OK also closes the activity.
	 */
	private void showErrorDialog(int titleId, int messageId, final boolean finish) {
		dialog = new AppAlertDialog.Builder(context).setMessage(messageId)
				.setTitle(titleId)
				.setPositiveButton(android.R.string.ok,
						1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (true == finish) {
									finish();
								}
							}
						}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void loadHelpUrl(String url) {
		// The header map stays empty unless a provisioning id was set in onCreate.
		Map<String, String> additionalHeaders = new HashMap<String, String>();
		if (provisioningId != null) {

			additionalHeaders.put("pid", provisioningId);
		}
		LogFacade.debug("OnlineHelp", "loading url :" + url);
		webView.loadUrl(url, additionalHeaders);
	}

	/**
	 * A missing URL shows a closing error dialog and no network shows the no-connection dialog; in
	 * both cases nothing is loaded.
	 */
	private void loadHelpPage() {
		if (null == helpUrl) {
			showErrorDialog(ResourceIds.string.help_error_title,
					ResourceIds.string.help_error_no_config, true);
			return;
		} else if (false == isNetworkAvailable()) {
			showNoConnectionDialog();
			return;
		} else {
			// set the locale in dynamic portion and send it to server as part
			// of the URL
			helpUrl = StringUtils.formatTemplate(helpUrl, new String[] { Locale
					.getDefault().toString().replace('_', '-') });
			if (LogFacade.isLoggable("OnlineHelp", 3)) {
				LogFacade.debug("OnlineHelp", "mHelpUrl: " + helpUrl);
			}
			initWebView();
		}
	}

	private void initWebView() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (null != progressDialog) {
					// Any exception from dismissing the dialog is ignored, so the page handling
					// below still runs.
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception ex) {
					}
				}
				/* accept only the page that was last requested */
				if(pendingUrl == null
						|| (url.contentEquals(pendingUrl))) {
					pendingUrl = null;

					/*
					 * Load the target anchor only after the page finishes
					 * loading and if it's not already loaded
					 */
					if ((null != anchor) && (null != webView)
							&& (false == pageLoaded)) {
						webView.loadUrl(url + anchor);
					}

					pageLoaded = true;
				}

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				try {
					// Only one progress dialog is kept at a time. It is indeterminate and
					// cancelable, and cancelling it stops the load and finishes the activity.
					if (null == progressDialog || !progressDialog.isShowing()) {
						progressDialog = ProgressDialog.show(
								OldOnlineHelp.this,
								"",
								getString(ResourceIds.string.help_wait),
								true,
								true,
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										if (null != webView) {
											webView.stopLoading();
											// Clearing webView makes the anchor step and onPause
											// skip it; onRestart looks the view up again.
											webView = null;
										}
										finish();
									}
								});
						progressDialog.setCanceledOnTouchOutside(false);
					}
				} catch (Exception ex) {
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Every load error gets the same message; finish is false, so the activity stays
				// open behind the dialog.
				if (null != progressDialog) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				/*
				 * TODO: Right now we have only one error case for handling all
				 * error scenarios. We must handle network, server, authorization
				 * errors with appropriate messages.
				 */
				showErrorDialog(ResourceIds.string.help_error_title,
						ResourceIds.string.help_error_text, false);
			}

			/**
			 * Remember the URL being navigated to, so that onPageFinished
			 * accepts only that page.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning the default result lets the WebView load the URL itself; the override
				// only records it.
				pendingUrl = url;
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// For now we will load the url directly without checking if mHelpUrl
		// is valid and properly formatted. Network failure is handled while
		// loading the url
		try {
			LogFacade.debug("OnlineHelp",
					"loading url in initWebview:" + helpUrl);
			loadHelpUrl(helpUrl);
		} catch (Exception e) {
			LogFacade.verbose("OnlineHelp", "initWebview()",
					e);
		}
	}

	/**
	 * onCreate below does not call super itself, so this call is where BaseActivity's onCreate
	 * runs. context must be set here before fetchHelpUrl and readAttributes use it, and
	 * reloadOnResume is reset so that the first resume loads the page.
	 */
	protected void initViews(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get help context parameter from intent
		final Bundle extras = getIntent().getExtras();

		if (extras != null) {
			helpContext = extras.getString("HELP_CONTEXT");
		}
		context = this;
		// Set the layout
		setContentView(ResourceIds.layout.help_view);
		webView = (WebView) findViewById(ResourceIds.id.helpWebView);
		configureWebView();
		reloadOnResume = true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	void configureWebView() {
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * The tutorial flag is read from the root attribute set. When a help context exists,
	 * helpAttributes is switched to the framework set, and onNewIntent later reads anchors from
	 * that same object.
	 */
	protected void readAttributes() {
		attributeManager = new AttributesManagerDelegate(context);
		helpAttributes = attributeManager.getAttributes("com.intel.android.attributes");
		this.supportTutorial = helpAttributes.getBoolean("SupportTutorial", false);
		
		if (null != helpContext) {
			helpAttributes = attributeManager.getAttributes("com.intel.android.attributes/framework");
			anchor = helpAttributes.getString(
					"HelpAnchor_" + helpContext,
					getHelpAnchor(helpContext));
			LogFacade.debug("OnlineHelp",
					"loading url anchor name readAttributes:" + anchor);
		}
	}

	/**
	 * Must run after initViews, which sets the context used here and by readAttributes.
	 */
	protected void fetchHelpUrl() {
		helpUrl = ConfigManager.getInstance(context)
				.getOnlineHelpFile();
		if (LogFacade.isLoggable("OnlineHelp", 3)) {
			LogFacade.debug("OnlineHelp",
					"Get help URL from ConfigManager: " + helpUrl);
		}
		
		readAttributes();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// No active network, or one that is not available, counts as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initViews(savedInstanceState);
		// Either flag is enough to attach the provisioning id header to help requests.
		boolean isConfigDone = StateManager
				.getInstance(context).isDummyAccount()
				|| ConfigManager.getInstance(context).isMssb();
		if (isConfigDone) {
			provisioningId = ProductProperties.getString(context, "provisioning_id");
		}
		fetchHelpUrl();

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
		helpAttributes = null;
		attributeManager = null;
	}

	/**
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		// With no extras the help context is cleared, so no anchor is added for this intent.
		final Bundle extras = newIntent.getExtras();

		if (extras != null) {
			helpContext = extras.getString("HELP_CONTEXT");
		} else {
			helpContext = null;
		}

		// The anchor is appended straight to helpUrl, and the URL is loaded here rather than
		// through loadHelpPage, so no network check or locale formatting happens on this path. For
		// example, context "WS" with no attribute override appends "#unique_39".
		if (null != helpContext) {
			anchor = helpAttributes.getString(
					"HelpAnchor_" + helpContext,
					getHelpAnchor(helpContext));
			LogFacade.debug("OnlineHelp",
					"loading url anchor name onNewIntent:" + anchor);
			if (null != anchor && anchor.length() > 0) {
				helpUrl = helpUrl + anchor;
			}
		}

		try {
			LogFacade.debug("OnlineHelp",
					"loading url in onNewIntent:" + helpUrl);
			loadHelpUrl(helpUrl);
		} catch (Exception e) {
			LogFacade.verbose("OnlineHelp", "onNewIntent()",
					e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A progress dialog still present means a load was cut off, so the next resume reloads;
		// otherwise the resume re-shows any pending dialog instead.
		if (null != progressDialog) {
			progressDialog.dismiss();
			reloadOnResume = true;
		} else {
			reloadOnResume = false;
		}

		if (null != dialog) {
			dialog.dismiss();
		}

		if (null != webView) {
			webView.stopLoading();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// webView may have been cleared by the progress dialog's cancel listener, and helpUrl by
		// onDestroy, so both are restored before onResume uses them.
		if (null == webView) {
			webView = (WebView) findViewById(ResourceIds.id.helpWebView);
			configureWebView();
		}
		if (null == helpUrl) {
			fetchHelpUrl();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (true == reloadOnResume) {
			loadHelpPage();
		} else if (null != dialog) {
			dialog.show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Show error when there is no connection and close button to exit from the
	 * console
	 */
	protected boolean showNoConnectionDialog() {
		AppAlertDialog.Builder alertDialogBuilder = new AppAlertDialog.Builder(
				OldOnlineHelp.this);
		makeNoConnectionAlertDialog(alertDialogBuilder);
		dialog = alertDialogBuilder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface alertDialog) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
		return true;
	}

	/**
	 * Prepare alert dialog with layout, title close button and onClickListener
	 * 
	 * @param alertDialogBuilder
	 *            - Alert dialog Builder
	 */
	private void makeNoConnectionAlertDialog(AppAlertDialog.Builder alertDialogBuilder) {
		alertDialogBuilder.setTitle(ResourceIds.string.help_no_connection);

		alertDialogBuilder.setNegativeButton(ResourceIds.string.btn_close,
				1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface alertDialog, int arg1) {
						dialog.dismiss();
						finish();
					}
				});
		
		  LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

          View noConnection = inflater.inflate(ResourceIds.layout.no_connection, null);
          if (null != noConnection) {
          	alertDialogBuilder.setView(noConnection);
          }
          TextView noConnectionText = (TextView)noConnection.findViewById(ResourceIds.id.NoConnectionText);
          if ((true == this.supportTutorial) && ConfigManager.getInstance(context).isTutorialOptionShown()) {
        	  
        	  String noConnectionMsg = context.getResources().getString(ResourceIds.string.help_no_connection_msg_with_tutorial);
        	  
        	  String tutorialLink = getString(ResourceIds.string.help_no_connection_msg_tutorial_link);
        	  
        	  String text =  StringUtils.formatTemplate(noConnectionMsg, new String[] {tutorialLink});
          
        	  // SPANNABLE buffer type is needed so getText below can be cast to Spannable and
        	  // given a click span.
        	  noConnectionText.setText(text, TextView.BufferType.SPANNABLE);
	          
        	  noConnectionText.setMovementMethod(LinkMovementMethod.getInstance());
	          Spannable mySpannable = (Spannable)noConnectionText.getText();
	          ClickableSpan myClickableSpan = new ClickableSpan() {
	        	     @Override
	        	     public void onClick(View widget) {
	        	    	// Dismisses the dialog, opens the tutorial with TUTORIAL_CONTEXT set to
	        	    	// "TUTORIAL" and closes this help screen.
	        	    	dialog.dismiss();
           	    	startActivity(QuaveVexIntents.SHOW_TUTORIAL
									.createIntent(OldOnlineHelp.this)
									.putExtra(
											"TUTORIAL_CONTEXT",
											"TUTORIAL"));
           	    	finish();
	        	    }
	        	 };
	        	 // The span covers the first occurrence of the link text in the formatted message;
	        	 // for example, in "Offline. Open tutorial" with link "tutorial", the span runs
	        	 // from 14 to 22.
	        	 int startIndex =  text.indexOf(tutorialLink);
	        	 int endIndex   = startIndex + tutorialLink.length();
	        	 mySpannable.setSpan(myClickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
          } else {
        	  noConnectionText.setText(ResourceIds.string.help_no_connection_msg_without_tutorial);
          }
	}

}
