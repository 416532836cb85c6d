/*
 * Checks that GoogleReferrerHelper binds the store's referrer service, reads the referrer it
 * returns, passes it to Unity and then unbinds. The UnityPlayer stub turns each message into a log
 * line under tag "Unity", which the assertions read.
 */
package com.brisaria.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleReferrerHelperTest {
    @Test
    public void startSendsReferrerToUnityOnOkSetupThenEnds() {
        Application app = RuntimeEnvironment.getApplication();
        // The test plays the Play Store's referrer service, which only the device has.
        ComponentName store = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(store);
        // The filter lets a bind intent carrying this action resolve to the store component.
        packages.addIntentFilterForService(store,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // This needs the package entry that addServiceIfNotPresent created above.
        packages.getInternalMutablePackageInfo("com.android.vending").versionCode = 80837300;
        shadowOf(app).setComponentNameAndServiceForBindService(store, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                request.putString("install_referrer", "utm_source=game");
                return request;
            }
        });
        GoogleReferrerHelper.getIns().start(app);
        // The service connection callbacks are posted to the main looper, so they run only here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ReferrerUrlRoot.accpetReferrerInfo: utm_source=game",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
        // One unbound connection shows the helper ended the binding after sending.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
