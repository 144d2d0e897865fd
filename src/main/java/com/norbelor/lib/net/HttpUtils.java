/*
 * Sends HTTP requests and returns their status and body as text, and also fetches images,
 * downloads files and uploads files. A Request is built by chained setters for URL, parameters,
 * headers and timeouts, and then ended by one call such as get, post, bitmap, download or upload.
 * That call goes through the shared OkHttp client when one could be created at class load, and
 * through HttpURLConnection otherwise. Two static values are shared by every Request: that client
 * and the default user agent, which is applied only when a request sets no User-Agent of its own.
 * getFinalRedirectedUrl follows 3xx answers one hop at a time to find where a URL ends up.
 */
package com.norbelor.lib.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.norbelor.lib.graphics.GraphicsUtils;
import com.norbelor.lib.util.FileUtils;
import com.norbelor.lib.util.IOUtils;
import com.norbelor.lib.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public final class HttpUtils {
    private static final String TAG = HttpUtils.class.getSimpleName();
    private static final boolean ENABLE_FORCE_DISCONNECTION = false;
    private static final boolean USE_APACHE_HTTP_CLIENT = true;

    /**
     * Size in bytes of the stream buffers and of the copy buffer used by bitmap and download.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    // As many redirects as HttpURLConnection follows by itself
    private static final int MAX_REDIRECTS = 20;
    /**
     * Header under which TimeoutRunnable stores its random tag, so that it can later check the
     * connection is still the one it tagged.
     */
    public static final String PROP_FIELD_TAG = "Com-Hola-Lib-Http-TAG";
    public static final String PROP_FIELD_USER_AGENT = "User-Agent";
    public static final String PROP_FIELD_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String PROP_VALUE_ACCEPT_ENCODING_IDENTITY = "identity";
    public static final String PROP_FIELD_CONNECTION = "Connection";
    public static final String PROP_VALUE_CONNECTION_CLOSE = "close";

    /**
     * Keys that setRequestProperties takes out of the properties map and applies as
     * HttpURLConnection settings, so they are not sent as headers on that path.
     */
    public static final String PROP_CHUNKED_STREAMING_MODE = "ChunkedStreamingMode";
    public static final String PROP_INSTANCE_FOLLOW_REDIRECTS = "InstanceFollowRedirects";
    public static final String PROP_USE_CACHES = "UseCaches";

    /**
     * Zero means no timeout to both HttpURLConnection and OkHttp, so a Request that never sets
     * these waits indefinitely.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 0;
    public static final int DEFAULT_READ_TIMEOUT = 0;

    public static final int TEN_SECONDS = 10000;
    public static final int FIVE_SECONDS = 5000;
    public static final int THREE_SECONDS = 3000;

    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    /**
     * Shared by every Request. While it is null or empty, no default User-Agent header is added.
     */
    private static String sDefaultUserAgent = null;

    /**
     * Stays null if the constructor throws. In that case get, post, bitmap and download fall back
     * to HttpURLConnection, while head and responseOfUpload still use this field directly.
     */
    private static OkHttpClient OK_HTTP;
    static {
        // Because this flag is false, the branch always runs. Any Throwable from the constructor
        // is swallowed so that class loading still succeeds.
        boolean isStethoAvailable = false;
        if (!isStethoAvailable) {
            try {
                OK_HTTP = new OkHttpClient();
            } catch (Throwable ignored) {
            }
        }
        if (null != OK_HTTP) {
            Log.i(TAG, "Found OK HTTP, using OK HTTP for HTTP get/post....");
        }
    }

    /**
     * Replaces the agent for all later requests. Passing null or an empty string turns the default
     * header off.
     */
    public static void setDefaultUserAgent(String userAgent) {
        sDefaultUserAgent = userAgent;
    }

    /**
     * On API 17 and up, the WebView's agent is used. On older versions, or if WebSettings throws,
     * the agent comes from the system property http.agent. The current value is passed as the
     * fallback, so a missing property leaves the agent as it was.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setDefaultUserAgent(Context context) {
        boolean gotFromWebSettings = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                sDefaultUserAgent = WebSettings.getDefaultUserAgent(context);
                gotFromWebSettings = true;
            } catch (Throwable t) {
                Log.w(TAG, "Failed to get the default user agent from WebSettings", t);
            }
        }
        if (!gotFromWebSettings) {
            try {
                sDefaultUserAgent = System.getProperty("http.agent", sDefaultUserAgent);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to get the default user agent from system properties", t);
            }
        }

        Log.i(TAG, "Default user agent: " + sDefaultUserAgent);
    }

    /**
     * True only if the OkHttp client was created when the class loaded.
     */
    public static boolean isUsingOkHttp() {
        return null != OK_HTTP;
    }

    /**
     * Returns the shared client without changing it. Each Request.getOkHttpClient derives its own
     * client with that request's timeouts and proxy.
     */
    public static OkHttpClient getOkHttpClient() {
        return OK_HTTP;
    }

    public static String getDefaultUserAgent() {
        return sDefaultUserAgent;
    }

    /**
     * Only the application context is kept, so the Request does not hold on to an Activity. The
     * context lets openConnection check for mobile data.
     */
    public static Request request(Context context) {
        return new Request(context);
    }

    public static Request request() {
        return new Request();
    }

    /**
     * Follows redirects using the shared default user agent.
     */
    public static String getFinalRedirectedUrl(final String urlStr) {
        return getFinalRedirectedUrl(urlStr, sDefaultUserAgent);
    }

    /**
     * Each hop is a new GET with redirects turned off and 5-second timeouts. For example, A
     * answering 302 to B, and B answering 200, returns B. A 4xx or 5xx answer, or a 3xx with no
     * usable Location, returns the URL that gave that answer. A malformed Location returns the
     * last good URL. Any other failure, or more than MAX_REDIRECTS hops, returns null.
     */
    public static String getFinalRedirectedUrl(final String urlStr, final String userAgent) {
        // Declared outside the loop so that the finally block can disconnect the connection of
        // whichever hop ended the loop.
        HttpURLConnection connection = null;
        String finalUrl = urlStr;
        for (int hops = 0; ; hops++) {
            try {
                // Both the redirect switch and the cache switch are set to "false", so this code
                // sees each 3xx itself and no cached answer is used.
                final String falseString = String.valueOf(false);
                final Request request = HttpUtils.request()
                        .url(finalUrl)
                        .connectTimeout(FIVE_SECONDS)
                        .readTimeout(FIVE_SECONDS)
                        .properties(HttpUtils.PROP_INSTANCE_FOLLOW_REDIRECTS, falseString, HttpUtils.PROP_USE_CACHES, falseString);
                // A user agent passed in here is set after setRequestProperties has run, so it
                // replaces any default agent already put on the connection.
                connection = request.via(HttpUtils.METHOD_GET);
                if (!TextUtils.isEmpty(userAgent)) {
                    connection.setRequestProperty(HttpUtils.PROP_FIELD_USER_AGENT, userAgent);
                }
                final int responseCode = connection.getResponseCode();
                request.resetTimeout();

                // Integer division puts every code from 300 to 399 in the redirect branch.
                if (responseCode / 100 == 3) {
                    final String location = connection.getHeaderField("Location");
                    // A relative Location is resolved against the URL that answered.
                    final String redirectedUrl = TextUtils.isEmpty(location)
                            ? location : new URL(new URL(finalUrl), location).toString();
                    // A missing Location, or one equal to the current URL, ends the loop, which
                    // keeps a self-redirect from looping forever. Past MAX_REDIRECTS hops, as
                    // between two URLs that redirect to each other, the result is null.
                    if (!TextUtils.isEmpty(redirectedUrl) && !finalUrl.equals(redirectedUrl)) {
                        // hops counts the redirects already followed. The 21st redirect therefore
                        // throws, and the catch below turns that into null.
                        if (hops == MAX_REDIRECTS) {
                            throw new ProtocolException("Too many redirects from " + urlStr);
                        }
                        finalUrl = redirectedUrl;
                        // The connection is disconnected and then cleared, so that the finally
                        // block does not disconnect it a second time before the next hop.
                        connection.disconnect();
                        connection = null;
                        continue;
                    } else {
                        break;
                    }
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    break;
                }
                break;
            } catch (MalformedURLException ignored) {
                // This is reached when the starting URL, or a resolved Location, cannot be parsed.
                // It returns the URL reached so far.
                break;
            } catch (Throwable t) {
                // An I/O failure, a timeout or the redirect limit ends here, and the result
                // becomes null.
                Log.w(TAG, "Could not get the redirected url", t);
                finalUrl = null;
                break;
            } finally {
                if (null != connection) {
                    connection.disconnect();
                }
            }
        }

        return finalUrl;
    }

    public static String appendParameters(final String url, final Map<String, String> params) {
        final String temp = getParametersString(params);
        return !TextUtils.isEmpty(temp) ? url + "?" + temp : url;
    }

    /**
     * Result of get and post. On the HttpURLConnection path, code is -1 when the call failed
     * before a status was read, and content then holds the exception message. On the OkHttp path,
     * a failure gives -999.
     */
    public static class Response {
        public int code;
        public String content;

        public Response(int code, String content) {
            this.code = code;
            this.content = content;
        }
    }

    /**
     * download calls isCancelled after each chunk is written, and calls onProgress only if not
     * cancelled. The transferred value is the running byte count. The total is -1 when the server
     * sends no length.
     */
    public interface DownloadProgressListener {
        public void onProgress(int transferred, long total);
        public boolean isCancelled();
    }

    /**
     * Takes values as raw text and lets OkHttp form-encode them. params must not be null.
     */
    @NonNull
    public static FormBody buildFormBody(final Map<String, String> params) {
        return buildFormBody(params, false);
    }

    /**
     * With isEncoded, the values are taken as already form encoded, as params(true, ...) leaves
     * them.
     */
    @NonNull
    public static FormBody buildFormBody(final Map<String, String> params, final boolean isEncoded) {
        // Iteration order follows the map. With a HashMap, the fields therefore come out in no
        // fixed order.
        final FormBody.Builder formBuilder = new FormBody.Builder();
        String key;
        String value;
        // Null keys are skipped and null values are sent as empty. FormBody.Builder does its own
        // form encoding unless the values are encoded already.
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            key = entry.getKey();
            if (null == key) {
                continue;
            }
            value = entry.getValue();
            if (null == value) {
                value = "";
            }
            if (isEncoded) {
                formBuilder.addEncoded(key, value);
            } else {
                formBuilder.add(key, value);
            }
        }

        return formBuilder.build();
    }

    /**
     * Builds key=value pairs joined by '&', for the query string and for the fallback POST body.
     * For example, {a=x, b=null} gives "a=x&b=", in map order. Null keys are dropped, and the
     * first flag keeps a '&' from appearing before the first pair.
     */
    static String getParametersString(final Map<String, String> params) {
        if (null == params || 0 == params.size()) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        String key;
        String value;
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            key = entry.getKey();
            if (null == key) {
                continue;
            }
            if (!first) {
                sb.append('&');
            } else {
                first = false;
            }
            value = entry.getValue();
            if (null == value) {
                value = "";
            }
            // Keys and values go in as stored. They are escaped only if params(true, ...) encoded
            // the values.
            sb.append(key).append('=').append(value);
        }

        return sb.toString();
    }

    /**
     * Not for sharing between threads. via and toOkHttpRequest rewrite mUrl with the query, and
     * setRequestProperties removes entries from mProperties.
     */
    public static class Request {
        private String mUrl;
        /**
         * These start as immutable empty maps. setRequestProperties only calls remove after
         * checking that the map is not empty, so these never reach remove.
         */
        private Map<String, String> mParams = Collections.emptyMap();
        private Map<String, String> mProperties = Collections.emptyMap();
        /**
         * Both timeouts are in milliseconds.
         */
        private int mConnectTimeout = DEFAULT_CONNECT_TIMEOUT;
        private int mReadTimeout = DEFAULT_READ_TIMEOUT;
        /**
         * Null for Requests built without a context. openConnection then skips the mobile-data
         * proxy check.
         */
        private Context mContext;
        private boolean mIsParamsEncoded;
        private TimeoutRunnable mTimeoutRunnable;
        private Handler mHandler;

        Request() {
        }

        /**
         * The context must not be null, because getApplicationContext is called on it straight
         * away.
         */
        Request(final Context context) {
            this();

            mContext = context.getApplicationContext();
        }

        public Request connectTimeout(final int timeout) {
            mConnectTimeout = timeout;
            return this;
        }

        public Request readTimeout(final int timeout) {
            mReadTimeout = timeout;
            return this;
        }

        public Request url(final String url) {
            mUrl = url;
            return this;
        }

        /**
         * Expects key/value pairs in turn, with values sent as given. For example, ("q", "a b")
         * maps q to "a b".
         */
        public Request params(final String... params) {
            return params(false, params);
        }

        /**
         * An odd count throws ArrayIndexOutOfBoundsException when it reaches the missing last
         * value. A repeated key keeps its last value. The map is replaced on each call, not
         * merged.
         */
        public Request params(final boolean encodeValues, final String... params) {
            mIsParamsEncoded = encodeValues;
            final int length = params.length;
            // The initial capacity is half the argument count, which is one slot per pair.
            mParams = new HashMap<String, String>(length >> 1);
            for (int i=0; i<length;) {
                // Both i++ happen within one statement, in argument order, so the key is read
                // before its value.
                mParams.put(params[i++], encodeValues ? StringUtils.encode(params[i++]) : params[i++]);
            }
            return this;
        }

        public Request params(final Map<String, String> params) {
            return params(false, params);
        }

        /**
         * The given map is kept, not copied. With encodeValues, its values are replaced in place,
         * so the map must be mutable, and the caller sees the encoded values afterwards.
         */
        public Request params(final boolean encodeValues, final Map<String, String> params) {
            mIsParamsEncoded = encodeValues;
            mParams = params;
            if (encodeValues) {
                for (final Map.Entry<String, String> entry : params.entrySet()) {
                    entry.setValue(StringUtils.encode(entry.getValue()));
                }
            }
            return this;
        }

        /**
         * Headers and properties share one map, so a call to either replaces what the other set.
         */
        public Request headers(final String... headers) {
            return properties(headers);
        }

        public Request headers(final Map<String, String> headers) {
            return properties(headers);
        }

        /**
         * Takes pairs in the same way as params, including the exception on an odd count. The
         * three PROP_ keys are mixed with real headers here.
         */
        public Request properties(final String... properties) {
            final int length = properties.length;
            mProperties = new HashMap<String, String>(length >> 1);
            for (int i=0; i<length;) {
                mProperties.put(properties[i++], properties[i++]);
            }
            return this;
        }

        /**
         * The map is kept, not copied. On the HttpURLConnection path, setRequestProperties later
         * removes the PROP_ keys from it.
         */
        public Request properties(final Map<String, String> properties) {
            mProperties = properties;
            return this;
        }

        /**
         * Opens the connection without sending anything. The caller reads the response or writes
         * the body. For POST, the params are left for the caller to write, as post does.
         */
        @SuppressWarnings("deprecation")
        public HttpURLConnection via(final String method) throws IOException {
            // For GET and HEAD, the params become the query. mUrl itself is replaced with the
            // result.
            if (!mParams.isEmpty() && !method.equals(METHOD_POST)) {
                mUrl = appendParameters(mUrl, mParams);
            }
            final HttpURLConnection connection = openConnection();
            connection.setRequestMethod(method);
            // Any other method only gets setRequestMethod, which throws ProtocolException for
            // names it does not accept.
            switch (method) {
                case METHOD_GET:
                    connection.setDoOutput(false);
                    break;

                case METHOD_POST:
                    connection.setDoOutput(true);
                    break;

                case METHOD_HEAD:
                    connection.setDoOutput(false);
                    break;
            }

            return connection;
        }

        /**
         * Always uses the shared OkHttp client, and the caller must close the returned response.
         */
        public okhttp3.Response head() throws IOException {
            return getOkHttpResponse(toOkHttpRequest(METHOD_HEAD));
        }

        /**
         * Never throws. Failures come back as a Response with an error code and message instead of
         * content.
         */
        public Response get() {
            if (null != OK_HTTP) {
                return getMyHttpResponse(toOkHttpRequest());
            } else {
                InputStream input = null;
                HttpURLConnection conn = null;
                int code = -1;
                try {
                    conn = via(METHOD_GET);
                    code = conn.getResponseCode();
                    // Answers of 400 and above are read from the error stream, so the server's
                    // error body becomes the content.
                    input = getInputOrErrorStream(conn, code);
                    resetTimeout();

                    return new Response(code, IOUtils.toString(input));
                } catch (Throwable t) {
                    return new Response(code, t.getMessage());
                } finally {
                    IOUtils.closeQuietly(input);
                    if (null != conn) {
                        conn.disconnect();
                    }
                }
            }
        }

        /**
         * The OkHttp path sends the params as a form body. The fallback path writes the joined
         * params string in the platform's default charset.
         */
        public Response post() {
            if (null != OK_HTTP) {
                return getMyHttpResponse(toOkHttpRequest(METHOD_POST));
            } else {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection conn = null;
                int code = -1;
                try {
                    conn = via(METHOD_POST);
                    final String paramsString = getParametersString(mParams);
                    final byte[] bytes = paramsString.getBytes();
                    // Content-Type and Content-Length are set only for params encoded with
                    // params(true, ...). Otherwise the connection's own defaults apply.
                    if (mIsParamsEncoded) {
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                    }
                    // getOutputStream starts the request, so every header must be set before this
                    // line.
                    output = conn.getOutputStream();
                    output.write(bytes);
                    output.flush();
                    code = conn.getResponseCode();
                    input = getInputOrErrorStream(conn, code);
                    resetTimeout();

                    return new Response(code, IOUtils.toString(input));
                } catch (Throwable t) {
                    return new Response(code, t.getMessage());
                } finally {
                    IOUtils.closeQuietly(input);
                    IOUtils.closeQuietly(output);
                    if (null != conn) {
                        conn.disconnect();
                    }
                }
            }
        }

        /**
         * Returns null if the download or the decoding fails. A decoded image is also written as a
         * PNG to fileName when one is given. A failed save is logged but still returns the Bitmap.
         */
        public Bitmap bitmap(String fileName) {
            BufferedInputStream in = null;
            HttpURLConnection conn = null;
            // A failure to connect leaves in as null. decodeStream is then given null inside the
            // try below.
            if (null != OK_HTTP) {
                try {
                    final okhttp3.Response response = getOkHttpResponse(toOkHttpRequest());
                    in = new BufferedInputStream(response.body().byteStream(), IO_BUFFER_SIZE);
                } catch (IOException ignored) {
                }
            } else {
                try {
                    conn = via(METHOD_GET);
                    in = new BufferedInputStream(conn.getInputStream(), IO_BUFFER_SIZE);
                } catch (IOException ignored) {
                }
            }
            FileOutputStream fos = null;
            Bitmap bmp = null;
            try {
                if (null != conn) {
                    resetTimeout();
                }
                // The body is read whatever the status code.
                bmp = GraphicsUtils.decodeStream(in);
                if (null != bmp && !TextUtils.isEmpty(fileName)) {
                    try {
                        // Creates the parent folders. A name with no '/' makes substring throw,
                        // and the inner catch logs it, so nothing is saved.
                        new File(fileName.substring(0, fileName.lastIndexOf('/'))).mkdirs();
                        fos = new FileOutputStream(new File(fileName));
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (Throwable t) {
                        Log.w(TAG, "Could not save downloaded image to " + fileName, t);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "Could not download image from " + mUrl, t);
            } finally {
                if (null != conn) {
                    conn.disconnect();
                }
                if (null != in) {
                    IOUtils.closeQuietly(in);
                }
                if (null != fos) {
                    IOUtils.closeQuietly(fos);
                }
            }

            return bmp;
        }

        /**
         * Builds a File from path and uploads it under fieldFileName.
         */
        public boolean upload(String path, String fieldFileName) {
            return upload(new File(path), fieldFileName);
        }

        /**
         * True only for a 2xx answer. The response is closed here, and a null response from a
         * failed call counts as false.
         */
        public boolean upload(final File file, final String fieldFileName) {
            final okhttp3.Response response = responseOfUpload(file, fieldFileName);
            final boolean success = null != response && response.isSuccessful();
            IOUtils.closeQuietly(response);
            return success;
        }

        /**
         * Sends a multipart form as a POST, without the URL query used by other calls. It returns
         * null on any failure, including a missing shared client. The caller must close a non-null
         * result.
         */
        public okhttp3.Response responseOfUpload(final File file, final String fieldFileName) {
            // The file part is always labelled image/jpeg, whatever the file holds, and is named
            // after the file's base name.
            final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
                    fieldFileName,
                    FileUtils.basename(file),
                    RequestBody.create(MediaType.parse("image/jpeg"), file));
            // Each param becomes its own text part after the file part.
            for (final Map.Entry<String, String> entry : mParams.entrySet()) {
                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
            final RequestBody body = bodyBuilder.build();

            final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(mUrl).post(body);
            addHeaders(requestBuilder);
            final okhttp3.Request request = requestBuilder.build();

            try {
                return getOkHttpResponse(request);
            } catch (Throwable ignored) {
            }

            return null;
        }

        public boolean download(String path) {
            return download(path, null);
        }

        /**
         * Writes the body to path plus ".te" first, and renames that file to path only after the
         * whole stream is read. path itself never holds a partial file. Returns false on a non-2xx
         * OkHttp answer, on any failure, on cancellation, or when the rename fails.
         */
        public boolean download(String path, final DownloadProgressListener listener) {
            HttpURLConnection conn = null;
            BufferedOutputStream out = null;
            BufferedInputStream in = null;

            // Create the folder if needed
            try {
                // A path with no '/' throws here. The error is ignored, and the file is then
                // written relative to the working directory.
                new File(path.substring(0, path.lastIndexOf('/'))).mkdirs();
            } catch (Throwable ignored) {
            }

            // Stays 0 if the request fails. Both libraries report -1 for an unknown length.
            long total = 0;
            if (null != OK_HTTP) {
                try {
                    final okhttp3.Response response = getOkHttpResponse(toOkHttpRequest());
                    // An error answer is not the file, as getInputStream throws for it below.
                    if (!response.isSuccessful()) {
                        response.close();
                        return false;
                    }
                    in = new BufferedInputStream(response.body().byteStream(), IO_BUFFER_SIZE);
                    // Must follow the success check, since body() is read only from a response
                    // that will be streamed.
                    total = response.body().contentLength();
                } catch (IOException ignored) {
                }
            } else {
                try {
                    conn = via(METHOD_GET);
                    in = new BufferedInputStream(conn.getInputStream(), IO_BUFFER_SIZE);
                    // On this path, getInputStream throws for 4xx and 5xx answers. in then stays
                    // null, and reading it fails in the try below, so the result is false.
                    total = conn.getContentLength();
                } catch (IOException ignored) {
                }
            }

            try {
                if (null != conn) {
                    resetTimeout();
                }
                // The File is taken before path gets its suffix, so the rename at the end targets
                // the name the caller asked for.
                File file = new File(path);
                // the temp file
                path += ".te";
                out = new BufferedOutputStream(new FileOutputStream(path), IO_BUFFER_SIZE);
                final byte[] buffer = new byte[IO_BUFFER_SIZE];
                int transferred = 0;
                int len;
                // read returns -1 at the end of the stream, which ends the loop. transferred is an
                // int, so it counts accurately only up to about 2 GB.
                while ((len = in.read(buffer)) > 0) {
                    transferred += len;
                    out.write(buffer, 0, len);
                    if (null != listener) {
                        // When cancelled, the method returns before the rename, and the finally
                        // block closes both streams.
                        if (listener.isCancelled()) {
                            Log.i(TAG, "Downloading of file " + mUrl + " cancelled");
                            return false;
                        } else {
                            listener.onProgress(transferred, total);
                        }
                    }
                }

                // Rename the tmp file to the real file name
                return new File(path).renameTo(file);
            } catch (Throwable t) {
                Log.w(TAG, "Could not download file from " + mUrl, t);
                return false;
            } finally {
                if (null != conn) {
                    conn.disconnect();
                }
                if (null != out) {
                    IOUtils.closeQuietly(out);
                }
                if (null != in) {
                    IOUtils.closeQuietly(in);
                }
            }
        }

        public void resetTimeout() {
        }

        /**
         * A GET that turns the params into the URL query.
         */
        public okhttp3.Request toOkHttpRequest() {
            return toOkHttpRequest(METHOD_GET);
        }

        /**
         * Builds an OkHttp request for GET, HEAD or POST. For POST, the params become a form body.
         * Any other method string is built as a GET.
         */
        public okhttp3.Request toOkHttpRequest(final String method) {
            final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
            // Strings are compared by reference, so only the METHOD_POST constant itself picks
            // this branch.
            if (METHOD_POST == method) {
                requestBuilder.url(mUrl).post(buildFormBody(mParams, mIsParamsEncoded));
            } else {
                // Like via, this rewrites mUrl with the query.
                if (!mParams.isEmpty()) {
                    mUrl = appendParameters(mUrl, mParams);
                }
                requestBuilder.url(mUrl);
                if (METHOD_HEAD == method) {
                    requestBuilder.head();
                }
            }
            addHeaders(requestBuilder);
            return requestBuilder.build();
        }

        /**
         * Returns a client with this Request's timeouts and the system proxy. It needs the shared
         * client to exist.
         */
        public OkHttpClient getOkHttpClient() {
            OkHttpClient okHttpClient;
            // The shared client keeps OkHttp's own default timeouts. A Request left at 0 ms
            // usually differs from those, so it gets a derived client with no timeouts. A derived
            // client shares the shared one's connection pool.
            if (mConnectTimeout == OK_HTTP.connectTimeoutMillis() && mReadTimeout == OK_HTTP.readTimeoutMillis()) {
                okHttpClient = OK_HTTP;
            } else {
                okHttpClient = OK_HTTP.newBuilder().connectTimeout(mConnectTimeout, TimeUnit.MILLISECONDS).readTimeout(mReadTimeout, TimeUnit.MILLISECONDS).build();
            }
            // The proxy is applied for every network type here, while the HttpURLConnection path
            // applies it only on mobile data.
            final Proxy proxy = getSystemProxy();
            if (null != proxy) {
                okHttpClient = okHttpClient.newBuilder().proxy(proxy).build();
            }
            return okHttpClient;
        }

        /**
         * The one rule of both paths: the default agent goes on only when the request gives none.
         */
        private boolean needsDefaultUserAgent() {
            // For example, with properties ("User-Agent", "x"), the request keeps "x", and the
            // default agent is not added.
            return !mProperties.containsKey(PROP_FIELD_USER_AGENT) && !TextUtils.isEmpty(sDefaultUserAgent);
        }

        /**
         * No duplicate agent results. The default goes on only when mProperties has no User-Agent,
         * and each entry is then added as its own header.
         */
        private void addHeaders(final okhttp3.Request.Builder requestBuilder) {
            if (needsDefaultUserAgent()) {
                requestBuilder.header(PROP_FIELD_USER_AGENT, sDefaultUserAgent);
            }
            if (!mProperties.isEmpty()) {
                for (final Map.Entry<String, String> entry : mProperties.entrySet()) {
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Reads the whole body as a string, for any status code. Any failure, including a null
         * shared client, gives code -999.
         */
        @NonNull
        private Response getMyHttpResponse(final okhttp3.Request request) {
            try {
                final okhttp3.Response response = getOkHttpResponse(request);
                return new Response(response.code(), response.body().string());
            } catch (Throwable t) {
                return new Response(-999, "OkHttp failure");
            }
        }

        /**
         * Runs the call on the calling thread, blocking until the response headers arrive.
         */
        private okhttp3.Response getOkHttpResponse(final okhttp3.Request request)
                throws IOException {
            return getOkHttpClient().newCall(request).execute();
        }

        private InputStream getInputOrErrorStream(final HttpURLConnection conn, final int httpCode) throws IOException {
            return (httpCode >= HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getErrorStream() : conn.getInputStream();
        }

        /**
         * On mobile data with a context, it tries the system proxy first and falls back to a
         * direct connection. Timeouts, the user agent and properties are then applied before
         * anything is sent.
         */
        private HttpURLConnection openConnection() throws IOException {
            HttpURLConnection connection = null;
            final URL url = new URL(mUrl);
            if (null != mContext) {
                final NetworkInfo networkInfo = NetUtils.getActiveNetworkInfo(mContext);
                if (NetUtils.isMobileDataConnected(networkInfo)) {
                    connection = tryOpenThroughProxy();
                }
                if (null == connection) {
                    connection = (HttpURLConnection) url.openConnection();
                }
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            setRequestProperties(connection);

            return connection;
        }

        /**
         * Returns null if the URL is malformed, no proxy is set, or opening through the proxy
         * fails. openConnection then connects directly.
         */
        private HttpURLConnection tryOpenThroughProxy() {
            URL url;
            try {
                url = new URL(mUrl);
            } catch (MalformedURLException e) {
                return null;
            }

            final Proxy proxy = getSystemProxy(url);
            if (null != proxy) {
                try {
                    return (HttpURLConnection) url.openConnection(proxy);
                } catch (Throwable ignored) {
                    return null;
                }
            }
            return null;
        }

        private Proxy getSystemProxy() {
            URL url;
            try {
                url = new URL(mUrl);
            } catch (MalformedURLException e) {
                return null;
            }
            return getSystemProxy(url);
        }

        /**
         * Uses the device-wide default proxy from android.net.Proxy, where -1 as the port means
         * none is set. The given URL does not affect the result.
         */
        private Proxy getSystemProxy(final URL url) {
            final String proxyAddress = android.net.Proxy.getDefaultHost();
            final int proxyPort = android.net.Proxy.getDefaultPort();
            if ((-1 != proxyPort) && !TextUtils.isEmpty(proxyAddress)) {
                try {
                    return new Proxy(
                            Proxy.Type.HTTP,
                            new InetSocketAddress(proxyAddress, proxyPort));
                } catch (Throwable ignored) {
                }
            }
            return null;
        }

        /**
         * Must run before the connection starts, because HttpURLConnection rejects these settings
         * once connected.
         */
        private void setRequestProperties(final HttpURLConnection conn) {
            // Negative timeouts are raised to 0, which means no timeout. HttpURLConnection would
            // throw for a negative value.
            conn.setConnectTimeout(Math.max(mConnectTimeout, 0));
            conn.setReadTimeout(Math.max(mReadTimeout, 0));

            if (needsDefaultUserAgent()) {
                conn.setRequestProperty(PROP_FIELD_USER_AGENT, sDefaultUserAgent);
            }

            // With no properties at all, caching and redirect handling keep the connection's own
            // defaults. Chunked streaming is only switched on when asked for: on a request with no
            // body, such as a GET, it makes the JDK's connection fail.
            if (mProperties.isEmpty()) {
                return;
            }

            // Removing each PROP_ key keeps it out of the header loop below. A later call with the
            // same map no longer sees it.
            String value = mProperties.remove(PROP_CHUNKED_STREAMING_MODE);
            if (null != value) {
                // A value that is not a number throws NumberFormatException, which comes out of
                // via.
                conn.setChunkedStreamingMode(Integer.parseInt(value));
            }

            value = mProperties.remove(PROP_USE_CACHES);
            if (null != value) {
                // parseBoolean treats anything other than "true", in any letter case, as false.
                conn.setUseCaches(Boolean.parseBoolean(value));
            } else {
                conn.setUseCaches(conn.getDefaultUseCaches());
            }

            // Follow redirects?
            value = mProperties.remove(PROP_INSTANCE_FOLLOW_REDIRECTS);
            // When other properties are set, redirects are turned on explicitly if this key is
            // absent.
            if (null != value) {
                conn.setInstanceFollowRedirects(Boolean.parseBoolean(value));
            } else {
                conn.setInstanceFollowRedirects(true);
            }

            if (mProperties.isEmpty()) {
                return;
            }

            // setRequestProperty replaces any value of the same name, including the default agent
            // set above.
            for (Map.Entry<String, String> entry : mProperties.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Disconnects the connection only if the connection still carries the tag set in the
         * constructor.
         */
        private static class TimeoutRunnable implements Runnable {
            private final HttpURLConnection mConnection;
            private String mUuid;

            /**
             * Must be created before the connection starts, since the tag is set as a request
             * header.
             */
            TimeoutRunnable(final HttpURLConnection connection) {
                mConnection = connection;
                mUuid = UUID.randomUUID().toString();
                mConnection.setRequestProperty(PROP_FIELD_TAG, mUuid);
            }

            @Override
            public void run() {
                try {
                    // getRequestProperty throws once the connection is open, so any exception here
                    // is ignored and nothing is disconnected.
                    if (mUuid.equals(mConnection.getRequestProperty(PROP_FIELD_TAG))) {
                        Log.w(TAG, "Force disconnecting connection to " + mConnection.getURL());
                        mConnection.disconnect();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
