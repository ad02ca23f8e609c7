package com.pridabex.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.RemoteCallbackList;

import com.pridabex.player.utils.PreferenceUtil;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons and the download
 * service's shared state would carry over from one test to the next: each test starts from none.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetAppState() throws Exception {
        setStatic(PreferenceUtil.class, "sInstance", null);
        setStatic(ContentFileManager.class, "sInstance", null);
        setStatic(ContentsDatabase2.class, "sInstance", null);
        setStatic(DownloadService4.class, "mActiveDownload", null);
        setStatic(DownloadService4.class, "mApproveDownload", false);
        setStatic(DownloadService4.class, "mCallbacks", new RemoteCallbackList<>());
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper (AsyncTask results, posts, delayed messages) until condition holds,
     * for at most 15 s of real time.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
