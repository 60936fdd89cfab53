/*
 * Sends GET and POST requests through one shared Apache HttpClient and returns each response body
 * as a string. The public execute methods build an HttpGet or HttpPost and pass it to
 * executeRequest. That method checks connectivity, adds gzip and language headers and runs the
 * request. It turns any non-2xx status or transport failure into an exception, using the
 * ErrorParser to pull a message from the body. After each request that gets past the connectivity
 * check, it reports server reachability to NetworkManager and logs a report built by the
 * ReportCollector. The client, with HTTP and HTTPS schemes over a thread-safe connection manager,
 * is built once in the constructor.
 */
package com.valmelia.booking.lib.network.http;

import android.content.Context;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.AuthenticationException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.log.Report;
import com.valmelia.booking.lib.log.ReportCollector;
import com.valmelia.booking.lib.network.NetworkManager;
import com.valmelia.booking.lib.network.http.error.ErrorParser;
import com.valmelia.booking.lib.utils.ApplicationClock;
import com.valmelia.booking.lib.utils.LocaleUtilities;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class MagentaHttpClient {

    private static final String TAG = StringUtilities.tag(MagentaHttpClient.class);

    /**
     * Connection timeout in milliseconds, so 20 seconds to establish a connection.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 20000;

    /**
     * Applied through setSoTimeout, so the 60 seconds bound each wait for incoming data on the
     * socket, not the total time of a request.
     */
    private static final int HTTP_REQUEST_TIMEOUT = 60000;

    private static final String DEFAULT_CHARSET = HTTP.UTF_8;

    @Inject
    private Context context;

    /**
     * Built once in the constructor and reused by every request; it uses the thread-safe
     * connection manager only when the HTTPS setup succeeds.
     */
    private DefaultHttpClient httpClient;

    /**
     * A single profiler marker shared by all requests of this instance; executeRequest calls
     * mark() before sending and again in the finally block, and passes the second result to the
     * HTTP report.
     */
    private ApplicationClock.ProfilerMarker marker;

    @Inject
    private ErrorParser errorParser;

    @Inject
    private ReportCollector reportCollector;

    /**
     * Guice injects the annotated fields after the constructor returns, so only the trust manager
     * factory may be used here.
     */
    @Inject
    private MagentaHttpClient(final MagentaTrustManagerFactory trustManagerFactory) {
        httpClient = createHttpClient(trustManagerFactory);
        marker = ApplicationClock.getInstance().createMarker();
    }

    private DefaultHttpClient createHttpClient(final MagentaTrustManagerFactory trustManagerFactory) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT);

        DefaultHttpClient client;
        try {
            // Loading with a null stream and password gives an empty key store of the platform
            // default type, which goes to MagentaSSLSocketFactory together with the trust manager
            // factory.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new MagentaSSLSocketFactory(trustStore, trustManagerFactory);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, DEFAULT_CHARSET);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // If any HTTPS setup step throws, a client with the default connection manager is
            // built from the same params; whatever params were set before the failure stay
            // applied.
            ApplicationLog.e(TAG, "https configuration error", e);
            client = new DefaultHttpClient(params);
        }

        return client;
    }

    public String executeGet(String url) throws CommunicationException {
        HttpGet getRequest = new HttpGet(url);

        ApplicationLog.i(TAG, "Start GET request to " + url);

        return executeRequest(getRequest);
    }

    /**
     * Returns the body for any 2xx status. The connectivity check runs before the try block, so a
     * missing network throws without reaching the finally block and produces no report.
     */
    private String executeRequest(HttpUriRequest request) throws CommunicationException {
        checkInternetConnection();

        String errorMsg = null;
        // -1 means no status was received; the finally block relies on this value.
        int httpCode = -1;
        String responseAsString;
        String url = request.getURI().toString();

        try {
            marker.mark();
            request.addHeader("Accept-Encoding", "gzip");
            // For example, a locale string en_US is sent as en-us.
            request.addHeader("Accept-Language", formatLocaleForHttp(LocaleUtilities.getLocale().toString()));
            HttpResponse response = httpClient.execute(request);
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The body is read through GzipEncodedEntity only when the server declares gzip,
            // matched case-insensitively.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                response.setEntity(new GzipEncodedEntity(response.getEntity()));
            }
            httpCode = response.getStatusLine().getStatusCode();
            // EntityUtils uses UTF-8 only when the response does not name its own charset.
            responseAsString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            ApplicationLog.i(TAG, responseAsString);
            if (!isOk(httpCode)) {
                ApplicationLog.d(TAG, response.getStatusLine().toString());
                // errorMsg stays null when no parser is set or the parser cannot read the body, so
                // the exception then carries no message.
                if (errorParser != null) {
                    errorMsg = errorParser.parserError(responseAsString);
                }
                // A 401 gets its own exception type; any other non-2xx status, such as 404 or 500,
                // becomes a CommunicationException carrying that status as its code.
                if (httpCode == 401) {
                    throw new AuthenticationException(errorMsg);
                }
                throw new CommunicationException.Builder().msg(errorMsg).addCode(httpCode).build();
            }
        } catch (CommunicationException ce) {
            // Rethrows the exceptions built above unchanged, so the Throwable handler below does
            // not wrap them again.
            throw ce;
        } catch (SSLException ex) {
            ApplicationLog.w(TAG, "error", ex);
            // SSL failures keep their cause and use the same code as the no-network check; this
            // handler must stay before the IOException one because SSLException is an IOException.
            throw new CommunicationException.Builder().exception(ex).addCode(ValidationException.ERROR_B_NO_INTERNET_CONNECTION).build();
        } catch (IOException e) {
            ApplicationLog.w(TAG, "error", e);
            // Other I/O failures, such as socket timeouts, become CONNECTION_ERROR without their
            // cause.
            throw new CommunicationException.Builder().addCode(CommunicationException.CONNECTION_ERROR).build();
        } catch (Throwable e) {
            ApplicationLog.e(TAG, "error", e);
            // Anything else, including runtime errors, is wrapped with its cause under
            // CONNECTION_ERROR.
            throw new CommunicationException.Builder().exception(e).addCode(CommunicationException.CONNECTION_ERROR).build();
        } finally {
            // The server counts as reachable when a status arrived and is below 502: 404 or 500
            // gives true, while 502, 503 or no response (-1) gives false.
            NetworkManager.getInstance().serverConnectionOk(context, httpCode != -1 && httpCode < 502);
            Report report = reportCollector.collectHttpReport(httpCode, url, errorMsg, marker.mark());
            ApplicationLog.logEvent(report.getType(), report.getReportAsMap());
        }
        return responseAsString;
    }

    /**
     * Returns null for null input.
     */
    private static String formatLocaleForHttp(final String localeStr) {
        return localeStr != null ? localeStr.toLowerCase().replace('_', '-') : null;
    }

    private void checkInternetConnection() throws CommunicationException {
        if (!NetworkManager.isAnyNetworkAvailable(context)) {
            throw new CommunicationException.Builder().addCode(ValidationException.ERROR_B_NO_INTERNET_CONNECTION).build();
        }
    }

    /**
     * Sends data as a UTF-8 JSON body; an encoding failure is thrown with code 4 before anything
     * reaches the server.
     */
    public String executeJsonPost(String url, String data) throws CommunicationException {
        try {
            HttpPost postRequest = new HttpPost(url);

            StringEntity input = new StringEntity(data, DEFAULT_CHARSET);
            input.setContentType("application/json");
            postRequest.setEntity(input);

            ApplicationLog.i(TAG, "Start POST request to " + url);

            return executeRequest(postRequest);
        } catch (UnsupportedEncodingException e) {
            throw new CommunicationException.Builder().exception(e).addCode(4).build();
        }
    }

    /**
     * Each map entry becomes one form field, in the map's iteration order, encoded as UTF-8; a
     * null map throws NullPointerException before any request is sent.
     */
    public String executeUrlEncodedPost(String url, Map<String, String> map) throws CommunicationException {
        try {
            HttpPost postRequest = new HttpPost(url);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps, DEFAULT_CHARSET);
            postRequest.setEntity(formEntity);

            ApplicationLog.i(TAG, "Start POST request to " + url);

            return executeRequest(postRequest);
        } catch (UnsupportedEncodingException e) {
            throw new CommunicationException.Builder().exception(e).addCode(4).build();
        }
    }

    /**
     * True for 200 to 299 inclusive; for example, 204 passes and 304 does not.
     */
    public boolean isOk(int httpCode) {
        return httpCode >= 200 && httpCode < 300;
    }

    /**
     * Replaces the injected parser; passing null makes failed responses carry no message.
     */
    public void setErrorParser(final ErrorParser errorParser) {
        this.errorParser = errorParser;
    }
}
