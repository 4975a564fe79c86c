/*
 * Tests UdpUrlHelper's request URL, its pool of ccids, the dev host, play URL formatting and how
 * replies update stored data. The PlayerUtil only records URLs and never answers, so each test
 * feeds replies by calling the static UdpUrlHelper.httpCallback itself. UdpUrlHelper keeps static
 * state, so tearDown resets dev mode and the util after every test.
 */
package tv.danmaku.ijk.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.danmaku.ijk.media.player.tools.PlayerHelper;

@RunWith(RobolectricTestRunner.class)
public class UdpUrlHelperTest {
    /**
     * Every httpGet appends here, so urls.get(0) is the first request made in the current test.
     */
    private final List<String> urls = new ArrayList<>();

    @Before
    public void setUp() {
        PlayerHelper.setPlayerUtil(new PlayerUtil() {
            @Override
            public void log2File(String tag, String log) {
            }

            @Override
            public void httpGet(String url, HttpCallback callback) {
                urls.add(url);
            }
        });
    }

    @After
    public void tearDown() {
        UdpUrlHelper.setDevMode(false);
        PlayerHelper.setPlayerUtil(null);
    }

    /**
     * Nests the reply as data, then ccid, then client type, then the three fields.
     * formatUdpPlayUrl looks an entry up by ccid and client type in that order.
     */
    private static String reply(String ccid, String clientType, long grpId, int tcFlag, String addrs) {
        return "{\"data\":{\"" + ccid + "\":{\"" + clientType + "\":{\"udp_groupid\":" + grpId
                + ",\"tc_flag\":" + tcFlag + ",\"addrs\":\"" + addrs + "\"}}}}";
    }

    private String lastCcids() {
        String url = urls.get(urls.size() - 1);
        // Takes the text between "ccids=" and "&verion=". This depends on the ccid list being the
        // query value just before the version.
        return url.substring(url.indexOf("ccids=") + 6, url.indexOf("&verion="));
    }

    @Test
    public void requestsThenFormatsPlayUrlAndRefreshesByTimer() throws Exception {
        UdpUrlHelper.reqUdpParams("77", Arrays.asList(1001, 1002));
        String url = urls.get(0);
        assertTrue(url, url.startsWith("http://api.stream.example/v1/vstream/udp/addrs?uid=77&"));
        assertTrue(url, url.endsWith("1001,1002&verion=" + IjkMediaPlayer.getVersion()));

        // A reply for ccid 1002 under client type "4". The expected URL takes userGrpId 9876 from
        // udp_groupid, udp_uid 55 from this call's uid rather than the request's 77, a fixed
        // appId=100, and pulladdr from addrs, followed by a newline and the ccid. "live" and "hd"
        // do not appear in the result.
        UdpUrlHelper.httpCallback.callback(200, reply("1002", "4", 9876, 1, "relay.udp.example:5000"));
        assertEquals("http://udp.pull.example/udppull/live?userGrpId=9876&udp_uid=55&appId=100"
                        + "&pulladdr=relay.udp.example:5000\nccid=1002",
                UdpUrlHelper.formatUdpPlayUrl("55", "1002", "live", "hd", "4"));

        Field future = UdpUrlHelper.class.getDeclaredField("scheduledFuture");
        future.setAccessible(true);
        // A delay between 290 and 300 seconds means the reply scheduled a refresh about five
        // minutes later.
        long delay = ((ScheduledFuture<?>) future.get(null)).getDelay(TimeUnit.SECONDS);
        assertTrue("delay " + delay, delay > 290 && delay <= 300);
        Field task = UdpUrlHelper.class.getDeclaredField("scheduleRunnable");
        task.setAccessible(true);
        ((Runnable) task.get(null)).run();
        assertEquals(2, urls.size());
        assertEquals(url, urls.get(1));
    }

    @Test
    public void poolSkipsZeroMovesRepeatsToEndAndKeepsNewestFifty() {
        // 0 is dropped, and asking for 2001 again moves it to the end, so the pool ends with
        // 2002,2001. Only the tail and the absence of 0 are checked.
        UdpUrlHelper.reqUdpParams("1", Arrays.asList(2001, 0, 2002));
        UdpUrlHelper.reqUdpParams("1", Arrays.asList(2001));
        String ccids = lastCcids();
        assertTrue(ccids, ccids.endsWith("2002,2001"));
        assertTrue(ccids, !ccids.startsWith("0,") && !ccids.contains(",0,"));

        List<Integer> many = new ArrayList<>();
        for (int i = 1; i <= 53; i++) {
            many.add(3000 + i);
        }
        // Requesting 53 more ids leaves only the newest 50. 3001 to 3003 and anything older fall
        // out, so the list runs from 3004 to 3053.
        UdpUrlHelper.reqUdpParams("1", many);
        String[] ids = lastCcids().split(",");
        assertEquals(50, ids.length);
        assertEquals("3004", ids[0]);
        assertEquals("3053", ids[49]);

        int before = urls.size();
        // An empty list sends no request at all.
        UdpUrlHelper.reqUdpParams("1", new ArrayList<Integer>());
        assertEquals(before, urls.size());
    }

    @Test
    public void devModeUsesDevHost() {
        UdpUrlHelper.setDevMode(true);
        UdpUrlHelper.reqUdpParams("1", Arrays.asList(4001));
        assertTrue(urls.get(0).startsWith("http://api.dev.stream.example/v1/vstream/udp/addrs?uid=1&"));
    }

    @Test
    public void formatReturnsNullForMissingUtilEntryOrInvalidValues() {
        // Only type 4 is valid: tc_flag 0 is accepted. udp_groupid 0 in type 1, tc_flag -1 in type
        // 2 and empty addrs in type 3 each give null. So do the absent type 9, 5002 whose value is
        // a string and not an object, and the absent ccid 5003.
        UdpUrlHelper.httpCallback.callback(200, "{\"data\":{\"5001\":{\"1\":{\"udp_groupid\":0,\"tc_flag\":1,\"addrs\":\"a\"},"
                + "\"2\":{\"udp_groupid\":3,\"tc_flag\":-1,\"addrs\":\"a\"},"
                + "\"3\":{\"udp_groupid\":3,\"tc_flag\":0,\"addrs\":\"\"},"
                + "\"4\":{\"udp_groupid\":3,\"tc_flag\":0,\"addrs\":\"a\"}},\"5002\":\"x\"}}");
        assertNotNull(UdpUrlHelper.formatUdpPlayUrl("1", "5001", "s", "hd", "4"));
        assertNull(UdpUrlHelper.formatUdpPlayUrl("1", "5001", "s", "hd", "1"));
        assertNull(UdpUrlHelper.formatUdpPlayUrl("1", "5001", "s", "hd", "2"));
        assertNull(UdpUrlHelper.formatUdpPlayUrl("1", "5001", "s", "hd", "3"));
        assertNull(UdpUrlHelper.formatUdpPlayUrl("1", "5001", "s", "hd", "9"));
        assertNull(UdpUrlHelper.formatUdpPlayUrl("1", "5002", "s", "hd", "4"));
        assertNull(UdpUrlHelper.formatUdpPlayUrl("1", "5003", "s", "hd", "4"));
        // With no util set, formatting gives null even for the stored valid entry.
        PlayerHelper.setPlayerUtil(null);
        assertNull(UdpUrlHelper.formatUdpPlayUrl("1", "5001", "s", "hd", "4"));
    }

    @Test
    public void replyWithoutDataOrBadJsonKeepsCache() {
        // A valid entry goes in first. A 500 with a null body, text that is not JSON, and JSON
        // without "data" must each leave it in place.
        UdpUrlHelper.httpCallback.callback(200, reply("6001", "1", 7, 0, "b"));
        UdpUrlHelper.httpCallback.callback(500, null);
        UdpUrlHelper.httpCallback.callback(200, "not json");
        UdpUrlHelper.httpCallback.callback(200, "{\"code\":1}");
        assertNotNull(UdpUrlHelper.formatUdpPlayUrl("1", "6001", "s", "hd", "1"));
    }
}
