package com.obravan.app;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * SDK-wide settings and threads: a background pool, a scheduler and the UI thread's handler.
 */
public class App {

    /**
     * Set from the SDK config file's "DEBUG" flag when the application starts.
     */
    public static boolean IS_DEBUG_MODE = false;

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService sScheduler = Executors.newSingleThreadScheduledExecutor();
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Callable from any thread; the toast is shown on the UI thread.
     */
    public static void showToast(final String msg, final boolean isLong) {
        runOnUiThread(() -> Toast.makeText(GameApplication.getInstance(), msg,
                isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show(), 0);
    }

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    public static void schedule(Runnable runnable, long delayMs) {
        sScheduler.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    public static void runOnUiThread(Runnable runnable, long delayMs) {
        sUiHandler.postDelayed(runnable, delayMs);
    }
}
