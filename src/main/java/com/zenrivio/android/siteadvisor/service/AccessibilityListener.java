/*
 * Watches Chrome's accessibility events for text changes in its URL bar, decides when the user has
 * committed an address, and passes each new address to the SiteAdvisorSession. Each event is
 * wrapped in an EventProcessor and run at once. processEvent filters by API level, package and
 * event type, extractUrl and searchUrl pull the URL bar text, and handleNode decides whether to
 * hold, drop or report it. Two static fields, pendingUrl and lastUrl, carry state from one event
 * to the next across processor instances, and reports go through a single-thread executor.
 */
package com.zenrivio.android.siteadvisor.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.intel.android.logging.LogFacade;
import com.zenrivio.monitor.MMSAccessibilityService;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessibilityListener implements MMSAccessibilityService.EventListener {
	private static final String LOG_TAG = "SAAccessibilityEventListener";
    /**
     * One worker thread is shared by every processor, so onUrlEntered calls queue behind each
     * other and run in the order handleNode submitted them.
     */
    private static final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
//这里获取accessibility event
	@Override
	@TargetApi(14)
    public void onEvent2(AccessibilityEvent event) {
        // The processor runs synchronously on the thread that delivered the event; only the final
        // session call is moved onto workerExecutor.
        EventProcessor.forEvent(event).run();
    }


    @Override
    public void onServiceStatusChanged(boolean isConnected) {
        // do nothing
    }

    /**
     * A new instance is made per event, but pendingUrl and lastUrl are static, so the decision for
     * one event depends on the events that came before it.
     */
    private static class EventProcessor implements Runnable {
        /**
         * URL text seen on a node whose actions did not include ACTION_FOCUS; it is reported and
         * cleared by the next handled event whose node lists ACTION_FOCUS or yields no URL.
         */
        private static String pendingUrl = null;
        /**
         * Last URL passed to the session; isNewUrl compares against it to suppress repeats, and
         * clearLastUrl resets it.
         */
        private static String lastUrl = null;
        private AccessibilityEvent event;

        private EventProcessor(AccessibilityEvent event) {
            this.event = event;
        }

        public static EventProcessor forEvent(AccessibilityEvent event) {
            return new EventProcessor(event);
        }

        @TargetApi(14)
        private void processEvent() {
            if (event != null) {
                // getViewIdResourceName and findAccessibilityNodeInfosByViewId, used by extractUrl
                // and searchUrl, need API 18, so older devices skip every event.
                if (Build.VERSION.SDK_INT >= 18) {// API 18 is Android 4.3
                    CharSequence pkgName = event.getPackageName();
                    if (pkgName != null
                            && "com.android.chrome".equalsIgnoreCase(pkgName
                                    .toString())) {
                        LogFacade.debug(LOG_TAG, event.toString());
                        // The two types are tested as bits of the event type, so an event carrying
                        // either a text-selection change or a text change triggers the URL check.
                        if ((event.getEventType() & AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) != 0
                                || (event.getEventType() & AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) != 0) {
                            AccessibilityNodeInfo source = null;
                            try {
                                source = event.getSource();
                                if (source != null) {
                                    // A node with no text carries no URL, so it is dropped before
                                    // any lookup; the finally block still recycles the source.
                                    if (TextUtils.isEmpty(source.getText())) {
                                        return;
                                    }
                                    if (LogFacade.isLoggable(LOG_TAG, 3)) {
                                        LogFacade.debug(LOG_TAG, "source = "	+ source.toString());
                                    }

                                    long startTime = SystemClock.elapsedRealtime();
                                    handleNode(source);
                                    if (LogFacade.isLoggable(LOG_TAG, 3)) {
                                        LogFacade.debug(LOG_TAG,
                                                "Process event used time = "
                                                        + (SystemClock.elapsedRealtime()- startTime));
                                    }

                                }
                            } catch (Exception e) {
                                LogFacade.verbose(LOG_TAG, "", e);
                            } finally {
                                if (source != null) {
                                    // The node from getSource is recycled on every path, including
                                    // the early return and any exception.
                                    source.recycle();
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Example: with pendingUrl and lastUrl both null, an event whose node yields "a.com" and
         * lists ACTION_FOCUS takes the else branch; pendingUrl is invalid so it becomes "a.com",
         * is copied and cleared, passes isValidUrl and isNewUrl, and is posted to the session,
         * while the same text on the next event is logged as a duplicate.
         */
        @TargetApi(14)
        private void handleNode(AccessibilityNodeInfo source) {
            String url = extractUrl(source);

            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                LogFacade.debug(LOG_TAG, "ACTION_FOCUS = "
                        + Boolean.toString((source.getActions() & AccessibilityNodeInfo.ACTION_FOCUS) != 0));
                LogFacade.debug(LOG_TAG, "ACTION_CLICK = "
                        + Boolean.toString((source.getActions() & AccessibilityNodeInfo.ACTION_CLICK) != 0));
                LogFacade.debug(LOG_TAG, "ACTION_CLEAR_FOCUS = "
                                + Boolean.toString((source.getActions() & AccessibilityNodeInfo.ACTION_CLEAR_FOCUS) != 0));
            }

            // If current url focus is not gained, we use it as temp URL.
            boolean isUrlCurrentlyFocused = (source.getActions() & AccessibilityNodeInfo.ACTION_FOCUS) != 0;
            // Without ACTION_FOCUS the text is only remembered; nothing is reported until a later
            // event reaches the else branch.
            if (!TextUtils.isEmpty(url) && !isUrlCurrentlyFocused ) {
                pendingUrl = url;
                if (LogFacade.isLoggable(LOG_TAG, 3)) {
                    LogFacade.debug(LOG_TAG, "****** no ACTION_FOCUS sTmpUrl = "
                            + pendingUrl);
                }
            } else {
                // A valid pending URL wins over the current text, so the address captured earlier
                // is reported even if the bar now shows something else; a null or invalid one is
                // replaced by the current text.
                if (!isValidUrl(pendingUrl)) {
                    pendingUrl = url;
                }

                final String finalUrl = new String(pendingUrl);
                // Clearing here means a pending URL is reported at most once.
                pendingUrl = null;
                
                if (LogFacade.isLoggable(LOG_TAG, 3)) {
                    LogFacade.debug(LOG_TAG, "finalizedUrl = " + finalUrl);
                }

                // Empty text, text with a space or text with the rating-service prefix fails here,
                // which drops partly typed input and search terms.
                if (isValidUrl(finalUrl)) {
                    // isNewUrl also records finalUrl as lastUrl, so the check and the update
                    // happen in one step.
                    if (isNewUrl(finalUrl)) {
                        // process the event
                        try {
                            workerExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // When getInstance returns null the URL is dropped on the
                                    // worker thread without any log.
                                    SiteAdvisorSession session = SiteAdvisorSession.getInstance();
                                    if (session != null) {
                                        session.onUrlEntered(finalUrl, com.zenrivio.android.browser.BrowserInfo.CHROME.component);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            LogFacade.verbose(LOG_TAG, "sEventProcLoop.execute ",
                                    e);
                        }
                    } else {// dup
                        if (LogFacade.isLoggable(LOG_TAG, 3)) {
                            LogFacade.debug(LOG_TAG, "Duplicated URL = " + url);
                        }
                    }
                } else {
                    if (LogFacade.isLoggable(LOG_TAG, 3)) {
                        LogFacade.debug(LOG_TAG,
                                "Ignored invalid URL or user hasn't completed input: "
                                        + source.getText());
                    }
                    // When the bar shows the rating-service address, lastUrl is cleared so that
                    // the next valid URL counts as new, even if it equals the one reported before.
                    if (isSaLiveUrl(url)) {
                        clearLastUrl();
                    }
                }
            }
        }

       

        /**
         * Returns true only for a non-null URL different from lastUrl, and then stores it as
         * lastUrl; null returns false and leaves lastUrl unchanged.
         */
        private static boolean isNewUrl(String newUrl) {
            boolean result = false;
            if (newUrl != null && !newUrl.equals(lastUrl)) {
                lastUrl = newUrl;
                result = true;
            }
            return result;
        }

        /**
         * A node with a view id yields its own text only when that id is Chrome's url_bar, and
         * null otherwise; a node without an id has its parent searched for a url_bar node instead.
         * Returns null when neither route finds text.
         */
        @TargetApi(18)
        private String extractUrl(AccessibilityNodeInfo source) {
            String url = null;
            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                LogFacade.debug(LOG_TAG, "actions = " + source.getActions());
            }

            String viewIdResName = source.getViewIdResourceName();
            if (TextUtils.isEmpty(viewIdResName)) {
                // use traversal alternative
                AccessibilityNodeInfo parent = null;
                try {
                    parent = source.getParent();
                    url = searchUrl(parent);
                } catch (Exception e) {
                    LogFacade.verbose(LOG_TAG, "getUrlFromSource ", e);
                } finally {
                    if (parent != null) {
                        // The parent from getParent is a separate node that needs its own recycle,
                        // even when searchUrl throws.
                        parent.recycle();
                    }
                }
            } else {
                if ("com.android.chrome:id/url_bar"
                        .equalsIgnoreCase(viewIdResName)) {
                    CharSequence sourceText = source.getText();
                    if (LogFacade.isLoggable(LOG_TAG, 3)) {
                        LogFacade.debug(LOG_TAG,
                                "viewIdResName is valid, url = " + sourceText);
                    }
                    if (sourceText != null) {
                        url = sourceText.toString();
                    }
                }
            }
            return url;
        }

        private static void clearLastUrl() {
            lastUrl = null;
        }

        private boolean isSaLiveUrl(CharSequence url) {
            // Plain prefix test on the text; null gives false.
            return url == null ? false : url.toString().startsWith("www.rating-service.example");
        }

        // searches the node's children for Chrome's URL bar
        @TargetApi(18)
        private String searchUrl(AccessibilityNodeInfo rootNode) {
            String url = null;
            if (rootNode != null) {
                List<AccessibilityNodeInfo> list = rootNode
                        .findAccessibilityNodeInfosByViewId("com.android.chrome:id/url_bar");
                // Only the first node that passes isUrlBar contributes text, since the url == null
                // guard skips the rest, but every node in the list is still recycled in the
                // finally block.
                for (AccessibilityNodeInfo target : list) {
                    try {
                        if (isUrlBar(target) && url == null) {
                            CharSequence sourceText = target.getText();
                            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                                LogFacade.debug(LOG_TAG, "searchUrl, url = "
                                        + sourceText);
                            }
                            if (sourceText != null) {
                                url = sourceText.toString();
                            }
                        }
                    } catch (Exception e) {
                        LogFacade.verbose(LOG_TAG, "searchUrl ", e);
                    } finally {
                        if (target != null) {
                            target.recycle();
                        }
                    }
                }
            }

            return url;
        }

        @TargetApi(18)
        private boolean isUrlBar(AccessibilityNodeInfo info) {
            return info != null ? "com.android.chrome:id/url_bar"
                    .equalsIgnoreCase(info.getViewIdResourceName()) : false;
        }

        public boolean isValidUrl(CharSequence url) {
            // Example: "news today" is rejected for its space, "" for being empty, and "a.com" is
            // accepted.
            return (!TextUtils.isEmpty(url) && !url.toString().contains(" ") && !isSaLiveUrl(url));
        }

        @Override
        public void run() {
            processEvent();
        }
    }
}
