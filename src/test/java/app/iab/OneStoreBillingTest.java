/*
 * Checks IabService2 with the ONE store type at API version 5 under Robolectric. It covers the
 * version and service checks at setup, the update and login prompts, the leftover check, paged
 * queries, purchases and the mapping of store response codes. start() boots the SDK, sets market
 * info, resets OneStoreStub and optionally installs it; install() registers OneStoreStub as the
 * service setup binds to. setup() and screen() each wait for one answer or one started activity,
 * and click() presses a button in the latest dialog. Setup and purchase answers are collected in
 * copy-on-write lists that the waits read while callbacks append.
 */
package app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import aidl.OneStoreStub;
import app.iab.event.StoreManager.StoreType;
import com.galvano.warshipbattle.R;
import stubserver.StubServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class OneStoreBillingTest {
    private Activity act;
    private final List<IabResult> setups = new CopyOnWriteArrayList<>();
    private final List<IabResult> buys = new CopyOnWriteArrayList<>();
    private final IabService2 iab = IabService2.getInstance();

    /** The SDK started for ONE store v5; installed registers the stand-in under the code's component ("" package). */
    private void start(String apiVersion, boolean installed, boolean loggedIn) throws Exception {
        act = TestSupport.startSdk(StoreType.ONESTORE);
        StubServer.setMarketInfo(2, "appid", "OA001", "api_version", apiVersion);
        OneStoreStub.reset();
        OneStoreStub.setLoggedIn(loggedIn);
        OneStoreStub.setProduct("gem", "Gem", "1200");
        if (installed) {
            install();
        }
    }

    private void install() throws Exception {
        ComponentName cn = new ComponentName("", "com.onestore.extern.iap.InAppPurchaseService");
        ShadowPackageManager pm = shadowOf(act.getPackageManager());
        // The service is registered together with its action's intent filter, and bindService to
        // this component then returns a new OneStoreStub.
        pm.addServiceIfNotPresent(cn);
        pm.addIntentFilterForService(cn, new IntentFilter("com.onestore.extern.iap.InAppBillingService.ACTION"));
        shadowOf(act.getApplication()).setComponentNameAndServiceForBindService(cn, new OneStoreStub());
    }

    private IabResult setup() {
        int n = setups.size();
        iab.startService("U1", act, setups::add);
        TestSupport.await(() -> setups.size() > n);
        return setups.get(n);
    }

    private IntentForResult screen(int requestCode) {
        IntentForResult[] started = new IntentForResult[1];
        // The assignment sits inside the wait's condition so the activity the wait found is the
        // one returned; getNextStartedActivityForResult removes it from the queue, so each call
        // takes the next one.
        TestSupport.await(() -> (started[0] = shadowOf(act).getNextStartedActivityForResult()) != null);
        assertEquals(requestCode, started[0].requestCode);
        return started[0];
    }

    private void click(int id) {
        // The prompt may not be up yet when this is called, so it waits until the latest dialog is
        // showing.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void setupFailsOnVersionMismatchAndMissingServiceUpdatePromptCancelsOrBindsAfterInstallGuide() throws Exception {
        // Server api_version 4 against this version 5 path fails setup with 3.
        start("4", false, true);
        assertEquals(3, setup().getResponse());

        StubServer.setMarketInfo(2, "appid", "OA001", "api_version", "5");
        // The versions now match but the service is not installed, so setup shows an update
        // prompt; cancelling it answers 1.
        iab.startService("U1", act, setups::add);
        click(R.id.joyple_dialog_cancel_2_btn);
        TestSupport.await(() -> setups.size() == 2);
        assertEquals(1, setups.get(1).getResponse());
        // After the cancel, request code 16000 is no longer claimed.
        assertFalse(iab.handleActivityResult(16000, Activity.RESULT_OK, null));

        iab.startService("U1", act, setups::add);
        // Confirming opens the install guide with code 16000. Once the service is installed, even
        // a cancelled result from that guide leads to a bind, and setup answers 0.
        click(R.id.joyple_dialog_confirm_2_btn);
        screen(16000);
        install();
        assertTrue(iab.handleActivityResult(16000, Activity.RESULT_CANCELED, null));
        TestSupport.await(() -> setups.size() == 3);
        assertEquals(0, setups.get(2).getResponse());

        // a manifest without meta-data is refused once, and no backend is set up
        start("5", true, true);
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).applicationInfo.metaData = null;
        IabResult refused = setup();
        assertEquals(3, refused.getResponse());
        assertTrue(refused.getMessage().startsWith("Not exist iap:api_version meta data."));
        // idle lets pending work run, and four answers remain: the mismatch, the cancelled prompt,
        // the install guide's success and this refusal.
        TestSupport.idle();
        assertEquals(4, setups.size());
    }

    @Test
    public void setupAsksLoginThenBindsAgainAfterTheLoginScreen() throws Exception {
        // The store reports the user as logged out, so setup asks for login; confirming opens the
        // login screen with code 16001.
        start("5", true, false);
        iab.startService("U1", act, setups::add);
        click(R.id.joyple_dialog_confirm_2_btn);
        ActivityResult login = OneStoreStub.loginScreen(screen(16001).intent);
        assertTrue(iab.handleActivityResult(16001, login.getResultCode(), login.getResultData()));
        TestSupport.await(() -> setups.size() == 1);
        assertEquals(0, setups.get(0).getResponse());
        // Once the login result has been handled, 16001 is no longer claimed.
        assertFalse(iab.handleActivityResult(16001, Activity.RESULT_OK, null));
    }

    @Test
    public void setupResendsLeftoversThenQueriesPagedPurchasesAndSkuDetails() throws Exception {
        start("5", true, true);
        // Three leftover purchases, each with a payload made of a fresh key, U1 and the SKU.
        for (String sku : Arrays.asList("a", "b", "c")) {
            OneStoreStub.setProduct(sku, sku, "990");
            OneStoreStub.addPurchase(sku, StubServer.issueKey("U1") + "#U1#" + sku);
        }
        assertEquals(0, setup().getResponse());
        // the leftover check walks every page of purchases: each is receipted with ONE store's price, then consumed
        TestSupport.await(() -> OneStoreStub.ownedProducts().isEmpty() && StubServer.receipts().size() == 3);
        assertEquals("990", StubServer.receipts().get(2).get("product_price"));

        for (String sku : Arrays.asList("a", "b", "c")) {
            // Added again after the check, with key K, for the query to find.
            OneStoreStub.addPurchase(sku, "K#U1#" + sku);
        }
        Inventory[] inv = new Inventory[2];
        // Both queries are started back to back without waiting, and both must answer.
        iab.queryInventoryAsync(true, null, (r, i) -> inv[0] = i);
        iab.queryInventoryAsync(true, new ArrayList<>(Arrays.asList("gem", "none")), (r, i) -> inv[1] = i);
        TestSupport.await(() -> inv[0] != null && inv[1] != null);
        assertEquals(3, inv[0].getAllPurchases().size());
        assertEquals("1200", inv[1].getSkuDetails("gem").getPrice());
        // A SKU the store does not know yields no details.
        assertNull(inv[1].getSkuDetails("none"));
    }

    @Test
    public void buyUnpaidIsCancelledAndPaidSavesReceiptWithStorePriceThenConsumes() throws Exception {
        start("5", true, true);
        assertEquals(0, setup().getResponse());

        // The unpaid purchase screen, opened with code 16002, answers 1 and saves no receipt.
        iab.purchaseItem("gem", 1, "inapp", "", (r, p) -> buys.add(r));
        ActivityResult unpaid = OneStoreStub.purchaseScreen(screen(16002).intent);
        assertTrue(iab.handleActivityResult(16002, unpaid.getResultCode(), unpaid.getResultData()));
        TestSupport.await(() -> buys.size() == 1);
        assertEquals(1, buys.get(0).getResponse());

        OneStoreStub.setPay(true);
        iab.purchaseItem("gem", 1, "inapp", "", (r, p) -> buys.add(r));
        ActivityResult paid = OneStoreStub.purchaseScreen(screen(16002).intent);
        // The product is owned as soon as the screen pays, before its result is handled, and is
        // consumed only after that.
        assertEquals(Arrays.asList("gem"), OneStoreStub.ownedProducts());
        iab.handleActivityResult(16002, paid.getResultCode(), paid.getResultData());
        TestSupport.await(() -> buys.size() == 2 && OneStoreStub.ownedProducts().isEmpty());
        assertEquals(0, buys.get(1).getResponse());
        Map<String, String> receipt = StubServer.receipts().get(0);
        assertEquals("1200", receipt.get("product_price"));
        assertEquals("gem", receipt.get("product_id"));
        // The paid buy's receipt carries the second key issued for U1.
        assertEquals(StubServer.issuedKeys("U1").get(1), receipt.get("payment_key"));
    }

    @Test
    public void toBillingResultMapsStoreCodes() throws Exception {
        start("5", true, true);
        assertEquals(0, setup().getResponse());
        // The backend is read from IabService2's static service field and its private
        // toBillingResult is called by reflection, so renaming either one breaks this test.
        Field f = IabService2.class.getDeclaredField("service");
        f.setAccessible(true);
        Method m = OneStoreBillingService.class.getDeclaredMethod("toBillingResult", Bundle.class);
        m.setAccessible(true);
        // Pairs of store responseCode and expected result: 0 and 1 pass through unchanged, the
        // other listed codes get 1000 added (2 gives 1002, 1002 gives 2002), and 13 and -1 both
        // give 1006.
        int[][] codes = {{0, 0}, {1, 1}, {2, 1002}, {7, 1007}, {10, 1010}, {12, 1012}, {1002, 2002}, {1004, 2004}, {13, 1006}, {-1, 1006}};
        for (int[] c : codes) {
            Bundle b = new Bundle();
            b.putInt("responseCode", c[0]);
            assertEquals(c[1], ((IabResult) m.invoke(f.get(null), b)).getResponse());
        }
        // A null bundle maps to 2001.
        assertEquals(2001, ((IabResult) m.invoke(f.get(null), (Bundle) null)).getResponse());
    }
}
