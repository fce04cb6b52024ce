package permission;

/**
 * 권한 조회 결과 콜백
 *
 */
public interface PermissionCallback {
    /**
     * Reports the outcome for the whole request; e carries the error code when one applies.
     */
    public void onResult(PermissionState state, Permission[] permissions, PermissionException e);
}
