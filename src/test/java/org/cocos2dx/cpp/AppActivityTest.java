/*
 * Robolectric check that starting AppActivity sets its helpers going. It expects exactly one
 * nativeOnRequestResult call, a GDPR flag other than -1, and a device id that matches
 * DeviceUuidFactory.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.NativeShadows.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startSetsEveryPartGoing() {
        NativeShadows.calls.clear();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();

        assertEquals(1, NativeShadows.callsOf("nativeOnRequestResult").size());
        assertNotEquals(-1, GoogleConsent.getInstance().isGDPRUser());
        // DeviceUuidFactory reuses the saved UUID, so a new factory has to agree with the id
        // PlatformUtilities reports.
        assertEquals(new DeviceUuidFactory(activity).getDeviceUuid().toString(), PlatformUtilities.getDeviceId1());
    }
}
