// Stand-in for androidx.core.content.ContextCompat (no reachable registry serves androidx-core as a
// jar): hands the permission check on to the framework's Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
