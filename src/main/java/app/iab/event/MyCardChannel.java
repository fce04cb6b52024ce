/*
 * StoreChannel for StoreType.MYCARD, reporting channel code 21 and false from canRefresh;
 * StoreManager.createChannel builds it.
 */
package app.iab.event;

import app.iab.event.StoreManager.StoreType;

public class MyCardChannel implements StoreChannel {
    @Override
    public StoreType getStoreType() {
        return StoreType.MYCARD;
    }

    @Override
    public int getCode() {
        return 21;
    }

    @Override
    public boolean canRefresh() {
        return false;
    }
}
