/*
 * Tests PermissionHelper's two paths: refusals that answer at once without asking the system, and
 * requests that reach the system with a computed request code and are answered through
 * onRequestPermissionsResult. The callback stores each answer as state, permissions and error, and
 * last() reads the newest. The size of results shows when no answer, or only one, has come.
 */
package permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import com.example.jniexample.Main;

import permission.Permission.PermissionType;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Each answer is stored as {state, permissions, error}.
     */
    private final PermissionCallback callback = (state, permissions, e) -> results.add(new Object[]{state, permissions, e});

    private Object[] last() {
        return results.get(results.size() - 1);
    }

    @Test
    public void refusedRequestsAnswerAtOnce() {
        // A null activity is refused at once with NOT_OPEND and an error containing -601.
        PermissionHelper.requestPermission(null, Manifest.permission.RECEIVE_SMS, callback);
        assertEquals(PermissionState.NOT_OPEND, last()[0]);
        assertTrue(last()[2].toString().contains("-601"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // declared nowhere in the manifest
        PermissionHelper.requestPermission(activity, Manifest.permission.CAMERA, callback);
        assertEquals(PermissionState.PERMISSION_NOT_EXIST, last()[0]);
        assertTrue(last()[2].toString().contains("-603"));
        // unknown names are OTHERS, which no manifest declares
        PermissionHelper.requestPermissions(activity, new String[]{"com.example.permission.FLY", Manifest.permission.INTERNET}, false, callback);
        assertEquals(PermissionState.PERMISSION_NOT_EXIST, last()[0]);
        // Both names come back typed OTHERS, so the whole request is refused, INTERNET included.
        assertEquals(PermissionType.OTHERS, ((Permission[]) last()[1])[0].getType());
        assertEquals(PermissionType.OTHERS, ((Permission[]) last()[1])[1].getType());
        // None of the refused requests reached the system.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestCodesAndTheSystemsAnswer() throws Exception {
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        Main activity = game.get();
        // Declares these three in Main's package info so they count as existing permissions.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.CAMERA};

        // one pending permission asks with its own code (18 + 50); the unknown name is dropped
        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.RECEIVE_SMS, "FLY"}, false, callback);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(68, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECEIVE_SMS), Arrays.asList(request.requestedPermissions));
        // No answer is given until the system replies.
        assertTrue(results.isEmpty());
        // the game's activity hands the system's answer on
        activity.onRequestPermissionsResult(68, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionState.USER_ALLOWED, last()[0]);
        assertNull(last()[2]);
        // answered once: a repeated answer finds no pending request
        PermissionHelper.onRequestPermissionsResult(68, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, results.size());

        // several pending: the last one's code (in the pending map's order) + 149 + 50; a granted one is not asked
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.CAMERA}, false, callback);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(67 + 199, request.requestCode);
        // Compared as sets, since the order of the asked permissions is not relied on.
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        // one refusal denies the request
        PermissionHelper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionState.USER_DENIED, last()[0]);
        assertTrue(last()[2].toString().contains("-604"));
        // Main is destroyed before the last check, and isGranted still reads the grant.
        game.pause().stop().destroy();

        // a permission outside android.permission is checked under its own name
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ADD_VOICEMAIL);
        assertTrue(PermissionHelper.isGranted(activity, Manifest.permission.ADD_VOICEMAIL));
    }
}
