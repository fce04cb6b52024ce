// Stand-in for androidx.core.app.ActivityCompat (no reachable registry serves androidx-core as a
// jar): hands the permission request on to the framework's Activity.requestPermissions.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
