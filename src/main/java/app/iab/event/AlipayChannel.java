/*
 * StoreChannel for StoreType.ALIPAY, reporting channel code 25 and false from canRefresh;
 * StoreManager.createChannel builds it.
 */
package app.iab.event;

import app.iab.event.StoreManager.StoreType;

public class AlipayChannel implements StoreChannel {

    @Override
    public StoreType getStoreType() {
        return StoreType.ALIPAY;
    }

    @Override
    public int getCode() {
        return 25;
    }

    @Override
    public boolean canRefresh() {
        return false;
    }

}
