// Stand-in for ONE store's binder interface aidl.InAppBillingService (ONE store in-app billing v5):
// only the calls app.iab.OneStoreBillingService makes, and a Stub whose asInterface hands back the
// local binder (Robolectric runs one process, so there is no remote proxy). OneStoreStub answers
// behind it; a buy answers unpaid unless a test's own call sets it to pay.
package aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface InAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String productType, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String productId, String productName, String productType,
                        String developerPayload) throws RemoteException;

    Bundle getLoginIntent(int apiVersion, String packageName) throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) throws RemoteException;

    abstract class Stub extends Binder implements InAppBillingService {
        private static final String DESCRIPTOR = "aidl.InAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static InAppBillingService asInterface(IBinder obj) {
            return obj == null ? null : (InAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
