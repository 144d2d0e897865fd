/*
 * Exercises the static HttpUtils request builder against a fresh local TestServer whose handlers
 * echo or shape each answer. It checks GET and POST parameter encoding, error codes and bodies,
 * HEAD, downloads with progress and cancel, multipart upload, bitmap saving, redirect following
 * and parameter joining. HttpUtils keeps static state, a default User-Agent and its OK_HTTP client
 * field. Several tests null OK_HTTP through reflection and repeat the same calls, because the
 * codes and encodings then differ. tearDown restores both after every test.
 */
package com.norbelor.lib.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private TestServer mServer;
    /**
     * Cache directory of the Robolectric application; every download, upload and bitmap target in
     * these tests is placed under it.
     */
    private final File mDir = RuntimeEnvironment.getApplication().getCacheDir();

    @Before
    public void setUp() throws IOException {
        // A new server for each test, so registered paths and recorded requests never carry over.
        mServer = new TestServer();
        // Answers with what it got: method, query, User-Agent, X-Test and the body
        mServer.handle("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // getRawQuery keeps the query exactly as sent, so the assertions see its encoding;
                // an absent query or header prints as "null", and an empty body leaves a trailing
                // space.
                String text = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                        + " " + exchange.getRequestHeaders().getFirst("User-Agent")
                        + " " + exchange.getRequestHeaders().getFirst("X-Test")
                        + " " + new String(TestServer.read(exchange.getRequestBody()), "UTF-8");
                TestServer.send(exchange, 200, text.getBytes("UTF-8"));
            }
        });
        // A 404 that still carries a body, so the tests can check that error bodies are read.
        mServer.handle("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                TestServer.send(exchange, 404, "not here".getBytes("UTF-8"));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // The default User-Agent and OK_HTTP are static in HttpUtils, so both are reset here or a
        // test that changes them would leak into the next one.
        HttpUtils.setDefaultUserAgent((String) null);
        // Tests set OK_HTTP to null, so a new client is put back for the next test.
        setOkHttp(new okhttp3.OkHttpClient());
    }

    /**
     * Writes HttpUtils' private static OK_HTTP by reflection; the null target is what Field.set
     * takes for a static field.
     */
    private static void setOkHttp(okhttp3.OkHttpClient client) throws Exception {
        Field field = HttpUtils.class.getDeclaredField("OK_HTTP");
        field.setAccessible(true);
        field.set(null, client);
    }

    /**
     * The port comes from closedPort, so the connection is refused before any HTTP answer exists.
     */
    private String closedUrl() throws IOException {
        return "http://127.0.0.1:" + TestServer.closedPort() + "/echo";
    }

    @Test
    public void getAppendsTheParamsAndPostSendsThemAsAForm() {
        // params(true, ...) takes alternating keys and values; on a GET they go into the query,
        // with the space in "x y" sent as "+".
        HttpUtils.Response get = HttpUtils.request().url(mServer.url("/echo"))
                .params(true, "a", "1", "b", "x y").headers("X-Test", "t").get();
        assertEquals(200, get.code);
        // Traced: method GET, query a=1&b=x+y, OkHttp's own User-Agent because no default is set,
        // X-Test t, then an empty body after the last space.
        assertEquals("GET a=1&b=x+y okhttp/3.14.9 t ", get.content);

        Map<String, String> params = new HashMap<String, String>();
        params.put("k", "v w");
        // A map without the flag, posted as a form: there is no query and no X-Test, so both print
        // null, and the space goes out as %20.
        HttpUtils.Response post = HttpUtils.request().url(mServer.url("/echo")).params(params).post();
        assertEquals(200, post.code);
        assertEquals("POST null okhttp/3.14.9 null k=v%20w", post.content);

        // Values encoded by params(true, ...), strings or a map, go out once, as on HttpURLConnection
        post = HttpUtils.request().url(mServer.url("/echo")).params(true, "msg", "hi there&more").post();
        // Traced: "hi there&more" becomes hi+there%26more, with the "&" inside the value escaped
        // so it cannot split the field.
        assertEquals("POST null okhttp/3.14.9 null msg=hi+there%26more", post.content);
        params.put("k", "v&w");
        post = HttpUtils.request().url(mServer.url("/echo")).params(true, params).post();
        // The same flag with a map: "v&w" goes out as v%26w.
        assertEquals("POST null okhttp/3.14.9 null k=v%26w", post.content);
    }

    @Test
    public void errorsGiveTheirCodeAndBodyAndFailuresTheDocumentedCode() throws Exception {
        // A 404 still comes back as a Response with its code and body, not as a failure.
        HttpUtils.Response missing = HttpUtils.request().url(mServer.url("/missing")).get();
        assertEquals(404, missing.code);
        assertEquals("not here", missing.content);
        // While OK_HTTP is set, a refused connection gives code -999 for both GET and POST.
        assertEquals(-999, HttpUtils.request().url(closedUrl()).get().code);
        assertEquals(-999, HttpUtils.request().url(closedUrl()).post().code);
        File notDownloaded = new File(mDir, "downloads/missing.bin");
        // download returns false for a 404 and leaves nothing at the target path.
        assertFalse(HttpUtils.request().url(mServer.url("/missing")).download(notDownloaded.getPath()));
        assertFalse(notDownloaded.exists());

        // With OK_HTTP null, the same calls must still work, and the 404 body is still read.
        setOkHttp(null);
        missing = HttpUtils.request().url(mServer.url("/missing")).get();
        assertEquals(404, missing.code);
        assertEquals("not here", missing.content);
        HttpUtils.Response post = HttpUtils.request().url(mServer.url("/echo")).params(true, "k", "v w").post();
        assertEquals(200, post.code);
        // Only the two ends are checked because the User-Agent between them differs on this path;
        // here the flag-encoded space goes out as "+".
        assertTrue(post.content, post.content.startsWith("POST null "));
        assertTrue(post.content.endsWith(" k=v+w"));
        // On this path a refused connection gives -1 instead of -999.
        assertEquals(-1, HttpUtils.request().url(closedUrl()).get().code);
        assertEquals(-1, HttpUtils.request().url(closedUrl()).post().code);
    }

    @Test
    public void theDefaultUserAgentGoesOnOkHttpAndHttpUrlConnectionRequestsUnlessOneIsGiven() throws Exception {
        // Every later request carries this default until tearDown clears it.
        HttpUtils.setDefaultUserAgent("Norbelor/1.0");
        // The first pass runs with OkHttp and the second after setOkHttp(null), so both paths must
        // apply the default and let an explicit header override it.
        for (int i = 0; i < 2; i++) {
            HttpUtils.Response plain = HttpUtils.request().url(mServer.url("/echo")).get();
            assertTrue(plain.content, plain.content.startsWith("GET null Norbelor/1.0 "));
            // An explicit User-Agent header wins over the default.
            HttpUtils.Response own = HttpUtils.request().url(mServer.url("/echo"))
                    .headers("User-Agent", "Mine", "X-Test", "t").get();
            assertTrue(own.content, own.content.startsWith("GET null Mine t "));
            setOkHttp(null);
        }
    }

    @Test
    public void headGivesTheResponseWithItsHeaders() throws IOException {
        // Length -1 means no body, yet the hand-set Content-Length header still reaches head().
        mServer.handle("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Length", "1234");
                exchange.sendResponseHeaders(200, -1);
            }
        });
        // head() hands back the okhttp3.Response itself, so its code and headers are read from it
        // directly.
        okhttp3.Response response = HttpUtils.request().url(mServer.url("/file")).head();
        assertEquals(200, response.code());
        assertEquals("1234", response.header("Content-Length"));
        // Exactly one request reached the server, and it used the HEAD method.
        assertEquals(Arrays.asList("HEAD /file"), mServer.requests);
    }

    /**
     * Answers every request on the path with 200 and the given bytes.
     */
    private void serve(String path, final byte[] body) {
        mServer.handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                TestServer.send(exchange, 200, body);
            }
        });
    }

    @Test
    public void downloadWritesThroughTheTempFileReportingProgressUntilCancelled() throws Exception {
        // (byte) i cycles through 256 values, so a chunk written at the wrong offset would change
        // the file.
        final byte[] body = new byte[50000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        serve("/big", body);
        final List<Long> totals = new ArrayList<Long>();
        // One-element arrays, because the anonymous listener can only write through final
        // references.
        final int[] last = new int[1];
        File target = new File(mDir, "downloads/big.bin");
        assertTrue(HttpUtils.request().url(mServer.url("/big")).download(target.getPath(),
                new HttpUtils.DownloadProgressListener() {
                    @Override
                    public void onProgress(int transferred, long total) {
                        last[0] = transferred;
                        totals.add(total);
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                }));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // The ".te" file beside the target, through which the download is written, must be gone
        // once it succeeds.
        assertFalse(new File(target.getPath() + ".te").exists());
        // transferred is cumulative: the last call reports all 50000 bytes.
        assertEquals(body.length, last[0]);
        // total is the full length, 50000, from the first call on.
        assertEquals(Long.valueOf(body.length), totals.get(0));

        File cancelled = new File(mDir, "downloads/cancelled.bin");
        // A listener cancelled from the start makes download return false, gets no progress call
        // and leaves no target file.
        assertFalse(HttpUtils.request().url(mServer.url("/big")).download(cancelled.getPath(),
                new HttpUtils.DownloadProgressListener() {
                    @Override
                    public void onProgress(int transferred, long total) {
                        throw new AssertionError("no progress after a cancel");
                    }

                    @Override
                    public boolean isCancelled() {
                        return true;
                    }
                }));
        assertFalse(cancelled.exists());
    }

    @Test
    public void uploadSendsTheFileAndTheParamsAsAMultipartForm() throws Exception {
        final String[] received = new String[1];
        // received[0] is set before send answers, so it is filled by the time upload sees the 201.
        mServer.handle("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received[0] = exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + new String(TestServer.read(exchange.getRequestBody()), "UTF-8");
                TestServer.send(exchange, 201, new byte[0]);
            }
        });
        File file = new File(mDir, "photo.jpg");
        Files.write(file.toPath(), "JPEG BYTES".getBytes("UTF-8"));

        // upload treats the 201 as success and sends the params as parts beside the file.
        assertTrue(HttpUtils.request().url(mServer.url("/upload")).params("user", "42").upload(file, "picture"));
        assertTrue(received[0], received[0].startsWith("multipart/form-data; boundary="));
        // The file part uses the given field name and the file's own name.
        assertTrue(received[0].contains("name=\"picture\"; filename=\"photo.jpg\""));
        // The part type image/jpeg matches the .jpg file.
        assertTrue(received[0].contains("Content-Type: image/jpeg"));
        assertTrue(received[0].contains("\r\n\r\nJPEG BYTES\r\n"));
        // Each param is its own part, here with a Content-Length of 2 for "42".
        assertTrue(received[0].contains("name=\"user\"\r\nContent-Length: 2\r\n\r\n42\r\n"));
        // A 404 makes upload return false.
        assertFalse(HttpUtils.request().url(mServer.url("/missing")).upload(file, "picture"));
    }

    @Test
    public void bitmapDecodesTheImageAndSavesItAsPng() throws Exception {
        // A 4x3 blue image with one red pixel at (1,1); PNG is lossless, so colours compare
        // exactly after the round trip.
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        image.setPixel(1, 1, Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        serve("/image.png", png.toByteArray());
        File saved = new File(mDir, "images/saved.png");

        // bitmap() decodes the download and also writes it to the given path.
        Bitmap bitmap = HttpUtils.request().url(mServer.url("/image.png")).bitmap(saved.getPath());

        assertEquals(4, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(1, 1));
        // Reread from disk, so the saved file is checked and not only the returned Bitmap.
        Bitmap reread = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(Color.RED, reread.getPixel(1, 1));
        assertEquals(Color.BLUE, reread.getPixel(0, 0));
    }

    /**
     * Answers the path with a redirect to location, which may be absolute or relative.
     */
    private void redirect(String path, final String location) {
        mServer.handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Location", location);
                // A redirect loop ends after 100 requests, even for a client that never gives up
                TestServer.send(exchange, mServer.requests.size() < 100 ? 302 : 200, new byte[0]);
            }
        });
    }

    @Test
    public void finalRedirectedUrlFollowsEachHopAndStopsOnASelfRedirectOrALoop() throws Exception {
        // /one points to an absolute URL and /two to a relative one, so reaching /echo proves a
        // relative Location is resolved against the current URL.
        redirect("/one", mServer.url("/two"));
        redirect("/two", "/echo");
        redirect("/self", mServer.url("/self"));
        assertEquals(mServer.url("/echo"), HttpUtils.getFinalRedirectedUrl(mServer.url("/one")));
        // Each hop is one GET, made in turn, and the 200 from /echo ends the walk.
        assertEquals(Arrays.asList("GET /one", "GET /two", "GET /echo"), mServer.requests);
        // A Location equal to the requested URL stops the walk at once, and that URL is returned.
        assertEquals(mServer.url("/self"), HttpUtils.getFinalRedirectedUrl(mServer.url("/self")));
        // A refused connection gives null.
        assertNull(HttpUtils.getFinalRedirectedUrl(closedUrl()));
        redirect("/ping", mServer.url("/pong"));
        redirect("/pong", mServer.url("/ping"));
        // Two URLs that redirect to each other give null.
        assertNull(HttpUtils.getFinalRedirectedUrl(mServer.url("/ping")));
    }

    @Test
    public void parametersJoinByTheirCommentsSkippingNullKeys() throws Exception {
        // LinkedHashMap keeps insertion order, so the joined strings are fixed.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(null, "x");
        params.put("a", "1");
        params.put("b", null);
        // The null key is dropped and the null value joins as empty: "a=1&b=".
        assertEquals("a=1&b=", HttpUtils.getParametersString(params));
        assertEquals("http://h/p?a=1&b=", HttpUtils.appendParameters("http://h/p", params));
        // An empty map leaves the URL as it is, with no "?".
        assertEquals("http://h/p", HttpUtils.appendParameters("http://h/p", new HashMap<String, String>()));

        // The form skips the null key too: two fields, the second with an empty value.
        FormBody form = HttpUtils.buildFormBody(params);
        assertEquals(2, form.size());
        assertEquals("a", form.name(0));
        assertEquals("", form.value(1));
    }
}
