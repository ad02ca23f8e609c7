/*
 * Follows one download from start to end. A mock server first returns a JSON description of one
 * lecture, then the lecture's bytes. A browsable deep link carrying the info URL is resolved and
 * opened, and the test tracks the hand-off to MainActivity, the status text, the saved file, the
 * database row and the end of the foreground state. setUp starts and registers the real service
 * first, so the activities reach that instance.
 */
package com.pridabex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * End to end: a browsable download request reaches DownloadRequestActivity, is handed on to
 * the main screen and ends as a saved lecture.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRequestActivityTest {

    /**
     * Responses go out in the order they were enqueued: the info JSON first, then the lecture
     * body.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private DownloadService4 service;

    @Before
    public void setUp() throws Exception {
        // Clears the static singletons and the service's shared fields that earlier tests in the
        // same class loader may have left set.
        TestSupport.resetAppState();
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Android's part: the started DownloadService4 is in the foreground and binding reaches its own binder.
        service = Robolectric.buildService(DownloadService4.class).create().startCommand(0, 1).get();
        // Robolectric hands this binder to any bindService call for DownloadService4; without it,
        // binding would not reach the started service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService4.class),
                service.onBind(new Intent(app, DownloadService4.class)));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadRequestEndsAsSavedLecture() throws Exception {
        // These 3000 bytes are compared byte for byte with the saved file at the end.
        byte[] lecture = new byte[3000];
        // file-name holds the full mock URL, so the second request goes to /l1.mp4 on the same
        // server.
        server.enqueue(new MockResponse().setBody("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"site-name\":\"학교\",\"contents\":["
                + "{\"course-id\":\"c1\",\"course-name\":\"과정\",\"lecture-id\":\"l1\",\"lecture-name\":\"1강\","
                + "\"file-name\":\"" + server.url("/l1.mp4") + "\"}]}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(lecture)));
        // Uri.encode keeps the info URL's colon and slashes inside the single info-url parameter.
        Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse("pridabexplayer://download?info-url="
                + Uri.encode(server.url("/info").toString()) + "&data=token1"));
        request.addCategory(Intent.CATEGORY_BROWSABLE);
        // Confirms that the manifest routes this browsable link to DownloadRequestActivity before
        // the activity is built.
        assertEquals(DownloadRequestActivity.class.getName(),
                app.getPackageManager().resolveActivity(request, 0).activityInfo.name);

        DownloadRequestActivity receiver = Robolectric.buildActivity(DownloadRequestActivity.class, request).setup().get();
        // The next screen does not start at once, so the main looper is run until a started
        // activity shows up.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent working = shadowOf(app).getNextStartedActivity();
        assertTrue(receiver.isFinishing());
        assertEquals("pridabexplayer://download_working", working.getDataString());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(working, 0).activityInfo.name);

        // Opening MainActivity with the forwarded intent is what the test follows to the end; the
        // status view must reach the saved-content message.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, working).setup();
        TextView status = controller.get().findViewById(R.id.tv_download_status);
        TestSupport.waitFor(() -> "콘텐츠 저장 완료".equals(status.getText().toString()));

        // The folder is built from the site, user and course IDs given in the JSON.
        File file = new File(ContentFileManager.getInstance(app).getFullDirString("s1", "u1", "c1"), "l1_L_l1.mp4");
        assertArrayEquals(lecture, Files.readAllBytes(file.toPath()));
        // The service reports completion just before it writes the row.
        TestSupport.waitFor(() -> ContentsDatabase2.getInstance(app).getFileIndexByFilePath(file.getPath()) >= 0);
        // With the queue empty the downloading notification goes.
        TestSupport.waitFor(() -> shadowOf(service).isForegroundStopped());
        // Destroys the activity so it does not outlive the test.
        controller.destroy();
    }
}
