/*
 * Registers PlayStoreStub with Robolectric's package manager and application shadows, so the
 * intent from PlayStoreStub.bindIntent resolves to a service and binding it connects to a new
 * PlayStoreStub. GameTest calls install only when billing should find the store present.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

/** Puts the PlayStoreStub stand-in where IabHelper finds and binds Google Play's billing service, under Robolectric. */
public final class PlayStoreInstaller {

    public static void install(Application app) {
        Intent intent = PlayStoreStub.bindIntent();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PlayStoreStub.PACKAGE;
        info.serviceInfo.name = PlayStoreStub.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        // Resolution alone does not bind; this maps the same intent to the component and the
        // binder that bindService hands back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PlayStoreStub.PACKAGE, PlayStoreStub.class.getName()), new PlayStoreStub(app));
    }
}
