/*
 * Tests the supplementary service sub-service. Requests go through the binder and their answers
 * are pulled as onComplete(command, sub-command, result) or onCallForwardResult. Arguments that
 * are not valid are refused synchronously with -1 and send no report. The radio's cdma and power
 * settings are changed to reach the failure paths.
 */
package com.motorola.phoneaddons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.motorola.android.telephony.CallForwardInfo;
import com.motorola.android.telephony.ISupplementaryService;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class SupplementaryServiceTest extends BoundServiceTest {
    private ISupplementaryService ss;

    @Before
    public void ss() {
        ss = service.getSupplementaryService();
    }

    @Test
    public void setsAndQueriesFacilityLock() throws Exception {
        // Enabling "AO" with "0000" gives (5000, 100, 0), and the query then gives result 1.
        // Disabling it with a wrong password gives -1, and an unknown facility "XX" is refused
        // synchronously.
        ss.setFacilityLock("AO", true, "0000", 1);
        assertArrayEquals(new Object[] {5000, 100, 0}, callback.await("onComplete"));
        ss.queryFacilityLock("AO", "", 1);
        assertArrayEquals(new Object[] {5000, 200, 1}, callback.await("onComplete"));

        ss.setFacilityLock("AO", false, "9999", 1);
        assertArrayEquals(new Object[] {5000, 100, -1}, callback.await("onComplete"));
        assertEquals(-1, ss.setFacilityLock("XX", true, "0000", 1));
    }

    @Test
    public void changesBarringPassword() throws Exception {
        // After "AB" gets the new password "1111", that password unlocks "OI" as well.
        ss.changeFacilityLockPIN("AB", "0000", "1111");
        assertArrayEquals(new Object[] {5000, 300, 0}, callback.await("onComplete"));
        ss.setFacilityLock("OI", true, "1111", 1);
        assertArrayEquals(new Object[] {5000, 100, 0}, callback.await("onComplete"));
    }

    @Test
    public void setsAndQueriesCallWaiting() throws Exception {
        // Call waiting uses command 3000, and the query reports 1 after enabling it.
        ss.setCallWaiting(true);
        assertArrayEquals(new Object[] {3000, 100, 0}, callback.await("onComplete"));
        ss.queryCallWaiting();
        assertArrayEquals(new Object[] {3000, 200, 1}, callback.await("onComplete"));
    }

    @Test
    public void setsAndQueriesClirAndQueriesClipOnGsmOnly() throws Exception {
        // After setting 1, command 1000's query result is 65537, which is (1 << 16) + 1. Setting
        // command 2000 is refused synchronously.
        ss.setLineIdentification(1000, 1);
        assertArrayEquals(new Object[] {1000, 100, 0}, callback.await("onComplete"));
        ss.queryLineIdentification(1000);
        assertArrayEquals(new Object[] {1000, 200, (1 << 16) + 1}, callback.await("onComplete"));
        assertEquals(-1, ss.setLineIdentification(2000, 1));

        // Command 2000 can be queried on GSM and answers 1. Once radio.cdma is set, the same query
        // is refused synchronously with -1.
        ss.queryLineIdentification(2000);
        assertArrayEquals(new Object[] {2000, 200, 1}, callback.await("onComplete"));
        radio.cdma = true;
        assertEquals(-1, ss.queryLineIdentification(2000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void setsAndQueriesCallForwarding() throws Exception {
        // Setting call forwarding with action 1 and reason 0 gives (4000, 100, 0). The query for
        // reason 0 returns a list whose first entry carries the number and status 1.
        CallForwardInfo cf = new CallForwardInfo();
        cf.reason = 0;
        cf.number = "5551234";
        cf.timeSeconds = 20;
        ss.setCallForward(1, cf);
        assertArrayEquals(new Object[] {4000, 100, 0}, callback.await("onComplete"));
        ss.queryCallForward(0);
        CallForwardInfo result = ((List<CallForwardInfo>) callback.await("onCallForwardResult")[0]).get(0);
        assertEquals("5551234", result.number);
        assertEquals(1, result.status);

        // Action 2 and reason 3 are refused synchronously. With the radio off, a valid query fails
        // asynchronously as (4000, 200, -1).
        assertEquals(-1, ss.setCallForward(2, cf));
        assertEquals(-1, ss.queryCallForward(3));

        radio.setRadioPower(false);
        ss.queryCallForward(0);
        assertArrayEquals(new Object[] {4000, 200, -1}, callback.await("onComplete"));
    }
}
