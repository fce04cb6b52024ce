/*
 * StoreChannel for StoreType.AMAZON, reporting channel code 27 and true from canRefresh;
 * StoreManager.createChannel builds it.
 */
package app.iab.event;

import app.iab.event.StoreManager.StoreType;

public class AmazonChannel implements StoreChannel {
    @Override
    public StoreType getStoreType() {
        return StoreType.AMAZON;
    }

    @Override
    public int getCode() {
        return 27;
    }

    @Override
    public boolean canRefresh() {
        return true;
    }
}
