/*
 * Marks external storage reading and writing and phone-state reading as the types that give a
 * request a description.
 */
package permission;

import permission.Permission.PermissionType;

/******************************************************************************
 * Permission Util
 * 
 ******************************************************************************/
public class PermissionUtils {
    public static boolean isSpecialPermission(PermissionType type) {
        return type == PermissionType.WRITE_EXTERNAL_STORAGE || type == PermissionType.READ_EXTERNAL_STORAGE || type == PermissionType.READ_PHONE_STATE;
    }
}
