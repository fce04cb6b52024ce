/*
 * Drives the game's Main activity under Robolectric: billing through DA_JoypleBilling with
 * PlayStoreStub and StubServer, rewarded ads through Facebook, push messages through
 * GCMIntentService, and CommonUtils. What the game reports to its native side is read from
 * JoypleBilling.calls, a static list cleared in startBilling, so indexes count reports since
 * billing started. pay needs startBilling first, and tearDown destroys Main so the single billing
 * fragment is free for the next test.
 */
package com.example.jniexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PlayStoreInstaller;
import com.android.vending.billing.PlayStoreStub;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.iab.event.StoreManager.StoreType;
import stubserver.StubServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    static final String USER = "player-0001";
    /**
     * The static report list shared with JoypleBilling; entries read like "OnPayment(key)" or
     * "PaymentError(n, message)".
     */
    static final List<String> calls = JoypleBilling.calls;
    private ActivityController<Main> game;

    private Main startMain() {
        game = Robolectric.buildActivity(Main.class).setup();
        return game.get();
    }

    @After
    public void tearDown() {
        // DA_JoypleBilling is one fragment for the process: destroying Main frees it for the next test.
        if (game != null) {
            game.pause().stop().destroy();
        }
    }

    /** Starts Main and initialises billing as the C++ side does, with or without Google Play installed. */
    private Main startBilling(boolean playStore) throws Exception {
        // Resets the SDK, the stub server and PlayStoreStub and registers the product before Main
        // starts, so billing setup sees them.
        TestSupport.startSdk(StoreType.GOOGLE);
        PlayStoreStub.reset();
        PlayStoreStub.addProduct("gem100", "inapp", 1990000, "USD", "Gems");
        if (playStore) {
            PlayStoreInstaller.install(RuntimeEnvironment.getApplication());
        }
        calls.clear();
        Main main = startMain();
        DA_JoypleBilling.getInstance().JoypleBillingInitialize(USER, TestSupport.APP_KEY, 7, true, false);
        // Setup that fails never sets isBillingEnd, so the wait also ends once any report arrives.
        TestSupport.await(() -> main.isBillingEnd || !calls.isEmpty());
        return main;
    }

    /** Pays as the C++ side does; the buy screen's answer comes back through Main.onActivityResult. */
    private void pay(Main main) {
        int before = calls.size();
        ShadowActivity shadow = shadowOf(main);
        // Kept so the wait below can detect that a new buy screen was launched.
        ShadowActivity.IntentSenderRequest last = shadow.getLastIntentSenderRequest();
        DA_JoypleBilling.getInstance().JoypleBillingDoPay("gem100", 1);
        TestSupport.await(() -> shadow.getLastIntentSenderRequest() != last);
        Instrumentation.ActivityResult screen = PlayStoreStub.buyResult();
        // Delivered first with another request code to show it is ignored.
        main.onActivityResult(1234, screen.getResultCode(), screen.getResultData());
        TestSupport.idle();
        assertEquals(before, calls.size()); // only request code 9998 reaches the billing service
        main.onActivityResult(9998, screen.getResultCode(), screen.getResultData());
        TestSupport.await(() -> calls.size() > before);
    }

    @Test
    public void billingStartsThenPaidPaysAndUnpaidReportsError2() throws Exception {
        Main main = startBilling(true);
        assertTrue(main.isBillingEnd);
        assertTrue(calls.isEmpty());
        pay(main);
        // Before setPaying(true), the buy answer makes the payment report error 2.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("PaymentError(2, "));
        PlayStoreStub.setPaying(true);
        pay(main);
        // Each pay issues a key for USER; the paid one is the second issued, index 1, and only it
        // leaves a receipt.
        assertEquals("OnPayment(" + StubServer.issuedKeys(USER).get(1) + ")", calls.get(1));
        assertEquals(1, StubServer.receipts().size());
    }

    @Test
    public void setupFailureReportsError1() throws Exception {
        Main main = startBilling(false);
        // Without install the billing service cannot be found, so setup reports error 1 and
        // isBillingEnd stays false.
        assertFalse(main.isBillingEnd);
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("PaymentError(1, "));
    }

    @Test
    public void restoreReportsEachKeyThenFailureReports4() throws Exception {
        startBilling(true);
        DA_JoypleBilling.getInstance().JoypleBillingRestore(); // the server holds no failed payment for the user
        TestSupport.await(() -> calls.size() == 1);
        assertEquals("PaymentError(4, NOT_RESTORE_PAY)", calls.get(0));
        // Two keys are issued and marked failed; the next restore reports each as OnPayment in
        // issue order, after the earlier error at index 0.
        String k1 = StubServer.issueKey(USER), k2 = StubServer.issueKey(USER);
        StubServer.markFailed(USER, k1);
        StubServer.markFailed(USER, k2);
        DA_JoypleBilling.getInstance().JoypleBillingRestore();
        TestSupport.await(() -> calls.size() == 3);
        assertEquals(List.of("OnPayment(" + k1 + ")", "OnPayment(" + k2 + ")"), calls.subList(1, 3));
    }

    @Test
    public void rewardedVideoLoadsShowsAndReportsCompletionOnce() {
        Facebook ads = startMain().m_Facebook;
        // The ad loads through a post to the main looper, so the test waits for it.
        TestSupport.await(ads::isFacebookAds);
        assertFalse(ads.isCompletedFacebookAds());
        ads.ShowFacebookAds();
        TestSupport.idle();
        assertTrue(ads.isCompletedFacebookAds());
        // Reading the completion flag clears it, so a second read is false, while an ad is ready
        // again after the show.
        assertFalse(ads.isCompletedFacebookAds());
        assertTrue(ads.isFacebookAds());
    }

    @Test
    public void pushRegistrationKeepsIdAndMessagePostsNotificationOpeningGame() {
        Context app = RuntimeEnvironment.getApplication();
        // The registration intent runs through startCommand; the id ends up in the static
        // RegisteredID.
        Robolectric.buildService(GCMIntentService.class)
                .withIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "REG-1"))
                .create().startCommand(0, 1);
        TestSupport.await(() -> "REG-1".equals(GCMIntentService.RegisteredID));

        Robolectric.buildService(GCMIntentService.class)
                .withIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Fleet").putExtra("msg", "Battle starts"))
                .create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message is posted under notification id 1; the wait covers handling off the calling
        // thread.
        TestSupport.await(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Fleet", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Battle starts", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon must be a drawable resource.
        assertEquals("drawable", app.getResources().getResourceTypeName(n.getSmallIcon().getResId()));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void onlyNullIsEmpty() {
        // Only null counts as empty; an empty string does not.
        assertTrue(CommonUtils.isEmpty(null));
        assertFalse(CommonUtils.isEmpty(""));
    }
}
