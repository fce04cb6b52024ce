/*
 * Runs IabService2 with the MyCard store type under Robolectric, checking how the payment screen's
 * answers become purchase results and how a paid one is saved. start() boots the SDK with a market
 * weburl and starts the service for user1, expecting a zero result at results[0]; every later
 * callback appends to the same list. buy() starts a purchase. payScreen() builds PayScreen from
 * the intent the SDK started and passes its result on through handleActivityResult. result()
 * passes a hand-written JSON result under request code 9999 and returns the newest entry.
 */
package app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.iab.event.StoreManager.StoreType;
import stubserver.StubServer;
import testsupport.TestSupport;
import tw.com.mycard.paymentsdk.PayScreen;
import tw.com.mycard.paymentsdk.baseLib.Config;

@RunWith(RobolectricTestRunner.class)
public class MyCardTest {
    private Activity activity;
    private Intent started;
    private final List<IabResult> results = new ArrayList<>();

    private void start(String weburl) throws Exception {
        activity = TestSupport.startSdk(StoreType.MYCARD);
        // The tests pair a weburl containing dev- with test mode on, and one without it with test
        // mode off.
        StubServer.setMarketInfo(21, "weburl", weburl);
        IabService2.getInstance().startService("user1", activity, results::add);
        TestSupport.await(() -> !results.isEmpty());
        assertEquals(0, results.get(0).getResponse());
    }

    /** purchaseItem(deeplinkurl, packageSeq, productId, ...) makes the request (productId, itemName, price) of them. */
    private void buy(String itemName) {
        // The item name goes in the third position; an empty one is refused with 4000.
        IabService2.getInstance().purchaseItem("gem_100", 30, itemName, "user1", (result, purchase) -> results.add(result));
    }

    /** MyCard's screen, built from the intent the SDK started, hands its result on as the game's activity does. */
    private boolean payScreen() {
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
        started = start.intent;
        // The screen is created from the started intent so it sees the same extras, and its result
        // is handed on with the request code it was started with.
        Activity screen = Robolectric.buildActivity(PayScreen.class, started).create().get();
        return IabService2.getInstance().handleActivityResult(start.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private IabResult result(String json) {
        Intent data = new Intent().putExtra(Config.PaySDK_Result, json);
        // handleActivityResult claims request code 9999, so it returns true and appends one
        // result.
        assertTrue(IabService2.getInstance().handleActivityResult(9999, Activity.RESULT_OK, data));
        return results.get(results.size() - 1);
    }

    @Test
    public void buyInTestModeMapsScreenResults() throws Exception {
        start("https://www.dev-mycard.example/pay");
        buy("");
        // The empty item name is answered with 4000, the second entry after setup's.
        TestSupport.await(() -> results.size() > 1);
        assertEquals(4000, results.get(1).getResponse());

        buy("100 Gems");
        assertTrue(payScreen());
        // The screen runs in test mode and gets an auth code of AUTH- followed by the first
        // payment key; unpaid, it answers 1.
        assertTrue(started.getBooleanExtra(PayScreen.EXTRA_TEST_MODE, false));
        assertEquals("AUTH-" + StubServer.issuedKeys("user1").get(0), started.getStringExtra(PayScreen.EXTRA_AUTH_CODE));
        assertEquals(1, results.get(2).getResponse());

        // returnCode 1 maps to 6, and the store's returnMsg leads the message.
        IabResult failed = result("{\"returnCode\":\"1\",\"payResult\":\"0\",\"returnMsg\":\"交易失敗\"}");
        assertEquals(6, failed.getResponse());
        assertTrue(failed.getMessage().startsWith("交易失敗"));
        // A payResult of 3 still maps to 6, even with returnCode 0.
        assertEquals(6, result("{\"returnCode\":\"0\",\"payResult\":\"3\"}").getResponse());
        // A result that is not JSON answers 4.
        assertEquals(4, result("not json").getResponse());
        // Request code 1001 is not claimed and adds no result, leaving six entries: setup, the
        // refused buy, the unpaid screen and the three mapped results.
        assertFalse(IabService2.getInstance().handleActivityResult(1001, Activity.RESULT_OK, new Intent()));
        assertEquals(6, results.size());
        assertTrue(StubServer.receipts().isEmpty());
    }

    @Test
    public void paidResultSavesReceiptAndRecordsLocally() throws Exception {
        start("https://www.mycard.example/pay");
        // payNext makes the screen answer paid on its next run.
        PayScreen.payNext();
        buy("100 Gems");
        assertTrue(payScreen());
        assertFalse(started.getBooleanExtra(PayScreen.EXTRA_TEST_MODE, true));
        TestSupport.await(() -> results.size() > 1);
        assertEquals(0, results.get(1).getResponse());

        // The receipt uses the first key issued for user1, the screen's AUTH- code as its receipt,
        // INGAME# as its transaction and an order id that starts with MC.
        String key = StubServer.issuedKeys("user1").get(0);
        Map<String, String> receipt = StubServer.receipts().get(0);
        assertEquals(key, receipt.get("payment_key"));
        assertEquals("gem_100", receipt.get("product_id"));
        assertEquals("AUTH-" + key, receipt.get("receipt"));
        assertEquals("INGAME#", receipt.get("transaction"));
        assertTrue(receipt.get("order_id").startsWith("MC"));
        // The same order id is also recorded locally under the payment key.
        assertEquals(receipt.get("order_id"), BillingUtils.getLocalPayInfo(activity, key).getValue());
    }
}
