package permission;

/**
 * Outcome reported through PermissionCallback. Every Permission starts as NONE.
 */
public enum PermissionState {

            /** 아무것도 안함. 대기 */
            NONE,

            /** Not Open */
            NOT_OPEND,

            /** 사용자가 권한을 허가 */
            USER_ALLOWED,

            /** 사용자가 권한을 거부 */
            USER_DENIED,

            /** the detail permission not show */
            DETAIL_NOT_OPEN,

            /** detail permission dialog close */
            DETAIL_VIEW_CLOSE,

            /** permission dialog close */
            PERMISSION_VIEW_CLOSE,

            /** not exist permission */
            PERMISSION_NOT_EXIST,

            /** snack bar on comment button click */
            SNACKBAR_DETAIL,

            /** snack bar not open */
            SNACKBAR_NOT_OPEN,

            /** snack bar dismissed */
            SNACKBAR_DISMISSED,

}
