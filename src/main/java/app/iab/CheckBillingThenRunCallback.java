/*
 * Handles a chained setup step. A failed result goes to the chain's callback and stops there. On
 * success the callback is not called, and the runnable, if present, runs on the billing service's
 * executor.
 */
package app.iab;

class CheckBillingThenRunCallback implements OneStoreBillingService.ResultCallback {

    final ChainedSetupCallback chained;

    CheckBillingThenRunCallback(ChainedSetupCallback chained) {
        this.chained = chained;
    }

    @Override
    public void onResult(IabResult result) {
        if (!result.isSuccess()) {
            chained.callback.onResult(result);
            return;
        }
        if (chained.runnable != null) {
            chained.billingService.getExecutor().execute(chained.runnable);
        }
    }
}
