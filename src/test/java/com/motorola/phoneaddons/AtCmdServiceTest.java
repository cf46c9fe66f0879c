/*
 * Covers the binder surface of AtCmdService: all four getters give objects, an unregistered
 * callback gets no report, and destroying the service leaves no registrant on the radio.
 */
package com.motorola.phoneaddons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.RegistrantList;

import org.junit.Test;

public class AtCmdServiceTest extends BoundServiceTest {
    @Test
    public void handsOutServicesReportsToRegisteredCallbacksAndUnregistersWhenDestroyed() throws Exception {
        assertNotNull(service.getNetwork());
        assertNotNull(service.getVoiceCall());
        assertNotNull(service.getSupplementaryService());
        assertNotNull(service.getSimCardService());

        // Registered and then removed straight away, so onComplete has to skip it. Its toString is
        // "[]" because it recorded nothing.
        RecordingCallback gone = new RecordingCallback(false);
        service.registerCallback(gone.proxy);
        service.unregisterCallback(gone.proxy);
        // Called on the service object directly rather than through the binder. The fixture's
        // callback receives command 1, sub-command 2 and result 3 unchanged.
        controller.get().onComplete(1, 2, 3);
        assertArrayEquals(new Object[] {1, 2, 3}, callback.await("onComplete"));
        assertEquals("[]", gone.toString());

        controller.destroy();
        // After destroy, each of the radio's five registrant lists must be empty, so the
        // sub-services must have unregistered everything they registered.
        for (RegistrantList list : new RegistrantList[] {radio.networkStateRegistrants,
                radio.oemUnsolRegistrants, radio.rilErrorRegistrants, radio.callStateRegistrants,
                radio.disconnectRegistrants}) {
            assertEquals(0, list.size());
        }
    }
}
