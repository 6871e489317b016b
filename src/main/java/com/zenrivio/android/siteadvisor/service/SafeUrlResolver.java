/*
 * Resolves a URL in the background and, when the lookup reply allows it, records the resolved
 * address as the session's last safe URL. resolveUrl builds a one-thread pool on first use and
 * discards any queued tasks before adding a new ResolveTask, so only the newest request waits
 * behind the one that is running.
 */
package com.zenrivio.android.siteadvisor.service;

import com.intel.android.logging.LogFacade;
import com.zenrivio.android.salive.SDKQueryResponse;
import com.zenrivio.android.salive.UrlLookup;
import com.zenrivio.android.salive.UrlResolver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SafeUrlResolver {

    private static ThreadPoolExecutor executor = null;
    
    /** 
     * Queues a task to resolve the given URL and store it as last known safe URL when it is safe.
     * Pending tasks are dropped.
     * @param suspectUrl The non-safe url.
     */
    public static synchronized void resolveUrl(String suspectUrl) {
        if (executor == null) {
            // One thread and a queue of 10; because the queue is cleared before every execute, it
            // holds at most one task through this method.
            executor = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10, false)); 
        }
        executor.getQueue().clear();
        executor.execute(new ResolveTask(suspectUrl));
    }
    
    private static class ResolveTask implements Runnable {

        private String url;
        
        private ResolveTask(String url) {
            this.url = url;
        }
        
        @Override
        public void run() {
            UrlResolver request = new UrlResolver(url, true, true);
            try {
                request.run();
                // An unresolved URL ends the task without a lookup or any log.
                if (!request.isResolved()) {
                    return;
                }
                SDKQueryResponse result = UrlLookup.lookup(request.getResolvedUrl());
                if (result == null) {
                    if (LogFacade.isLoggable("LastKnownSafeUrlWorker", 3)){
                        com.zenrivio.android.browser.BrowserLog.debug( "LastKnownSafeUrl worker, invalid response recieved for url: " + url );
                    }
                } else {
                    // Only a reply with a non-null, empty redirectUrl reaches setLastSafeUrl; a
                    // null or non-empty redirectUrl ends the task.
                    if (result.redirectUrl == null || result.redirectUrl.length() != 0) {
                        return;
                    }
                    SiteAdvisorSession.getInstance().setLastSafeUrl(request.getResolvedUrl());
                }
                
            } catch (Throwable e) {
                if (LogFacade.isLoggable("LastKnownSafeUrlWorker", 6)) {
                     com.zenrivio.android.browser.BrowserLog.error("Error attempting to resolve: " + url, e); 
                }
            } 
        }
    }
}
