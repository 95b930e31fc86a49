/*
 * Checks that the app downloads the streaming configuration once, stores it in preferences, and
 * asks queryurl for rtsp only when an rtsp entry names the running agent.
 */
package com.obtario.tvgo_cht_app;

import static com.obtario.tvgo_cht_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtario.tvgo_cht_app.activity.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.data.ChannelService;
import backend.Backend;

/** The streaming protocol. The surefire argLine sets http.agent to TvGoTest (on a device the system sets it). */
@RunWith(AppTestRunner.class)
public class StreamingProtocolTest {
    private final Backend backend = Backend.start();
    /**
     * The backend instance is shared across the JVM, so the configuration is saved here and
     * restored after each test.
     */
    private final String savedConfiguration = backend.streamingConfiguration;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void restoreConfiguration() {
        backend.streamingConfiguration = savedConfiguration;
    }

    /**
     * Filters a copy of the request log by path alone, whatever the host; removeIf never touches
     * the backend's own log.
     */
    private List<Backend.Req> requests(String path) {
        List<Backend.Req> all = backend.requests();
        all.removeIf(r -> !r.path.equals(path));
        return all;
    }

    @Test
    public void configurationIsDownloadedOnceAndMatchingAgentMakesQueryurlAskRtsp() {
        backend.streamingConfiguration = "{\"configuration\":[{\"ua\":\"TvGoTest\",\"protocol\":\"rtsp\"}]}";
        prefs.edit().putString("accessToken", "AT-stored").apply();
        // Counted first because earlier tests in the JVM may already have downloaded the file.
        int downloads = requests("/VideoStoreAPP/streaming_configuration.txt").size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor(() -> prefs.getBoolean("IsUsingOtherProtocol", false));
        assertTrue(prefs.getString("StreamingProtocolConfiguration", "").contains("TvGoTest"));

        // stored now: a later start does not download it again (a download would reach the backend before queryurl)
        main.getDataManager().applyStreamingProtocol();
        int asked = requests("/streaming/queryurl").size();
        main.getDataManager().requestStreamUrl("", "ch001", null, "cuid-1", "csid-1");
        waitFor(() -> requests("/streaming/queryurl").size() > asked);
        assertEquals("rtsp", requests("/streaming/queryurl").get(asked).params.get("protocol"));
        assertEquals(downloads + 1, requests("/VideoStoreAPP/streaming_configuration.txt").size());
    }

    @Test
    public void onlyAnRtspEntryMatchingTheAgentSwitchesTheProtocol() {
        // The rtsp entry names another agent and the TvGo entry asks for http, so the flag must
        // stay false.
        backend.streamingConfiguration = "{\"configuration\":[{\"ua\":\"SetTopBox\",\"protocol\":\"rtsp\"},"
                + "{\"ua\":\"TvGo\",\"protocol\":\"http\"}]}";
        new ChannelService().applyStreamingProtocol();
        waitFor(() -> !prefs.getString("StreamingProtocolConfiguration", "").isEmpty());
        assertFalse(prefs.getBoolean("IsUsingOtherProtocol", false));
    }
}
