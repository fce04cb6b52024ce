/*
 * Exercises GameSdk setup, IabService2 start and restore, log posting, and ApiResponseHandler
 * parsing against StubServer. Each test begins with TestSupport.startSdk and collects asynchronous
 * callbacks in answers, then TestSupport.await polls until the expected count has arrived.
 * Positions in answers follow callback order, so later assertions index by how many answers came
 * before. ShadowLog captures log output, letting tests check what IabLog printed at each LogLevel.
 */
package app.iab.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.iab.IabResult;
import app.iab.IabService2;
import app.iab.event.StoreManager.StoreType;
import network.ApiException;
import network.ApiExecutor;
import network.ApiRequest;
import stubserver.StubServer;
import testsupport.TestSupport;
import util.DeviceInfo;
import util.IabLog;

@RunWith(RobolectricTestRunner.class)
public class GameSdkTest {

    /**
     * Every callback result in the test, in arrival order; restore answers are stored as
     * two-element lists of result and items.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Returns true if any log line captured during this test contains the text.
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initializeSetsStoreChannelKeyAndDevice() throws Exception {
        Activity activity = TestSupport.startSdk(StoreType.GOOGLE);
        // Paired by index with codes, so each store type must yield the channel code beside it,
        // e.g. MYCARD gives 21.
        StoreType[] types = {StoreType.GOOGLE, StoreType.ONESTORE, StoreType.MYCARD, StoreType.ALIPAY, StoreType.AMAZON};
        int[] codes = {1, 2, 21, 25, 27};
        for (int i = 0; i < types.length; i++) {
            // Each round re-initialises, so the getters must reflect the latest key, code and
            // store.
            GameSdk.initialize(activity, "key" + i, 40 + i, types[i], LogLevel.DEBUG);
            assertEquals(types[i], GameSdk.getStoreType());
            assertEquals(codes[i], GameSdk.getChannelCode());
            assertEquals("key" + i, GameSdk.getAppKey());
            assertEquals(40 + i, GameSdk.getCode());
        }
        assertEquals(activity.getApplicationContext(), GameSdk.getContext());
        assertEquals(Build.MODEL, DeviceInfo.getInstance().getDeviceModel());
        assertEquals("US", DeviceInfo.getInstance().getCountry());
        assertFalse(DeviceInfo.getInstance().isRooted());

        // With RELEASE the formatted debug line is not logged; switching back to DEBUG lets the
        // next one through.
        GameSdk.initialize(activity, "key", 1, StoreType.GOOGLE, LogLevel.RELEASE);
        IabLog.d("released %d", 1);
        assertFalse(logged("released 1"));
        GameSdk.initialize(activity, "key", 1, StoreType.GOOGLE, LogLevel.DEBUG);
        IabLog.d("debugging %d", 2);
        assertTrue(logged("debugging 2"));
    }

    @Test
    public void restoreItemsReturnsFailedKeysOnce() throws Exception {
        Activity activity = TestSupport.startSdk(StoreType.MYCARD);
        String first = StubServer.issueKey("user1");
        String second = StubServer.issueKey("user1");
        // Both keys for user1 are marked failed, so the first restore must return them in issue
        // order.
        StubServer.markFailed("user1", first);
        StubServer.markFailed("user1", second);
        IabService2.getInstance().startService("user1", activity, result -> answers.add(result));
        TestSupport.await(() -> answers.size() == 1);
        IabService2.getInstance().restoreItems((result, items) -> answers.add(Arrays.asList(result, items)));
        TestSupport.await(() -> answers.size() == 2);
        // Index 1 is the first restore's [result, items]; items is the list of keys.
        assertEquals(Arrays.asList(first, second), ((List<?>) answers.get(1)).get(1));

        // all restored: the server answers an empty payment_key
        IabService2.getInstance().restoreItems((result, items) -> answers.add(Arrays.asList(result, items)));
        TestSupport.await(() -> answers.size() == 3);
        // The repeated restore gets an empty list rather than the same keys, so failed keys are
        // handed out only once.
        assertEquals(Arrays.asList(), ((List<?>) answers.get(2)).get(1));

        // user2 holds no failed keys; the answers are expected with startService's at index 3 and
        // restore's at 4, which carries response -3109 and null items.
        IabService2.getInstance().startService("user2", activity, result -> answers.add(result));
        IabService2.getInstance().restoreItems((result, items) -> answers.add(Arrays.asList(result, items)));
        TestSupport.await(() -> answers.size() == 5);
        List<?> none = (List<?>) answers.get(4);
        assertEquals(-3109, ((IabResult) none.get(0)).getResponse());
        assertNull(none.get(1));
    }

    @Test
    public void successfulAnswerReachesIabService2OnEvent() throws Exception {
        Activity activity = TestSupport.startSdk(StoreType.MYCARD);
        IabService2.getInstance().startService("user1", activity, result -> answers.add(result));
        TestSupport.await(() -> answers.size() == 1);
        // The log line shows the MARKET_INFO_IAB event and its market_info JSON reached
        // IabService2.
        assertTrue(logged("receiveEvent event = MARKET_INFO_IAB, response = {\"market_info\""));
    }

    @Test
    public void sendLogPostsFixedFieldsAndEntries() throws Exception {
        TestSupport.startSdk(StoreType.GOOGLE);
        // Only error_api_name is supplied; stage, OS type and model are added to the posted JSON
        // by sendLog.
        GameSdk.sendLog(Collections.singletonMap("error_api_name", "buyItem"));
        TestSupport.await(() -> StubServer.logs().size() == 1);
        JSONObject log = StubServer.logs().get(0);
        assertEquals("live", log.getString("stage"));
        assertEquals("Android", log.getString("device_os_type"));
        assertEquals(Build.MODEL, log.getString("device_model"));
        assertEquals("buyItem", log.getString("error_api_name"));
    }

    @Test
    public void responseHandlerReadsStatusResultAndErrors() throws Exception {
        TestSupport.startSdk(StoreType.GOOGLE);
        ApiCallback callback = new ApiCallback() {
            public void onSuccess(EventType eventType, JSONObject result) {
                answers.add(eventType + " " + result);
            }

            public void onFailure(EventType eventType, int errorCode, String message) {
                answers.add(eventType + " " + errorCode + " " + message);
            }
        };
        // The first event type is reported on success, the second on every failure.
        ApiResponseHandler handler = new ApiResponseHandler(new EventType[]{EventType.SAVE_RECEIPT_IAB, EventType.SAVE_RECEIPT_IAB_FAILED}, callback);
        // Traced in the expected list: status 1 with result passes the result object; status 1
        // without result fails with code 0 and the JSON exception text; status 0 gives errorCode
        // and errorType; an ApiException gives -1 and its cause's message.
        handler.onSuccess(new JSONObject("{\"status\":1,\"result\":{\"a\":1}}"));
        handler.onSuccess(new JSONObject("{\"status\":1}"));
        handler.onSuccess(new JSONObject("{\"status\":0,\"error\":{\"errorCode\":-3107,\"errorType\":\"DUPLICATE\"}}"));
        handler.onError(new ApiException(new IOException("offline")));
        assertEquals(Arrays.asList("SAVE_RECEIPT_IAB {\"a\":1}", "SAVE_RECEIPT_IAB_FAILED 0 No value for result",
                "SAVE_RECEIPT_IAB_FAILED -3107 DUPLICATE", "SAVE_RECEIPT_IAB_FAILED -1 offline"), answers);

        answers.clear();
        // A real request to an unknown host fails through the same handler with -1; it arrives
        // asynchronously, so the test waits.
        new ApiExecutor(new ApiRequest.ApiRequestBuilder("https://unknown.example/pay")).execute(handler);
        TestSupport.await(() -> answers.size() == 1);
        assertTrue(answers.get(0).toString().startsWith("SAVE_RECEIPT_IAB_FAILED -1 "));
    }
}
