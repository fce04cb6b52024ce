/*
 * Bridges a billing service to native code through a singleton Fragment, reporting every outcome
 * through JoypleBilling's native callbacks. Main.m_Activity is shared static state:
 * Setting_Activity stores it, and JoypleBillingInitialize passes it to GameSdk.initialize and
 * startService, so it must be set first. JoypleBillingInitialize configures the SDK and service
 * address, then starts the service; purchases and restores then go through IabService2, whose
 * listeners send payloads to native_OnPayment_CALLBACK or numeric codes to
 * native_PaymentError_CALLBACK. onActivityResult forwards the payment request code back to the
 * service so it can finish a purchase flow.
 */
package com.example.jniexample;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import app.iab.IabResult;
import app.iab.IabService2;
import app.iab.IabService2.PurchaseListener;
import app.iab.IabService2.RestoreListener;
import app.iab.IabService2.SetupListener;
import app.iab.Purchase;
import util.IabLog;
import app.iab.event.GameSdk;
import app.iab.event.LogLevel;
import app.iab.event.ServerConfig;
import app.iab.event.StoreManager;

public final class DA_JoypleBilling extends Fragment {
	
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static DA_JoypleBilling instance = new DA_JoypleBilling();
    /**
     * Only activity results with this request code are handed to the billing service in
     * onActivityResult.
     */
    private static final int GOOGLE_PAYMENT_RC_CODE = 9998;
    static final String TAG = "GUNSHIP Joyple Billing";
    private static Activity activity;
    
    private static final LogLevel LOG_LEVEL = LogLevel.DEBUG;
    private static final StoreManager.StoreType MARKET_CODE = StoreManager.StoreType.GOOGLE;
    
    /**
     * Each listener passes one of these codes as the first argument of
     * native_PaymentError_CALLBACK, so native code can tell which stage failed.
     */
    private static int ERROR_INITIALIZE_FAILED = 1;             // 초기화 실패
    private static int ERROR_DO_PAYMENT_FAILED = 2;             // 결제 실패
    private static int ERROR_RESTORE_NO_KEY_FAILED = 3;         // Restore시 키값이 없을 경우
    private static int ERROR_RESTORE_FAILED = 4;                // 결제 복구 실패
    private static int ERROR_SAVE_RECEIPT_FAILED = 5;           // 영수증 등록 실패
    private static int ERROR_REQUEST_PRODUCT_FAILED = 6;        // 사용 가능한 상품 정보 불러오기 실패
   
	   // 싱글톤 인스턴스 반환
    public static DA_JoypleBilling getInstance() {
        return instance;
    }
    
    static  String m_userId = null;
	
    /**
     * Used only after a purchase succeeded with the SAVE_RECEIPT_IAB_FAILED message; a failed
     * retry reports code 5, a successful one delivers the payload as a normal purchase would.
     */
    private void retrySaveReceipt(Purchase purchase)
    {
        PurchaseListener retryListener = new PurchaseListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure())
                    JoypleBilling.native_PaymentError_CALLBACK( ERROR_SAVE_RECEIPT_FAILED, result.getMessage());

                if (result.isSuccess())
                    JoypleBilling.native_OnPayment_CALLBACK(purchase.getPayload());
            }
        };
        IabService2.getInstance().retryPurchase(purchase,retryListener);
    }
    /**
     * @brief 결제 실행
     * @param 상품인덱스
     */
	public void JoypleBillingDoPay(String index , int nCount)
	{
		Log.d(TAG, "JoypleBillingDoPay");	
        // Success and failure are checked separately, so a result that is neither triggers no
        // native callback.
        PurchaseListener purchaseListener = 
    		new PurchaseListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            	Log.d(TAG, "onIabPurchaseFinished");
            	  if (result.isSuccess()){
            		  // A successful result with this message is rerouted, so the payload reaches
            		  // native code only once the retry succeeds.
            		  if("SAVE_RECEIPT_IAB_FAILED".equals(result.getMessage()))
            			  retrySaveReceipt(purchase);
            		  else
            			JoypleBilling.native_OnPayment_CALLBACK(purchase.getPayload());
            	      }
                if(result.isFailure())
                	JoypleBilling.native_PaymentError_CALLBACK( ERROR_DO_PAYMENT_FAILED, result.getMessage());
            }
        };
        
		// Arguments are the product index, count, item type "inapp" and an empty string; the
		// outcome arrives through purchaseListener.
		IabService2.getInstance().purchaseItem(index,nCount,"inapp", "",purchaseListener);
		
	}
    
	
	  /**
     * @brief 빌링 서비스 Load
     * @param 유저 키, 어플 아이디, 클라이언트 아이디, 개발 / 서비스  선택
     */
	 public void JoypleBillingInitialize( final String userKey, String appId, int clientId, boolean isDebug, boolean isRelease) {
		
	        // Main.m_Activity is used below as the SDK and service context, so Setting_Activity
	        // must already have run.
	        Log.d(TAG, "JoypleBillingInitialize : " + Main.m_Activity);
	        
	        //디버그 설정
	        if (isDebug) {
				IabLog.enable();
			}
	        
	        // The SDK is set up with the fixed market and log level before the service address is
	        // chosen and the service started.
	        GameSdk.initialize(Main.m_Activity, appId, clientId,  MARKET_CODE, LOG_LEVEL);
	       
	        // isRelease wins over isDebug; the debug and default branches set the same address.
	        if(isRelease)
	        	ServerConfig.setServiceUrl("https://review.payments.example");
	        else if(isDebug)
	           	ServerConfig.setServiceUrl("https://payments.example/");
	        else
	        	ServerConfig.setServiceUrl("https://payments.example/");
	        
	        //리스너 등록
            SetupListener setupListener = new SetupListener() {
            	@Override
	            public void onIabSetupFinished(IabResult result) {
	             // Success only sets isBillingEnd on the activity; failure reports code 1, and no
	             // other state changes.
	             if(result.isSuccess()){              
	            	 Main.m_Activity.isBillingEnd = true;	            	 
	             }
	               if(result.isFailure()) {
	            	   JoypleBilling.native_PaymentError_CALLBACK(ERROR_INITIALIZE_FAILED,result.getMessage());  
	               }
	            }
	
	        };
	        // Starts billing for this user key; setupListener receives the setup result.
	        IabService2.getInstance().startService(userKey,Main.m_Activity,setupListener);
	    }
    /**
     * @brief 결제 내역 복구 탐색
     */
    public void JoypleBillingRestore() {
    	Log.d(TAG, "JoypleBillingRestore");
        // 복구 완료 후 외부에 알리기 위한 리스너(이 부분에 구매 처리를 하면 됨)
    	RestoreListener restoreListener = new RestoreListener() {
    		@Override
    		public void onRestoreItemsFinished(IabResult result, List<String> receipts){
    			// A null receipt list reports code 3, while an empty list sends no callback at
    			// all; each receipt is passed on separately.
    			if(result.isSuccess()){
    				if(receipts ==null)
    					JoypleBilling.native_PaymentError_CALLBACK(ERROR_RESTORE_NO_KEY_FAILED,result.getMessage()); 
    				else
    					for(String receipt :receipts) 
    					JoypleBilling.native_OnPayment_CALLBACK(receipt);
    		  	    }
    		  	if(result.isFailure())
    		  		JoypleBilling.native_PaymentError_CALLBACK(ERROR_RESTORE_FAILED,result.getMessage());    			
    		}
    	};
    	// Restored receipts arrive through restoreListener.
    	IabService2.getInstance().restoreItems(restoreListener);
    }

		/**
		 * Stores the activity in Main's static field, which initialization reads.
		 */
		public void Setting_Activity(Main activity)
		{
			Main.m_Activity= activity;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

			// Without a service instance the result is dropped.
			IabService2 iabService = IabService2.getInstance();
			if (iabService == null) return;
	
			switch (requestCode) {
				case GOOGLE_PAYMENT_RC_CODE:
					// A true return only adds a log line; results with other request codes are
					// ignored.
					if (iabService.handleActivityResult(requestCode, resultCode, data)) {
						Log.d(TAG, "iabService.handleActivityResult");
					}
				break;
			}
		}

		/**
		 * These lifecycle overrides only call through to Fragment.
		 */
		@Override
		public void onResume() {	
			super.onResume();
		} 
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			Log.d(TAG, "DA_JoypleBilling onCreate" +Main.m_Activity);
		}
		@Override
		public void onDestroy()
		{
			super.onDestroy();
		}
		@Override
		public void onPause()
		{
			super.onPause();
		}
}
