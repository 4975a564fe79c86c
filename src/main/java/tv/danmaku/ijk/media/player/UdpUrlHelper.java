/*
 * Keeps a pool of anchor ccids, asks a server for per-anchor UDP pull parameters for the whole
 * pool, and later builds UDP play URLs from the stored reply. reqUdpParams merges new ccids into
 * the pool under locker and rebuilds the comma-joined anchorsStr. It then sends one request at
 * once and restarts a five-minute repeating refresh on a single scheduler thread. Each reply
 * passes through httpCallback, which replaces resultObj with the reply's data object.
 * formatUdpPlayUrl reads only resultObj, so it returns null until a reply containing that ccid has
 * arrived, and nothing is requested while PlayerHelper.playerUtil is unset.
 */
package tv.danmaku.ijk.media.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.tools.PlayerHelper;

public class UdpUrlHelper {
    private static final String TAG 							= "UdpUrlHelper";
    private static final Object locker 							= new Object();
    private static final String KEY_TC_FLAG						= "tc_flag";
    private static final String KEY_USR_GRPID					= "udp_groupid";
    private static final String KEY_ADDRS						= "addrs";
    /**
     * Bracketed placeholders are filled by formatUdpPlayUrl with plain string replace, so values
     * go in exactly as given; the newline puts a ccid line after the URL.
     */
    private static final String UDP_PLAY_URL_FORMAT				= "http://udp.pull.example/udppull/[STREAM_NAME]?userGrpId=[USR_GRP_ID]&udp_uid=[USER_UID]&appId=100&pulladdr=[PULL_ADDR]\nccid=[ANCHOR_CCID]";
    /**
     * String.format fills the uid first, then the comma-joined ccid list; the player version is
     * appended once, when the class loads.
     */
    private static final String URL_FORMAT_RELEASE              = "http://api.stream.example/v1/vstream/udp/addrs?uid=%s&appId=100&isAnchor=0&newFlag=0&ccids=%s&verion="+ IjkMediaPlayer.getVersion();
    private static final String URL_FORMAT_DEV                  = "http://api.dev.stream.example/v1/vstream/udp/addrs?uid=%s&appId=100&isAnchor=0&newFlag=0&ccids=%s&verion="+ IjkMediaPlayer.getVersion();

    private static boolean devMode								= false;
    /**
     * Latest server data keyed by anchor ccid string; each good reply replaces it whole, so ccids
     * missing from the newest reply drop out.
     */
    private static JSONObject resultObj							= new JSONObject();
    private static String userCCID	 							= "";
    private static String anchorsStr							= "";
    /**
     * Ordered oldest first, because re-requested ccids move to the tail, so trimming drops the
     * least recently requested ones.
     */
    private static ArrayList<Integer> anchorCCIDPool            = new ArrayList<>();

    private static ScheduledExecutorService scheduler           = null;
    private static Runnable scheduleRunnable                    = null;
    private static ScheduledFuture scheduledFuture              = null;

    /**
     * Caps the pool and so the number of ccids one request carries.
     */
    private static int MAX_CCIDS                                = 50;

    public static HttpCallback httpCallback = new HttpCallback() {
        @Override
        public void callback(int errCode, String result) {
            Log.i(TAG,"code="+errCode+" msg="+result);
            if(result == null) {
                return;
            }
            try {
                //解析json
                JSONObject rootObj = new JSONObject(result);
                // A null body, unparsable JSON or a reply without a data object leaves the
                // previous resultObj in place.
                JSONObject dataObj = rootObj.optJSONObject("data");
                if(dataObj == null) {
                    return;
                }
                resultObj = dataObj;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static void reqUdpParams(String userCCID, List<Integer> anchorCCIDList) {
        if (anchorCCIDList == null || anchorCCIDList.isEmpty()) {
            return;
        }

        UdpUrlHelper.userCCID = userCCID;
        synchronized (locker) {
            for (Integer ccid : anchorCCIDList) {
                // Zero ids are skipped and never enter the pool.
                if (ccid == 0) {
                    continue;
                }

                // Removing then adding moves an existing ccid to the tail instead of duplicating
                // it; remove gets an Integer, so it removes by value, not by index.
                if (anchorCCIDPool.contains(ccid)) {
                    anchorCCIDPool.remove(ccid);
                }
                anchorCCIDPool.add(ccid);
            }

            // Example: 53 ccids after merging keeps the last 50; the first 3 are copied out and
            // then removed.
            if (anchorCCIDPool.size() > MAX_CCIDS) {
                List<Integer> removeList = new ArrayList<>(anchorCCIDPool.subList(0, anchorCCIDPool.size() - MAX_CCIDS));
                anchorCCIDPool.removeAll(removeList);
            }

            StringBuffer sb = new StringBuffer();
            for (Integer ccid : anchorCCIDPool) {
                sb.append(ccid).append(",");
            }

            // Cuts the trailing comma, giving e.g. 101,202,303.
            if (sb.toString().endsWith(",")) {
                sb.deleteCharAt(sb.length() - 1);
            }

            anchorsStr = sb.toString();
        }

        // One request now, then the timer restarts so the next refresh comes five minutes later.
        doReqUdpParams();
        runScheduleTask();
    }

    private static void doReqUdpParams() {
        if(PlayerHelper.playerUtil == null) {
            return;
        }

        if (anchorsStr.isEmpty()) {
            return;
        }

        // The endpoint is chosen at send time, so setDevMode affects the next request, timer ones
        // included.
        String url = String.format(Locale.US, devMode ? URL_FORMAT_DEV : URL_FORMAT_RELEASE, userCCID,  anchorsStr);
        PlayerHelper.playerUtil.log2File(TAG,"req udp tc param " + url);
        PlayerHelper.playerUtil.httpGet(url, httpCallback);
    }

    //根据请求到的参数填充 UDP_PLAY_URL_FORMAT
    public static String formatUdpPlayUrl(String userUID, String anchorCCID, String streamName, String resolution, String clientType) {
        if(PlayerHelper.playerUtil == null) {
            return null;
        }

        // Lookup goes resultObj, then the ccid entry, then the clientType entry; each missing
        // level is logged and gives null.
        if(!resultObj.has(anchorCCID)) {
            PlayerHelper.playerUtil.log2File(TAG,"no "+ anchorCCID);
            return null;
        }

        //获取ccid
        JSONObject bAnchorObj = resultObj.optJSONObject(anchorCCID);
        if(bAnchorObj == null) {
            PlayerHelper.playerUtil.log2File(TAG,anchorCCID + " null obj");
            return null;
        }

        //获取ccid 的 清晰度
        JSONObject bDetailObj = bAnchorObj.optJSONObject(clientType);
        if(bDetailObj == null) {
            PlayerHelper.playerUtil.log2File(TAG,anchorCCID + " not support " + clientType);
            return null;
        }
        long userGrpId = bDetailObj.optLong(KEY_USR_GRPID, 0);
        int tcType = bDetailObj.optInt(KEY_TC_FLAG, 0);
        String tcAddrs = bDetailObj.optString(KEY_ADDRS, "");

        // A missing or zero group id, a negative tc flag or an empty address string cannot form a
        // URL.
        if(userGrpId == 0 || tcType < 0 || tcAddrs.isEmpty()) {
            PlayerHelper.playerUtil.log2File(TAG,anchorCCID + " invalid param userGrpId("+userGrpId+") addrs("+tcAddrs+")) tc("+tcType+")");
            return null;
        }

        //组装udpurl
        String udpurl = UDP_PLAY_URL_FORMAT
                .replace("[STREAM_NAME]", streamName)
                .replace("[USR_GRP_ID]", String.valueOf(userGrpId))
                .replace("[USER_UID]", userUID)
                .replace("[PULL_ADDR]", tcAddrs)
                .replace("[ANCHOR_CCID]", anchorCCID);
        PlayerHelper.playerUtil.log2File(TAG,anchorCCID + " url:" + udpurl);
        return udpurl;
    }

    /**
     * Synchronized so concurrent callers cannot create two schedulers; the runnable and scheduler
     * are built once and reused.
     */
    private static synchronized void runScheduleTask() {
        if (scheduleRunnable == null) {
            scheduleRunnable = new Runnable() {
                @Override
                public void run() {
                    PlayerHelper.log2File(TAG,"req udp tc param by timer");
                    doReqUdpParams();
                }
            };
        }

        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        if (scheduledFuture != null) {
            // Cancels the pending refresh without interrupting one already running, so only one
            // fixed-rate task stays active.
            scheduledFuture.cancel(false);
        }
        scheduledFuture = scheduler.scheduleAtFixedRate(scheduleRunnable, 5, 5, TimeUnit.MINUTES);
    }

    public static void setDevMode(boolean value) {
        devMode = value;
    }
}
