/*
 * Robolectric tests that bind DownloadService4 through its IDownloadService binder and download
 * from a MockWebServer. The server's dispatcher serves the files map with open-ended Range
 * support, and the special map overrides individual paths. Each test builds a request with
 * downloadID 7, sets it as the active download with the item listener, starts it, and waits for
 * the registered callback's valueChanged result. The tests expect 3 on success, 1 on error and 2
 * after a stop. They then check the files in the course directory, the ContentsDatabase2 rows, the
 * listener's status and progress, and the requests the server recorded.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.pridabex.player.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * The service bound through its IDownloadService binder, as the app binds it, downloading from a
 * MockWebServer on loopback that serves byte ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadService4Test {

    /**
     * Byte i is (byte)(i*31), so the content changes with the offset; byte 2000 is 62000 mod 256 =
     * 48. A resume from the wrong offset or a duplicated prefix cannot produce an equal array.
     */
    static final byte[] LECTURE = new byte[5000];

    static {
        for (int i = 0; i < LECTURE.length; i++) LECTURE[i] = (byte) (i * 31);
    }

    private final MockWebServer server = new MockWebServer();
    /**
     * Maps a request path to the body served for it; entries in special take precedence over it.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, MockResponse> special = new HashMap<>();
    /**
     * These lists are written from service callbacks, possibly on other threads, while the test
     * thread polls them through TestSupport.waitFor, hence the copy-on-write lists.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    private final List<String> statusMessages = new CopyOnWriteArrayList<>();
    private final List<Integer> statusResults = new CopyOnWriteArrayList<>();
    private final List<long[]> progress = new CopyOnWriteArrayList<>();
    private Context context;
    private IDownloadService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A canned response in special wins even when files has the same path, and it
                // ignores Range.
                if (special.containsKey(request.getPath())) return special.get(request.getPath());
                byte[] body = files.get(request.getPath());
                if (body == null) return new MockResponse().setResponseCode(404).setBody("not found");
                String range = request.getHeader("Range");
                // Strips every non-digit from the header, so "bytes=2000-" gives offset 2000.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // An offset above zero gets 206 with the tail, e.g. 3000 bytes for offset 2000 of
                // LECTURE; no Range header gives 200 with the whole body.
                return new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                        .setBody(new Buffer().write(Arrays.copyOfRange(body, from, body.length)));
            }
        });
        server.start();
        files.put("/lecture.mp4", LECTURE);

        // create() runs onCreate, and onBind returns the AIDL stub; asInterface finds the local
        // stub, so the calls below run in-process without IPC.
        DownloadService4 downloadService = Robolectric.buildService(DownloadService4.class).create().get();
        context = downloadService.getApplicationContext();
        service = IDownloadService.Stub.asInterface(downloadService.onBind(new Intent(context, DownloadService4.class)));
        // Every request here uses downloadID 7; each final result is appended to results in
        // arrival order.
        service.registerCallback(new IDownloadServiceCallback.Stub() {
            @Override
            public void valueChanged(int downloadID, int downloadResult) {
                assertEquals(7, downloadID);
                results.add(downloadResult);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Baseline request: fileName is a full server URL, and the saved file name is expected as
     * lectureID_quality_lastPathSegment, e.g. lec1_L_lecture.mp4.
     */
    private ZoneDownloadReqData request() {
        ZoneDownloadReqData req = new ZoneDownloadReqData();
        req.downloadID = 7;
        req.siteID = "site1";
        req.userID = "user1";
        req.courseID = "course1";
        req.lectureID = "lec1";
        req.lectureName = "1강";
        req.fileName = server.url("/lecture.mp4").toString();
        req.videoQuality = "L";
        req.extInfo = "e1";
        return req;
    }

    /**
     * Records each status message, followed by " / " and the certificate message when there is
     * one, plus progress rows of totalItem, currentItem, totalSize and downloadedSize.
     */
    private final IDownloadItemListener.Stub listener = new IDownloadItemListener.Stub() {
        @Override
        public void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String downloadMsg, int resultCode, String certificateMsg) {
            statusMessages.add(downloadMsg + (certificateMsg != null ? " / " + certificateMsg : ""));
            statusResults.add(downloadResult);
        }

        @Override
        public void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize, long createTime, long startTime, long endTime) {
        }

        @Override
        public void onUpdateProgress(int downloadID, int totalItem, int currentItem, long totalSize, long downloadedSize) {
            progress.add(new long[]{totalItem, currentItem, totalSize, downloadedSize});
        }
    };

    /** Starts req as the app does and waits for the service's valueChanged; returns its result. */
    private int download(ZoneDownloadReqData req) throws Exception {
        // The active download must be set before startDownload. Only the first result is returned,
        // so a test that downloads twice must clear results in between.
        service.setActiveDownload(new ActiveDownload(req, listener));
        service.startDownload();
        TestSupport.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    private File courseFile(String name) {
        // Resolves the same site1/user1/course1 directory the service is expected to write into.
        return new File(ContentFileManager.getInstance(context).getFullDirString("site1", "user1", "course1"), name);
    }

    private String lastStatus() {
        return statusMessages.get(statusMessages.size() - 1);
    }

    @Test
    public void plainDownloadSavesFileSubtitlesImageRowAndCallsDownUrl() throws Exception {
        files.put("/sub.srt", "1\n00:00:01,000 --> 00:00:02,000\n안녕\n".getBytes(StandardCharsets.UTF_8));
        files.put("/course.png", new byte[]{1, 2, 3});
        ZoneDownloadReqData req = request();
        req.downURL = server.url("/done").toString();
        SubtitlesData subtitles = new SubtitlesData();
        subtitles.subtitlesURL = server.url("/sub.srt").toString();
        req.arrayListSubtitles.add(subtitles);
        req.courseImageURL = server.url("/course.png").toString();
        files.put("/done", "ok".getBytes(StandardCharsets.UTF_8));

        // The downURL body "ok" is served from files like any other path.
        assertEquals(3, download(req));

        File file = courseFile("lec1_L_lecture.mp4");
        assertArrayEquals(LECTURE, Files.readAllBytes(file.toPath()));
        assertEquals(3, (int) statusResults.get(statusResults.size() - 1));
        long[] last = progress.get(progress.size() - 1);
        assertEquals(LECTURE.length, last[2]);
        assertEquals(LECTURE.length, last[3]);
        assertTrue(courseFile("sub.srt").isFile());
        assertTrue(courseFile("course.png").isFile());
        // A non-negative index means the download left a database row keyed by the saved file's
        // path.
        assertTrue(ContentsDatabase2.getInstance(context).getFileIndexByFilePath(file.getPath()) >= 0);

        // The lecture, subtitles and image requests are recorded too, so requests are taken in
        // arrival order until the downURL call; a five-second timeout gives null and fails the
        // test.
        RecordedRequest done;
        do {
            done = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull("no downURL call", done);
        } while (!done.getPath().startsWith("/done"));
        assertEquals("site1", done.getHeader("site-id"));
        assertEquals("user1", done.getHeader("user-id"));
        assertEquals("e1", done.getHeader("ext-info"));
        assertNotNull(done.getHeader("device-id"));
    }

    @Test
    public void partialFileResumesWithRangeAndStartsOverWhenRangeIsIgnored() throws Exception {
        // Leaves the first 2000 bytes on disk so the download must resume with a Range request
        // from offset 2000.
        File file = courseFile("lec1_L_lecture.mp4");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(LECTURE, 0, 2000);
        }

        assertEquals(3, download(request()));

        // The first recorded request is the lecture fetch, carrying the open-ended range.
        assertEquals("bytes=2000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(LECTURE, Files.readAllBytes(file.toPath()));

        // A server that ignores Range sends 200 and the whole body.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(LECTURE, 0, 2000);
        }
        // This response ignores Range and sends 200 with all 5000 bytes; the file must equal
        // LECTURE, so appending to the 2000 kept bytes (7000 in all) would fail.
        special.put("/lecture.mp4", new MockResponse().setBody(new Buffer().write(LECTURE)));
        // download() returns results.get(0), so the first run's result is cleared first.
        results.clear();
        assertEquals(3, download(request()));
        assertArrayEquals(LECTURE, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wbiListDownloadsEveryItem() throws Exception {
        // WBI items are expected as lectureID_wbiId.mp4, without the quality part, with progress
        // currentItem reaching 2.
        files.put("/w1", "first".getBytes(StandardCharsets.UTF_8));
        files.put("/w2", "second".getBytes(StandardCharsets.UTF_8));
        ZoneDownloadReqData req = request();
        for (String id : new String[]{"w1", "w2"}) {
            Wbi wbi = new Wbi();
            wbi.id = id;
            wbi.url = server.url("/" + id).toString();
            req.wbiArrayList.add(wbi);
        }

        assertEquals(3, download(req));

        assertEquals("first", new String(Files.readAllBytes(courseFile("lec1_w1.mp4").toPath()), StandardCharsets.UTF_8));
        assertEquals("second", new String(Files.readAllBytes(courseFile("lec1_w2.mp4").toPath()), StandardCharsets.UTF_8));
        assertEquals(2, progress.get(progress.size() - 1)[1]);
        // For WBI content, the row is looked up by site, user, course and lecture instead of by
        // file path.
        assertTrue(ContentsDatabase2.getInstance(context).getFileIndex("site1", "user1", "course1", "lec1") >= 0);
    }

    @Test
    public void localCertificateEncodesTmpToMp4() throws Exception {
        ZoneDownloadReqData req = request();
        // isCert 2 makes a local certificate. The download goes to a .tmp file that is encoded to
        // the .mp4 and then removed, and the certificate lands under SAVE_CERT_FOLDER, which the
        // LibZoneDRM constructor sets, plus /zcertificate, the course directory and the file name.
        req.isCert = 2;

        assertEquals(3, download(req));

        assertArrayEquals(LECTURE, Files.readAllBytes(courseFile("lec1_L_lecture.mp4").toPath()));
        assertFalse(courseFile("lec1_L_lecture.tmp").exists());
        String dir = ContentFileManager.getInstance(context).getFullDirString("site1", "user1", "course1");
        assertTrue(new File(LibZoneDRM.SAVE_CERT_FOLDER + "/zcertificate" + dir + "/lec1_L_lecture.mp4").isFile());
    }

    @Test
    public void drmCertificateIsRefusedAndReported() throws Exception {
        ZoneDownloadReqData req = request();
        // isCert 1 needs the licence server, and the LibZoneDRM shown always answers
        // saveCertificate with ERROR_CENTER (3070). So the result is 1, the status joins the
        // centre error text with the library's last error message, and no file or server request
        // is made.
        req.isCert = 1;

        assertEquals(1, download(req));

        assertEquals("센터오류: (3070) / licence server not available (stand-in)", lastStatus());
        assertFalse(courseFile("lec1_L_lecture").exists());
        assertFalse(courseFile("lec1_L_lecture.mp4").exists());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void errorStatusAndShortBodyReportErrors() throws Exception {
        ZoneDownloadReqData req = request();
        // Nothing serves /missing.mp4, so it gets 404, and the status is the error code prefix
        // followed by the URL.
        req.fileName = server.url("/missing.mp4").toString();
        assertEquals(1, download(req));
        assertEquals("2023-12 : " + req.fileName, lastStatus());

        results.clear();
        // Content-Length promises 100 bytes, but only 5 arrive before the socket closes, and the
        // short body must be reported as a save error.
        special.put("/short.mp4", new MockResponse().setBody("short").setHeader("Content-Length", "100")
                .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        req = request();
        req.fileName = server.url("/short.mp4").toString();
        assertEquals(1, download(req));
        assertEquals("파일 저장 오류", lastStatus());
    }

    @Test
    public void stopEndsWithResultTwo() throws Exception {
        // The special entry wins over this files entry. Its throttle sends 1024 bytes per 50 ms,
        // so 200000 bytes take about 195 × 50 ms ≈ 9.8 s, which is long enough to stop
        // mid-transfer.
        files.put("/slow.mp4", new byte[200000]);
        special.put("/slow.mp4", new MockResponse().setBody(new Buffer().write(new byte[200000]))
                .throttleBody(1024, 50, TimeUnit.MILLISECONDS));
        ZoneDownloadReqData req = request();
        req.fileName = server.url("/slow.mp4").toString();
        service.setActiveDownload(new ActiveDownload(req, listener));
        service.startDownload();
        // Waiting for the first progress makes sure the stop hits a transfer that is already
        // running.
        TestSupport.waitFor(() -> !progress.isEmpty());

        service.stopDownload();
        TestSupport.waitFor(() -> !results.isEmpty());

        assertEquals(2, (int) results.get(0));
        // The stopped transfer leaves a partial file shorter than the full body.
        assertTrue(courseFile("lec1_L_slow.mp4").length() < 200000);
    }
}
