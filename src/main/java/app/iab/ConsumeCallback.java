/*
 * Receives the outcome of consuming a batch, with the purchases and their IabResults passed
 * together.
 */
package app.iab;

import java.util.List;

public interface ConsumeCallback {
    void onConsumeFinished(List<Purchase> purchases, List<IabResult> results);
}
