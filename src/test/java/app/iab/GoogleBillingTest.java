/*
 * Exercises IabService2 with the Google store type under Robolectric against PlayStoreStub and
 * StubServer, calling it the way a game does. setUp boots the SDK, seeds a one-time gem100 at
 * 1990000 micros and a vip subscription at 4990000 micros, and clears the singleton's promotion
 * SKUs and consumed listener. Each helper collects one callback into an Answer and waits for it.
 * start installs the Play store before startService, settle re-queries until a query succeeds, buy
 * sends the buy screen's answer back through handleActivityResult, and retry resends a purchase.
 */
package app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;

import com.android.vending.billing.PlayStoreInstaller;
import com.android.vending.billing.PlayStoreStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.iab.event.StoreManager.StoreType;
import stubserver.StubServer;
import testsupport.TestSupport;
import util.DeviceInfo;

/** Google Play through IabService2, as the game drives it, against the Play and payment server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {

    static final String USER = "user-0001";

    /**
     * The singleton carries state from one test to the next; setUp resets its promotion SKUs and
     * consumed listener before each test.
     */
    final IabService2 iab = IabService2.getInstance();
    Activity act;

    /**
     * The waits poll only result, so it is volatile, and the other fields must be set before it,
     * as buy's callback does with purchase.
     */
    static class Answer {
        volatile IabResult result;
        Purchase purchase;
        Inventory inventory;
    }

    @Before
    public void setUp() throws Exception {
        act = TestSupport.startSdk(StoreType.GOOGLE);
        PlayStoreStub.reset();
        PlayStoreStub.addProduct("gem100", "inapp", 1990000, "USD", "Gems");
        PlayStoreStub.addProduct("vip", "subs", 4990000, "USD", "VIP");
        iab.setPromotionSkus(new ArrayList<>());
        iab.setItemsConsumedListener(null);
    }

    /**
     * The Play store is installed before startService; withoutPlayStoreSetupFails leaves this out
     * and gets 3.
     */
    private IabResult start(String userKey) {
        PlayStoreInstaller.install(act.getApplication());
        Answer a = new Answer();
        iab.startService(userKey, act, r -> a.result = r);
        TestSupport.await(() -> a.result != null);
        return a.result;
    }

    /** Waits out the backend's running operation (the leftover check's query, a consume): a query of our own then succeeds. */
    private void settle() {
        Answer a = new Answer();
        while (a.result == null || a.result.isFailure()) {
            // Cleared before each attempt so the wait stops on this attempt's answer, not on the
            // previous failure.
            a.result = null;
            iab.queryInventoryAsync(false, null, (r, inv) -> a.result = r);
            TestSupport.await(() -> a.result != null);
        }
    }

    /** Buys as DA_JoypleBilling does; the buy screen's answer comes back through handleActivityResult. */
    private Answer buy(String sku, String type) {
        Answer a = new Answer();
        ShadowActivity shadow = shadowOf(act);
        // The last intent-sender request is kept so the wait can tell a newly launched buy screen
        // from an older one.
        ShadowActivity.IntentSenderRequest before = shadow.getLastIntentSenderRequest();
        iab.purchaseItem(sku, 1, type, "", (r, p) -> { a.purchase = p; a.result = r; });
        // The call either answers at once, as refusals do, or launches the buy screen; the wait
        // stops at whichever comes first.
        TestSupport.await(() -> a.result != null || shadow.getLastIntentSenderRequest() != before);
        if (a.result == null) {
            // The buy screen is launched with request code 9998. handleActivityResult returns
            // false for 1234, which it does not claim, and true for 9998, which then triggers the
            // purchase callback.
            assertEquals(9998, shadow.getLastIntentSenderRequest().requestCode);
            Instrumentation.ActivityResult screen = PlayStoreStub.buyResult();
            assertFalse(iab.handleActivityResult(1234, screen.getResultCode(), screen.getResultData()));
            assertTrue(iab.handleActivityResult(9998, screen.getResultCode(), screen.getResultData()));
            TestSupport.await(() -> a.result != null);
        }
        return a;
    }

    private Answer retry(Purchase purchase) {
        Answer a = new Answer();
        iab.retryPurchase(purchase, (r, p) -> a.result = r);
        TestSupport.await(() -> a.result != null);
        return a;
    }

    @Test
    public void startResendsLeftoverPurchaseWithStorePriceAndConsumesIt() throws Exception {
        // Taken before start so the resent purchase_time can be bounded between this moment and
        // the time of the assertion.
        long before = System.currentTimeMillis();
        String key = StubServer.issueKey("other-user");
        // The payload has the form paymentKey#userKey#productId, here for a user other than the
        // one that starts the service.
        String order = PlayStoreStub.addPurchase("gem100", "inapp", key + "#other-user#gem100");

        assertEquals(0, start(USER).getResponse());
        TestSupport.await(() -> PlayStoreStub.consumed().contains("gem100"));

        Map<String, String> receipt = StubServer.receipts().get(0);
        assertEquals("other-user", receipt.get("userkey")); // the purchase's own user key first
        assertEquals(key, receipt.get("payment_key"));
        assertEquals(order, receipt.get("order_id"));
        // The price is the store's 1990000 micros divided by 1000000, which gives 1.99.
        assertEquals("1.99", receipt.get("product_price"));
        assertEquals("false", receipt.get("is_subscription"));
        JSONObject data = new JSONObject(receipt.get("user_purchase_data"));
        assertEquals("USD", data.getString("currency"));
        assertEquals(DeviceInfo.getInstance().getCountry(), data.getString("country"));
        assertFalse(data.getString("country").isEmpty());
        assertTrue(data.getLong("purchase_time") >= before && data.getLong("purchase_time") <= System.currentTimeMillis());
        // The purchase is consumed after its receipt, so the store no longer lists it as owned.
        assertTrue(PlayStoreStub.ownedSkus("inapp").isEmpty());
    }

    @Test
    public void buySavesReceiptThenConsumesOneTimeItemAndRecordsSubscription() {
        assertEquals(0, start(USER).getResponse());
        // settle waits out the leftover check's query so it does not collide with this buy.
        settle();
        // From here on the buy screen answers as paid; without it, it answers unpaid, as the next
        // test shows.
        PlayStoreStub.setPaying(true);

        Answer gem = buy("gem100", "inapp");
        assertEquals(0, gem.result.getResponse());
        String key = StubServer.issuedKeys(USER).get(0);
        // purchaseItem writes the developer payload as key#user#sku, using the first key issued
        // for USER.
        assertEquals(key + "#" + USER + "#gem100", gem.purchase.getDeveloperPayload());
        Map<String, String> receipt = StubServer.receipts().get(0);
        assertEquals(key, receipt.get("payment_key"));
        assertEquals(gem.purchase.getOrderId(), receipt.get("order_id"));
        assertEquals("1.99", receipt.get("product_price"));
        TestSupport.await(() -> PlayStoreStub.consumed().contains("gem100"));
        // The consume that follows the receipt is another running backend operation, so settle
        // waits it out before the next buy.
        settle();

        Answer vip = buy("vip", "subs");
        assertEquals(0, vip.result.getResponse());
        // vip is a subscription: its receipt is flagged as one and carries 4.99, from 4990000
        // micros.
        assertEquals("true", StubServer.receipts().get(1).get("is_subscription"));
        assertEquals("4.99", StubServer.receipts().get(1).get("product_price"));
        // The subscription is recorded locally under its payload, with the order id as the value,
        // and is not consumed.
        assertEquals(vip.purchase.getOrderId(), BillingUtils.getLocalPayInfo(act, vip.purchase.getPayload()).getValue());
        // idle lets pending work finish so the owned and consumed lists are final before they are
        // compared.
        TestSupport.idle();
        assertEquals(List.of("vip"), PlayStoreStub.ownedSkus("subs"));
        assertEquals(List.of("gem100"), PlayStoreStub.consumed());
    }

    @Test
    public void unpaidOwnedInvalidAndNoUserKeyOrBackendAreRefused() {
        assertEquals(0, start(USER).getResponse());
        settle();
        assertEquals(1, buy("gem100", "inapp").result.getResponse()); // the buy screen answers unpaid
        // An owned, unconsumed gem100 makes the next buy of it answer 7.
        PlayStoreStub.addPurchase("gem100", "inapp", "");
        assertEquals(7, buy("gem100", "inapp").result.getResponse());
        // An empty product id is refused with 5 and a message that begins with the cause.
        IabResult invalid = buy("", "inapp").result;
        assertEquals(5, invalid.getResponse());
        assertTrue(invalid.getMessage().startsWith("ProductId is null or empty"));
        // None of the three refused buys saved a receipt.
        assertTrue(StubServer.receipts().isEmpty());

        assertEquals(0, start("").getResponse()); // backend kept, user key now empty
        // With the user key now empty, the buy is refused with -3502, and that refusal also drops
        // the backend.
        assertEquals(-3502, buy("vip", "subs").result.getResponse());
        assertEquals(15, buy("vip", "subs").result.getResponse()); // the backend was dropped
        // With no backend, handleActivityResult no longer claims the buy screen's request code
        // 9998.
        assertFalse(iab.handleActivityResult(9998, Activity.RESULT_OK, null));
        // Each of the two refusals is logged to the server with its own error_api_description.
        TestSupport.await(() -> StubServer.logs().size() == 2);
        List<String> logged = new ArrayList<>();
        for (JSONObject log : StubServer.logs()) {
            logged.add(log.optString("error_api_description"));
        }
        assertTrue(logged.contains("userKey is null or empty"));
        assertTrue(logged.contains("BillingService is null (not Billing init)"));
    }

    @Test
    public void withoutPlayStoreSetupFails() {
        // The Play store is not installed here, so setup answers 3.
        Answer a = new Answer();
        iab.startService(USER, act, r -> a.result = r);
        TestSupport.await(() -> a.result != null);
        assertEquals(3, a.result.getResponse());
        Answer query = new Answer();
        // Without a backend the query answers 15 during the call itself, which is why the
        // assertion reads it without a wait.
        iab.queryInventoryAsync(false, null, (r, inv) -> query.result = r);
        assertEquals(15, query.result.getResponse());
    }

    @Test
    public void queryInventoryThenRetryPurchaseWithCurrentUserKey() {
        assertEquals(0, start(USER).getResponse());
        settle();
        // Four owned purchases are added: gem100 with a payload that is only a payment key, two
        // more one-time items, and the vip subscription.
        PlayStoreStub.addProduct("gem500", "inapp", 4990000, "USD", "Gems 500");
        PlayStoreStub.addProduct("gem900", "inapp", 8990000, "USD", "Gems 900");
        String key = StubServer.issueKey(USER);
        PlayStoreStub.addPurchase("gem100", "inapp", key);
        PlayStoreStub.addPurchase("gem500", "inapp", "");
        PlayStoreStub.addPurchase("gem900", "inapp", "");
        PlayStoreStub.addPurchase("vip", "subs", "");

        Answer a = new Answer();
        iab.queryInventoryAsync(true, new ArrayList<>(List.of("gem100")), (r, inv) -> { a.inventory = inv; a.result = r; });
        TestSupport.await(() -> a.result != null);
        assertEquals(0, a.result.getResponse());
        assertEquals(3, a.inventory.getAllOwnedSkus("inapp").size()); // two pages of owned items
        assertEquals(List.of("vip"), a.inventory.getAllOwnedSkus("subs"));
        // Details come back for vip as well as for gem100, although only gem100 was requested.
        assertEquals(1990000, a.inventory.getSkuDetails("gem100").getPriceMicros());
        assertEquals("USD", a.inventory.getSkuDetails("vip").getCurrencyCode());

        Purchase gem = null;
        // Picks out gem100, the purchase whose payload holds only a key.
        for (Purchase p : a.inventory.getAllPurchases()) {
            if (p.getProductId().equals("gem100")) {
                gem = p;
            }
        }
        // The first retry saves the receipt and answers 0.
        assertEquals(0, retry(gem).result.getResponse());
        assertEquals(USER, StubServer.receipts().get(0).get("userkey")); // no user key in the payload
        assertEquals(-3107, retry(gem).result.getResponse()); // the server already holds the order
    }

    @Test
    public void leftoverCheckSkipsPromotionItemsAndFollowsSubscriptions() {
        PlayStoreStub.addProduct("vip2", "subs", 9990000, "USD", "VIP 2");
        PlayStoreStub.addProduct("gift", "inapp", 0, "USD", "Gift");
        // gift is set as a promotion SKU below, so the leftover check must leave it owned and
        // unconsumed.
        PlayStoreStub.addPurchase("gift", "inapp", "");
        // A renewed subscription whose key K-vip already has an older order id recorded locally.
        String renewed = PlayStoreStub.addPurchase("vip", "subs", "K-vip#" + USER + "#vip");
        BillingUtils.saveLocalPayInfo(act, "K-vip", "GPA.old");
        String key = StubServer.issueKey(USER);
        // A subscription bought with a freshly issued key and not yet recorded locally, so the
        // check resends it.
        String fresh = PlayStoreStub.addPurchase("vip2", "subs", key + "#" + USER + "#vip2");
        iab.setPromotionSkus(new ArrayList<>(List.of("gift")));
        boolean[] promotion = {false};
        // The flag shows that the consumed listener fired during the leftover check, even though
        // gift itself is not consumed.
        iab.setItemsConsumedListener(() -> promotion[0] = true);

        assertEquals(0, start(USER).getResponse());
        // The local record for the fresh key appears once its receipt is sent, so the test waits
        // for it before checking.
        TestSupport.await(() -> BillingUtils.getLocalPayInfo(act, key) != null);

        assertTrue(promotion[0]);
        assertEquals(fresh, BillingUtils.getLocalPayInfo(act, key).getValue()); // resent, then recorded
        assertEquals(renewed, BillingUtils.getLocalPayInfo(act, "K-vip").getValue()); // new order ID recorded
        // No record exists for a key that was never used.
        assertNull(BillingUtils.getLocalPayInfo(act, "K-none"));
        // Only one receipt is sent, a subscription's; the renewed vip updates its local record
        // without sending one.
        assertEquals(1, StubServer.receipts().size());
        assertEquals("true", StubServer.receipts().get(0).get("is_subscription"));
        assertEquals(List.of("gift"), PlayStoreStub.ownedSkus("inapp")); // neither resent nor consumed
        assertTrue(PlayStoreStub.consumed().isEmpty());
    }
}
