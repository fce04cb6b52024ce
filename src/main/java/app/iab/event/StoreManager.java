/*
 * A singleton holding the settings that GameSdk.initialize passes in: the caller's code, platform
 * and app key, a StoreChannel chosen from the store type, and the app's version name. Store type,
 * channel code and refresh support are read from the channel, which is null until init runs.
 */
package app.iab.event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class StoreManager {
    private int code;
    private String appKey;
    /**
     * Set from the installed package info; empty when the package lookup fails.
     */
    private String versionName;
    private Platform platform;
    private StoreChannel channel;

    static StoreManager getInstance() {
        return Holder.instance;
    }

    void init(int code,
              Platform platform, StoreType storeType,
              String appKey, Context context) {
        this.code = code;
        this.platform = platform;
        this.channel = createChannel(storeType);
        this.appKey = appKey;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
    }

    String getAppKey() {
        return appKey;
    }

    int getCode() {
        return code;
    }

    StoreType getStoreType() {
        return channel.getStoreType();
    }

    int getChannelCode() {
        return channel.getCode();
    }

    boolean canRefresh() {
        return channel.canRefresh();
    }

    /**
     * Maps each StoreType to its channel. For example, AMAZON gives channel code 27 with refresh
     * true, while MYCARD (21) and ALIPAY (25) report no refresh.
     */
    StoreChannel createChannel(StoreType storeType) {
        if (storeType.equals(StoreType.GOOGLE)) {
            return new GoogleChannel();
        } else if (storeType.equals(StoreType.MYCARD)) {
            return new MyCardChannel();
        } else if (storeType.equals(StoreType.ONESTORE)) {
            return new OneStoreChannel();
        } else if (storeType.equals(StoreType.ALIPAY)) {
            return new AlipayChannel();
        } else if (storeType.equals(StoreType.AMAZON)) {
            return new AmazonChannel();
        } else {
            // A StoreType added without a branch here falls back to GoogleChannel.
            return new GoogleChannel();
        }
    }

    public enum StoreType {
        GOOGLE,
        ONESTORE,
        MYCARD,
        ALIPAY,
        AMAZON
    }

    public enum Platform {
        GALVANO,
        KAKAO
    }

    private static final class Holder {
        public static final StoreManager instance = new StoreManager();
    }
}
