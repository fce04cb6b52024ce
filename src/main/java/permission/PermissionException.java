/*
 * Checked exception carrying one ErrorCode from a fixed table of negative codes and messages; the
 * permission code creates it and passes it to PermissionCallback.
 */
package permission;

/******************************************************************************
 * Permission Exception
 * 
 *
 ******************************************************************************/
public class PermissionException extends Exception {

	public static PermissionException create(ErrorCode errorCode) {
		return new PermissionException(errorCode);
	}

	/** Error code */
	private ErrorCode errorCode = null;

	/**
	 * No message reaches Exception, so getMessage gives null and the text lives only in toString.
	 */
	public PermissionException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		// Example: USER_DENIED prints " ErrorCode : -604  ,  ErrorMessage : The user denied
		// android permission"; a null error code makes this throw NullPointerException.
		return " ErrorCode : " + errorCode.getCode() + "  ,  ErrorMessage : " + errorCode.getMessage();
	}

	public enum ErrorCode {
		PERMISSION_ERROR(-600, "permission defulat error"),
		ACTIVITY_NULL(-601, "activity is null"),
		NOT_BULID_VERSION(-602, "Request Dangerous Permission enabled Build version 23+"),
		PERMISSION_NOT_EXIST(-603, "Not android Dangerous Permission or not exist AndroidManifest.xml"),
		USER_DENIED(-604, "The user denied android permission"),
		NOT_DESC(-605, "Not description"),
		SNACKBAR_ALREADY_PERMISSION(-606, "Already permission. not show snack bar");

		private String message = "";
		private int code = -1;

		private ErrorCode(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public int getCode() {
			return code;
		}
	}

}
