/*
 * Activity that shows an intercepted page in its own WebView. onNewIntent unwraps the real address
 * from intent data that carries the session scheme and loads it. UrlInterceptClient looks up each
 * link the page follows, keeping navigation inside the viewer while a redirect-flagged link stays
 * on the same host, and otherwise sending the URL to the session's browser and closing. The Back
 * key and the Cancel menu item end viewing through the session, and pause and resume are forwarded
 * to the WebView and the cookie sync manager.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.intel.android.logging.LogFacade;
import com.zenrivio.android.salive.SDKException;
import com.zenrivio.android.salive.SDKQueryResponse;
import com.zenrivio.android.salive.UrlLookup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SiteAdvisorViewer extends Activity {
	
	private WebView webView;
	private SiteAdvisorSession session;
	private String currentUrl;
	/**
	 * Host of the loaded page; shouldOverrideUrlLoading keeps a flagged link inside the viewer
	 * when the link's host contains this value.
	 */
	private String host;
	/**
	 * Set before each loadUrl so the first finished page clears the WebView's back stack, leaving
	 * that page as its only entry.
	 */
	private boolean clearHistoryPending;

	private final class UrlInterceptClient extends WebViewClient {
        
        
        @Override
        public void onPageFinished(WebView view, String url){
            if (clearHistoryPending) {
                webView.clearHistory();
                clearHistoryPending = false;
            }
        }
        
        /**
         * Every path returns false, so the WebView goes on loading the URL itself. Example: with
         * host "a.com", a flagged link to "x.a.com" stays in the viewer, while a link to "b.com"
         * launches the browser and closes the activity.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Uri uri = Uri.parse(url);

        	SDKQueryResponse result = null;
			try {
				result = UrlLookup.lookup(url);
			    // A null lookup result is only logged, and the link loads inside the viewer.
			    if (result == null) {
			        if (LogFacade.isLoggable("SiteAdvisorViewer", 3)){
			            com.zenrivio.android.browser.BrowserLog.debug( "SiteAdvisor viewer, invalid response recieved for url: " + url );
			        }
			    } else {
        			if (result.redirectUrl != null && result.redirectUrl.length() != 0) {
        			    // still on the blocked host, keep loading inside the viewer
        			    String newUri = uri.getHost();
        			    if (newUri != null && newUri.contains(host)) {
        			        return false;
        			    }
        			}
        			try {
        			    com.zenrivio.android.browser.BrowserLauncher.launch(com.zenrivio.android.core.AppCore.getInstance().environment.context, url, session.getBrowserComponent());
        			} catch (Exception e) {
        			    com.zenrivio.android.browser.BrowserLog.error("Viewer unable to process browser intent while redirecting back to standard browser", e);
        			}
        			finish();
			    }

			} catch (SDKException e) {
				if (LogFacade.isLoggable("SiteAdvisorViewer", 6)) {
	                com.zenrivio.android.browser.BrowserLog.error("WebView initiated lookup single lookup failed for url: " + url, e);
	            }
			}
        	
            return false;
        }
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean retValue = true;
		// Only the key-down of Back is handled here and consumed with true; every other event,
		// including Back key-up, goes to super.
		if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
			// Back walks the WebView's history first; with nothing left, it ends viewing and
			// closes.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
			    if (session != null) {
			        session.endViewing(null, true, true);
			    }
				finish();
			}
		} else {
			retValue = super.dispatchKeyEvent(event);
		}
		return retValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate reuses onNewIntent, so the first launch and later intents set up the view the
		// same way.
		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.add(Menu.NONE, 2, Menu.NONE, android.R.string.cancel);
		if (item != null) {
			item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public void onNewIntent(Intent intent) {
        session = SiteAdvisorSession.getInstance();
        // Without a session there is no scheme to check, so the activity closes.
        if (session == null) {
        	finish();
        	return;
        }
        
        if (intent == null) {
            return;
        }
        
        Uri uri = intent.getData();
        if (uri == null) {
            finish();
            return;
        }

        String CONTENT_URI_PREFIX = session.getScheme() + ":";
        
        currentUrl = intent.getData().toString();
        // Data that does not start with the scheme and a colon leaves the activity as it is, with
        // no new page loaded.
        if (currentUrl == null || !currentUrl.startsWith(CONTENT_URI_PREFIX)) {
            return;
        }

        try {
            uri = Uri.parse(URLDecoder.decode(currentUrl, "UTF-8").substring(CONTENT_URI_PREFIX.length()));
        } catch (UnsupportedEncodingException e) {
            LogFacade.verbose("SiteAdvisorViewer", "", e);
            finish();
        }
        
        if (uri == null) {
        	return;
        }

        currentUrl = uri.toString();
        host = uri.getHost();
        FrameLayout layout = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new UrlInterceptClient());

        layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        
        clearHistoryPending = true;
        webView.loadUrl(currentUrl);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Id 2 is the Cancel item added in onCreateOptionsMenu; it ends viewing the same way Back
		// does when the history is empty.
		case 2: // Cancel
		    session.endViewing(null, true, true);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /** Pause viewing */
    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // WebView.onPause is public from API 11; older levels reach it by reflection, and a
            // failure is only logged.
            if(Build.VERSION.SDK_INT >= 11){
                webView.onPause();
            }else{
                try {
                    com.zenrivio.utils.ReflectionUtils.invoke(webView, "onPause", null);
                } catch (Exception e) {
                    LogFacade.info("SiteAdvisorViewer", "onPause()", e);
                }
            }
            
            try {
                CookieSyncManager cm = CookieSyncManager.getInstance();
                if (cm != null) {
                    // Cookie syncing stops while the activity is paused; onResume starts it again.
                    cm.stopSync();
                }
            } catch (Exception e) {
                com.zenrivio.android.browser.BrowserLog.error("Failed to pause WebView", e);
            }
        }
    }

    /** Resume viewing */
    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Mirrors onPause: the direct call from API 11, reflection below it.
            if(Build.VERSION.SDK_INT >= 11){
                webView.onResume();
            }else{
                try{
                    com.zenrivio.utils.ReflectionUtils.invoke(webView, "onResume", null);
                } catch (Exception e) {
                    LogFacade.info("SiteAdvisorViewer", "onResume()", e);
                }
            }
            
            try {
                CookieSyncManager cm = CookieSyncManager.getInstance();
                if (cm != null) {
                    cm.startSync();
                }
            } catch (Exception e) {
                com.zenrivio.android.browser.BrowserLog.error("Failed to resume WebWiew", e);
            }
        }
    }
	
}
