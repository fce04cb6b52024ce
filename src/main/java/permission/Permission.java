/*
 * Holds one permission kind from the PermissionType table, together with a PermissionState that
 * the request code updates. fromName maps a full permission string to a type by its last
 * dot-separated segment, and the type supplies both the full system name and a request code. Each
 * type's request code is its table code plus 50.
 */
package permission;

public class Permission {
    public Permission(PermissionType type) {
        this.type = type;
    }

    /**
     * Example: "android.permission.CAMERA" gives CAMERA, and
     * "com.android.voicemail.permission.ADD_VOICEMAIL" gives ADD_VOICEMAIL; a string without a dot
     * is looked up whole. An unmatched segment makes valueOf throw IllegalArgumentException, which
     * becomes OTHERS, but a null argument is not caught.
     */
    public static Permission fromName(String fullPermission) {
        try {
            int startingIndex = fullPermission.lastIndexOf(".") + 1;
            String permission = fullPermission.substring(startingIndex);

            return new Permission(Permission.PermissionType.valueOf(permission));
        } catch (IllegalArgumentException e) {
            // 없는 권한이면 ...
            return new Permission(Permission.PermissionType.OTHERS);
        }
    }

    /**
     * Every new Permission starts as NONE until a request sets its state.
     */
    private PermissionState state = PermissionState.NONE;
    private PermissionType type = PermissionType.OTHERS;

    /**
     * getter setter
     */
    public PermissionType getType() {
        return type;
    }


    public String getName() {
        return type.getPermissionName();
    }

    public int getRequestCode() {
        return type.getRequestCode();
    }

    public void setState(PermissionState state) {
        this.state = state;
    }

    public enum PermissionType {
        READ_PHONE_STATE(1, "android.permission.READ_PHONE_STATE"),
        GET_ACCOUNTS(2, "android.permission.GET_ACCOUNTS"),
        WRITE_EXTERNAL_STORAGE(3, "android.permission.WRITE_EXTERNAL_STORAGE"),
        READ_EXTERNAL_STORAGE(22, "android.permission.READ_EXTERNAL_STORAGE"),

        READ_CALENDAR(4, "android.permission.READ_CALENDAR"),
        WRITE_CALENDAR(5, "android.permission.WRITE_CALENDAR"),

        CAMERA(6, "android.permission.CAMERA"),

        READ_CONTACTS(7, "android.permission.READ_CONTACTS"),
        WRITE_CONTACTS(8, "android.permission.WRITE_CONTACTS"),

        RECORD_AUDIO(9, "android.permission.RECORD_AUDIO"),

        CALL_PHONE(10, "android.permission.CALL_PHONE"),
        READ_CALL_LOG(11, "android.permission.READ_CALL_LOG"),
        WRITE_CALL_LOG(12, "android.permission.WRITE_CALL_LOG"),
        ADD_VOICEMAIL(13, "com.android.voicemail.permission.ADD_VOICEMAIL"),
        USE_SIP(14, "android.permission.USE_SIP"),
        PROCESS_OUTGOING_CALLS(15, "android.permission.PROCESS_OUTGOING_CALLS"),
        BODY_SENSORS(16, "android.permission.BODY_SENSORS"),
        SEND_SMS(17, "android.permission.SEND_SMS"),
        RECEIVE_SMS(18, "android.permission.RECEIVE_SMS"),
        READ_SMS(19, "android.permission.READ_SMS"),
        RECEIVE_WAP_PUSH(20, "android.permission.RECEIVE_WAP_PUSH"),
        RECEIVE_MMS(21, "android.permission.RECEIVE_MMS"),

        /**
         * OTHERS stands for any name that matched no constant; its code 99 gives request code 149.
         */
        OTHERS(99, "NOT FINDED PERMISSION");


        private final int code;
        private String permissionName = "";
        private int requestCode;

        PermissionType(int code, String name) {
            this.code = code;
            this.permissionName = name;
            // Example: CAMERA's 6 gives 56, and READ_EXTERNAL_STORAGE's 22 gives 72.
            this.requestCode = this.code + 50;
        }

        public String getPermissionName() {
            return permissionName;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }
}
