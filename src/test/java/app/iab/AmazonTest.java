/*
 * Runs IabService2 under Robolectric with the Amazon store type, checking start-up, catalog
 * queries and purchases against PurchasingService and StubServer. start() must run first in each
 * test: it boots the SDK, seeds the server and the one-product catalog, and waits for a zero
 * startService answer, which becomes results[0]. buy() appends to that shared results list and
 * returns the entry just past its earlier size. query() does the same with answers, which hold an
 * Inventory on success or the failing IabResult otherwise.
 */
package app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.iab.event.StoreManager.StoreType;
import stubserver.StubServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    private Activity activity;
    private final List<IabResult> results = new ArrayList<>();
    private final List<Object> answers = new ArrayList<>();

    private void start() throws Exception {
        activity = TestSupport.startSdk(StoreType.AMAZON);
        StubServer.setMarketInfo(27);
        PurchasingService.setCatalog(new Product("gem_100", "100 Gems", "$0.99"));
        // consumeListener is static, so it is cleared before each start; the first test's wait
        // then sees the value set during this start-up rather than one left by an earlier test.
        AmazonIabService.consumeListener = null;
        IabService2.getInstance().startService("user1", activity, results::add);
        TestSupport.await(() -> !results.isEmpty());
        assertEquals(0, results.get(0).getResponse());
    }

    /** purchaseItem(deeplinkurl, packageSeq, productId, ...): the request's product id is the first argument. */
    private IabResult buy(String sku) {
        // The size before the call is the index the new answer lands at, so earlier entries such
        // as start's answer at index 0 are skipped.
        int n = results.size();
        IabService2.getInstance().purchaseItem(sku, 99, "100 Gems", "user1", (result, purchase) -> results.add(result));
        TestSupport.await(() -> results.size() > n);
        return results.get(n);
    }

    private Object query(ArrayList<String> skus) {
        int n = answers.size();
        // A success is stored as its Inventory and a failure as its IabResult, so each caller
        // casts to the type its expected outcome gives.
        IabService2.getInstance().queryInventoryAsync(true, skus, (result, inventory) -> answers.add(result.isSuccess() ? inventory : result));
        TestSupport.await(() -> answers.size() > n);
        return answers.get(n);
    }

    @Test
    public void startSendsEmptyConsumeAndQueryReadsCatalog() throws Exception {
        start();
        // consumeListener is set after startService has already answered, so the test waits for it
        // before checking that no purchases are pending.
        TestSupport.await(() -> AmazonIabService.consumeListener != null);
        assertTrue(AmazonIabService.pendingPurchases.isEmpty());

        // A null SKU list is answered with the failing result -4001 instead of an inventory.
        assertEquals(-4001, ((IabResult) query(null)).getResponse());
        // gem_999 is not in the catalog set by start(), so the inventory carries details only for
        // gem_100.
        Inventory inventory = (Inventory) query(new ArrayList<>(Arrays.asList("gem_100", "gem_999")));
        assertEquals("$0.99", inventory.getSkuDetails("gem_100").getPrice());
        assertEquals("100 Gems", inventory.getSkuDetails("gem_100").getTitle());
        assertNull(inventory.getSkuDetails("gem_999"));
    }

    @Test
    public void buySavesReceiptThenFulfilsThroughPurchaseUpdates() throws Exception {
        start();
        // A purchase flow launched with a null SKU reports -4003 through the handler, at
        // results[1] right after start's answer.
        new AmazonIabService(activity).launchPurchaseFlow(activity, null, "key", new PurchaseFlowHandler(IabService2.getInstance(), "key", (result, purchase) -> results.add(result)));
        assertEquals(-4003, results.get(1).getResponse());

        // Until PurchasingService.payNext() is called the store does not pay: gem_100 answers
        // -4007, the unknown gem_999 answers -4006, and neither leaves a receipt.
        assertEquals(-4007, buy("gem_100").getResponse());
        assertEquals(-4006, buy("gem_999").getResponse());
        assertTrue(StubServer.receipts().isEmpty());

        // payNext arms a paid answer for the next purchase, so this buy answers 0 and the server
        // saves one receipt.
        PurchasingService.payNext();
        assertEquals(0, buy("gem_100").getResponse());
        Map<String, String> receipt = StubServer.receipts().get(0);
        // Two keys had been issued for user1 before this purchase, so its key is at index 2.
        assertEquals(StubServer.issuedKeys("user1").get(2), receipt.get("payment_key"));
        assertEquals("gem_100", receipt.get("product_id"));
        // For Amazon the receipt field carries the order id itself.
        assertEquals(receipt.get("order_id"), receipt.get("receipt"));
        // Fulfilment reaches the store after the purchase has answered, so the test waits for it;
        // only this one order ends up fulfilled.
        TestSupport.await(() -> PurchasingService.fulfilled().contains(receipt.get("order_id")));
        assertEquals(1, PurchasingService.fulfilled().size());
    }
}
