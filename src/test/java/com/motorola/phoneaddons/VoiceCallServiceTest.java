/*
 * Tests the voice call sub-service. Calls are checked through the connection lists in
 * onCallStateChanged reports and in getCurrentConnections, and through onCallDisconnect and
 * onCallFailure. dial returns a status at once, while the call itself appears in a later report.
 * The radio is driven to make it ring, switch power and flip cdma, and the last test also changes
 * the airplane mode setting and advances the main looper's clock.
 */
package com.motorola.phoneaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.ServiceState;

import com.android.internal.telephony.Call;
import com.motorola.android.telephony.ConnectionInfo;
import com.motorola.android.telephony.IVoiceCall;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;

public class VoiceCallServiceTest extends BoundServiceTest {
    private IVoiceCall voice;

    @Before
    public void voice() {
        voice = service.getVoiceCall();
    }

    /** Asks from another thread, as a binder call does, while the main thread runs. */
    private List<ConnectionInfo> currentConnections() throws Exception {
        // The main looper is idled every 10 ms until the task finishes. task.get then returns the
        // list, or throws the call's exception wrapped in ExecutionException.
        FutureTask<List<ConnectionInfo>> task = new FutureTask<List<ConnectionInfo>>(voice::getCurrentConnections);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get();
    }

    @SuppressWarnings("unchecked")
    private List<ConnectionInfo> awaitCallState() throws Exception {
        // The first argument of the report is the current list of connections.
        return (List<ConnectionInfo>) callback.await("onCallStateChanged")[0];
    }

    @Test
    public void dialsAndHoldsTheActiveCallForANewOne() throws Exception {
        // dial returns 0 at once. A second dial holds the active call, and the new call is listed
        // first.
        assertEquals(0, voice.dial("5551234"));
        assertEquals("[call 1 ACTIVE]", awaitCallState().toString());
        voice.dial("5556789");
        assertEquals("[call 2 ACTIVE, call 1 HOLDING]", awaitCallState().toString());
    }

    @Test
    public void listsCurrentConnectionsOnGsmAndCdma() throws Exception {
        voice.dial("5551234");
        awaitCallState();
        assertEquals("[call 1 ACTIVE]", currentConnections().toString());

        // With cdma set, the second dial and the listing give the same result as on GSM.
        radio.cdma = true;
        voice.dial("5556789");
        awaitCallState();
        assertEquals("[call 2 ACTIVE, call 1 HOLDING]", currentConnections().toString());
    }

    @Test
    public void hangsUpByIndexOrTheActiveCall() throws Exception {
        voice.dial("5551234");
        voice.dial("5556789");
        awaitCallState();
        awaitCallState();

        // hangup(-1) is expected to disconnect nothing, since the first disconnect awaited is call
        // 1. Index 1 hangs up call 1, and 0 then hangs up the remaining call 2.
        voice.hangup(-1);
        voice.hangup(1);
        assertEquals(1, ((ConnectionInfo) callback.await("onCallDisconnect")[0]).getCallIndex());
        voice.hangup(0);
        assertEquals(2, ((ConnectionInfo) callback.await("onCallDisconnect")[0]).getCallIndex());
        assertEquals("[]", currentConnections().toString());
    }

    @Test
    public void answersARingingCall() throws Exception {
        // A ring shows up as an INCOMING call, and answering it makes that call ACTIVE.
        radio.ring();
        assertEquals("[call 1 INCOMING]", awaitCallState().toString());
        voice.answerCall();
        assertEquals("[call 1 ACTIVE]", awaitCallState().toString());
    }

    @Test
    public void keepsMuteAndPlaysDtmf() throws Exception {
        // Mute is read back synchronously. The DTMF start and stop leave the tone '5' recorded in
        // radio.dtmfTones.
        voice.setMute(true);
        assertTrue(voice.getMute());

        voice.dial("5551234");
        awaitCallState();
        voice.startDTMF('5');
        voice.stopDTMF();
        assertEquals("5", radio.dtmfTones.toString());
    }

    @Test
    public void reportsCallFailureOfARefusedNumber() throws Exception {
        // The number "abc" is refused through onCallFailure with cause 28.
        voice.dial("abc");
        assertEquals(28, callback.await("onCallFailure")[0]);
    }

    @Test
    public void dialsEmergencyNumberOnceTheRadioIsBack() throws Exception {
        // With the radio off, an ordinary number is refused with -1. The emergency number returns
        // 0, the radio ends up in service and the call becomes ACTIVE.
        radio.setRadioPower(false);
        assertEquals(-1, voice.dial("5551234"));

        assertEquals(0, voice.dial("112"));
        assertEquals("[call 1 ACTIVE]", awaitCallState().toString());
        assertEquals(ServiceState.STATE_IN_SERVICE, radio.getServiceState().getState());
    }

    @Test
    public void leavesAirplaneModeAndDialsEmergencyNumberAfterTheTimeout() throws Exception {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // With airplane mode on, dialing "112" returns 0, clears the setting and broadcasts
        // ACTION_AIRPLANE_MODE_CHANGED, but no call starts yet. The call appears only once the
        // main looper has been advanced by 5 s.
        Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, 1);
        radio.setRadioPower(false);

        assertEquals(0, voice.dial("112"));
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, intent.getAction());
        assertTrue(radio.getForegroundCall().isIdle());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[call 1 ACTIVE]", awaitCallState().toString());
    }
}
