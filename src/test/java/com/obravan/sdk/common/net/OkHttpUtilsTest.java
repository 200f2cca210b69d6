/*
 * Checks OkHttpUtils against a MockWebServer that is started before and shut down after each test,
 * answering queued responses in order. Tests cover the blocking bitmap fetch and its disk cache,
 * prefetching, the async loader's result codes, setting an ImageView, and multipart upload. Async
 * results go through one callback, which writes "width,fromCache" on success or the error code
 * into a shared list that the tests poll. A 4-pixel-wide PNG is the only valid image served, so a
 * width of 4 marks a successful decode.
 */
package com.obravan.sdk.common.net;

import static com.obravan.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obravan.app.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * A thread-safe list, because the callback may run on another thread while the test thread
     * polls it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a 4 by 3 PNG in memory. The width, 4, is what tests compare, as the height would
     * differ.
     */
    private static MockResponse png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00FF00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new MockResponse().setBody(new Buffer().write(out.toByteArray()));
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private final IBitmapDownloadCallback callback = new IBitmapDownloadCallback() {
        @Override
        public void onSuccess(String url, Bitmap bitmap, boolean fromCache, long costMs) {
            results.add(bitmap.getWidth() + "," + fromCache);
        }

        @Override
        public void onError(int code, String msg) {
            results.add(String.valueOf(code));
        }
    };

    @Test
    public void remoteBitmapIsCachedOnDisk() {
        server.enqueue(png());
        Bitmap bitmap = OkHttpUtils.getRemoteBitmap(url("/a.png"));
        assertEquals(4, bitmap.getWidth());
        assertEquals(4, OkHttpUtils.getRemoteBitmap(url("/a.png")).getWidth());
        assertEquals(1, server.getRequestCount());
        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 gives null and is not cached: the same path later succeeds once a PNG is queued
        // for it.
        assertNull(OkHttpUtils.getRemoteBitmap(url("/missing.png")));
        server.enqueue(png());
        assertEquals(4, OkHttpUtils.getRemoteBitmap(url("/missing.png")).getWidth());
        server.enqueue(new MockResponse().setBody("not an image"));
        // A body that does not decode as an image gives null rather than throwing.
        assertNull(OkHttpUtils.getRemoteBitmap(url("/text.png")));
    }

    @Test
    public void prefetchFetchesEachUrlOnce() throws Exception {
        server.enqueue(png());
        server.enqueue(png());
        // p1 is cached first, so the prefetch of both URLs should fetch only p2, making two
        // requests in total.
        OkHttpUtils.cacheRemoteBitmap(url("/p1.png"));
        OkHttpUtils.preFetchFiles(List.of(url("/p1.png"), url("/p2.png")));
        waitFor(() -> server.getRequestCount() == 2);
        // Gives the background prefetch time to finish before the same list is prefetched again.
        Thread.sleep(300);
        OkHttpUtils.preFetchFiles(List.of(url("/p1.png"), url("/p2.png")));
        // Leaves time for any repeated fetch to reach the server before the count is checked. It
        // must still be 2, and p2 must come from the cache.
        Thread.sleep(300);
        assertEquals(4, OkHttpUtils.getRemoteBitmap(url("/p2.png")).getWidth());
        assertEquals(2, server.getRequestCount());
    }

    /**
     * Clears earlier results, starts one async load and waits for its first callback, returning
     * that callback's string.
     */
    private String async(String url) throws Exception {
        results.clear();
        OkHttpUtils.getRemoteBitmapAsync(url, true, callback);
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void asyncLoadAnswersWithTheMethodsCodes() throws Exception {
        server.enqueue(png());
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        server.enqueue(new MockResponse().setBody("not an image"));
        // Traced codes: a fresh download gives "4,false" and a cache hit "4,true". A 500 gives 0,
        // a non-image body -2, a malformed URL -3, and a refused connection -1.
        assertEquals("4,false", async(url("/b.png")));
        assertEquals("4,true", async(url("/b.png")));
        assertEquals("0", async(url("/error.png")));
        assertEquals("-2", async(url("/text.png")));
        // The failed response was closed, so its connection served the next request.
        server.takeRequest();
        server.takeRequest();
        // Three requests reached the server, for b.png, error.png and text.png, since the cached
        // b.png made none. The third has index 2 on its connection.
        assertEquals(2, server.takeRequest().getSequenceNumber());
        assertEquals("-3", async("not a url"));
        // The URL is taken while the server runs, so after shutdown it points at a port where
        // nothing listens.
        String refused = url("/c.png");
        server.shutdown();
        assertEquals("-1", async(refused));
    }

    @Test
    public void asyncLoadSetsTheViewOfALiveActivity() throws Exception {
        // setup() drives the activity to resumed, which is what makes it live for the loader.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ImageView view = new ImageView(game);
        server.enqueue(png());
        OkHttpUtils.getRemoteBitmapAsync(game, view, url("/d.png"), true);
        // Passes once the loader has set a drawable on the view.
        waitFor(() -> view.getDrawable() != null);
    }

    @Test
    public void uploadPostsParamsAndFile() throws Exception {
        File file = File.createTempFile("shot", ".png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        server.enqueue(new MockResponse().setBody("{\"ret\":0,\"url\":\"https://cdn.test/shot.png\"}"));
        server.enqueue(new MockResponse().setBody("{\"ret\":3}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        // Three responses are queued: success with a url, ret 3, and a 500. Only the first upload
        // returns a url; the next two give null.
        assertEquals("https://cdn.test/shot.png", OkHttpUtils.uploadFile(url("/upload"), file.getPath(), Map.of("uid", "42")));
        RecordedRequest request = server.takeRequest();
        String body = request.getBody().readUtf8();
        // The form is multipart, carrying the uid field and a file part named after the temp file,
        // typed image/png from its extension.
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"uid\"") && body.contains("42"));
        assertTrue(body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(body.contains("Content-Type: image/png"));
        assertNull(OkHttpUtils.uploadFile(url("/upload"), file.getPath(), null));
        assertNull(OkHttpUtils.uploadFile(url("/upload"), file.getPath(), null));
        // A missing file gives null without sending a request, so the count stays at the three
        // queued responses.
        assertNull(OkHttpUtils.uploadFile(url("/upload"), file.getPath() + ".gone", null));
        assertEquals(3, server.getRequestCount());
        // A file with no extension still uploads and returns the url from the response.
        File bare = File.createTempFile("shot", "");
        server.enqueue(new MockResponse().setBody("{\"ret\":0,\"url\":\"https://cdn.test/shot\"}"));
        assertEquals("https://cdn.test/shot", OkHttpUtils.uploadFile(url("/upload"), bare.getPath(), null));
    }
}
