/*
 * Sorts the permissions for one request in its constructor: each is checked against the manifest
 * and current grants, its state is set, and the declared ones that are not yet granted are
 * collected by name as pending. The helper then asks isValid and isAllGranted whether the system
 * must be asked, uses getPermissionNames and getRequestCode for the system call and its
 * pending-map key, and finally calls onResult with the system's answer.
 */
package permission;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permission.Permission.PermissionType;

import util.IabLog;

public class PermissionRequest {
    private static String logTag = "[AppPermissionHelper] ";
    private Activity activity = null;
    private PermissionCallback callback = null;
    /**
     * Every declared permission by full name, granted or not; for duplicate names the first
     * Permission object is kept.
     */
    private Map<String, Permission> allPermissions = new HashMap<String, Permission>();
    /**
     * Declared but not yet granted, by full name; duplicates in the input collapse to one entry,
     * so the system is asked once per name.
     */
    private Map<String, Permission> pendingPermissions = new HashMap<String, Permission>();
    private List<String> permissionNames = new ArrayList<String>();
    private Permission[] permissions = null;

    /**
     * Cleared when any permission has no activity or no manifest entry, and it stays cleared even
     * if the others are fine.
     */
    private boolean valid = true;
    private boolean alreadyGranted = false;
    @SuppressWarnings("unused")
    private int count = 0;

    private boolean hasDescription = false;

    public PermissionRequest(Activity activity, Permission[] permissions, PermissionCallback callback) {
        this.activity = activity;
        this.permissions = permissions;
        this.callback = callback;

        for (Permission permission : permissions) {
            // Only the storage and phone-state types set hasDescription; any other type is just
            // logged.
            if (PermissionUtils.isSpecialPermission(permission.getType())) {
                hasDescription = true;
            } else {
                IabLog.log(logTag + permission.getName() + " Not description");
            }
            // 1. activity 가 null 인 경우
            if (activity == null) {
                IabLog.log(logTag + permission.getName() + "activity is null");
                permission.setState(PermissionState.NOT_OPEND);
                this.valid = false;
            } // 2. activity 가 null 이 아닌 경우
                 else {
                // Unknown names arrive as OTHERS, whose name is compared against the manifest like
                // any other.
                if (!isDeclaredInManifest(activity, permission.getName())) {

                    IabLog.log(logTag + permission.getName() + " is not android dangerous permission or not exist AndroidManifest.xml");
                    permission.setState(PermissionState.PERMISSION_NOT_EXIST);
                    this.valid = false;
                }
                // 4. 이미 권한이 허가된 경우
                else {

                    if(!this.allPermissions.containsKey(permission.getName()))
                    {
                        this.allPermissions.put(permission.getName(), permission);
                    }

                    // The full name goes to isGranted, which checks it as given.
                    if (PermissionHelper.isGranted(activity, permission.getName())) {
                        IabLog.log(logTag + permission.getName() + " already permission.");
                        permission.setState(PermissionState.USER_ALLOWED);
                        this.alreadyGranted = true;
                    }

                    else if (!this.pendingPermissions.containsKey(permission.getName())) {
                        this.pendingPermissions.put(permission.getName(), permission);
                    }
                }
            }
        }
    }


    private boolean isDeclaredInManifest(Activity activity, String permission)
    {
        try {
            // Reads the list of permissions that this app's own package requests.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            // the manifest declares no permissions at all
            if (permissions == null) {
                return false;
            }
            for (String perm : permissions) {
                if (perm.equals(permission)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is printed and treated as undeclared.
            e.printStackTrace();
        }
        return false;
    }

    public String[] getPermissionNames() {
        // The order follows the HashMap's iteration, not the caller's order.
        String[] out = new String[pendingPermissions.size()];
        int index = 0;

        for (String key : pendingPermissions.keySet()) {
            out[index] = pendingPermissions.get(key).getName();
            index++;
        }

        return out;
    }

    /**
     * Example: a single pending CAMERA gives 56. With two or more pending, the result is the code
     * of whichever entry the map yields last plus 149 plus 50, for instance 56 + 199 = 255. With
     * none pending, it is OTHERS's 149.
     */
    public int getRequestCode() {
        int code = PermissionType.OTHERS.getRequestCode();
        for (String key : pendingPermissions.keySet()) {
            Permission p = pendingPermissions.get(key);
            code = p.getRequestCode();
        }

        if (pendingPermissions.size() > 1) {
            code = code + PermissionType.OTHERS.getRequestCode() + 50;
        }
        return code;
    }

    public boolean isAllGranted() {
        // True only when nothing is pending and at least one permission was already granted; an
        // empty input gives false.
        if (pendingPermissions.size() > 0) {
            return false;
        }
        return this.alreadyGranted;
    }

    public boolean isValid() {
        // Any pending permission makes the request valid even if others were rejected; with none
        // pending, the rejections decide.
        if (pendingPermissions.size() > 0) {
            return true;
        }
        return this.valid;
    }

    /**
     * Reports the system's answer to the callback, with USER_DENIED's error code when denied.
     */
    void onResult(PermissionState state) {
        // The whole original array is reported, including the granted and rejected entries with
        // their states.
        if (callback != null) {
            PermissionException e = state == PermissionState.USER_DENIED ? PermissionException.create(PermissionException.ErrorCode.USER_DENIED) : null;
            callback.onResult(state, permissions, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: a request with only the camera pending prints "( android.permission.CAMERA, )".
        sb.append("( ");
        for (String key : pendingPermissions.keySet()) {
            sb.append(key);
            sb.append(",");
        }
        sb.append(" )");
        return sb.toString();
    }

}
