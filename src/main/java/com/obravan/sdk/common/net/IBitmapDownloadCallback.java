/*
 * Result of a bitmap download: the image, cache flag and cost in milliseconds, or an error.
 */
package com.obravan.sdk.common.net;

import android.graphics.Bitmap;

public interface IBitmapDownloadCallback {

    void onSuccess(String url, Bitmap bitmap, boolean fromCache, long costMs);

    void onError(int code, String msg);
}
