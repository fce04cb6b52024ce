/*
 * Checks IabService2 with the ONE store type when the manifest's iap:api_version is 4, driving
 * IapPlugin through the SMS permission request at setup, product queries, purchases and consumes.
 * start() boots the SDK, writes version 4 into the manifest meta-data, sets the server's version,
 * seeds three products and starts the service, whose answer lands at answers[0]. Every callback in
 * a test appends to that one list, and answer(i) waits for entry i, so each step's index depends
 * on what earlier steps added.
 */
package app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.skplanet.dodo.IapPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import app.iab.event.StoreManager.StoreType;
import permission.PermissionHelper;
import stubserver.StubServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class OneStoreV4Test {
    private static final String SMS = Manifest.permission.RECEIVE_SMS;
    private Activity activity;
    private final List<Object> answers = new ArrayList<>();

    /** A game's start with the manifest's iap:api_version at 4 and the server's api_version given. */
    private void start(String serverApiVersion) throws Exception {
        activity = TestSupport.startSdk(StoreType.ONESTORE);
        // Written before startService so that setup reads version 4 from the manifest.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putInt("iap:api_version", 4);
        StubServer.setMarketInfo(2, "appid", "OA001", "api_version", serverApiVersion);
        IapPlugin.reset();
        IapPlugin.setProduct("gem", "Gem", "consumable", "inapp", 1100, 0);
        IapPlugin.setProduct("sword", "Sword", "non-consumable", "inapp", 3300, 0);
        IapPlugin.setProduct("pass", "Pass", "consumable", "inapp", 5500, 30);
        // Cleared on every start so that answer(0) is this start's setup result.
        answers.clear();
        IabService2.getInstance().startService("user1", activity, answers::add);
    }

    private IabResult answer(int index) {
        TestSupport.await(() -> answers.size() > index);
        return (IabResult) answers.get(index);
    }

    private PermissionsRequest asked() {
        TestSupport.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void setupAsksForSmsPermissionAndChecksVersion() throws Exception {
        start("4");
        PermissionsRequest request = asked();
        // Setup asks for RECEIVE_SMS alone, with request code 68; a denial answers 14 and shows a
        // toast.
        assertEquals(68, request.requestCode);
        assertEquals(Arrays.asList(SMS), Arrays.asList(request.requestedPermissions));
        PermissionHelper.onRequestPermissionsResult(68, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(14, answer(0).getResponse());
        assertEquals("One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", ShadowToast.getTextOfLatestToast());

        start("4");
        request = asked();
        // The permission is granted to the application before the callback reports the grant, and
        // setup then answers 0.
        shadowOf(activity.getApplication()).grantPermissions(SMS);
        PermissionHelper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, answer(0).getResponse());

        // already granted: set up without asking
        start("4");
        assertEquals(0, answer(0).getResponse());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // the server's version differs from the manifest's
        start("5");
        assertEquals(3, answer(0).getResponse());
    }

    @Test
    public void queryListsConsumablesAndMapsPluginErrors() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(SMS);
        start("4");
        assertEquals(0, answer(0).getResponse());
        // Adds both the result and the inventory, so a query takes two entries: answers[1] holds
        // the result and answers[2] the inventory.
        IabService2.InventoryListener listener = (result, inventory) -> {
            answers.add(result);
            answers.add(inventory);
        };
        IabService2.getInstance().queryInventoryAsync(true, new ArrayList<>(Arrays.asList("gem", "sword", "pass")), listener);
        assertTrue(answer(1).isSuccess());
        Inventory inventory = (Inventory) answers.get(2);
        assertEquals("1100", inventory.getSkuDetails("gem").getPrice());
        assertEquals("Gem", inventory.getSkuDetails("gem").getTitle());
        // sword and pass, which differ from gem in being non-consumable or in their last setting,
        // are not listed.
        assertNull(inventory.getSkuDetails("sword"));
        assertNull(inventory.getSkuDetails("pass"));
        // The first plugin command sent is a request_product_info.
        assertTrue(IapPlugin.commands().get(0).contains("request_product_info"));

        // Each row holds the plugin's error code, the expected result and the expected message. -3
        // gives -2203 and -20 gives -2020, both keeping the plugin's message; -11 gives -2011 with
        // a fixed message instead.
        String[][] cases = {{"-3", "-2203", "plugin failed"}, {"-11", "-2011", "ONESTORE_UNUSUAL_ERROR_CASE"},
                {"-20", "-2020", "plugin failed"}};
        for (String[] c : cases) {
            IapPlugin.failNext(c[0], "plugin failed");
            // Each query adds two entries, so its result sits at the current size.
            int at = answers.size();
            IabService2.getInstance().queryInventoryAsync(true, new ArrayList<>(Arrays.asList("gem")), listener);
            assertEquals(Integer.parseInt(c[1]), answer(at).getResponse());
            assertEquals(c[2], answer(at).getMessage());
        }
    }

    @Test
    public void buySendsPaymentKeyAsTidSavesReceiptAndConsumes() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(SMS);
        start("4");
        assertEquals(0, answer(0).getResponse());
        IabService2.PurchaseListener listener = (result, purchase) -> answers.add(result);

        // unpaid: ONE store's user-cancel comes back as 1, no receipt
        IabService2.getInstance().purchaseItem("gem", 1, "inapp", "", listener);
        assertEquals(1, answer(1).getResponse());
        String key = StubServer.issuedKeys("user1").get(0);
        // The payment key issued for the buy goes to the plugin as the tid, together with the
        // product and the server's appid OA001.
        assertEquals(key, IapPlugin.payments().get(0).getTid());
        assertEquals("gem", IapPlugin.payments().get(0).getProductId());
        assertEquals("OA001", IapPlugin.payments().get(0).getAppId());
        assertTrue(StubServer.receipts().isEmpty());

        IapPlugin.setPay(true);
        IabService2.getInstance().purchaseItem("gem", 1, "inapp", "", listener);
        assertEquals(0, answer(2).getResponse());
        key = StubServer.issuedKeys("user1").get(1);
        assertEquals(key, IapPlugin.payments().get(1).getTid());
        Map<String, String> receipt = StubServer.receipts().get(0);
        assertEquals(key, receipt.get("payment_key"));
        assertEquals("gem", receipt.get("product_id"));
        // The receipt carries the plugin's price of 1100 and an order id that starts with TX.
        assertEquals("1100", receipt.get("product_price"));
        assertTrue(receipt.get("order_id").startsWith("TX"));
        // The consume comes after the purchase answers: the last plugin command becomes a
        // change_product_properties with subtract_points for gem.
        TestSupport.await(() -> {
            List<String> commands = IapPlugin.commands();
            String last = commands.get(commands.size() - 1);
            return last.contains("change_product_properties") && last.contains("subtract_points") && last.contains("gem");
        });
    }

    @Test
    public void consumeReportsTheStoresAnswerToItsOwnCallback() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(SMS);
        start("4");
        assertEquals(0, answer(0).getResponse());
        // The backend is read by reflection from IabService2's static service field so that
        // consumeAsync can be called directly.
        Field field = IabService2.class.getDeclaredField("service");
        field.setAccessible(true);
        IabService service = (IabService) field.get(null);
        // Stores the purchases list and then the first result, so each call adds two entries.
        ConsumeCallback callback = (purchases, results) -> {
            answers.add(purchases);
            answers.add(results.get(0));
        };

        // no inventory query ran first, and the store refuses the property change
        service.consumeAsync(Arrays.asList(new Purchase("inapp", new JSONObject().put("productId", "shield").toString(), "")), callback);
        // The refusal answers 1001 and hands back a null purchases list.
        assertEquals(1001, answer(2).getResponse());
        assertNull(answers.get(1));

        // gem is among the plugin's products; its consume succeeds and hands back the purchase.
        service.consumeAsync(Arrays.asList(new Purchase("inapp", new JSONObject().put("productId", "gem").toString(), "")), callback);
        assertTrue(answer(4).isSuccess());
        assertEquals("gem", ((List<Purchase>) answers.get(3)).get(0).getProductId());
    }
}
