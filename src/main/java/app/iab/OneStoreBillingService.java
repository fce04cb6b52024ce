/*
 * Implements IabService against the OneStore in-app billing service, reached through a bound AIDL
 * interface. Each public operation goes through runAfterSetup, which binds if needed and hands the
 * operation to ChainedSetupCallback. The remote calls inside the runnables therefore depend on the
 * shared service field that the ServiceConnection sets. Replies come back as Bundles whose
 * responseCode toBillingResult turns into an IabResult. When the store app is missing or outdated,
 * or the user is not logged in, a ConfirmDialog is shown on the UI thread, an activity is started
 * through ResultRouter, and the service is bound again afterwards; handleActivityResult feeds
 * activity results back to that router.
 */
package app.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import aidl.InAppBillingService;
import app.iab.event.ConfirmDialog;
import app.iab.event.GameSdk;
import app.iab.event.ResultRouter;
import util.Decryptor;
import util.IabLog;

public class OneStoreBillingService implements IabService {

    /**
     * Remote billing interface. It is set in onServiceConnected and cleared on disconnect or
     * before a forced rebind; isConnected tests only this field.
     */
    private InAppBillingService service          = null;
    private Activity                                 activity;
    private Context                                  context;
    private ServiceConnection                        connection       = null;
    private boolean                                  apiVersionMatches;
    private int                                      apiVersion       = -1;


    /**
     * Reads the encrypted appid and api_version from the payload and decrypts both with the SDK
     * app key; if decryption throws, the raw strings are kept. The decrypted version becomes the
     * apiVersion field sent with every remote call. The apiVersion argument, the client's version,
     * is only compared with it to set apiVersionMatches, which setup checks. Integer.parseInt
     * throws NumberFormatException if the version text is not a decimal integer.
     */
    public OneStoreBillingService(final Activity activity, JSONObject payload, int apiVersion) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        String XORtAppId      = payload.optString("appid");
        String XORtApiVersion = payload.optString("api_version");

        IabLog.log("[OneStoreIabService_v5] XORtAppId : " + XORtAppId + ", XORtApiVersion : " + XORtApiVersion);

        String decryptApiVersion = XORtApiVersion;
        String decryptTAppId    = XORtAppId;
        try {
            decryptTAppId = Decryptor.decrypt(XORtAppId, GameSdk.getAppKey());
            decryptApiVersion = Decryptor.decrypt(XORtApiVersion, GameSdk.getAppKey());
        } catch (Exception e) {
            IabLog.log("[OneStoreIabService_v5] exception: " + e);
        }

        IabLog.log("[OneStoreIabService_v5] decryptTAppId : " + decryptTAppId + ", decryptApiVersion :" + decryptApiVersion + ", clientApiVersion : " + apiVersion);

        this.apiVersion = Integer.parseInt(decryptApiVersion);
        this.apiVersionMatches = Integer.parseInt(decryptApiVersion) == apiVersion;
    }

    /**
     * Builds an Inventory of SkuDetails from the JSON strings of a product detail reply, copying
     * type, productId, title and price. A null list yields an empty Inventory, and a single
     * malformed entry throws JSONException, so nothing is returned.
     */
    private Inventory parseProducts(final List<String> productDetailList) throws JSONException {
        Inventory inventory = new Inventory();
        if (productDetailList != null) {
            for (String productDetail : productDetailList) {
                JSONObject jsonObject = new JSONObject(productDetail);

                SkuDetails detail = new SkuDetails(
                        jsonObject.optString("type"),
                        jsonObject.optString("productId"),
                        jsonObject.optString("title"),
                        "",
                        jsonObject.optString("price"),
                        -1);
                inventory.addSkuDetails(detail);
            }
        }
        return inventory;
    }

    // 사용자의 구매 정보를 서버로 부터 가져온다.
    private void fetchPurchases(final QueryInventoryCallback callback) {

        // Pages through owned purchases: the first request sends an empty continuation key, each
        // reply supplies the next one, and the loop ends when the key is null or empty. All pages
        // are collected into one Inventory that is reported once. A failed page or an unparsable
        // purchase stops the loop and reports onQueryFailed instead, dropping what was collected.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();

                String continuationKey = "";
                do {
                    Bundle bundle = new Bundle();

                    try {
                        bundle = service.getPurchases(apiVersion, context.getPackageName(), "inapp",
                                continuationKey);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        callback.onQueryFailed(new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
                    }

                    IabResult billingResult = toBillingResult(bundle);

                    if (!billingResult.isSuccess()) {
                        callback.onQueryFailed(billingResult);
                        return;
                    }

                    continuationKey = bundle.getString("continuationKey");
                    ArrayList<String> purchaseDetailList = bundle.getStringArrayList("purchaseDetailList");

                    if (purchaseDetailList != null) {
                        try {
                            for (String purchaseInfo : purchaseDetailList) {
                                Purchase purchase = new Purchase(purchaseInfo);
                                inventory.addPurchase(purchase);
                            }
                        } catch (JSONException e) {
                            callback.onQueryFailed(new IabResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, ""));
                            return;
                        }
                    }

                } while (!TextUtils.isEmpty(continuationKey));

                callback.onInventoryLoaded(inventory);
            }
        };

        // Only unsuccessful setup results are forwarded here; on success the runnable reports to
        // the caller itself.
        runAfterSetup(runnable, new ResultCallback() {
            @Override
            public void onResult(IabResult result) {
                if (!result.isSuccess()) {
                    callback.onQueryFailed(result);
                }
            }
        });

    }

    /**
     * Wraps a bare code in a Bundle so it goes through the same mapping as remote replies; for
     * example, toResult(1) becomes IabResult code 1, the cancel result.
     */
    private IabResult toResult(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("responseCode", responseCode);
        return toBillingResult(bundle);
    }

    /**
     * Adds 1000 to the reply's responseCode and switches on the sum. For example, 0 gives 1000,
     * which maps to BILLING_RESPONSE_RESULT_OK; 1 gives code 1 with the cancel message; 2 to 12
     * keep their shifted codes 1002 to 1012; and 1002 to 1004 become 2002 to 2004. A null bundle
     * gives 2001, and an unlisted code such as 50 (1050) falls to 1006.
     */
    private IabResult toBillingResult(Bundle bundle) {
        if (bundle == null) {
            return new IabResult(2001, "");
        }

        int responseCode = bundle.getInt("responseCode") + 1000;

        switch (responseCode) {
            case 1000:
                return new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "");

            case 1001:
                return new IabResult(1, "결제가 취소되었습니다.");

            case 1002:
                return new IabResult(1002, "단말 또는 서버 네트워크 오류가 발생하였습니다.");

            case 1003:
                return new IabResult(1003, "구매 처리 과정에서 오류가 발생하였습니다.");

            case 1004:
                return new IabResult(1004, "상품이 판매중이 아니거나 구매할 수 없는 상태입니다.");

            case 1005:
                return new IabResult(1005, "올바르지 않은 구매 요청입니다.");

            case 1006:
                return new IabResult(1006, "정의되지 않은 기타 오류가 발생했습니다.");

            case 1007:
                return new IabResult(1007, "이미 아이템을 소유하고 있습니다.");

            case 1008:
                return new IabResult(1008, "아이템을 소유하고 있지 않아 comsume 할 수 없습니다.");

            case 1009:
                return new IabResult(1009, "결제 가능 여부 및 결제 수단 확인 후 다시 결제해주세요.");

            case 1010:
                return new IabResult(1010, "구매를 위해 원스토어 로그인이 필요합니다.");

            case 1011:
                return new IabResult(1011, "원스토어 서비스앱의 업데이트가 필요합니다.");

            case 1012:
                return new IabResult(1012, "비정상 앱에서 결제가 요청되었습니다.");

            case 2002:
                return new IabResult(2002, "구매정보의 서명 검증 에러.");

            case 2003:
                return new IabResult(2003, "정상적이지 않는 파라미터 입력.");

            case 2004:
                return new IabResult(2004, "정의되지 않는 에러.");

            default:
                return new IabResult(1006, "정의되지 않은 기타 오류가 발생했습니다.");
        }
    }

    /**
     * True only when the package manager returns package info for the looked-up package;
     * NameNotFoundException leaves it false.
     */
    private boolean isStoreInstalled() {
        boolean isStoreInstalled = false;
        try {
            if (context.getPackageManager().getPackageInfo("", 0) != null) {
                isStoreInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isStoreInstalled;
    }

    /**
     * On a new executor thread, fetches a login intent and starts it through ResultRouter under
     * request code 16001. When that activity returns, RESULT_OK maps to toResult(0), a success,
     * and any other result code maps to toResult(1), the cancel result.
     */
    private void launchLogin(final ResultCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                try {
                    bundle = service.getLoginIntent(apiVersion, context.getPackageName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.onResult(new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
                }

                IabResult iabResult = toBillingResult(bundle);

                if (!iabResult.isSuccess()) {
                    callback.onResult(iabResult);
                    return;
                }

                Intent loginIntent = bundle.getParcelable("loginIntent");
                ResultRouter.ResultCallback resultCallback = new ResultRouter.ResultCallback() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        callback.onResult(toResult(resultCode == Activity.RESULT_OK ? 0 : 1));
                    }
                };
                ResultRouter.startForResult(activity, 16001, loginIntent, resultCallback);
            }
        };
        getExecutor().execute(runnable);
    }

    /**
     * Confirming runs launchLogin. After a successful login, service and connection are cleared so
     * that bindService does a fresh bind instead of returning early on isConnected, and the bind
     * result goes to the caller. Cancelling reports BILLING_RESPONSE_RESULT_USER_CANCELED.
     */
    private void showLoginDialog(final ResultCallback callback) {
        IabLog.log("[OneStoreIabService_v5] 원스토어 로그인 시작");
        ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(activity).withTitle(0xff222222, "")
                .withMainContent(0xff666666, "원스토어 로그인 후 구매가 가능합니다\n 원스토어 로그인 하시겠습니까?")
                .withConfirmButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchLogin(new ResultCallback() {
                            @Override
                            public void onResult(IabResult result) {
                                if (!result.isSuccess()) {
                                    callback.onResult(result);
                                } else {
                                    service = null;
                                    connection = null;

                                    bindService(new ResultCallback() {
                                        @Override
                                        public void onResult(IabResult result) {
                                            callback.onResult(result);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }).withCancelButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "결제가 취소되었습니다."));
                    }
                });

        // The builder is prepared on the calling thread, which can be an executor thread from
        // checkBillingSupported, but the dialog is created and shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });
    }

    /**
     * Opens the store's download guide page through ResultRouter under request code 16000.
     * Whatever result code comes back is reported as success, so the caller goes on to rebind; an
     * exception while starting the page reports code -3501.
     */
    private void launchInstallGuide(final ResultCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://m.onestore.co.kr/mobilepoc/etc/downloadGuide.omp"));
                    ResultRouter.ResultCallback resultCallback = new ResultRouter.ResultCallback() {
                        @Override
                        public void onResult(int resultCode, Intent data) {
                            callback.onResult(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, ""));
                        }
                    };
                    ResultRouter.startForResult(activity, 16000, intent, resultCallback);
                } catch (Exception e) {
                    callback.onResult(new IabResult( -3501, "원스토어 서비스 설치/업데이트 페이지 이동 중 알 수 없는 오류가 발생하였습니다."));
                }
            }
        };
        getExecutor().execute(runnable);

    }

    /**
     * Reports success at once when a stub is already held. Otherwise it binds with a new
     * ServiceConnection and reports success only when onServiceConnected delivers the binder, so
     * callers continue asynchronously. If no installed service resolves the intent, the connection
     * is dropped and ONESTORE_RESULT_NEED_UPDATE is reported without binding.
     */
    private void bindService(final ResultCallback resultCallback) {
        IabLog.log("[OneStoreIabService_v5] Starting in-app billing setup.");

        if (isConnected()) {
            resultCallback.onResult(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            return;
        }

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                OneStoreBillingService.this.service = InAppBillingService.Stub.asInterface(service);
                resultCallback.onResult(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing both fields makes the next bindService call bind again instead of
                // reporting immediate success.
                OneStoreBillingService.this.service = null;
                OneStoreBillingService.this.connection = null;
            }
        };

        try {
            context.bindService(buildServiceIntent(), connection, Context.BIND_AUTO_CREATE);
        } catch (ClassNotFoundException e) {
            connection = null;
            resultCallback.onResult(new IabResult(IabResult.ONESTORE_RESULT_NEED_UPDATE, "원스토어 서비스앱의 인스톨/업데이트가 필요합니다"));
        }
    }

    /**
     * 업데이트 다이얼로그 창
     */
    final void showUpdateDialog(final ResultCallback resultCallback) {

        // Reached when a bind attempt in the setup chain fails, or when the billing check reports
        // that an update is needed. Confirming opens the install guide; if that succeeds, service
        // and connection are cleared and the service is bound again, with the bind result going to
        // resultCallback. Cancelling reports BILLING_RESPONSE_RESULT_USER_CANCELED.
        IabLog.log("[OneStoreIabService_v5] 원스토어 업데이트/인스톨 시작");

        String contentStr;
        String confirmStr;

        if (isStoreInstalled()) {
            contentStr = "";
            confirmStr = "";
        } else {
            contentStr = "";
            confirmStr = "";
        }

        ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(activity).withTitle(0xff222222, "")
                .withMainContent(0xff666666, contentStr)
                .withConfirmButton(confirmStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchInstallGuide(new ResultCallback() {
                            @Override
                            public void onResult(IabResult result) {
                                if (!result.isSuccess()) {
                                    resultCallback.onResult(result);
                                } else {
                                    service = null;
                                    connection = null;

                                    bindService(new ResultCallback() {
                                        @Override
                                        public void onResult(IabResult result) {
                                            resultCallback.onResult(result);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }).withCancelButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultCallback.onResult(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "취소되었습니다."));
                    }
                });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

    }

    /**
     * 원스토어 서비스 확인
     */
    private Intent buildServiceIntent() throws ClassNotFoundException {
        // Targets the in-app purchase service by explicit component and action. When the package
        // manager resolves no service for it, ClassNotFoundException is thrown as the signal that
        // bindService turns into a need-update result.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("", "com.onestore.extern.iap.InAppPurchaseService"));
        intent.setAction("com.onestore.extern.iap.InAppBillingService.ACTION");
        if (context.getPackageManager().resolveService(intent, 0)
                == null) {
            throw new ClassNotFoundException();
        }
        return intent;
    }

    /**
     * 원스토어 서비스 결재 이용 가능 여부 확인
     */
    final void checkBillingSupported(final ResultCallback resultCallback) {
        // On a new executor thread, asks the bound service whether billing is supported and maps
        // the code with toResult. A code equal to ONESTORE_RESULT_NEED_UPDATE opens the update
        // dialog, and one equal to ONESTORE_RESULT_NEED_LOGIN opens the login dialog, each taking
        // over the same callback. Other failures, and success, go straight to resultCallback. The
        // call dereferences service, so it has to run after a successful bind.
        IabLog.log("[OneStoreIabService_v5] checkBillingSupported 시작");

        Runnable billingSupportedRunnable = new Runnable() {
            @Override
            public void run() {
                int billingSupportResult = -1;
                try {
                    billingSupportResult = service.isBillingSupported(apiVersion, context.getPackageName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    resultCallback.onResult(new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
                }
                IabResult result = toResult(billingSupportResult);
                if (!result.isSuccess()) {
                    if (result.getResponse() == IabResult.ONESTORE_RESULT_NEED_UPDATE) {
                        showUpdateDialog(resultCallback);
                    } else if (result.getResponse() == IabResult.ONESTORE_RESULT_NEED_LOGIN) {
                        showLoginDialog(resultCallback);
                    } else {
                        resultCallback.onResult(result);
                    }
                    return;
                }
                resultCallback.onResult(result);
            }
        };
        getExecutor().execute(billingSupportedRunnable);

    }

    /**
     * Shared entry for the public operations: bind first, then let ChainedSetupCallback choose the
     * next step, carrying both resultCallback and the action.
     */
    private void runAfterSetup(final Runnable action, final ResultCallback resultCallback) {
        bindService(new ChainedSetupCallback(this, resultCallback, action));
    }

    public interface ResultCallback {
        void onResult(IabResult result);
    }

    /* return ExecutorService */
    final ExecutorService getExecutor() {
        // Each call creates a new single-thread executor, so work submitted from separate calls
        // runs on separate threads with no ordering between them.
        return Executors.newSingleThreadExecutor();
    }

    /**
     * Sends the product ids as in-app products under the productDetailList key to getSkuDetails,
     * then parses the reply's list under the same key with parseProducts. A failed reply or
     * malformed JSON goes to onQueryFailed, and setup failures are forwarded by the callback given
     * to runAfterSetup.
     */
    private void queryProductDetails(final ArrayList<String> productIds, final QueryInventoryCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("productDetailList", productIds);
                Bundle products = new Bundle();

                try {
                    products = service.getSkuDetails(apiVersion, context.getPackageName(), "inapp", bundle);
                } catch (RemoteException e) {
                    callback.onQueryFailed(new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
                }

                IabResult iabResult = toBillingResult(products);
                if (!iabResult.isSuccess()) {
                    callback.onQueryFailed(iabResult);
                    return;
                }
                try {
                    Inventory inventory = parseProducts(products.getStringArrayList("productDetailList"));
                    callback.onInventoryLoaded(inventory);
                } catch (JSONException e) {
                    callback.onQueryFailed(new IabResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, ""));
                }

            }
        };
        runAfterSetup(runnable, new ResultCallback() {
            @Override
            public void onResult(IabResult result) {
                if (!result.isSuccess()) {
                    callback.onQueryFailed(result);
                }
            }
        });
    }

    /**
     * True while a stub is held; it turns false on disconnect, or when the login or update flow
     * clears it before rebinding.
     */
    public boolean isConnected() {
        return service != null;
    }

    /**
     * Requests a buy intent for the product as an in-app item, with extraData passed along, and
     * starts it through ResultRouter under request code 16002 from the activity argument, which
     * shadows the field.
     */
    @Override
    public void launchPurchaseFlow(final Activity activity, final PurchaseRequest purchaseRequest, final String extraData, final PurchaseListener purchaseListener) {
        IabLog.log("[OneStoreIabService_v5] OneStore Service 결제 시작");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                try {
                    bundle = service.getBuyIntent(apiVersion, context.getPackageName(),
                            purchaseRequest.getProductId(), "",
                            "inapp", extraData);
                } catch (RemoteException e) {
                    purchaseListener.onPurchaseFailed(new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
                }

                IabResult billingResult = toBillingResult(bundle);

                if (billingResult.isSuccess()) {
                    Intent purchaseIntent = bundle.getParcelable("purchaseIntent");
                    ResultRouter.ResultCallback resultCallback = new ResultRouter.ResultCallback() {
                        @Override
                        public void onResult(int resultCode, Intent data) {
                            // RESULT_CANCELED maps to toResult(1), code 1, and is reported as a
                            // cancel. Otherwise the returned extras carry the responseCode, and a
                            // null data intent becomes a null bundle, code 2001, a failure. Only a
                            // success parses the purchaseData extra into a Purchase.
                            IabResult result = resultCode == Activity.RESULT_CANCELED ? toResult(1) : toBillingResult(data == null ? null : data.getExtras());
                            if (result.getResponse() == 1) {
                                purchaseListener.onPurchaseCancelled(null);
                            } else if (!result.isSuccess()) {
                                purchaseListener.onPurchaseFailed(result);
                            } else {
                                try {
                                    purchaseListener.onPurchaseSucceeded(new Purchase(data.getStringExtra("purchaseData")));
                                } catch (JSONException e) {
                                    purchaseListener.onPurchaseFailed(new IabResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, ""));
                                }
                            }
                        }
                    };
                    ResultRouter.startForResult(activity, 16002, purchaseIntent, resultCallback);
                } else {
                    purchaseListener.onPurchaseFailed(billingResult);
                }
            }
        };
        // Only setup failures are reported here; the runnable reports every purchase outcome
        // itself.
        runAfterSetup(runnable, new ResultCallback() {
            @Override
            public void onResult(IabResult result) {
                if (!result.isSuccess()) {
                    purchaseListener.onPurchaseFailed(result);
                }
            }
        });
    }

    /**
     * Passes activity results to ResultRouter.dispatch, the router that the login, install-guide
     * and purchase flows start their activities through, and returns what it reports.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return ResultRouter.dispatch(requestCode, resultCode, data);
    }

    /**
     * Fails at once, without binding, when the payload's API version differs from the client's.
     * Otherwise the runnable reports success once the setup chain runs it, and the failure
     * callback passes whatever result it receives to onSetupFailure.
     */
    @Override
    public void setup(final SetupCallback callback) {

        if (!apiVersionMatches) {
            callback.onSetupFailure(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "API Version data do not match."));
            return;
        }

        IabLog.log("[OneStoreIabService_v5] OneStore Service Start ");

        runAfterSetup(new Runnable() {
            @Override
            public void run() {
                callback.onSetupSuccess(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful"));
            }
        }, new ResultCallback() {
            @Override
            public void onResult(IabResult result) {
                callback.onSetupFailure(result);
            }
        });
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> productIds, final QueryInventoryCallback callback) {
        // A null id list queries owned purchases; any other list queries product details using a
        // copy of it.
        if (productIds == null) {
            IabLog.log("");
            fetchPurchases( callback);
        } else {
            IabLog.log("");
            queryProductDetails(new ArrayList<>(productIds), callback);
        }
    }

    @Override
    public void consumeAsync(final List<Purchase> purchases, final ConsumeCallback callback) {
        IabLog.log("[OneStoreIabService_v5] OneStore Service consume 시작");

        // Only the first purchase's token is sent, so an empty list makes get(0) throw here.
        // onConsumeFinished is called, with nulls, only when the consume reply is a success, and
        // the callback given to runAfterSetup has an empty body.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();

                try {
                    bundle = service.consumePurchase(apiVersion, context.getPackageName(), purchases.get(0).getToken());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                IabResult iabResult = toBillingResult(bundle);

                if (!iabResult.isSuccess()) {
                    return;
                } else {
                    IabLog.log("[OneStoreIabService_v5] OneStore Service consume 성공");
                }

                callback.onConsumeFinished(null, null);

            }
        };
        runAfterSetup(runnable, new ResultCallback() {
            @Override
            public void onResult(IabResult result) {
            }
        });
    }

}
