/*
 * Sends a multipart/form-data POST built from a map of parameters, where FileData values become
 * file parts and any other value is written as its string form. postData picks one of two
 * transports by device manufacturer. The Apache client path buffers the whole body in memory. The
 * HttpURLConnection path first sizes the body with countContentLength, then streams it with
 * writeToOutputStream. The two walkers emit the same strings in the same order, so the declared
 * Content-Length matches the bytes written. A returned NetworkAccess.Response owns the connection
 * or client, and the caller releases it with close().
 */
package com.fenvator.app.util.network;

import android.annotation.TargetApi;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import com.fenvator.app.sharyshop.globals.Constants;
import com.fenvator.app.sharyshop.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * <p>
 * Makes HTTP POST of "multipart/form-data" type (typically used for sending
 * file data or form data from a HTML form).
 * </p>
 */
public class MultipartHttpPostUtil {
    /**
     * Goes before the boundary in every part delimiter, and after it as well in the closing
     * delimiter.
     */
    static final String TWO_DASHES = "--";
    /**
     * Multipart headers and delimiters are separated by CRLF, not by a bare newline.
     */
    static final String EOL = "\r\n";

    /**
     * One file part: its Content-Type, the filename written in Content-Disposition, and the raw
     * bytes sent unencoded.
     */
    public static class FileData {
        public final String mimeType;
        public final String fileName;
        public final byte[] data;

        public FileData(String mimeType, String fileName, byte[] data) {
            this.mimeType = mimeType;
            this.fileName = fileName;
            this.data = data;
        }

        /**
         * Mixes the content hash of data with fileName and mimeType, counting a null field as 0.
         * Two instances holding equal byte contents hash alike, which keeps this consistent with
         * equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(data);
            result = prime * result
                    + ((fileName == null) ? 0 : fileName.hashCode());
            result = prime * result
                    + ((mimeType != null) ? mimeType.hashCode() : 0);
            return result;
        }

        /**
         * Equal only for the exact same class with byte-for-byte equal data and equal names, where
         * two nulls count as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            FileData other = (FileData) obj;
            if (!Arrays.equals(data, other.data)) return false;
            if (fileName == null) {
                if (other.fileName != null) return false;
            } else if (!fileName.equals(other.fileName)) return false;
            if (mimeType == null) {
                if (other.mimeType != null) return false;
            } else if (!mimeType.equals(other.mimeType)) return false;
            return true;
        }

    }

    /**
     * Parsed once in the constructor, so a malformed address fails there and not at post time.
     */
    final URL url;
    static final String TAG = MultipartHttpPostUtil.class.getSimpleName();

    /**
     * A mutable holder that lets count add to a running total shared across calls.
     */
    static class LongWrapper {
        public long value;
    }

    public MultipartHttpPostUtil(String urlString)
            throws MalformedURLException {
        url = new URL(urlString);
    }

    /**
     * Adds the encoded byte length of str, not its char count; for example "é" adds 2. It uses the
     * same charset choice and the same default-charset fallback as write, so the counted length
     * matches what write emits.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void count(LongWrapper size, String str) {
        if (Utils.IS_AT_LEAST_GINGERBREAD) {
            size.value += str.getBytes(Constants.UTF8_CHARSET).length;
        } else {
            try {
                size.value += str.getBytes("UTF8").length;
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG,
                        "Could not get data " + str + " in UTF8 charset!", e);

                size.value += str.getBytes().length;
            }
        }
    }

    /**
     * Encodes exactly as count measures it; any change here has to be mirrored in count, or
     * Content-Length will be wrong.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void write(DataOutputStream outputStream, String str)
            throws IOException {
        if (Utils.IS_AT_LEAST_GINGERBREAD) {
            outputStream.write(str.getBytes(Constants.UTF8_CHARSET));
        } else {
            try {
                outputStream.write(str.getBytes("UTF8"));
            } catch (UnsupportedEncodingException e) {
                outputStream.write(str.getBytes());
            }
        }
    }

    /**
     * Posts the parameters as multipart/form-data; Huawei devices use the
     * Apache HTTP client instead of HttpURLConnection.
     * 
     * @throws IOException
     */
    public NetworkAccess.Response postData(Map<String, Object> parameters,
            Map<String, String> headers) throws IOException {
        // Compares the manufacturer string ignoring case, so any capitalisation of that value
        // selects the Apache client transport.
        if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            return postDataUsingHttpClient(parameters, headers);
        } else {
            return postDataUsingUrlConnection(parameters, headers);
        }
    }

    /**
     * Gives null for null or empty parameters. Inside the try, any exception, or a null response,
     * is logged and also gives null. In that case the client is closed below, because no Response
     * exists to take it over.
     */
    private NetworkAccess.Response postDataUsingHttpClient(Map<String, Object> parameters,
            Map<String, String> headers) throws IOException {
        if ((parameters == null) || parameters.isEmpty()) {
            return null;
        }
        AndroidHttpClient client = null;
        try {
            // nextInt(Integer.MAX_VALUE) is never negative, so the suffix is plain digits with no
            // minus sign.
            String random = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
            String boundary = "--------------------------------MpHPU01Ol" + random;

            // A null context is passed on, so the client is created without one.
            client = NetworkAccess.getClient(null,
                    Constants.DEFAULT_CONNECT_TIMEOUT_MILLIS);

            HttpPost postMethod = new HttpPost(url.toURI());

            if (headers != null) {
                Set<Map.Entry<String, String>> entrySet = headers.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    postMethod.addHeader(entry.getKey(), entry.getValue());
                }
            }

            // The body is built fully in memory, and the entity knows its own length, so
            // countContentLength is not needed on this path.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(baos);

            writeToOutputStream(parameters, boundary, dataOutputStream);

            dataOutputStream.flush();

            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(
                    baos.toByteArray());
            // The boundary goes into the entity's Content-Type so the server can split the parts.
            byteArrayEntity.setContentType("multipart/form-data;boundary="
                    + boundary);

            postMethod.setEntity(byteArrayEntity);

            HttpResponse res = client.execute(postMethod);

            // The Response takes ownership of the client, so it is not closed here. The Response
            // constructor keeps the stream only for a 2xx status.
            if (res != null) {
                return new NetworkAccess.Response(
                        null, client, url, NetworkAccess.METHOD_POST,
                        res.getStatusLine().getStatusCode(),
                        res.getStatusLine().getReasonPhrase(),
                        (res.getEntity() != null) ? res.getEntity()
                                .getContent() : null);
            } else {
                Log.e(TAG,
                        "Failed to obtain response for multipart-post to "
                                + url);
            }
        } catch (Exception e) {
            Log.w(TAG,
                    "Failed to do multipart-post to URL " + url, e);
        }
        // Only reached without a Response, which would own the client.
        if (client != null) {
            client.close();
        }
        return null;
    }

    /**
     * Gives null for null or empty parameters. An IOException after the connection is opened
     * disconnects it and is rethrown, so on failure the caller gets an exception, not null.
     */
    private NetworkAccess.Response postDataUsingUrlConnection(
            Map<String, Object> parameters, Map<String, String> headers)
            throws IOException {
        if ((parameters == null) || parameters.isEmpty()) {
            return null;
        }

        String random = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));

        String boundary = "--------------------------------MpHPU01Ol" + random;

        // The length must be known before connect(), because Content-Length is sent as a request
        // property.
        long size = countContentLength(parameters, boundary);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        Utils.setDefaultTimeouts(conn);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod(NetworkAccess.METHOD_POST);

        if (headers != null) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                conn.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // setRequestProperty replaces earlier values for the key, so a caller-supplied
        // Content-Type or Content-Length is overridden here.
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                + boundary);
        conn.setRequestProperty("Content-Length",
                Long.toString(size));

        try {
            conn.connect();

            DataOutputStream dataOutputStream = new DataOutputStream(
                    conn.getOutputStream());

            writeToOutputStream(parameters, boundary, dataOutputStream);

            // Closing the stream finishes the body before the response code is read.
            dataOutputStream.close();

            int statusCode = conn.getResponseCode();
            // The input stream is fetched only for 2xx statuses, since
            // HttpURLConnection.getInputStream throws for error statuses.
            return ((statusCode >= 200) && (statusCode <= 299)) ? new NetworkAccess.Response(conn,
                    null, url, NetworkAccess.METHOD_POST, statusCode,
                    conn.getResponseMessage(), conn.getInputStream())
                    : new NetworkAccess.Response(conn, null, url,
                            NetworkAccess.METHOD_POST, statusCode,
                            conn.getResponseMessage(), null);
        } catch (IOException e) {
            // Without a Response the caller can't disconnect, so it happens here.
            conn.disconnect();
            throw e;
        }
    }

    /**
     * Mirrors writeToOutputStream string by string and sums the encoded sizes. For example, a text
     * value "42" adds 4 bytes for "42\r\n", and a 1000-byte FileData adds exactly 1000 plus its
     * header lines and trailing CRLF.
     */
    private long countContentLength(Map<String, Object> parameters,
            String boundary) {
        LongWrapper contentLength = new LongWrapper();

        Set<Map.Entry<String, Object>> params = parameters.entrySet();
        for (Map.Entry<String, Object> param : params) {
            // A file part carries a filename and a Content-Type header; a plain field carries only
            // its name.
            if (param.getValue() instanceof FileData) {
                FileData data = (FileData) param.getValue();

                count(contentLength, TWO_DASHES + boundary + EOL);

                count(contentLength,
                        "Content-Disposition: form-data; name=\"" + param.getKey()
                                + "\"; filename=\"" +
                                data.fileName + "\"" + EOL);
                count(contentLength,
                        "Content-Type: " + data.mimeType + EOL + EOL);

                // File bytes are sent raw, so their length is added directly and not passed
                // through count.
                contentLength.value += data.data.length;

                count(contentLength, EOL);
            } else {
                count(contentLength, TWO_DASHES + boundary + EOL);

                count(contentLength,
                        "Content-Disposition: form-data; name=\"" + param.getKey()
                                + "\"" + EOL + EOL);

                // String concatenation turns a null value into the text "null", and the same
                // happens in writeToOutputStream.
                count(contentLength, param.getValue() + EOL);
            }
        }

        // The closing delimiter is the boundary framed by two dashes on each side, followed by
        // CRLF.
        count(contentLength, TWO_DASHES + boundary + TWO_DASHES + EOL);

        return contentLength.value;
    }

    /**
     * Walks the same map as countContentLength, so the map must not change between the two passes,
     * or the bytes sent will not match the declared length.
     */
    private void writeToOutputStream(Map<String, Object> parameters,
            String boundary, DataOutputStream dataOutputStream)
            throws IOException {
        Set<Map.Entry<String, Object>> params = parameters.entrySet();
        for (Map.Entry<String, Object> param : params) {
            if (param.getValue() instanceof FileData) {
                FileData data = (FileData) param.getValue();

                write(dataOutputStream, TWO_DASHES + boundary + EOL);

                write(dataOutputStream,
                        "Content-Disposition: form-data; name=\"" + param.getKey()
                                + "\"; filename=\"" +
                                data.fileName + "\"" + EOL);
                write(dataOutputStream,
                        "Content-Type: " + data.mimeType + EOL + EOL);

                // Writes the file bytes as they are, with no charset conversion.
                dataOutputStream.write(data.data);

                write(dataOutputStream, EOL);
            } else {
                write(dataOutputStream, TWO_DASHES + boundary + EOL);

                write(dataOutputStream,
                        "Content-Disposition: form-data; name=\"" + param.getKey()
                                + "\"" + EOL + EOL);

                write(dataOutputStream, param.getValue() + EOL);
            }
        }

        // The closing delimiter ends the body; any part written after it would be ignored by
        // multipart parsers.
        write(dataOutputStream, TWO_DASHES + boundary + TWO_DASHES + EOL);
    }

}
