/*
 * Runs one scripted session as a single Robolectric test. StubServer and PlayStoreStub are primed,
 * and PlayStoreInstaller.install is given the application, before Main is built. DA_JoypleBilling
 * is then driven through initialize, pay and restore, and after that main.m_Facebook shows its
 * ads. Every step after a call blocks in TestSupport.await until a visible sign appears, most
 * often growth of JoypleBilling.calls, and then calls TestSupport.idle. Each step's count must be
 * taken only after the previous callback has arrived.
 */
package com.example.jniexample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import com.android.vending.billing.PlayStoreInstaller;
import com.android.vending.billing.PlayStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;
import testsupport.TestSupport;

/**
 * The README's start command: starts the game's activity Main under Robolectric with the stand-ins (payment server,
 * Google Play, ad network) and plays what the game's C++ side calls through JNI, printing each call and each native
 * callback that comes back. Google Play is left unpaid, so the purchase is reported as error 2.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    /**
     * USER_KEY is both the user passed to JoypleBillingInitialize and the key under which
     * StubServer records the failed payment before restore, so the two uses must stay equal.
     */
    static final String USER_KEY = "player-0001";
    static final String APP_ID = "warshipbattle-app-key";
    static final int CLIENT_ID = 7;

    private static void say(String line) {
        System.out.println("[launcher] " + line);
    }

    /**
     * The caller must read JoypleBilling.calls.size() before making its call. If a callback
     * arrived first, it would already be in 'before', and the wait would look for a further one.
     */
    private static void awaitCallback(int before) {
        TestSupport.await(() -> JoypleBilling.calls.size() > before);
        TestSupport.idle();
    }

    @Test
    public void start() throws Exception {
        // The server is reset after starting, so this session's market info and the failed payment
        // are added to a reset server.
        StubServer.start();
        StubServer.reset();
        StubServer.setMarketInfo(1, "appid", "GP001");
        PlayStoreStub.reset();
        // 'gem100' is the SKU that JoypleBillingDoPay asks for below; it is the store's only
        // product.
        PlayStoreStub.addProduct("gem100", "inapp", 1990000, "USD", "100 Gems");
        PlayStoreInstaller.install(RuntimeEnvironment.getApplication());

        // setup() takes Main through create, start and resume. The store is already installed by
        // then.
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        Main main = game.get();
        say("Main started; DA_JoypleBilling added: " + DA_JoypleBilling.getInstance().isAdded());
        DA_JoypleBilling billing = DA_JoypleBilling.getInstance();

        say("JoypleBillingInitialize(\"" + USER_KEY + "\", \"" + APP_ID + "\", " + CLIENT_ID + ", true, false)");
        billing.JoypleBillingInitialize(USER_KEY, APP_ID, CLIENT_ID, true, false);
        // Either sign ends the wait: Main's isBillingEnd flag or any recorded callback.
        TestSupport.await(() -> main.isBillingEnd || !JoypleBilling.calls.isEmpty());
        TestSupport.idle();
        say("isBillingEnd = " + main.isBillingEnd);

        int before = JoypleBilling.calls.size();
        ShadowActivity screen = shadowOf(main);
        say("JoypleBillingDoPay(\"gem100\", 1)");
        billing.JoypleBillingDoPay("gem100", 1);
        // Waits for one of two outcomes: the activity asked to launch an intent sender (the buy
        // screen), or a callback arrived before any screen was shown.
        TestSupport.await(() -> screen.getLastIntentSenderRequest() != null || JoypleBilling.calls.size() > before);
        // Robolectric does not deliver a launched screen's answer by itself. Here PlayStoreStub's
        // buy result is handed to main.onActivityResult under the request code the activity used.
        // The printout uses -1 when RESPONSE_CODE is missing.
        if (screen.getLastIntentSenderRequest() != null) {
            Instrumentation.ActivityResult answer = PlayStoreStub.buyResult();
            say("Google Play's buy screen answers RESPONSE_CODE " + answer.getResultData().getIntExtra("RESPONSE_CODE", -1)
                    + " (cancelled: unpaid) to request code " + screen.getLastIntentSenderRequest().requestCode);
            main.onActivityResult(screen.getLastIntentSenderRequest().requestCode, answer.getResultCode(), answer.getResultData());
        }
        awaitCallback(before);

        // Restore needs something to find, so a freshly issued key for USER_KEY is marked failed
        // on the server first.
        StubServer.markFailed(USER_KEY, StubServer.issueKey(USER_KEY));
        say("the payment server holds one failed payment for " + USER_KEY);
        int beforeRestore = JoypleBilling.calls.size();
        say("JoypleBillingRestore()");
        billing.JoypleBillingRestore();
        awaitCallback(beforeRestore);

        Facebook ads = main.m_Facebook;
        TestSupport.await(ads::isFacebookAds);
        say("isFacebookAds() = " + ads.isFacebookAds());
        say("ShowFacebookAds()");
        ads.ShowFacebookAds();
        TestSupport.idle();
        say("isCompletedFacebookAds() = " + ads.isCompletedFacebookAds());
        say("isCompletedFacebookAds() = " + ads.isCompletedFacebookAds());

        // Lifecycle teardown in the platform's order, before the full callback list is printed.
        game.pause().stop().destroy();
        say("native callbacks received: " + JoypleBilling.calls);
    }
}
