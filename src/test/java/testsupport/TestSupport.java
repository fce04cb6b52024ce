/*
 * Gives each test a fresh SDK and a way to wait for asynchronous answers by running the main
 * looper. startSdk clears GameSdk's static context and IabService2's static service through
 * reflection, starts and resets StubServer, then initialises the SDK with APP_KEY and code 7 in
 * DEBUG. await and idle repeatedly drain the main looper and sleep, so answers posted from other
 * threads get handled.
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import app.iab.IabService2;
import app.iab.event.GameSdk;
import app.iab.event.LogLevel;
import app.iab.event.ServerConfig;
import app.iab.event.StoreManager.StoreType;
import stubserver.StubServer;

/** Starts the SDK as a game does, against the stub payment server, and waits for its answers. */
public final class TestSupport {

    public static final String APP_KEY = "test-app-key-0123";

    public static Activity startSdk(StoreType type) throws Exception {
        GameSdk.appContext = null;
        // The field is private, so it is set to null by reflection; no service from an earlier
        // test is reused.
        Field service = IabService2.class.getDeclaredField("service");
        service.setAccessible(true);
        service.set(null, null);
        StubServer.start();
        StubServer.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameSdk.initialize(activity, APP_KEY, 7, type, LogLevel.DEBUG);
        // The service URL is set after initialize, so this value is the one in effect afterwards.
        ServerConfig.setServiceUrl("https://payments.example/");
        return activity;
    }

    public static void await(BooleanSupplier condition) {
        // Ten-second deadline: the test fails instead of hanging, and the condition is checked
        // before each idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
        }
    }

    public static void idle() {
        // Three rounds of draining the main looper with 20 ms sleeps, about 60 ms a call, give
        // other threads time to post results.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
        }
    }
}
