/*
 * StoreChannel for StoreType.GOOGLE, with code 1 and refresh supported; StoreManager.createChannel
 * also falls back to it.
 */
package app.iab.event;

import app.iab.event.StoreManager.StoreType;

public class GoogleChannel implements StoreChannel {
    @Override
    public StoreType getStoreType() {
        return StoreType.GOOGLE;
    }

    @Override
    public int getCode() {
        return 1;
    }

    @Override
    public boolean canRefresh() {
        return true;
    }
}
