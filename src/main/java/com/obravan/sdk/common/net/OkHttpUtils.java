/*
 * HTTP helpers built on one lazily created OkHttp client: bitmap download (blocking,
 * callback-based or into an ImageView), background prefetch into a disk cache, and multipart file
 * upload. getHttpClient builds the base client once. getCachedHttpClient derives a client from it
 * through newBuilder, adding a 64 MB disk cache under the app cache directory and
 * OkHttpCacheInterceptor. Image requests use the cached client, and uploads use the base client.
 * Prefetching reads whole bodies so OkHttp stores them, and records each URL in cachedFileMap so
 * later prefetches of it in the same process are skipped.
 */
package com.obravan.sdk.common.net;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OkHttpUtils {

    private static final String TAG = "ENJOY_GAME";

    /**
     * 60*60*24*3 = 259200, handed to OkHttpCacheInterceptor.
     */
    private static final int DEFAULT_CACHE_LIFE = 60 * 60 * 24 * 3; //3 days
    /**
     * 64*1024*1024 = 67108864 bytes, the upper bound for the on-disk cache.
     */
    private static final long CACHE_SIZE = 64 * 1024 * 1024; //64M

    /**
     * Both timeouts are in seconds, applied through TimeUnit.SECONDS in getHttpClient.
     */
    private static final int DEFAULT_TIMEOUT_CONN = 5;
    private static final int DEFAULT_TIMEOUT_READ = 15;

    private static OkHttpClient okHttpClient;
    private static Cache okHttpCache;
    private static OkHttpCacheInterceptor okHttpCacheInterceptor;

    /**
     * Used as a set of URLs prefetched successfully in this process; the values are always empty.
     * It lives in memory only and is emptied on restart, while the disk cache persists.
     */
    private static final ConcurrentHashMap<String, String> cachedFileMap = new ConcurrentHashMap<>();


    /**
     * A synchronized lazy singleton; every client in this class derives from or is this instance.
     */
    private static synchronized OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(DEFAULT_TIMEOUT_CONN, TimeUnit.SECONDS)
                    .readTimeout(DEFAULT_TIMEOUT_READ, TimeUnit.SECONDS)
                    .build();
        }

        return okHttpClient;
    }

    private static synchronized OkHttpClient getCachedHttpClient() {

        // The cache and interceptor are created once and reused. A new OkHttpClient is built on
        // each call, but newBuilder keeps the base client's connection pool and dispatcher.
        if (okHttpCache == null || okHttpCacheInterceptor == null) {
            // Needs GameApplication.getInstance() to be available, since the cache directory comes
            // from it.
            File file = new File(GameApplication.getInstance().getCacheDir(), "EnjoyGameCache");
            okHttpCache = new Cache(file, CACHE_SIZE);

            okHttpCacheInterceptor = new OkHttpCacheInterceptor(DEFAULT_CACHE_LIFE);
        }

        return getHttpClient().newBuilder()
                .cache(okHttpCache)
                .addNetworkInterceptor(okHttpCacheInterceptor)
                .build();
    }

    /**
     * The cached client is used in every case; useCache matters only together with isPreFetch,
     * where it selects prefetch mode.
     */
    private static Bitmap getRemoteBitmap(String url, boolean useCache, boolean isPreFetch) {
        Log.d(TAG, "OkHttpUtils getRemoteBitmap => " + url + " useCache: " + useCache + " isPreFetch :" + isPreFetch);

        long timestamp = System.currentTimeMillis();
        Bitmap bitmap = null;
        InputStream istream = null;
        Response res = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            OkHttpClient cachedOkHttpClient = getCachedHttpClient();

            res = cachedOkHttpClient.newCall(request).execute();
            // A non-2xx status returns null; the finally block still closes the response.
            if (!res.isSuccessful() || null == res.body()) {
                Log.e(TAG, "OkHttpUtils getRemoteBitmap Http Status Error => " + res.code());
                return null;
            }

            if (useCache && isPreFetch) { //预获取模式
                // The body is read fully and discarded, so OkHttp finishes writing it into the
                // disk cache; the URL is recorded only after that succeeds.
                res.body().bytes();
                cachedFileMap.put(url, "");
            } else {
                istream = res.body().byteStream();
                bitmap = BitmapFactory.decodeStream(istream);
                istream.close();
            }

            // contentLength() is -1 when the server sent no length.
            Log.d(TAG, "OkHttpUtils getRemoteBitmap Finished => " + res.body().contentLength() + " bytes in " + (System.currentTimeMillis() - timestamp) + "ms fromCache : " + (res.cacheResponse() != null));

            // In prefetch mode bitmap is still null here, so a successful prefetch also returns
            // null. A body that BitmapFactory cannot decode returns null as well.
            return bitmap;
        } catch (Exception e) {
            // Any failure, including a malformed URL, is logged and yields null instead of
            // propagating.
            Log.e(TAG, "OkHttpUtils getRemoteBitmap Error : " + e + " => " + url, e);
        } finally {
            IOUtils.close(istream);
            IOUtils.close(res);
        }

        return null;
    }

    public static Bitmap getRemoteBitmap(String url) {
        return getRemoteBitmap(url, true, false);
    }

    public static void cacheRemoteBitmap(String url) {
        // Failed prefetches are never recorded, so a later call retries them. A null url throws
        // here, because ConcurrentHashMap rejects null keys.
        if (!cachedFileMap.containsKey(url)) {
            getRemoteBitmap(url, true, true);
        }
    }

    /**
     * useCache is only logged. Callbacks run on OkHttp's background thread, with these codes: -3
     * building or enqueueing failed, -1 network or read error, 0 non-success status, -2 the body
     * decoded to no bitmap.
     */
    public static void getRemoteBitmapAsync(String url, boolean useCache, final IBitmapDownloadCallback callback) {
        Log.d(TAG, "OkHttpUtils getRemoteBitmapAsync => " + url + " useCache: " + useCache);
        try {
            OkHttpClient cachedOkHttpClient = getCachedHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            final long timeStamp = System.currentTimeMillis();

            cachedOkHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync onFailure => " + e, e);
                    callback.onError(-1, String.valueOf(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful() || null == response.body()) {
                        // Closed here because this early return comes before the try/finally
                        // below.
                        IOUtils.close(response);
                        callback.onError(0, "http status error: " + response.code());
                        return;
                    }

                    Log.d(TAG, "OkHttpUtils getRemoteBitmapAsync Success.");

                    InputStream istream = null;
                    try {
                        istream = response.body().byteStream();

                        Bitmap bitmap = BitmapFactory.decodeStream(istream);
                        istream.close();

                        if (null != bitmap) {
                            // The elapsed time counts from the moment before enqueue, so it
                            // includes queueing and decoding.
                            callback.onSuccess(url, bitmap, null != response.cacheResponse(), System.currentTimeMillis() - timeStamp);
                        } else {
                            Log.d(TAG, "OkHttpUtils getRemoteBitmapAsync Decode Fail.");
                            callback.onError(-2, "read or decode fail");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync Error => " + e, e);
                        callback.onError(-1, String.valueOf(e));
                    } finally {
                        IOUtils.close(istream);
                        IOUtils.close(response);
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync Error => " + e, e);
            callback.onError(-3, String.valueOf(e));
        }
    }

    /**
     * Because the result arrives on a background thread, the bitmap is posted to the UI thread,
     * and only while the activity is still valid; errors are only logged.
     */
    public static void getRemoteBitmapAsync(final Activity activity, final ImageView imgView, String url, boolean useCache) {
        getRemoteBitmapAsync(url, useCache, new IBitmapDownloadCallback() {
            @Override
            public void onSuccess(final String url, final Bitmap bitmap, final boolean fromCache, final long costMs) {
                Log.d(TAG, "OkHttpUtils getRemoteBitmapAsync onSuccess in " + costMs + " ms fromCache : " + fromCache + " => " + url);

                if (null != bitmap && BaseUtils.isValidActivity(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                imgView.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync setImageBitmap Error : " + e, e);
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync callback on invalid context");
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync Error => " + code + " : " + msg);
            }
        });
    }

    /**
     * All URLs are fetched one after another in a single background task. Exceptions inside each
     * fetch are caught there, so one failure does not stop the loop, but a null URL throws from
     * cacheRemoteBitmap and ends the remaining fetches through the catch below.
     */
    public static void preFetchFiles(final List<String> urlList) {
        if (null == urlList || urlList.isEmpty()) {
            return;
        }

        App.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String url : urlList) {
                        long timestamp = System.currentTimeMillis();
                        cacheRemoteBitmap(url);
                        Log.d(TAG, "OkHttpUtils preFetchFiles Finished timecost : " + (System.currentTimeMillis() - timestamp) + " ms => " + url);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "OkHttpUtils preFetchFiles Exception => " + e, e);
                }
            }
        });
    }

    /**
     * Returns the "url" field of a JSON reply whose "ret" is 0, and null for an unreadable file, a
     * non-2xx status, another ret, or any exception.
     */
    public static String uploadFile(String uploadUrl, String filePath, Map<String, String> params) {
        Response res = null;
        try {
            File file = new File(filePath);
            if (!file.exists() || !file.canRead()) {
                Log.e(TAG, "OkHttpUtils uploadFile Error, file not exists not can not read => " + filePath);
                return null;
            }

            MediaType mediaType = getMediaType(file);
            Log.d(TAG, "OkHttpUtils uploadFile MediaType => " + mediaType);

            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (null != params && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Form fields are added before the file part, in the map's iteration order.
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }

            // The file goes in a part named "file" under its own name, with the type guessed by
            // getMediaType.
            builder.addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file));

            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .post(builder.build())
                    .build();

            // Uploads use the base client without the disk cache.
            res = getHttpClient().newCall(request).execute();

            int resCode = res.code();
            if (!res.isSuccessful() || null == res.body()) {
                Log.e(TAG, "OkHttpUtils uploadFile Fail, response code => " + resCode);
                return null;
            }

            String body = res.body().string();
            Log.d(TAG, "OkHttpUtils uploadFile response data : " + body);

            JSONObject json = new JSONObject(body);
            // A reply with no "ret" counts as -1, a failure; with ret 0 but no "url", optString
            // returns "".
            int ret = json.optInt("ret", -1);

            if (ret == 0) {
                return json.optString("url");
            }

            Log.e(TAG, "OkHttpUtils uploadFile Fail.");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "OkHttpUtils uploadFile Error => " + e, e);
        } finally {
            IOUtils.close(res);
        }

        return null;
    }

    private static MediaType getMediaType(File file) {
        Uri uri = Uri.parse(file.toURI().toString());
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver contentResolver = GameApplication.getInstance().getContentResolver();
            mimeType = contentResolver.getType(uri);
        } else {
            // The type is looked up from the lower-cased extension. For example, "a.PNG" gives
            // "png", which maps to "image/png". No or an unknown extension gives none.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        // Falls back to application/octet-stream when no type was found.
        return MediaType.parse(mimeType != null ? mimeType : "application/octet-stream");
    }
}
