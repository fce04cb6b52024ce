/*
 * StoreChannel for StoreType.ONESTORE, reporting channel code 2 and true from canRefresh;
 * StoreManager.createChannel builds it.
 */
package app.iab.event;

import app.iab.event.StoreManager.StoreType;

public class OneStoreChannel implements StoreChannel {
    @Override
    public StoreType getStoreType() {
        return StoreType.ONESTORE;
    }

    @Override
    public int getCode() {
        return 2;
    }

    @Override
    public boolean canRefresh() {
        return true;
    }
}
