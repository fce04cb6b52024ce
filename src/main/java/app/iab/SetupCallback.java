/*
 * Receives a backend's setup IabResult on the failure or the success method.
 */
package app.iab;

public interface SetupCallback {
    void onSetupFailure(IabResult result);
    void onSetupSuccess(IabResult result);
}
