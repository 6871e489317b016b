/*
 * Shortens a URL in the background and texts the result to one recipient. The constructor stores
 * the long URL, the recipient and a message template. On a worker thread, doInBackground calls
 * shortenUrl, which asks a web shortening service for a short link and falls back to the long URL
 * on error. onPostExecute then passes that string to sendShortUrl on the main thread, which fills
 * the template, sends the SMS and stores the send time. The application context sits in a static
 * field shared by all instances, so each new task replaces it.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.intel.android.logging.LogFacade;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.sms.SmsSender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class UrlShortenerTask extends AsyncTask {
    private static Context appContext = null;
    private String longUrl = null;
    private String recipient = "";
    private String messageTemplate = "";

    public UrlShortenerTask(Context context, String longUrl, String recipient, String messageTemplate) {
        LogFacade.debug("testurl", "testurl call ----- in const------------ ");
        // Keeping the application context rather than the caller's avoids holding an Activity;
        // every constructor call overwrites the shared static field.
        appContext = context.getApplicationContext();
        this.longUrl = longUrl;
        this.recipient = recipient;
        this.messageTemplate = messageTemplate;
    }

    /**
     * Asks the shortening service for a short form of the long URL; falls back to the long URL on failure.
     */
    protected String shortenUrl(String... params) {
        // Starting from the long URL means any path that does not finish a successful read returns
        // it unchanged.
        String shortenUrlFeed = this.longUrl;

        URL url;
        BufferedReader urlReader;

        // A null long URL skips the network and returns null, which onPostExecute then passes to
        // sendShortUrl as the result.
        if (this.longUrl == null) {
            if (LogFacade.isLoggable("UrlShortnerTaskUtil", 3))
                LogFacade.debug("testurl", "testurl call ----- in null------------ " + this.longUrl);
            return this.longUrl;
        } else {
            try {
                if (LogFacade.isLoggable("UrlShortnerTaskUtil", 3))
                    LogFacade.debug("UrlShortnerTaskUtil", "----begin" + this.longUrl);
                // The long URL is percent-encoded as UTF-8 before it replaces {0}, so characters
                // such as & or ? inside it do not break the query string.
                url = new URL(StringUtils.formatTemplate("https://mcaf.ee/api/shorten?input_url={0}&format=text", new String[] { URLEncoder.encode(this.longUrl, "UTF-8") }));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
                // The request is sent when getInputStream is called; an HTTP error status makes it
                // throw IOException, which lands in the fallback below.
                urlReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String inputString;
                while ((inputString = urlReader.readLine()) != null) {
                    // Every line, the last included, gets a trailing newline, so a one-line reply
                    // "x" becomes "x\n" inside the message.
                    builder.append(inputString + '\n');
                }
                connection.disconnect();
                shortenUrlFeed = builder.toString();
                if (LogFacade.isLoggable("UrlShortnerTaskUtil", 3))
                    LogFacade.debug("UrlShortnerTaskUtil", "----tracer" + shortenUrlFeed);
                return shortenUrlFeed;
            } catch (MalformedURLException exception) {
                LogFacade.warn("UrlShortnerTaskUtil", "Exception", exception);
                shortenUrlFeed = this.longUrl;
            } catch (IOException exception) {
                LogFacade.warn("UrlShortnerTaskUtil", "Exception", exception);
                shortenUrlFeed = this.longUrl;
            }
        }

        return shortenUrlFeed;
    }

    /**
     * Sends the message built from the template and the shortened URL, then records the send time.
     */
    protected void sendShortUrl(String result) {
        LogFacade.debug("UrlShortnerTaskUtil", "-- on postexecute");
        if (LogFacade.isLoggable("UrlShortnerTaskUtil", 3)) {
            LogFacade.debug("UrlShortnerTaskUtil", "Shortened URL feed:" + result);
            LogFacade.debug("UrlShortnerTaskUtil", "Long URL:" + this.longUrl);
        }
        // The shortened or fallback URL fills {0} of the template before the SMS goes to the
        // stored recipient.
        SmsSender.sendSmsToAddress(StringUtils.formatTemplate(messageTemplate, new String[] { result }), this.recipient, appContext, false);
        AppConfigStore.initBuddyUri(appContext).setTrackLocationLastTime(System.currentTimeMillis());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The arguments given to execute are cast to String[] here, but shortenUrl reads only the
        // longUrl field.
        return shortenUrl((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        sendShortUrl((String) result);
    }
}
