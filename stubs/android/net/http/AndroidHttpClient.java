// Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK at API 23: a small
// replacement written from NetworkAccess's and MultipartHttpPostUtil's calls. It hands each request
// on to Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient), which really sends it.
package android.net.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
    // DefaultHttpClient, unlike the builder's clients, takes its settings from getParams(), where
    // NetworkAccess sets the connection timeout.
    private final DefaultHttpClient client = new DefaultHttpClient();

    private AndroidHttpClient(String userAgent) {
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return client.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    /** Releases the connections, and with them the stream of a response not yet read. */
    public void close() {
        client.getConnectionManager().shutdown();
    }
}
