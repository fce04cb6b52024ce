/*
 * Branches on a setup result. Failure is reported to the chain's callback. Success passes the
 * chain's runnable, when one is set, to the billing service's executor, without calling the
 * callback.
 */
package app.iab;

class UpdateThenRunCallback implements OneStoreBillingService.ResultCallback {

    final ChainedSetupCallback chained;

    UpdateThenRunCallback(ChainedSetupCallback chained) {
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
