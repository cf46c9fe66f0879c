/*
 * Provides the base fixture for the service tests. Before each test it makes the default phone,
 * keeps it as a StandInRadio that tests can drive and inspect, creates AtCmdService, binds it and
 * registers one non-printing RecordingCallback. After each test it destroys the service.
 * Subclasses read their sub-service from service in their own @Before, which JUnit runs after this
 * one.
 */
package com.motorola.phoneaddons;

import android.content.Intent;

import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.StandInRadio;
import com.motorola.android.telephony.IAtCmdService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part for each test: the default phone, then AtCmdService created, bound and heard. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoundServiceTest {
    protected StandInRadio radio;
    protected ServiceController<AtCmdService> controller;
    protected IAtCmdService service;
    protected final RecordingCallback callback = new RecordingCallback(false);

    @Before
    public void bind() {
        PhoneFactory.makeDefaultPhone(RuntimeEnvironment.getApplication());
        // This cast throws ClassCastException if PhoneFactory's default phone is of any other
        // class.
        radio = (StandInRadio) PhoneFactory.getDefaultPhone();
        controller = Robolectric.buildService(AtCmdService.class).create();
        service = IAtCmdService.Stub.asInterface(controller.get().onBind(new Intent()));
        service.registerCallback(callback.proxy);
    }

    @After
    public void destroy() {
        // Runs onDestroy. In AtCmdServiceTest the controller is destroyed a second time here,
        // because that test has already destroyed it once.
        controller.destroy();
    }
}
