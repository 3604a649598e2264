/*
 * Tests IntentDataParser against a MockWebServer that answers for the info-url. Each parse queues
 * one reply, builds a play link whose info-url points at the server, and runs the parser with a
 * listener that records every "what:msg" pair. A good reply comes back as ZonePlayerData.
 * Refusals, missing fields and unparseable text return null and leave their code and message in
 * the listener instead.
 */
package kr.ixtevio.lib.zoneplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentDataParserTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Listener output accumulates across parse calls within a test, so its order matches the order
     * of the calls.
     */
    private final List<String> messages = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Object parse(String reply) {
        server.enqueue(new MockResponse().setBody(reply));
        // Uri.encode escapes the server URL's colon and slashes, so the whole URL stays one
        // info-url value beside data.
        Uri uri = Uri.parse("zoneplayer://player?info-url=" + Uri.encode(server.url("/info").toString()) + "&data=lecture-7");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return new IntentDataParser(context, intent, (what, msg) -> messages.add(what + ":" + msg)).parseIntentData();
    }

    @Test
    public void playLinkGivesPlayerDataFromInfoUrl() throws Exception {
        // The bookmark-list arrives as a JSON string that holds an array, with one time quoted and
        // one a bare number; both end up as the strings "12" and "40".
        ZonePlayerData data = (ZonePlayerData) parse("{\"site-id\":\"s1\",\"user-id\":\"u1\","
                + "\"lms-url\":\"http://lms/\",\"play-title\":\"Lecture 7\",\"play-cur-time\":\"30\","
                + "\"mrls\":[{\"url\":\"http://media/hd.mp4\",\"title\":\"HD\"},{\"url\":\"http://media/sd.mp4\",\"title\":\"SD\"}],"
                + "\"subtitles-list\":[{\"subtitles-title\":\"Korean\",\"subtitles-url\":\"http://media/ko.smi\",\"subtitles-charset\":\"EUC-KR\"}],"
                + "\"bookmark-list\":\"[{\\\"title\\\":\\\"intro\\\",\\\"time\\\":\\\"12\\\"},{\\\"title\\\":\\\"end\\\",\\\"time\\\":40}]\"}");

        RecordedRequest request = server.takeRequest();
        // The parser forwards the link's data value and adds device-os to its request to the
        // info-url.
        assertEquals("lecture-7", request.getRequestUrl().queryParameter("data"));
        assertEquals("Android", request.getRequestUrl().queryParameter("device-os"));
        assertEquals("s1", data.siteID);
        assertEquals("u1", data.userID);
        assertEquals("Lecture 7", data.playTitle);
        assertEquals("30", data.playCurTime);
        // No wbi field was sent, so isWbi stays false.
        assertFalse(data.isWbi);
        assertEquals(2, data.arrayListMrl.size());
        assertEquals("http://media/sd.mp4", data.arrayListMrl.get(1).url);
        assertEquals("Korean", data.arrayListSubtitles.get(0).subtitlesTitle);
        assertEquals(2, data.arrayListBookmark.size());
        assertEquals("12", data.arrayListBookmark.get(0).startTime);
        assertEquals("40", data.arrayListBookmark.get(1).startTime);
        assertTrue(messages.isEmpty());
    }

    @Test
    public void refusalAndMissingFieldsEndInTheListener() {
        assertNull(parse("{\"code\":\"0\",\"message\":\"expired\"}"));
        assertNull(parse("{\"site-id\":\"s1\",\"user-id\":\"u1\",\"play-title\":\"t\"}"));
        assertNull(parse("not json"));
        // Each failing reply produces exactly one listener message: a code of 0 passes the
        // server's message with what 1, the missing mrls field gives -1003, and text that is not
        // JSON gives -1002.
        assertEquals(List.of("1:expired", "-1003:no mrl", "-1002:not json"), messages);
        // a download-play link without its query
        assertNull(new IntentDataParser(context, new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://download-play")),
                (what, msg) -> messages.add(what + ":" + msg)).parseIntentData());
        // This parser is built directly without queuing a reply; its failure is the fourth
        // message, after the three above.
        assertTrue(messages.get(3).startsWith("-1003:"));
    }
}
