/*
 * Sends HTTP requests over raw plain or TLS sockets, retrying up to a caller-given attempt count,
 * and parses the status line, headers and body straight from the socket stream. Each call to send
 * throttles if a per-second limit is set, opens and connects a socket (with hostname verification
 * for TLS), writes the request bytes, checks the reply prefix, then reads it via readResponse,
 * readHeaders and readBody. The TLS socket factory is built once in the constructor; if that
 * fails, secure requests get no socket and are retried without an exception. The throttle window
 * and the socket and request counters are the only state shared across calls.
 */
package com.zenrivio.android.salive.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.android.salive.SaliveLog;

public final class HttpConnectionHandler implements HttpConnection {

    /**
     * Matches four dot-separated decimal numbers, each from 0 to 255; the pattern must match the
     * whole string when used with matches().
     */
    public final static Pattern IPV4_PATTERN = Pattern.compile(
            "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
                    + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
                    + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
                    + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");

    private static final String LOG_TAG = "HttpConnectionHandler";
    /**
     * Protocol names tried in this order by createSslContext; the first one SSLContext accepts is
     * used.
     */
    private static final String[] SSL_PROTOCOLS = new String[] { "TLS", "TLSv1", "SSLv3", "SSL" };

    /**
     * Counts sockets that have connected (and, for TLS, passed hostname verification); send's
     * finally block decrements it for every such socket.
     */
    private final AtomicInteger openSockets = new AtomicInteger(0);
    /**
     * Incremented once per send call, not once per attempt.
     */
    private final AtomicInteger requestCount = new AtomicInteger(0);

    /**
     * Set only when initSocketFactory succeeds; it is used only when sslSupported is true.
     */
    private SocketFactory socketFactory;

    /**
     * Time of the last request let through by throttle; with requestsInWindow it is read and
     * written only inside the synchronized throttle method.
     */
    private long lastRequestTime = 0;
    private int requestsInWindow = 0;

    /**
     * False when building the TLS context failed, in which case openSocket returns null for every
     * secure request.
     */
    private final boolean sslSupported;
    private final int maxRequestsPerSecond;
    private final ExecutorService executor;

    /**
     * A limit of zero or less turns throttling off; no executor is set, so sendAsync throws.
     */
    public HttpConnectionHandler(int maxRequestsPerSecond) {
        this(null, null, maxRequestsPerSecond, null);
    }

    public HttpConnectionHandler(int maxRequestsPerSecond, ExecutorService executor) {
        this(null, null, maxRequestsPerSecond, executor);
    }

    /**
     * A null certBytes builds the TLS context with no client key; any failure here is logged and
     * leaves TLS off instead of failing construction.
     */
    public HttpConnectionHandler(byte[] certBytes, String certPassword, int maxRequestsPerSecond, ExecutorService executor) {
        boolean success;
        try {
            initSocketFactory(certBytes, certPassword);
            success = true;
        } catch (Exception ex) {
            SaliveLog.error("SSL CONNECTION NOT SUPPORTED!", ex);
            success = false;
        }
        sslSupported = success;
        this.maxRequestsPerSecond = maxRequestsPerSecond;
        this.executor = executor;
    }

    /**
     * Returns the response of the first valid attempt; when maxAttempts is zero or less the loop
     * never runs and null is returned.
     */
    @Override
    public HttpResponse2 send(HttpRequest request, ConnectionParams connectionParams) {
        HttpResponse2 httpResponse = null;
        Socket socket = null;
        OutputStream ostream = null;
        BufferedInputStream inStream = null;
        boolean validResponse = false;
        boolean valudHttpResponse = false;
        // Attempts are counted from 1, so maxAttempts is the total number of tries, not the number
        // of retries.
        int maxAttempts = connectionParams.getMaxAttempts();

        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            SaliveLog.debug("Attempting to connect to: " + request.getUrl());
        }

        // Counted before any attempt, so requests that fail every attempt are counted too.
        requestCount.incrementAndGet();

        Exception exception = null;
        // Each attempt opens a fresh socket; nothing is reused between attempts.
        for (int attemptNumber = 1; attemptNumber <= maxAttempts; attemptNumber++) {
            if (validResponse) {
                break;
            }

            exception = null;
            try {
                // Throttling happens before each attempt, so retries also count against the
                // per-second limit.
                if (maxRequestsPerSecond > 0) {
                    throttle();
                }

                long startTime = System.currentTimeMillis();
                socket = openSocket(connectionParams);

                // A null socket means TLS was required but is off; the continue runs the finally
                // block and then skips the validity check, so this case never throws, even on the
                // last attempt.
                if (socket == null) {
                    validResponse = false;

                    if (LogFacade.isLoggable(LOG_TAG, Log.ERROR)) {
                        SaliveLog.error("Connect to: " + request.getUrl() + " failed socket is null");
                    }
                    continue;
                }

                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    SaliveLog.debug("Connect to: " + request.getUrl() + " successful, took " + (System.currentTimeMillis() - startTime) + " ms");
                }

                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    SaliveLog.debug("Start data send to: " + request.getUrl() + " request:" + request.getRequestString());
                }
                startTime = System.currentTimeMillis();

                // Request bytes are written in one buffered write and flushed so the whole request
                // is on the wire before reading starts.
                ostream = new BufferedOutputStream(socket.getOutputStream(), 8192);
                ostream.write(request.getRequestBytes());
                ostream.flush();

                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    SaliveLog.debug("Sent data to: " + request.getUrl() + ", took " + (System.currentTimeMillis() - startTime) + " ms");
                }

                //read response
                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    SaliveLog.debug("Start response read from: " + request.getUrl());
                }

                startTime = System.currentTimeMillis();

                // The buffer is needed because startsWithHttp marks and resets the stream to peek
                // at the reply.
                inStream = new BufferedInputStream(socket.getInputStream(), 8192);

                //process responses
                valudHttpResponse = startsWithHttp(inStream);
                // A reply that does not pass the prefix check is not parsed, and the attempt is
                // judged invalid below.
                if (valudHttpResponse) {
                    httpResponse = readResponse(request, inStream, connectionParams.getMaxBodySize());
                }

                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    SaliveLog.debug("Response recieved from " + request.getUrl() + " response body: "
                            + new String(httpResponse.getBody()) + ", took " + (System.currentTimeMillis() - startTime) + " ms");
                }

            } catch (Exception ex) {
                if (LogFacade.isLoggable(LOG_TAG, Log.ERROR)) {
                    SaliveLog.error("Error on connection attempt #" + attemptNumber + " for request: " + request, ex);
                }
                exception = ex;
            } finally {
                // Streams and socket are closed after every attempt, whether it succeeded, failed
                // or threw; each reference is nulled so the next attempt starts clean.
                if (ostream != null) {
                    try {
                        ostream.close();
                        ostream = null;
                    } catch (Exception ignored) {
                        ostream = null;
                    }
                }
                if (inStream != null) {
                    try {
                        inStream.close();
                        inStream = null;
                    } catch (Exception ignored) {
                        inStream = null;
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    } finally {
                        // Decremented even when close throws, keeping openSockets in step with the
                        // increment in openSocket.
                        openSockets.decrementAndGet();
                    }
                    socket = null;
                }
            }

            //mark response validity
            validResponse = (valudHttpResponse && exception == null && httpResponse != null);
            // An attempt is valid only if the prefix matched, no exception was caught and a
            // response object exists.
            if (validResponse) {
                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    SaliveLog.debug("Response for: " + request.getUrl() + "was valid");
                }
            } else {
                // Only the last attempt rethrows its exception unchanged; earlier exceptions are
                // logged and retried, and invalid replies without an exception never throw.
                if (attemptNumber == maxAttempts && exception != null) {
                    throw sneakyThrow(exception);
                } else if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    SaliveLog.debug("Response for: " + request.getUrl() + "was not valid");
                }
            }
        }

        // The response object comes back even when its code is -1, so callers must check the code
        // themselves.
        return httpResponse;
    }

    /**
     * Fails fast when the handler was built without an executor.
     */
    @Override
    public void sendAsync(final HttpRequest request, final ConnectionParams connectionParams, final ResponseCallback callback) {
        if (executor == null) {
            throw new UnsupportedOperationException("No thread executor specified");
        }

        // send runs on a new thread, so the caller returns at once and the callback methods run on
        // that thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse2 result = null;
                try {
                    result = send(request, connectionParams);
                } catch (Exception ex) {
                    callback.onError(ex);
                } finally {
                    // onResponse runs in every case: with the response on success, or with null
                    // after onError when send threw.
                    callback.onResponse(result);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns a connected socket with its read timeout set, null if TLS is needed but off, or
     * rethrows any connect or TLS failure unchanged.
     */
    private Socket openSocket(ConnectionParams params) {
        try {
            Socket socket;
            int port = params.getPort();
            if (params.isSecure()) {
                //need SSL connection
                if (sslSupported) {
                    // The factory's socket is unconnected, so the same connect and timeout code
                    // below serves both plain and TLS sockets.
                    socket = socketFactory.createSocket();
                } else {
                    //SSL Required but not supported
                    return null;
                }
            } else {
                socket = new Socket();
            }
            socket.setKeepAlive(params.isKeepAlive());
            // The connect timeout bounds only the TCP connect; the read timeout set next bounds
            // each later blocking read, including the handshake and response reads.
            socket.connect(new InetSocketAddress(params.getHost(), port), params.getConnectTimeout());
            socket.setSoTimeout(params.getReadTimeout());

            // TLS sockets from the socket factory are SSLSocket instances, which makes this cast
            // hold.
            if (params.isSecure()) {
                verifyHostname((SSLSocket) socket, params.getHost());
            }

            // Incremented only after connect and verification succeed, so a socket that fails
            // those steps is never counted and never decremented in send.
            openSockets.incrementAndGet();
            return socket;
        } catch (Throwable rethrow) {
            throw sneakyThrow(rethrow);
        }
    }

    /**
     * Forces the handshake now so the peer's certificate is checked against the host name before
     * any request bytes go out.
     */
    private static void verifyHostname(SSLSocket socket, String host) throws IOException {
        boolean verified = false;
        try {
            socket.startHandshake();
            // Uses the platform's default HTTPS hostname verifier on the finished session.
            verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession());
        } finally {
            // The socket is closed both when the handshake throws and when verification returns
            // false; a handshake exception keeps propagating after the close.
            if (!verified) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (!verified) {
            throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
        }
    }

    /**
     * Parses the status line and headers, then the body only when at least one header was read; a
     * status line that does not match gives a response with code -1 and no body.
     */
    private static HttpResponse2 readResponse(HttpRequest request, BufferedInputStream inputStream, int bodySizeLimit) {
        HttpResponse2 httpResponse;
        int responseCode = 0;
        ArrayList<HttpHeader> headers = new ArrayList<HttpHeader>();
        boolean http11Response = false;

        String initLine = null;
        long timeToFirstByte = 0;
        long timeToLastByte = 0;

        // Read response line, skipping "100 Continue" responses
        long responseStartTime = System.currentTimeMillis();
        // Loops past interim 100 replies: after a 100 its headers are read and discarded into the
        // same list, then the next status line is read.
        while (responseCode != -1 && (initLine == null || responseCode == 100)) {
            initLine = readLine(inputStream);
            if (initLine != null) {
                http11Response = (initLine != null && initLine.contains("HTTP/1.1"));
                Matcher m = HttpMessageParser.IPV4_PATTERN.matcher(initLine);
                if (m.matches()) {
                    // The code is taken from the first capture group of the whole-line match of
                    // HttpMessageParser's pattern.
                    responseCode = Integer.parseInt(m.group(1));
                    readHeaders(inputStream, headers);
                } else {
                    responseCode = -1;
                }
            } else {
                responseCode = -1;
            }
        }

        // Measured from before the status line was read until the headers were parsed.
        timeToFirstByte = (System.currentTimeMillis() - responseStartTime);

        if (responseCode == -1) {
            httpResponse = new HttpResponse2("HTTP/1.0", initLine, responseCode, request.getUrl(), headers, null); //invalid response
        } else if (headers.size() > 0) {
            // Read response body
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            long responseReadStart = System.currentTimeMillis();

            // Stays -1 when the Content-length header cannot be found or parsed, so readBody
            // treats the length as unknown.
            int responseLength = -1;
            try {
                String lengthStr = HttpMessageParser.getHeaderValue("Content-length", headers);
                responseLength = Integer.parseInt(lengthStr);
            } catch (Exception ignored) {
            }

            String transferEncoding = HttpMessageParser.getHeaderValue("Transfer-Encoding", headers);
            String contentEncoding = HttpMessageParser.getHeaderValue("Content-Encoding", headers);

            // The body is fully buffered in memory before the response is built.
            readBody(responseLength, contentEncoding, transferEncoding, inputStream, os, bodySizeLimit);
            byte[] body = os.toByteArray();

            timeToLastByte = (System.currentTimeMillis() - responseReadStart);

            httpResponse = new HttpResponse2(http11Response ? "HTTP/1.1" : "HTTP/1.0", initLine, responseCode,
                    request.getUrl(), headers, timeToFirstByte, body, timeToLastByte);
        } else {
            httpResponse = new HttpResponse2(http11Response ? "HTTP/1.1" : "HTTP/1.0", initLine, responseCode, request.getUrl(), headers, null);
        }
        return httpResponse;
    }

    /**
     * Builds a read chain from the socket stream: a length cap, then chunked decoding, then gzip
     * decompression, and copies it to os until it ends.
     */
    private static void readBody(int responseLength, String contentEncoding, String transferEncoding, BufferedInputStream inputStream, ByteArrayOutputStream os, int bodySizeLimit) {
        try {
            boolean isChunked = transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked");
            boolean isGzipEncoded = contentEncoding != null && (contentEncoding.equalsIgnoreCase("gzip") || contentEncoding.equalsIgnoreCase("x-gzip"));

            byte[] buffer;
            InputStream ins;
            //wrap input stream with required decorators
            if (responseLength == -1 && bodySizeLimit <= 0) {
                buffer = new byte[1024];
                ins = inputStream;
            } else {
                int bodyLength = responseLength;
                // The effective length is the smaller of the declared length and the limit; for
                // example, Content-length 5000 with limit 2048 gives 2048, and an unknown length
                // with limit 2048 also gives 2048.
                if (bodySizeLimit > 0 && (responseLength == -1 || responseLength > bodySizeLimit)) {
                    bodyLength = bodySizeLimit;
                }
                ins = new LimitedInputStream(inputStream, bodyLength);
                // The buffer is at most 1024 bytes; a 300-byte body gets a 300-byte buffer.
                buffer = new byte[bodyLength >= 1024 ? 1024 : bodyLength];
            }

            // Chunked decoding wraps the capped stream, so the cap counts raw wire bytes including
            // chunk framing.
            if (isChunked) {
                ins = new ChunkedInputStream(ins);
            }
            // Gzip sits outermost, so the cap applies to compressed bytes and the decompressed
            // output can be larger.
            if (isGzipEncoded) {
                ins = new GZIPInputStream(ins);
            }

            //read
            int read = 0;
            // The loop stops only when the outermost stream reports end of stream.
            while ((read = ins.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            ins.close();
            os.close();
        } catch (Throwable rethrow) {
            throw sneakyThrow(rethrow);
        }
    }

    /**
     * Reads header lines byte by byte until a line with no colon, normally the blank line ending
     * the headers, or end of stream.
     */
    private static void readHeaders(BufferedInputStream inputStream, ArrayList<HttpHeader> headers) {
        String headerName = null;
        StringBuilder builder = new StringBuilder();
        try {
            boolean complete = false;
            int v;
            // Each byte is cast straight to char, so header text is read one byte per character.
            while (!complete && (v = inputStream.read()) != -1) {
                if (v == (int) ':' && headerName == null) {
                    headerName = builder.toString();
                    builder.setLength(0);
                } else if (v == (int) '\n') {
                    if (headerName == null) {
                        //done with processing headers
                        complete = true;
                    } else {
                        String value = builder.toString().trim();
                        headers.add(new HttpHeader(headerName, value));
                        builder.setLength(0);
                        headerName = null;
                    }
                } else {
                    builder.append((char) v);
                }
            }
        } catch (Throwable rethrow) {
            throw sneakyThrow(rethrow);
        }
    }

    /**
     * Replaces any earlier factory; exceptions propagate to the constructor, which turns them into
     * sslSupported being false.
     */
    private void initSocketFactory(byte[] certBytes, String certPassword) throws Exception {
        SSLContext ctx = KeyStoreTrustManager.createSslContext(certBytes, certPassword);
        socketFactory = ctx.getSocketFactory();
    }

    /**
     * Peeks at the start of the reply without consuming it and compares the first seven bytes with
     * the HTTP_11 constant.
     */
    private static boolean startsWithHttp(BufferedInputStream in) {
        try {
            final byte[] HTTP_11 = new byte[] { (byte) 0x48, (byte) 0x54, (byte) 0x54, (byte) 0x50, (byte) 0x2F, (byte) 0x31, (byte) 0x2E };
            final byte[] buffer = new byte[HTTP_11.length + 1];

            // The mark covers the whole read so reset can rewind the stream and readResponse sees
            // these bytes again.
            in.mark(buffer.length + 2);
            int read = in.read(buffer, 0, buffer.length);
            in.reset();

            // A short read leaves zero bytes at the end of the buffer, so the comparison fails
            // instead of throwing.
            return (read != -1 && buffer[0] == HTTP_11[0]
                    && buffer[1] == HTTP_11[1]
                    && buffer[2] == HTTP_11[2]
                    && buffer[3] == HTTP_11[3]
                    && buffer[4] == HTTP_11[4]
                    && buffer[5] == HTTP_11[5]
                    && buffer[6] == HTTP_11[6]);
        } catch (Throwable rethrow) {
            throw sneakyThrow(rethrow);
        }
    }

    /**
     * Reads up to and excluding the next newline; at end of stream it returns what was read,
     * possibly an empty string.
     */
    private static String readLine(BufferedInputStream inputStream) {
        try {
            StringBuilder builder = new StringBuilder();
            int v;
            while ((v = inputStream.read()) != -1) {
                if (v == (int) '\n') {
                    break;
                }
                builder.append((char) v);
            }
            // Trimming removes the carriage return before the newline as well as any surrounding
            // spaces.
            return builder.toString().trim();
        } catch (Throwable rethrow) {
            throw sneakyThrow(rethrow);
        }
    }

    /**
     * Rethrows the given throwable without the compiler requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared RuntimeException return lets callers write throw sneakyThrow(x) so the
        // compiler sees the path end; the method itself never returns.
        throw (T) thrown;
    }

    /**
     * Implementation of {@link X509TrustManager} that delegates to the first
     * trust manager of the default {@link TrustManagerFactory} initialized
     * with the given key store.
     */
    private static class KeyStoreTrustManager implements X509TrustManager {
        private X509TrustManager delegate = null;

        /**
         * @param keyStore
         *            Keystore to get the trusted certificates from.
         * @throws {@link KeyStoreException} If the keystore hasn't been loaded.
         * @throws {@link NoSuchAlgorithmException} If no provider supports the trust algorithm
         *            or no trust manager is found.
         */
        public KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException,
                NoSuchAlgorithmException {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trusted certificates.
            factory.init(keyStore);
            TrustManager[] trustManagers = factory.getTrustManagers();
            // Only the first trust manager is kept, and it is assumed to be an X509TrustManager by
            // the cast below.
            if (trustManagers.length == 0) {
                throw new NoSuchAlgorithmException("no trust manager found");
            }
            this.delegate = (X509TrustManager) trustManagers[0];
        }

        /**
         * Creates an SSL context for the first supported protocol, with an optional
         * PKCS12 client key and the default trust managers.
         * @return {@link SSLContext} Ready to be used for creating sockets.
         * @throws Exception On any error.
         */
        public static SSLContext createSslContext(byte[] certBytes, String certPassword) throws Exception {
            SSLContext ctx = null;

            // Stops at the first protocol SSLContext knows; unknown ones are only logged.
            for (int i = 0; i < SSL_PROTOCOLS.length && ctx == null; i++) {
                try {
                    ctx = SSLContext.getInstance(SSL_PROTOCOLS[i]);
                } catch (Exception ex) {
                    if (LogFacade.isLoggable(LOG_TAG, Log.ERROR)) {
                        SaliveLog.error("Protocol :" + SSL_PROTOCOLS[i] + " not supported");
                    }
                }
            }

            if (ctx == null) {
                throw new Exception("NO supported https protocols found!");
            }

            KeyManager[] keyManagers = null;
            // The client key store is loaded as PKCS12 and the same password unlocks both the
            // store and its keys; with no certBytes the context has no key managers.
            if (certBytes != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                KeyStore ks = KeyStore.getInstance("PKCS12");
                // A null password is passed on as null instead of an empty array.
                char[] pwd = certPassword == null ? null : certPassword.toCharArray();
                ks.load(new ByteArrayInputStream(certBytes), pwd);
                kmf.init(ks, pwd);
                keyManagers = kmf.getKeyManagers();
            }

            // Server certificates are checked by a delegate built from a null key store, so the
            // default trusted certificates apply.
            ctx.init(keyManagers, new TrustManager[] { new KeyStoreTrustManager(null) }, new SecureRandom());
            return ctx;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
            this.delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
            this.delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return this.delegate.getAcceptedIssuers();
        }
    }

    /**
     * Synchronized so concurrent send calls share one window count and one timestamp.
     */
    private synchronized void throttle() {
        long difference = System.currentTimeMillis() - lastRequestTime;
        // The window is measured from the last let-through request, not from the first one in the
        // window.
        if (difference < 1000) {
            // With a limit of 2: calls at 0 ms and 300 ms pass, a call at 500 ms finds 200 ms
            // elapsed and 2 requests, so it sleeps 800 ms and starts a new count of 1.
            if (requestsInWindow >= maxRequestsPerSecond) {
                //sleep
                long sleepTime = (1000 - difference);
                try {
                    // An interrupt cuts the sleep short and is swallowed, so the call then goes
                    // ahead early.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    //ignore
                }
                // The request that slept opens the new window as its first request.
                requestsInWindow = 1;
            } else {
                //permit
                requestsInWindow++;
            }
            // Taken after any sleep, so the next window starts when this request is let through.
            lastRequestTime = System.currentTimeMillis();
        } else {
            //start a new window
            requestsInWindow = 1;
            // More than a second since the last request, so the count resets and this request is
            // the first of the new window.
            lastRequestTime = System.currentTimeMillis();
        }
    }
}
