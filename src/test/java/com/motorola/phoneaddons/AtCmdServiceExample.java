/*
 * Shows the service in use from end to end. It creates the default phone, builds and creates
 * AtCmdService with Robolectric, binds it through IAtCmdService.Stub.asInterface and registers a
 * printing RecordingCallback. It then asks each sub-service one thing and prints the value
 * returned at once. Where the real answer arrives later as a callback, it waits for that callback
 * before the next request. Destroying the controller at the end runs the service's onDestroy.
 */
package com.motorola.phoneaddons;

import android.content.Intent;

import com.android.internal.telephony.PhoneFactory;
import com.motorola.android.telephony.IAtCmdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts AtCmdService as the phone process and an AT command processor would, asks each of its four
 * services one thing and prints every callback: mvn -B test -Dtest=AtCmdServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class AtCmdServiceExample {
    @Test
    public void run() throws Exception {
        // The default phone is made before the service is created, in the same order that
        // BoundServiceTest uses.
        PhoneFactory.makeDefaultPhone(RuntimeEnvironment.getApplication());
        ServiceController<AtCmdService> controller = Robolectric.buildService(AtCmdService.class).create();
        IAtCmdService service = IAtCmdService.Stub.asInterface(controller.get().onBind(new Intent()));
        // true makes the callback print each report as it arrives, so the output shows the
        // callbacks interleaved with the values returned.
        RecordingCallback callback = new RecordingCallback(true);
        service.registerCallback(callback.proxy);

        System.out.println("getSimStatus: " + service.getSimCardService().getSimStatus());
        System.out.println("queryCallWaiting: " + service.getSupplementaryService().queryCallWaiting());
        // queryCallWaiting returns at once. Its real answer comes as an onComplete, and await
        // idles the main looper while it waits for it.
        callback.await("onComplete");
        System.out.println("getRawNetworkRegistrationState: "
                + service.getNetwork().getRawNetworkRegistrationState());
        callback.await("onRegistrationStateComplete");
        // dial returns a status at once, and the new call only shows up in the onCallStateChanged
        // report that follows.
        System.out.println("dial: " + service.getVoiceCall().dial("5551234"));
        callback.await("onCallStateChanged");

        controller.destroy();
        System.out.println("destroyed");
    }
}
