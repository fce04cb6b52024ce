/*
 * Next step of the billing setup chain after a bind attempt: a failed bind opens the billing
 * service's update dialog, and a successful one runs the billing-support check. Each gets a
 * callback built from this instance, which holds the caller's callback and the pending action.
 */
package app.iab;

class ChainedSetupCallback implements OneStoreBillingService.ResultCallback {

    final OneStoreBillingService.ResultCallback callback;
    final Runnable runnable;
    final OneStoreBillingService billingService;

    ChainedSetupCallback(OneStoreBillingService billingService, OneStoreBillingService.ResultCallback callback, Runnable runnable) {
        this.billingService = billingService;
        this.callback = callback;
        this.runnable = runnable;
    }

    @Override
    public void onResult(IabResult result) {
        if (!result.isSuccess()) {
            billingService.showUpdateDialog( new UpdateThenRunCallback(this));
            return;
        }
        billingService.checkBillingSupported( new CheckBillingThenRunCallback(this));
    }

}
