/*
 * Runs HTTP requests and wraps the outcome in a Response that holds either an HttpURLConnection or
 * an AndroidHttpClient, together with the status and a body stream. request routes to doCompat,
 * which uses the Apache client, when the device manufacturer matches one string or the debug flag
 * is set; otherwise it routes to doRequest. Both paths return null when the context is null, when
 * there is no connectivity, or when an exception occurs. The get and post overloads forward to
 * request with DEFAULT_CONNECT_TIMEOUT_MILLIS. Callers own the returned Response and should call
 * close().
 */
package com.fenvator.app.util.network;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import com.fenvator.app.sharyshop.utils.InternetAccessChecker;
import com.fenvator.app.sharyshop.utils.Utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkAccess {
    /**
     * When true, every request takes the doCompat path whatever the manufacturer.
     */
    private static final boolean DEBUG_HUAWEI_FORCED = false;

    public static final String METHOD_POST = "POST";

    public static final String METHOD_PUT = "PUT";

    public static final String METHOD_GET = "GET";

    public static final String METHOD_DELETE = "DELETE";

    public static final String METHOD_HEAD = "HEAD";

    /**
     * Set on POST and PUT bodies only in doCompat; doRequest sends whatever Content-Type the
     * caller's headers carry.
     */
    public static final String X_WWW_FORM_URLENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

    public static final String IF_MODIFIED_SINCE_HEADER_NAME = "If-Modified-Since";

    static final String TAG = NetworkAccess.class.getSimpleName();

    /**
     * Formats the date for an If-Modified-Since header. The pattern writes the literal suffix GMT.
     */
    public static String generateIfModifiedSinceValue(Date date) {
        return DateUtils.formatDate(date, "EEE, d MMM yyyy HH:mm:ss 'GMT'");
    }

    /**
     * Holds the connection from doRequest or the client from doCompat. close() releases whichever
     * is set and nulls it, so calling close() again does nothing.
     */
    public static class Response {
        private HttpURLConnection conn;
        private AndroidHttpClient client;
        public final URL url;
        public final String method;
        public final int statusCode;
        public final String statusString;
        protected final InputStream inputStream;

        Response(HttpURLConnection conn, AndroidHttpClient client, URL url, String method,
                int statusCode, String statusString, InputStream inputStream) {
            this.conn = conn;
            this.client = client;
            this.url = url;
            this.method = method;
            this.statusCode = statusCode;
            this.statusString = statusString;
            // The body is kept only for 2xx statuses. For example, a 404 from doCompat passes its
            // stream in, but it is dropped here.
            this.inputStream = ((statusCode >= 200) && (statusCode <= 299)) ? inputStream : null;
        }

        public void close() {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
            if (client != null) {
                client.close();
                client = null;
            }
        }

        /**
         * Releases the connection or client if the caller never called close().
         */
        @Override
        protected void finalize() throws Throwable {
            close();
            super.finalize();
        }

        /**
         * For a non-2xx status this throws with a message such as "404 Not Found" instead of
         * returning null.
         */
        public InputStream getInputStream() throws FileNotFoundException {
            if (inputStream == null) {
                throw new FileNotFoundException(statusCode + " " + statusString);
            }
            return inputStream;
        }
    }

    /**
     * A value of zero or less means doRequest applies Utils.setDefaultTimeouts and getClient sets
     * no connect timeout. The field is public and non-final, so a change affects every later
     * request.
     */
    public static int DEFAULT_CONNECT_TIMEOUT_MILLIS = -1;

    public static Response get(Context context, URL url) {
        return get(context, url, null);
    }

    public static Response get(Context context, URL url, Map<String, String> headers) {
        return request(METHOD_GET, context, url, headers, null, DEFAULT_CONNECT_TIMEOUT_MILLIS);
    }

    public static Response post(Context context, URL url, String data) {
        return post(context, url, null, data);
    }

    /**
     * Form-encodes nameVal=valueVal, then each further name/value pair from params, joined by '&'.
     * For example, ("q", "a b", "n", "1") becomes "q=a+b&n=1". An odd-length params array is
     * logged and gives null, and so does any exception while encoding, such as a null value.
     */
    public static Response post(Context context, URL url, String nameVal, String valueVal,
            String... params) {
        if ((params.length & 1) != 0) { // odd number
            Log.e(TAG, "Got incorrect length parameters: " + Arrays.toString(params));
        } else {
            try {
                final StringBuilder strBuff = new StringBuilder();

                strBuff.append(URLEncoder.encode(nameVal, "UTF8"));
                strBuff.append("=");
                strBuff.append(URLEncoder.encode(valueVal, "UTF8"));

                for (int i = 0; i < params.length; i += 2) {
                    strBuff.append("&");
                    strBuff.append(URLEncoder.encode(params[i], "UTF8"));
                    strBuff.append("=");
                    strBuff.append(URLEncoder.encode(params[i + 1], "UTF8"));
                }

                return post(context, url, null, strBuff.toString());
            } catch (Exception e) {
                Log.e(TAG, "Failed to construct POST data", e);
            }
        }

        return null;
    }

    public static Response post(Context context, URL url, Map<String, String> headers, String data) {
        return request(METHOD_POST, context, url, headers, data, DEFAULT_CONNECT_TIMEOUT_MILLIS);
    }

    /**
     * A connectTimeoutMillis above zero sets only the connect timeout; otherwise each path applies
     * its own defaults.
     */
    public static Response request(String method, Context context, URL url,
            Map<String, String> headers, String data, int connectTimeoutMillis) {
        if (DEBUG_HUAWEI_FORCED || Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            return doCompat(method, context, url, headers, data, connectTimeoutMillis);
        }
        return doRequest(method, context, url, headers, data, connectTimeoutMillis);
    }

    /**
     * Connectivity is checked before a connection is opened. Any exception disconnects the partial
     * connection and gives null, so a caller cannot tell a failure apart from being offline.
     */
    private static Response doRequest(String method, Context context, URL url,
            Map<String, String> headers, String data, int connectTimeoutMillis) {
        if ((context == null) || !InternetAccessChecker.isInternetConnected(context)) {
            // either context is null OR no connection to internet
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // Output is enabled only when there is a body to send.
            conn.setDoOutput(data != null);
            conn.setRequestMethod(method);
            if (connectTimeoutMillis > 0) {
                conn.setConnectTimeout(connectTimeoutMillis);
            } else {
                Utils.setDefaultTimeouts(conn);
            }
            if (headers != null) {
                final Set<Map.Entry<String, String>> entrySet = headers.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    // setRequestProperty replaces any earlier value for the same key, including
                    // defaults set above.
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            conn.connect();

            // The body is sent as UTF-8 bytes after connect(), and no Content-Type is added on
            // this path.
            if (data != null) {
                final OutputStream os = conn.getOutputStream();
                os.write(data.getBytes("UTF8"));
                os.flush();
                os.close();
            }

            // Blocks until the server's status line arrives, and throws on network errors, which
            // the catch below handles.
            int statusCode = conn.getResponseCode();

            return ((statusCode >= 200) && (statusCode <= 299)) ? new Response(conn, null, url,
                    method, statusCode, conn.getResponseMessage(), conn.getInputStream())
                    : new Response(conn, null, url, method, statusCode, conn.getResponseMessage(),
                            null);

        } catch (Exception e) {
            Log.w(TAG, "Failed to execute '" + method + "' for URL " + url, e);
            if (conn != null) {
                conn.disconnect();
            }
            return null;
        }
    }

    /**
     * Builds a client whose user-agent string is made from Build fields. The context may be null,
     * as the multipart path passes. A connection timeout is set only when the value is above zero.
     */
    static AndroidHttpClient getClient(Context context, int connectTimeoutMillis) {
        AndroidHttpClient client = AndroidHttpClient.newInstance(Build.MANUFACTURER + " ("
                + Build.BRAND + ") " + Build.MODEL + " " + Build.DEVICE + "/" + Build.PRODUCT
                + " Android " + Build.VERSION.RELEASE + " Build/" + Build.DISPLAY, context);

        boolean withConnectionTimeout = (connectTimeoutMillis > 0);

        if (withConnectionTimeout) {
            HttpParams httpParams = client.getParams();

            HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeoutMillis);
        }

        return client;
    }

    /**
     * Supports GET, POST, PUT, DELETE and HEAD. Any other method closes the client and gives null,
     * as do a null response and any exception.
     */
    private static Response doCompat(String method, Context context, URL url,
            Map<String, String> headers, String data, int connectTimeoutMillis) {
        if ((context == null) || !InternetAccessChecker.isInternetConnected(context)) {
            // either context is null OR no connection to internet
            return null;
        }

        AndroidHttpClient client = null;
        try {
            client = getClient(context, connectTimeoutMillis);

            HttpUriRequest request = null;

            if (METHOD_GET.equals(method)) {
                request = new HttpGet(url.toURI());
            } else if (METHOD_POST.equals(method)) {
                final HttpPost post = new HttpPost(url.toURI());

                request = post;

                // A body on POST or PUT is sent as a UTF-8 form-urlencoded entity; the other
                // methods send no body.
                if (data != null) {
                    final StringEntity entity = new StringEntity(data, "UTF8");
                    entity.setContentType(X_WWW_FORM_URLENCODED_CONTENT_TYPE);

                    post.setEntity(entity);
                }
            } else if (METHOD_PUT.equals(method)) {
                final HttpPut put = new HttpPut(url.toURI());

                request = put;

                if (data != null) {
                    final StringEntity entity = new StringEntity(data, "UTF8");
                    entity.setContentType(X_WWW_FORM_URLENCODED_CONTENT_TYPE);

                    put.setEntity(entity);
                }
            } else if (METHOD_DELETE.equals(method)) {
                request = new HttpDelete(url.toURI());
            } else if (METHOD_HEAD.equals(method)) {
                request = new HttpHead(url.toURI());
            }

            if (request == null) {
                Log.w(TAG, "Could not create request for method " + method);
                client.close();
                return null;
            }

            if (headers != null) {
                Set<Map.Entry<String, String>> entrySet = headers.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }

            final HttpResponse res = client.execute(request);

            if (res == null) {
                Log.e(TAG, "Failed executing (NULL response) request " + request);
                client.close();
                return null;
            }

            final HttpEntity entity = res.getEntity();

            // The client passes to the Response, which must be closed to release it. The content
            // stream is passed for any status, but the constructor keeps it only for 2xx.
            return (entity != null) ? new Response(null, client, url, method, res.getStatusLine()
                    .getStatusCode(), res.getStatusLine().getReasonPhrase(), entity.getContent())
                    : new Response(null, client, url, method, res.getStatusLine().getStatusCode(),
                            res.getStatusLine().getReasonPhrase(), null);

        } catch (Exception e) {
            // Closes the client on failure, since no Response took it over.
            Log.w(TAG, "Failed to execute '" + method + "' request for URL " + url, e);
            if (client != null) {
                client.close();
            }
            return null;
        }
    }

}
