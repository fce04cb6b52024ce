// Stand-in for Alipay's SDK class com.alipay.sdk.app.EnvUtils (no reachable registry serves the
// Alipay SDK as a jar): it records which Alipay environment the app chose, sandbox or online.
package com.alipay.sdk.app;

public class EnvUtils {

    public enum EnvEnum { SANDBOX, ONLINE }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }

    public static boolean isSandBox() {
        return env == EnvEnum.SANDBOX;
    }
}
