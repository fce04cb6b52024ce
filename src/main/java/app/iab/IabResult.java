package app.iab;

import android.content.Context;

import app.iab.event.GameSdk;
import app.iab.event.ResourceUtil;
import util.IabLog;

/**
 * A response code with a display message. Code ranges are shared across stores: 0 to 15 for
 * Google-style billing, -3000s for the server, -33xx/-34xx for NStore, -2xxx and 1000s/2000s for
 * ONE store, 4000 to 9000 for Alipay, -35xx for IabHelper and -4xxx for Amazon.
 */
public class IabResult
{

	/**
	 * Package-visible and read directly in this package; GoogleIabService logs mMessage.
	 */
	int mResponse;
	String mMessage;
	// 아래는 기존 빌링 에러코드 입니다.
	// Billing response codes
	/**
	 * 구매하는데 성공한경우
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	/**
	 * 유저가 구매를 취소했을때
	 */
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/**
	 * 결제 할수 없음 (네트워크 연결이 없는 경우 등)
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * 구매하려고 선택한 항목을 사용할 수 없음
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	/**
	 * 유효하지 않은 정보를 전달한경우
	 */
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

	/**
	 * 심각한 오류
	 */
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/**
	 * 이미 구매한 아이템을 구매 요청하였을 경우 이며 재사용하는 경우 아이템이 소비되었는지 확인해야함
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * 가지고 있지 않은 항목
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * 지원하지 않는 마켓
	 */
	public static final int BILLING_NOT_SUPPORTED_MARKET = 9;

	/**
	 * 네트워크 끊김, 단말 이상
	 */
	public static final int BILLING_NETWORK_NOT_CONNECTED = 10;

	/**
	 * 잔액 부족
	 */
	public static final int BILLING_RESPONSE_RESULT_LOW_POINT = 11;

	/**
	 * 인증 에러
	 */
	public static final int BILLIN_RESPONSE_RESULT_AUTH_ERROR = 12;

	/**
	 * 거래 에러
	 */
	public static final int BILLIN_RESPONSE_RESULT_TRANSACTION_ERROR = 13;

	/**
	 * SMS 수신 권한 거부
	 */
	public static final int BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED = 14;

	/**
	 * 스토어와 연결에 끊김.
	 */
	public static final int BILLING_NOT_CONNECT_MARKET = 15;

	// Billing Common Error
	public static final int BILLING_ERROR_BASE = -3000;

	public static final int BILLING_COMMON_BAD_REQUEST = -3001;

	/**
	 * client secret error
	 */
	public static final int BILLING_COMMON_BAD_CLIENT_SECRET = -3002;

	/**
	 * NOT FOUND
	 */
	public static final int BILLING_COMMON_NOT_FOUND = -3003;

	public static final int BILLING_COMMON_SERVER_UNKNOWN_ERROR = -3004;

	/**
	 * DB Error
	 */
	public static final int BILLING_COMMON_SERVER_DB_ERROR = -3005;

	/**
	 * DUPLICATED KEY ERROR
	 */
	public static final int BILLING_COMMON_DUPLICATED_KEY_ERROR = -3006;

	public static final int BILLING_COMMON_INVALID_VERSION = -3007;

	/**
	 * when Gcode is not registered
	 */
	public static final int BILLING_COMMON_UNKNOWN_GCODE = -3008;

	/**
	 * when client id is null
	 */
	public static final int BILLING_COMMON_NOT_EXISTS_CLIENT_ID = -3009;

	/**
	 * when client secret is null
	 */
	public static final int BILLING_COMMON_NOT_EXISTS_CLIENT_SECRET = -3010;

	public static final int BILLING_COMMON_BAD_AUTH_HEADER = -3011;

	public static final int BILLING_COMMON_INVALID_RESOURCESERVERIP = -3012;

	public static final int BILLING_COMMON_METHOD_NOT_ALLOWED = -3013;

	public static final int BILLING_COMMON_ERROR_LIMIT = -3014;

	// Billing Server Error
	public static final int BILLING_ERROR_FROM_SERVER = -3100;

	/**
	 * Same value as NSTORE_ERROR_SDK_BASE, so the code alone cannot tell them apart.
	 */
	public static final int BILLING_ERROR_FROM_SERVER_SECOND = -3400;

	public static final int BILLING_ERROR_PAY_KEY_CREATE_ERROR = -3101;

	public static final int BILLING_ERROR_NOT_EXISTS_MARKET = -3102;

	public static final int BILLING_ERROR_NOT_EXISTS_PAYMENT_KEY = -3103;

	public static final int BILLING_ERROR_DUPLICATE_PAYMENT_KEY = -3104;

	public static final int BILLING_ERROR_PAY_BLOCK_USER = -3105;

	public static final int BILLING_ERROR_INVALID_RECEIPT = -3106;

	public static final int BILLING_ERROR_DUPLICATE_ORDER_ID = -3107;

	public static final int BILLING_ERROR_INVALID_PRODUCT_ID = -3108;

	public static final int BILLING_ERROR_NOT_RESTORE_PAY = -3109;

	/**
	 * Duplicate purchase
	 */
	public static final int BILLING_ERROR_DUPLICATE_TRANSACTION = -3110;

	/**
	 * NOT EXISTS RECEIPT
	 */
	public static final int BILLING_ERROR_NOT_EXISTS_RECEIPT = -3111;

	/**
	 * PAYMENT RECEIVED RECEIPT
	 */
	public static final int BILLING_ERROR_PAYMENT_RECEIVED_RECEIPT = -3112;

	/**
	 * EXISTS PAYMENT LOG
	 */
	public static final int BILLING_ERROR_EXISTS_PAYMENT_LOG = -3113;

	public static final int BILLING_ERROR_INVALID_PAYMENT_KEY_OWNER = -3114;

	public static final int BILLING_ERROR_DUPLICATE_RECEIPT = -3115;

	/**
	 * 거래 제한
	 */
	public static final int BILLING_ERROR_SERVER_LIMIT = -3116;

	public static final int BILLING_ERROR_INVAILD_ITEM = -3118;

	/**
	 * 인앱권한 없는 테스터 계정
	 */
	public static final int BILLING_ERROR_GOOGLE_TESTER = -3418;

	/**
	 * 루팅단말 예외
	 */
	public static final int BILLING_ERROR_ROOTING_NOT_ALLOWED = -3420;

	/**
	 * 정기결제 영수증 중복
	 */
	public static final int BILLING_ERROR_SUBSCRIPTION_DUPLICATE_RECEIPT = -3419;

	public static final int NSTORE_ERROR_API_BASE = -3300;

	public static final int NSTORE_ERROR_UNKNOWN_ERROR = -3301;

	public static final int NSTORE_ERROR_API_INVALID_ITEM = -3310;

	/**
	 * Same value as NSTORE_ERROR_UNKNOWN_ERROR.
	 */
	public static final int NSTORE_ERROR_STORE_NOT_SUPPORT_API = -3301;

	public static final int NSTORE_ERROR_STORE_API = -3302;

	public static final int NSTORE_ERROR_NOT_INSTALLED_STORE = -3305;

	/**
	 * Same value as NSTORE_ERROR_NOT_INSTALLED_STORE.
	 */
	public static final int NSTORE_ERROR_STORE_WRONG_PASSWORD = -3305;

	public static final int NSTORE_ERROR_NEED_UPDATE_STORE = -3306;

	/**
	 * Same value as NSTORE_ERROR_NEED_UPDATE_STORE.
	 */
	public static final int NSTORE_ERROR_STORE_NETWORK = -3306;

	public static final int NSTORE_ERROR_STORE_USER_CANCELLED = -3308;

	public static final int NSTORE_ERROR_API_INVALID_APP = -3330;

	public static final int NSTORE_ERROR_API_NOT_AGREE_USERINFO = -3340;

	public static final int NSTORE_ERROR_API_INVALID_DETAILS = -3350;

	public static final int NSTORE_ERROR_API_INTERNAL_ERROR = -3320;

	public static final int NSTORE_ERROR_API_NOT_REPURCHASE_ITEM = -3370;

	public static final int NSTORE_ERROR_API_INVALID_PARAM = -3390;

	public static final int NSTORE_ERROR_SDK_BASE = -3400;

	public static final int NSTORE_ERROR_SDK_PROCEEDING_PAY = -3409;

	public static final int NSTORE_ERROR_SDK_LIMIT = -3410;

	/**
	 * Same value as IABHELPER_ERROR_BASE, so getResponseDesc describes it from the IabHelper
	 * table.
	 */
	public static final int NSTORE_ERROR_STORE_BASE = -3500;

	public static final int ONESTORE_DEFAULT_ERROR = -2000;

	public static final int ONESTORE_ONERROR_INTERNAL_ERROR = -2001;

	/**
	 * one store onresponse error
	 */
	public static final int ONESTORE_REQUEST_ONRESPONSE_ERROR = 1000;

	/**
	 * 유저에 의하여 취소됨
	 */
	public static final int ONESTORE_RESULT_USER_CANCELED = 1001;

	/**
	 * 서비스 접근 불가
	 */
	public static final int ONESTORE_RESULT_SERVICE_UNAVAILABLE = 1002;

	/**
	 * 결제 할수 없음 (네트워크 연결이 없는 경우 등)
	 */
	public static final int ONESTORE_RESULT_BILLING_UNAVAILABLE = 1003;

	/**
	 * 사용할수 없는 아이템
	 */
	public static final int ONESTORE_RESULT_ITEM_UNAVAILABLE = 1004;

	/**
	 * 유효하지 않은 정보를 전달한경우
	 */
	public static final int ONESTORE_RESULT_DEVELOPER_ERROR = 1005;

	/**
	 * 결제하다 에러가 나은 경우
	 */
	public static final int ONESTORE_RESULT_ERROR = 1006;

	/**
	 * 이미 구매한 아이템을 구매 요청하였을 경우 이며 재사용하는 경우 아이템이 소비되었는지 확인해야함
	 */
	public static final int ONESTORE_RESULT_ITEM_ALREADY_OWNED = 1007;

	/**
	 * 아이템을 가지고 않음.
	 */
	public static final int ONESTORE_RESULT_ITEM_NOT_OWNED = 1008;

	/**
	 * 결제실패
	 */
	public static final int ONESTORE_RESULT_FAIL = 1009;

	public static final int ONESTORE_RESULT_NEED_LOGIN = 1010;

	public static final int ONESTORE_RESULT_NEED_UPDATE = 1011;

	/**
	 * 보안 에러
	 */
	public static final int ONESTORE_RESULT_SECURITY_ERROR = 1012;

	public static final int ONESTORE_INVAILD_RESPONSE_DATA = -2012;

	public static final int ONESTORE_UNUSUAL_ERROR_CASE = -2011;

	public static final int ONESTORE_REQUEST_FAILED_BUNDLE_NULL = -2013;

	public static final int ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL = -2014;

	/**
	 * 웹뷰 에러
	 */
	public static final int ONESTORE_ONERROR_WEBVIEW_ERROR = -2100;

	/**
	 * 유저 요청에 의한 취소
	 */
	public static final int ONESTORE_ONERROR_USER_REQUEST_CANCELED = -2101;

	/**
	 * 결제하다 에러가 나은 경우
	 */
	public static final int ONESTORE_REQUEST_FAILED_INTERNAL_ERROR = -2201;

	/**
	 * IapWebViewActivity와 통신할 때 에러가 나면 해당 에러 발생
	 */
	public static final int ONESTORE_REQUEST_FAILED_IAPWEB_ACTIVITY = -2202;

	public static final int ONESTORE_REQUEST_FAILED_ADD_MATA_DATA = -2203;

	public static final int ONESTORE_REQUEST_FAILED_NETWORK_UNAVAILABLE = -2204;

	/**
	 * 요청 parameter의 validation 검사 에러인 경우 (잘못된 요청인 경우) 해당 에러 발생
	 */
	public static final int ONESTORE_REQUEST_FAILED_VAILDATION_ERROR = -2205;

	public static final int ONESTORE_REQUEST_FAILED_CHECK_PERMISSIONS = -2206;

	/**
	 * One store iap error
	 */
	public static final int ONESTORE_IAP_ERROR_DATA_PARSING = 2001;

	/**
	 * One store iap error
	 */
	public static final int ONESTORE_IAP_ERROR_SIGNATURE_VERIFICATION = 2002;

	/**
	 * One store iap error
	 */
	public static final int ONESTORE_IAP_ERROR_ILLEGAL_ARGUMENT = 2003;

	/**
	 * One store iap error
	 */
	public static final int ONESTORE_IAP_ERROR_UNDEFINED_CODE = 2004;

	// Alipay에 관련된 정의
	public static final int ALIPAY_PURCHASE_SUCCESS = 9000;

	public static final int ALIPAY_ERROR_PURCHASE_FAIL = 4000;

	public static final int ALIPAY_ERROR_REPEAT_REQUEST = 5000;

	public static final int ALIPAY_ERROR_USER_CANCELED = 6001;

	public static final int ALIPAY_ERROR_NETWORK_NOT_CONNECTED = 6002;

	public static final int ALIPAY_ERROR_PURCHASE_UNKNOW = 6004;

	public static final int ALIPAY_ERROR_PURCHASE_UNKNOW2 = 8000;

	// IAB Helper 에러코드
	public static final int IABHELPER_ERROR_BASE = -3500; // 기본이 되는 error code

	public static final int IABHELPER_REMOTE_EXCEPTION = -3501; // -3501 remote exception
	public static final int IABHELPER_BAD_RESPONSE = -3502; // -3502 invalid server response
	public static final int IABHELPER_VERIFICATION_FAILED = -3503; // -3503 signature verification failure
	public static final int IABHELPER_SEND_INTENT_FAILED = -3504; // -3504 send purchase request failure
	public static final int IABHELPER_USER_CANCELLED = -3505; // -3505 user cancellation
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -3506; // unknown res
	public static final int IABHELPER_MISSING_TOKEN = -3507; // token not provided
	public static final int IABHELPER_UNKNOWN_ERROR = -3508;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -3509;
	public static final int IABHELPER_INVALID_CONSUMPTION = -3510;
	/**
	 * -3511 subscription update fail
	 */
	public static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -3511;

	// amazon 에러코드
	public static final int AMAZON_ERROR_BASE = -4000;
	// getProductData 관련 에러
	public static final int AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS = -4001;
	public static final int AMAZON_ERROR_GETPRODUXTDATA_FAIL = -4002;
	// purchase 관련 에러
	public static final int AMAZON_ERROR_PURCHASE_NULL_ITEM = -4003;
	public static final int AMAZON_ERROR_JSONEXCEPTION = -4004;
	public static final int AMAZON_ERROR_PURCHASE_ALREADY_PURCHASED = -4005;
	public static final int AMAZON_ERROR_PURCHASE_INVAILD_SKU = -4006;

	public static final int AMAZON_ERROR_PURCHASE_DAFAULT_FAIL = -4007;

	/**
	 * Uses the static application context. getResponseDesc needs it whenever the message is blank
	 * or gets a description appended.
	 */
	public IabResult(int response, String message) {

		this( response, message, GameSdk.getContext());
	}

	public IabResult(int response, String message, Context ctx) {
		// Only -418, -419 and -420 match; for example -419 + (-3000) = -3419. The message is kept
		// as given even if null or blank, with no description lookup.
		if (-418 >= response && -420 <= response)
		{
			// -3418 ~ -3420 서버 에러 코드로 변환
			mResponse = response + BILLING_ERROR_BASE;
			mMessage = message;
		}
		else
		{
			mResponse = response;

			// A blank message is replaced outright, before any range rule, so every range gets a
			// description in that case. For example (6, "") becomes "6:" plus the restart label.
			if (message == null || message.trim().length() == 0)
			{
				mMessage = getResponseDesc( response, ctx);
			}
			else if (response <= ONESTORE_DEFAULT_ERROR || 1000 <= response || response == BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED)
			{
				// -2000 이하, 1000 이상, 14인 경우는 응답 설명을 덧붙이지 않는다.
				IabLog.d("[Billing],  Message = %s :::Code = "+response, message);
				// This branch catches every code at or below -2000, which includes all server,
				// NStore, IabHelper and Amazon codes. It also catches everything from 1000 up,
				// which includes the Alipay codes.
				mMessage = message;
			}
			else if (response <= -801 && response >= -805)
			{
				mMessage = message;
			}
			else if (response >= ALIPAY_ERROR_PURCHASE_FAIL && response < 10000)
			{
				// 알리페이에서 발생하는것은 별도로 메시지 정리를 안해준다.
				mMessage = message;
			}
			else if (response <= AMAZON_ERROR_BASE && AMAZON_ERROR_BASE - 1000 < response)
			{
				mMessage = message;
			}
			else
			{
				// Reached only by codes from -1999 to 999 not handled above. For example (4,
				// "msg") becomes "msg (response: 4:" plus the cannot-buy label plus ")".
				mMessage = message + " (response: " + getResponseDesc( response, ctx) + ")";
			}
		}
	}

	public int getResponse() {
		return mResponse;
	}

	/**
	 * IabPurchase 결과에서 에러 메시지
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * in-app 처리 성공 여부
	 */
	public boolean isSuccess() {
		// Only 0 counts as success. ALIPAY_PURCHASE_SUCCESS (9000) and the repeat-start init
		// result (7) are failures here.
		return mResponse == BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * in-app 처리 실패 여부
	 */
	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}

	/**
	 * 응답 코드에 해당하는 설명 문자열
	 */
	public static String getResponseDesc(int code, Context context) {
		// After splitting on "/", the table is indexed directly by codes 0 to 10. Entries 1, 7 and
		// 9 are bare localized strings with no "N:" prefix. Any "/" inside a localized string
		// would shift every later index.
		String[] iabMessages = ("0:OK" + "/" + context.getResources().getString(
				ResourceUtil.getStringResource("errorui_iab_cancelbuy_item_table_title")) + "/2:Unknown" + "/3:"
				+ context.getResources().getString(
						ResourceUtil.getStringResource("errorui_iab_purchase_restart_label_title")) + "/4:"
				+ context.getResources().getString(
						ResourceUtil.getStringResource("errorui_iab_cannotbuy_item_label_title")) + "/5:Developer Error"
				+ "/6:"
				+ context.getResources().getString(
						ResourceUtil.getStringResource("errorui_iab_purchase_restart_label_title"))
				+ "/" + context.getResources().getString(//이미 등록된 아이템
						ResourceUtil.getStringResource("errorui_iab_existbuy_item_label_title"))
				+ "/8:"
				+ context.getResources().getString(
						ResourceUtil.getStringResource("errorui_iab_cannotbuy_item_label_title"))
				+ "/"
				+ context.getResources().getString(
						ResourceUtil.getStringResource("errorui_iab_notsupport_market_label_title"))
				+ "/10:"
				+ context.getResources().getString(
						ResourceUtil.getStringResource("errorui_iab_purchase_restart_label_title"))).split("/");



		// The index is -3500 minus the code: -3500 gives 0 ("0:OK") and -3503 gives 3. The eleven
		// entries cover -3500 to -3510, so -3511 falls outside and gets the unknown text. The
		// -3505 entry is localized and must not contain "/".
		String[] iabHelperMessages = ("0:OK/-3501:Remote exception during initialization"
				+ "/-3502:Bad response received/-3503:IabPurchase signature verification failed"
				+ "/-3504:Send intent failed/-3505:"
				+ context.getResources().getString(
						ResourceUtil.getStringResource("errorui_iab_cancelbuy_item_table_title")) + "/-3506:Unknown purchase response"
				+ "/-3507:Missing token/-3508:Unknown error"
				+ "/-3509:Subscriptions not available/-3510:Invalid consumption attempt").split("/");

		// Every code at or below -3500 uses this table. Amazon codes such as -4001 (index 501)
		// therefore come out as "Unknown IAB Helper Error".
		if (code <= IABHELPER_ERROR_BASE)
		{
			int index = IABHELPER_ERROR_BASE - code;
			if (index >= 0 && index < iabHelperMessages.length)
				return iabHelperMessages[index];
			else
				return code + ":Unknown IAB Helper Error";
		}
		else
		{
			// Negative codes above -3500, and codes 11 and up, get "code:Unknown".
			if (code >= 0 && code < iabMessages.length)
				return iabMessages[code];
			else
				return code + ":Unknown";
		}
	}
}
