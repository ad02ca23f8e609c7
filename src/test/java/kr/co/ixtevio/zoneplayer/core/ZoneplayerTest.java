/*
 * Drives Zoneplayer through its listener. Each callback appends a short string to events, and the
 * tests run the main looper until the expected string appears. The tests cover loading a file and
 * reading its two streams, start, seek, pause and stop, failure for a missing file, rate and codec
 * settings, and the reconnect that a network event triggers. Each test gets a new Activity and
 * player.
 */
package kr.co.ixtevio.zoneplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pridabex.player.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The real Zoneplayer on the native stand-in, driven as the README's example does.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneplayerTest {

    /**
     * A CopyOnWriteArrayList lets the test read and clear events while callbacks keep adding to
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Holds the streams from the last load; null after a failed load.
     */
    private ZoneplayerStreamInfo[] loadedStreams;
    private Activity activity;
    private Zoneplayer player;

    private final ZoneplayerListener listener = new ZoneplayerListener() {
        @Override
        public void onFFDataSourceLoaded(ZoneplayerError error, ZoneplayerStreamInfo[] streams) {
            loadedStreams = streams;
            // Produces strings such as "loaded ok", or "loaded" followed by the error code when an
            // error is given.
            events.add("loaded " + (error == null ? "ok" : error.getErrorCode()));
        }

        @Override
        public void onFFUpdateTime(int currentTimeS, int videoDurationS, boolean isFinished) {
            events.add("time " + currentTimeS);
        }

        @Override
        public void onFFResume(NotPlayingException result) {
            events.add("resume " + (result == null ? "ok" : "not playing"));
        }

        @Override
        public void onFFPause(NotPlayingException result) {
            events.add("pause " + (result == null ? "ok" : "not playing"));
        }

        @Override
        public void onFFSeek(NotPlayingException result) {
            events.add("seek " + (result == null ? "ok" : "not playing"));
        }

        @Override
        public void onFFStop() {
            events.add("stop");
        }

        @Override
        public void onFFNetworkEvents(long command, long param1, long param2) {
            // Records the command and first parameter, for example "network 0/1800".
            events.add("network " + command + "/" + param1);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new Zoneplayer(activity);
        player.setMpegListener(listener);
    }

    private void await(String event) throws InterruptedException {
        TestSupport.waitFor(() -> events.contains(event));
    }

    private void openSource() throws Exception {
        // An empty temporary file is enough here for the load to report success.
        File lecture = File.createTempFile("lecture", ".mp4");
        lecture.deleteOnExit();
        player.setDataSource(lecture.getPath(), activity);
        await("loaded ok");
    }

    @Test
    public void readmeExamplePlaysSeeksPausesAndStops() throws Exception {
        openSource();
        // Streams arrive video first, then audio.
        assertEquals(2, loadedStreams.length);
        assertEquals(ZoneplayerStreamInfo.MEDIA_TYPE_VIDEO, loadedStreams[0].mediaType);
        assertEquals(ZoneplayerStreamInfo.MEDIA_TYPE_AUDIO, loadedStreams[1].mediaType);

        player.start();
        await("resume ok");
        assertTrue(player.isPlaying());
        // A seek to 2500 ms reports time 2 and a position of 2000 ms, so the position is in whole
        // seconds.
        player.seekTo(2500);
        await("seek ok");
        await("time 2");
        assertEquals(2000, player.getCurrentPosition());
        player.pause();
        await("pause ok");
        assertFalse(player.isPlaying());
        player.stop();
        // stop calls back before it returns, so no wait is needed.
        assertTrue(events.contains("stop"));
    }

    @Test
    public void missingFileFailsAndStartWithoutSourceIsNotPlaying() throws Exception {
        player.setDataSource("/no/such/lecture.mp4", activity);
        await("loaded -2");
        // A failed load reports no streams at all.
        assertNull(loadedStreams);

        // With no source, start and seek still call back, each with a not-playing result.
        player.start();
        await("resume not playing");
        player.seekTo(1000);
        await("seek not playing");
    }

    @Test
    public void rateAndCodecSettingsReachTheNativeSide() {
        // The rate starts at 1.0 and reads back exactly what was set.
        assertEquals(1.0, player.GetRate(), 0);
        player.SetRate(1.5);
        assertEquals(1.5, player.GetRate(), 0);

        // Codec 1 turns off both hardware codec and OpenEGL use.
        player.SetCodec(1, false);
        assertFalse(player.GetHWCodecUse());
        assertFalse(player.GetOpenEGLUse());

        // With -1 the choice follows the auto mode number: as the asserts below show, 0 selects
        // the hardware codec and 2 selects OpenEGL.
        int auto = NativeTester.GetAutoModeNumber();
        player.SetCodec(-1, false);
        assertEquals(auto == 0, player.GetHWCodecUse());
        assertEquals(auto == 2, player.GetOpenEGLUse());
        assertFalse(player.GetSWCodecFastMode());
        assertNotNull(NativeTester.GetCPUVender());
    }

    @Test
    public void lostConnectionReseeksToTheLastPosition() throws Exception {
        openSource();
        player.seekTo(2500);
        await("time 2");
        events.clear();

        // What the native side calls when the stream's connection drops.
        Method networkEvent = Zoneplayer.class.getDeclaredMethod("onFFNetworkEvents", int.class, int.class, int.class);
        networkEvent.setAccessible(true);
        // This event puts the player into the network-error state.
        networkEvent.invoke(player, 0, 1800, 0);
        await("network 0/1800");
        assertTrue(player.IsNetworkError());
        // Calling start while in the error state starts the reconnect, which ends with the second
        // network event.
        player.start();

        await("network 0/2800");
        // The re-seek lands on the last position (2 s), and its time update ends the reconnect.
        assertEquals(List.of("network 0/1800", "time 2", "network 0/2800"), events.subList(0, 3));
        assertFalse(player.IsNetworkError());

        // stop() during a reconnect ends it, so no timer goes on seeking the stopped player.
        networkEvent.invoke(player, 0, 1800, 0);
        assertTrue(player.IsNetworkError());
        player.stop();
        assertFalse(player.IsNetworkError());
    }
}
