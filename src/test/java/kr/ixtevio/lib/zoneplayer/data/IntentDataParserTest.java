/*
 * Robolectric tests that drive IntentDataParser with VIEW intents of the pridabexplayer scheme and
 * collect every reported error as a "code message" string. For the player and download hosts, the
 * info JSON is served by a MockWebServer found through the info-url query parameter, and the data
 * token goes out as a request header. The download_play host carries the JSON in the query itself
 * and makes no request. A parse gives a ZonePlayerData, a list of ZoneDownloadReqData, or null
 * after reporting an error.
 */
package kr.ixtevio.lib.zoneplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pridabex.player.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class IntentDataParserTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server and
     * an empty messages list.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds "code message" strings added by the error callback in the order they are reported;
     * errorsAreReportedWithTheirCodes compares the whole list, order included.
     */
    private final List<String> messages = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        server.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The result type depends on the URI host, so callers cast it to ZonePlayerData or to a list
     * of ZoneDownloadReqData.
     */
    private Object parse(String uri) {
        return new IntentDataParser(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
                (code, message) -> messages.add(code + " " + message)).parseIntentData();
    }

    private String infoUri(String host, String json) {
        server.enqueue(new MockResponse().setBody(json));
        return "pridabexplayer://" + host + "?info-url=" + Uri.encode(server.url("/info").toString()) + "&data=token1";
    }

    @Test
    public void playerUriFetchesInfoWithHeaders() throws Exception {
        // bookmark-list is a JSON string that itself holds an escaped JSON array, not an array,
        // and its "time" value is expected to come out as startTime "30".
        ZonePlayerData data = (ZonePlayerData) parse(infoUri("player", "{\"site-id\":\"s1\",\"user-id\":\"u1\","
                + "\"mrls\":[{\"url\":\"http://cdn/a.mp4\",\"title\":\"A\"}],\"play-title\":\"1강\","
                + "\"subtitles-list\":[{\"subtitles-title\":\"한국어\",\"subtitles-url\":\"http://cdn/a.srt\"}],"
                + "\"bookmark-list\":\"[{\\\"title\\\":\\\"b\\\",\\\"time\\\":\\\"30\\\"}]\",\"lms-url\":\"http://lms\"}"));

        assertEquals("s1", data.siteID);
        assertEquals("u1", data.userID);
        assertFalse(data.isWbi);
        assertEquals("http://cdn/a.mp4", data.arrayListMrl.get(0).url);
        assertEquals("1강", data.playTitle);
        assertEquals("http://cdn/a.srt", data.arrayListSubtitles.get(0).subtitlesURL);
        assertEquals("30", data.arrayListBookmark.get(0).startTime);
        assertEquals("http://lms", data.lmsURL);
        // With no DRM URL in the JSON, the test expects an empty string, not null.
        assertEquals("", data.drmURL);
        // The one recorded request is the info fetch: the data query value must arrive as the
        // "data" header, along with device-os.
        RecordedRequest request = server.takeRequest();
        assertEquals("token1", request.getHeader("data"));
        assertEquals("Android", request.getHeader("device-os"));
        assertTrue(messages.isEmpty());
    }

    @Test
    public void playerUriWithWbiList() {
        // A non-empty wbi array is expected to set isWbi, and wbi-start-index stays the string
        // "1".
        ZonePlayerData data = (ZonePlayerData) parse(infoUri("player", "{\"site-id\":\"s1\",\"user-id\":\"u1\","
                + "\"wbi\":[{\"id\":\"w1\",\"url\":\"http://cdn/w1\"},{\"id\":\"w2\",\"url\":\"http://cdn/w2\"}],\"wbi-start-index\":\"1\"}"));

        assertTrue(data.isWbi);
        assertEquals(2, data.arrayListWbi.size());
        assertEquals("w2", data.arrayListWbi.get(1).id);
        assertEquals("1", data.wbiStartIndex);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadUriGivesOneRequestPerContent() throws Exception {
        // Three contents are sent, but the third has no lecture-id, so only two requests come back
        // and one -1003 error is reported. The first content has a plain file, the second a wbi
        // list.
        ArrayList<ZoneDownloadReqData> list = (ArrayList<ZoneDownloadReqData>) parse(infoUri("download",
                "{\"site-id\":\"s1\",\"user-id\":\"u1\",\"site-name\":\"학교\",\"contents\":["
                        + "{\"course-id\":\"c1\",\"course-name\":\"기초 물리\",\"lecture-id\":\"l1\",\"lecture-name\":\"1강 (100% 복습)\","
                        + "\"file-name\":\"http://cdn/l1.mp4\",\"is-cert\":\"2\",\"lecture-seq\":\"3\",\"down-url\":\"http://done\","
                        + "\"subtitles-list\":[{\"subtitles-url\":\"http://cdn/l1.srt\"}]},"
                        + "{\"course-id\":\"c1\",\"course-name\":\"과정\",\"lecture-id\":\"l2\",\"lecture-name\":\"2강\","
                        + "\"wbi\":[{\"id\":\"w1\",\"url\":\"http://cdn/w1\"}]},"
                        + "{\"course-id\":\"c1\",\"course-name\":\"과정\",\"lecture-name\":\"3강\",\"file-name\":\"x\"}]}"));

        assertEquals(2, list.size());
        ZoneDownloadReqData first = list.get(0);
        assertEquals("s1", first.siteID);
        assertEquals("학교", first.siteName);
        assertEquals("기초 물리", first.courseName);
        // The expected name drops the space that follows the percent sign in the served
        // lecture-name.
        assertEquals("1강 (100%복습)", first.lectureName);
        assertEquals("http://cdn/l1.mp4", first.fileName);
        // is-cert and lecture-seq arrive as strings and are expected as ints.
        assertEquals(2, first.isCert);
        assertEquals(3, first.lectureSeq);
        // The JSON gives no quality, so the test expects "L" with the name 일반화질.
        assertEquals("L", first.videoQuality);
        assertEquals("일반화질", first.videoQualityName);
        assertEquals("http://done", first.downURL);
        assertEquals("http://cdn/l1.srt", first.arrayListSubtitles.get(0).subtitlesURL);
        // Here isWbi is the string "1", unlike the boolean on ZonePlayerData.
        assertEquals("1", list.get(1).isWbi);
        assertEquals("http://cdn/w1", list.get(1).wbiArrayList.get(0).url);
        assertEquals("[-1003 no lecture id]", messages.toString());
        assertEquals("token1", server.takeRequest().getHeader("data"));
    }

    @Test
    public void downloadPlayUriReadsJsonFromTheQuery() throws Exception {
        String json = "{\"site-id\":\"s1\",\"user-id\":\"u1\",\"file-id\":\"9\",\"play-title\":\"1강\","
                + "\"mrls\":[{\"url\":\"/data/l1.mp4\"}],\"subtitles-list\":[{\"subtitles-path\":\"/data/l1.srt\"}]}";
        // URLEncoder form-encodes the whole JSON as the bare query, with no key.
        ZonePlayerData data = (ZonePlayerData) parse("pridabexplayer://download_play?" + URLEncoder.encode(json, "UTF-8"));

        assertEquals("9", data.fileID);
        assertEquals("/data/l1.mp4", data.arrayListMrl.get(0).url);
        assertEquals("/data/l1.srt", data.arrayListSubtitles.get(0).subtitlesPath);
        // No info fetch is made for download_play.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void parseRequestContentsFetchesPlayData() {
        server.enqueue(new MockResponse().setBody("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"mrls\":[{\"url\":\"http://cdn/a.mp4\"}],\"play-title\":\"t\"}"));
        // The intent is null here because parseRequestContents takes the info URL and the token
        // directly.
        ZonePlayerData data = new IntentDataParser(context, null, (code, message) -> messages.add(code + " " + message))
                .parseRequestContents(server.url("/info").toString(), "token1");
        assertEquals("http://cdn/a.mp4", data.arrayListMrl.get(0).url);

        // Both parsers report into the same messages list, so it holds only the error from this
        // empty-URL call.
        assertNull(new IntentDataParser(context, null, (code, message) -> messages.add(code + " " + message))
                .parseRequestContents("", "token1"));
        assertEquals("[-1002 No info url or data]", messages.toString());
    }

    @Test
    public void errorsAreReportedWithTheirCodes() {
        // Each parse below adds one message, in this order: a missing info-url, a server code "0"
        // with a message (reported as code 1 with the server's text), code "0" without a message
        // (a default text), a missing user-id, a download without site-name, a body that is not
        // JSON, and an unknown host. This first parse enqueues nothing, so the queued responses
        // still line up with the infoUri calls.
        assertNull(parse("pridabexplayer://player?data=x"));
        assertNull(parse(infoUri("player", "{\"code\":\"0\",\"message\":\"기간 만료\"}")));
        assertNull(parse(infoUri("player", "{\"code\":\"0\"}")));
        assertNull(parse(infoUri("player", "{\"site-id\":\"s1\",\"mrls\":[]}")));
        assertNull(parse(infoUri("download", "{\"site-id\":\"s1\",\"user-id\":\"u1\"}")));
        assertNull(parse(infoUri("player", "not json")));
        assertNull(parse("pridabexplayer://other"));

        assertEquals(List.of("-1002 No info url", "1 기간 만료", "1 서비스를 이용할 수 없습니다.", "-1003 no user id",
                "0 no site name", "-1002 not json", "-1001 no intent uri"), messages);
    }
}
