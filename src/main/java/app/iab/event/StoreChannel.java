/*
 * Per-store settings: store type, numeric channel code, and whether refresh is supported.
 */
package app.iab.event;

import app.iab.event.StoreManager.StoreType;

public interface StoreChannel {

    StoreType getStoreType();

    int getCode();

    boolean canRefresh();
}
