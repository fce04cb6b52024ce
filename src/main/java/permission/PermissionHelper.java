/*
 * Static entry point for asking the Android runtime for permissions. requestPermissions turns
 * names into Permission objects and builds a PermissionRequest that sorts them against the
 * manifest and current grants. It answers the callback at once when the activity is null, nothing
 * valid is pending, or everything is already granted; otherwise it files the request under its
 * request code and asks the system. The activity must pass its result to
 * onRequestPermissionsResult, which removes that pending entry and reports the outcome through the
 * request.
 */
package permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import util.IabLog;

public class PermissionHelper {

    private static String logTag = "[AppPermissionHelper] ";
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, PermissionRequest> pendingRequests = new HashMap<Integer, PermissionRequest>();
    private static final Object lock = new Object();

    public static boolean enabled = false;
    private static boolean checkEnabled = true;
    private static boolean requesting = false;

    public static PermissionCallback callback = null;

    private static boolean snackbarShown = false;

    private static boolean showRationale = false;

    private static int requestCode = -1;

    /**
     * Example: "android.permission.CAMERA" becomes "CAMERA", and a name with no dot comes back
     * unchanged.
     */
    private static String stripPackageName(String fullName) {
        int startingIndex = fullName.lastIndexOf(".") + 1;
        return fullName.substring(startingIndex);
    }

    /**********
     * public Method
     ********************************************************************/
    public static boolean isGranted(Context context, String permission) {
        String perm = stripPackageName(permission);
        // The android.permission prefix is put back on only for a name given without a package;
        // "com.android.voicemail.permission.ADD_VOICEMAIL" is checked as it is.
        int code = ContextCompat.checkSelfPermission(context, perm.equals(permission) ? "android.permission." + perm : permission);
        return code == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        String[] permissions = {permission};
        // A single name is always requested with showRationale false.
        requestPermissions(activity, permissions, false, callback);
    }

    public static void requestPermissions(Activity activity, String[] permissions, boolean showRationale, PermissionCallback callback) {
        // A null callback is only logged; the request still goes to the system, and its outcome is
        // simply not reported.
        if (callback == null) {
            IabLog.log(logTag + "permission callback is null");
        }
        // A null array returns before any callback, so the caller hears nothing.
        if (permissions == null) {
            IabLog.log(logTag + "String permissions is null");
            return;
        }

        int size = permissions.length;
        Permission[] requested = new Permission[size];
        for (int i = 0; i < size; i++) {
            requested[i] = Permission.fromName(permissions[i]);
        }

        // Built before the activity check, so with a null activity the constructor has already set
        // each Permission to NOT_OPEND when the callback receives the array.
        PermissionRequest request = new PermissionRequest(activity, requested, callback);

        // 1. activity 가 null 인 경우
        if (activity == null) {
            if (callback != null) {
                callback.onResult(PermissionState.NOT_OPEND, requested, PermissionException.create(PermissionException.ErrorCode.ACTIVITY_NULL));
            }
            return;
        }

        // 2. 정당한 권한이 아닌 경우
        if (!request.isValid()) {
            // Reached only when nothing is pending and some name was unknown, undeclared or had no
            // activity; a mix of pending and undeclared names goes ahead with just the pending
            // ones.
            if (callback != null) {
                callback.onResult(PermissionState.PERMISSION_NOT_EXIST, requested, PermissionException.create(PermissionException.ErrorCode.PERMISSION_NOT_EXIST));
            }
            return;
        }

        // 3. 이미 획득된 권한인 경우 조기 반환
        if (request.isAllGranted()) {
            // Reached only when nothing is pending and every name was declared, so all of them are
            // granted.
            if (callback != null) {
                callback.onResult(PermissionState.USER_ALLOWED, requested, null);
            }
            return;
        }

        IabLog.log(logTag + "RequestPermission : " + request.toString());
        // Shared by the whole helper and overwritten by each request that reaches the system.
        PermissionHelper.showRationale = showRationale;

        pendingRequests.put(request.getRequestCode(), request);
        // request permissions from the user
        // Only the pending permissions are asked for; names that are already granted or
        // invalid are left out.
        ActivityCompat.requestPermissions(activity, request.getPermissionNames(), request.getRequestCode());
    }

    /**
     * The activity's onRequestPermissionsResult hands the system's answer on here: the pending
     * request with this code hears USER_ALLOWED when every asked permission was granted, else
     * USER_DENIED.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = pendingRequests.remove(requestCode);
        if (request == null) {
            IabLog.log(logTag + "no pending request for code " + requestCode);
            return;
        }
        // An empty result array counts as denied, and one entry that is not granted is enough to
        // deny the whole request.
        boolean allowed = grantResults.length > 0;
        for (int result : grantResults) {
            allowed = allowed && result == PackageManager.PERMISSION_GRANTED;
        }
        request.onResult(allowed ? PermissionState.USER_ALLOWED : PermissionState.USER_DENIED);
    }

}
