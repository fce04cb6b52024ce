/*
 * Robolectric tests of the SDK's Alipay store path against a stub server and the payment SDK's
 * PayTask. start brings up the SDK with market info that carries the app id and an RSA private
 * key, and it waits for setup to return 0. buy and retry each make one call and wait for its
 * callback. The first test checks the signed order string and the sandbox switch; the second
 * checks refused requests, the saved receipt fields and how many receipt attempts each server
 * answer causes.
 */
package app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.iab.event.StoreManager.StoreType;
import stubserver.StubServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
    /**
     * The key is static, so it is generated on the first start and reused by later starts and
     * tests.
     */
    private static KeyPair merchantKey;
    private final List<IabResult> results = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();

    /** Market 25 with the merchant's RSA key as appsecret (sent encoded with the app key). */
    private void start(String serviceStatus) throws Exception {
        if (merchantKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            merchantKey = generator.generateKeyPair();
        }
        // The environment is set to ONLINE before each start, so whatever isSandBox reports
        // afterwards comes from the service_status in the market info.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        Activity activity = TestSupport.startSdk(StoreType.ALIPAY);
        StubServer.setMarketInfo(25, "service_status", serviceStatus, "callbackurl", "https://game.example/alipay/notify",
                "appid", "2021000123", "appsecret", Base64.getEncoder().encodeToString(merchantKey.getPrivate().getEncoded()));
        List<IabResult> setup = new ArrayList<>();
        IabService2.getInstance().startService("user1", activity, setup::add);
        TestSupport.await(() -> !setup.isEmpty());
        assertEquals(0, setup.get(0).getResponse());
    }

    /** purchaseItem(deeplinkurl, packageSeq, productId, ...) makes the request (productId, itemName, price) of them. */
    private IabResult buy(String sku, String itemName, int price) {
        // n is taken before the call, so the wait ends on this call's own result even though
        // results keeps earlier ones.
        int n = results.size();
        IabService2.getInstance().purchaseItem(sku, price, itemName, "user1", (result, purchase) -> {
            results.add(result);
            purchases.add(purchase);
        });
        TestSupport.await(() -> results.size() > n);
        return results.get(n);
    }

    private IabResult retry(Purchase purchase) {
        int n = results.size();
        IabService2.getInstance().retryPurchase(purchase, (result, p) -> results.add(result));
        TestSupport.await(() -> results.size() > n);
        return results.get(n);
    }

    @Test
    public void startDecryptsMarketInfoAndSignsTheOrder() throws Exception {
        start("1");
        assertTrue(EnvUtils.isSandBox());

        // Nothing is set up to pay this order, so the test asserts 6001 with no purchase; the
        // order string is still recorded.
        IabResult unpaid = buy("gem_60", "60 Gems", 6);
        assertEquals(6001, unpaid.getResponse());
        assertNull(purchases.get(0));
        // the order carries the decrypted app id and is signed with the decrypted private key
        String order = PayTask.lastOrder();
        // The signature is checked over everything before "&sign=", so this relies on sign being
        // the last parameter.
        int at = order.indexOf("&sign=");
        Uri query = Uri.parse("https://x/?" + order);
        JSONObject biz = new JSONObject(query.getQueryParameter("biz_content"));
        assertEquals("2021000123", query.getQueryParameter("app_id"));
        assertEquals("https://game.example/alipay/notify", query.getQueryParameter("notify_url"));
        assertEquals(StubServer.issuedKeys("user1").get(0), biz.getString("out_trade_no"));
        // The integer price 6 is sent as the two-decimal amount "6.00".
        assertEquals("6.00", biz.getString("total_amount"));
        assertEquals("60 Gems", biz.getString("subject"));
        StringBuilder signed = new StringBuilder();
        // Each pair is URL-decoded and the pairs are joined with '&', rebuilding the unencoded
        // text that was signed.
        for (String pair : order.substring(0, at).split("&")) {
            signed.append(signed.length() == 0 ? "" : "&").append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(merchantKey.getPublic());
        verifier.update(signed.toString().getBytes(StandardCharsets.UTF_8));
        // Verifying with the public half of merchantKey shows that the order was signed with the
        // private key given as appsecret.
        assertTrue(verifier.verify(Base64.getDecoder().decode(query.getQueryParameter("sign"))));

        start("0");
        assertFalse(EnvUtils.isSandBox());
    }

    @Test
    public void buyRefusesBadRequestsAndSavesPaidReceiptWithRetries() throws Exception {
        start("0");
        // An empty item name or a zero price returns 4000, and no payment key is issued for
        // either.
        assertEquals(4000, buy("gem_60", "", 6).getResponse());
        assertEquals(4000, buy("gem_60", "60 Gems", 0).getResponse());
        assertTrue(StubServer.issuedKeys("user1").isEmpty());

        // paid: the server is busy twice, the third attempt saves it after waits of 1 s and 2 s
        StubServer.busyReceipts(2);
        PayTask.payNext();
        long begin = System.currentTimeMillis();
        assertEquals(0, buy("gem_60", "60 Gems", 6).getResponse());
        // Two busy answers followed by waits of 1 s and 2 s make the call take at least 3000 ms.
        assertTrue(System.currentTimeMillis() - begin >= 3000);
        assertEquals(3, StubServer.receiptAttempts());
        // Index 2 because the two refused buys also added an entry each.
        Purchase purchase = purchases.get(2);
        Map<String, String> receipt = StubServer.receipts().get(0);
        assertEquals(StubServer.issuedKeys("user1").get(0), receipt.get("payment_key"));
        assertEquals(purchase.getOrderId(), receipt.get("order_id"));
        assertEquals("gem_60", receipt.get("product_id"));
        assertEquals("6.00", receipt.get("product_price"));
        assertEquals("5", receipt.get("money_type"));
        assertEquals("user1#7#" + purchase.getOrderId(), receipt.get("receipt"));

        // another error stops at once; so does no answer (5)
        assertEquals(-3107, retry(purchase).getResponse());
        // Another error stops after one more attempt: 3 + 1 = 4.
        assertEquals(4, StubServer.receiptAttempts());
        StubServer.dropReceipts(2); // HttpURLConnection resends a POST once when the connection drops
        assertEquals(5, retry(purchase).getResponse());
        // The dropped connection counts twice, the attempt and its resend: 4 + 2 = 6.
        assertEquals(6, StubServer.receiptAttempts());

        // busy three times: three attempts, then -117
        StubServer.busyReceipts(3);
        PayTask.payNext();
        assertEquals(-117, buy("gem_60", "60 Gems", 6).getResponse());
        // Three busy answers add three attempts, 6 + 3 = 9, and return -117.
        assertEquals(9, StubServer.receiptAttempts());
        // The failed receipt is not saved, so the first paid receipt stays the only one.
        assertEquals(1, StubServer.receipts().size());
    }
}
