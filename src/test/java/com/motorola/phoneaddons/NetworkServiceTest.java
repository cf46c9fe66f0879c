/*
 * Tests the network sub-service. Each test sends a request through the binder and then pulls the
 * matching report by name from the shared callback. Asynchronous results come as
 * onComplete(command, sub-command, result) or as a specific callback. The radio's fields and
 * methods are used both to make events happen and to check what the requests changed.
 */
package com.motorola.phoneaddons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.android.internal.telephony.StandInRadio;
import com.motorola.android.telephony.INetwork;
import com.motorola.android.telephony.NetworkInfoExt;

import org.junit.Before;
import org.junit.Test;

public class NetworkServiceTest extends BoundServiceTest {
    private INetwork network;

    @Before
    public void network() {
        network = service.getNetwork();
    }

    @Test
    public void selectsNetworkManuallyOrAutomaticallyAndRefusesBadNumeric() throws Exception {
        // Manual selection reports command 6000, sub-command 500 and result 0. Only after the
        // network state change has arrived does the radio hold the chosen numeric.
        network.selectNetwork(false, new NetworkInfoExt("Operator", "Op", "26201"));
        assertArrayEquals(new Object[] {6000, 500, 0}, callback.await("onComplete"));
        callback.await("onNetworkStateChange");
        assertEquals("26201", radio.operatorNumeric);

        // Automatic selection takes null operator info and returns the radio to StandInRadio.HOME.
        network.selectNetwork(true, null);
        assertArrayEquals(new Object[] {6000, 500, 0}, callback.await("onComplete"));
        callback.await("onNetworkStateChange");
        assertEquals(StandInRadio.HOME, radio.operatorNumeric);

        // A three-digit numeric such as "262" fails with result -1. No network state change is
        // awaited for this failed selection.
        network.selectNetwork(false, new NetworkInfoExt("Bad", "Bad", "262"));
        assertArrayEquals(new Object[] {6000, 500, -1}, callback.await("onComplete"));
    }

    @Test
    public void reportsRegistrationStatesUntilTheRadioGoesOff() throws Exception {
        // The registration state comes as a single String[] in the first argument.
        network.getRawNetworkRegistrationState();
        assertArrayEquals(new String[] {"1", "1a2b", "0c3d4e5f"},
                (String[]) callback.await("onRegistrationStateComplete")[0]);

        // Switching the radio off sends onNetworkStateChange. A GPRS query after that reports "0"
        // as its first field.
        radio.setRadioPower(false);
        callback.await("onNetworkStateChange");
        network.getRawGPRSRegistrationState();
        assertEquals("0", ((String[]) callback.await("onGPRSRegistrationStateComplete")[0])[0]);
    }

    @Test
    public void queriesRacAndAccessTechnology() throws Exception {
        network.queryNetworkRac();
        // The RAC arrives as the result field of onComplete(15000, 200, rac). The cast to int
        // matches the boxed Integer in the report.
        assertArrayEquals(new Object[] {15000, 200, (int) radio.rac}, callback.await("onComplete"));

        // The first field echoes the argument. Arguments 0 and 1 answer (n, 7, 0), while 2 answers
        // (2, 0, 1).
        network.queryAccessTech(0);
        assertArrayEquals(new Object[] {0, 7, 0}, callback.await("onQueryAccessTechComplete"));
        network.queryAccessTech(1);
        assertArrayEquals(new Object[] {1, 7, 0}, callback.await("onQueryAccessTechComplete"));
        network.queryAccessTech(2);
        assertArrayEquals(new Object[] {2, 0, 1}, callback.await("onQueryAccessTechComplete"));
    }

    @Test
    public void requestsOemStrings() throws Exception {
        // Request id 7 is echoed back with status 0 and the same strings. An empty string array
        // gives status -1 and null.
        network.requestOemStrings(7, new String[] {"AT+TEST", "1"});
        assertArrayEquals(new Object[] {7, 0, new String[] {"AT+TEST", "1"}},
                callback.await("onRequestOemStringComplete"));

        network.requestOemStrings(7, new String[0]);
        assertArrayEquals(new Object[] {7, -1, null}, callback.await("onRequestOemStringComplete"));
    }

    @Test
    public void editsQueriesAndClearsMruTable() throws Exception {
        // Clearing first makes the table start empty. Each edit reports its entry joined as
        // "index,name,a,b", and a query lists the entries in index order. After a clear both the
        // clear and the query report an empty array, and a negative index fails as onComplete(710,
        // 710, -1).
        network.AtcClearMRU();
        callback.await("onMRUCComplete");
        network.AtcEditMRU(1, "LTE", 13, 5230);
        assertArrayEquals(new String[] {"1,LTE,13,5230"}, (String[]) callback.await("onMRUEQComplete")[2]);
        network.AtcEditMRU(2, "CDMA", 1, 384);
        callback.await("onMRUEQComplete");
        network.AtcQueryMRU();
        assertArrayEquals(new Object[] {720, 720, new String[] {"1,LTE,13,5230", "2,CDMA,1,384"}},
                callback.await("onMRUEQComplete"));

        network.AtcClearMRU();
        assertArrayEquals(new String[0], (String[]) callback.await("onMRUCComplete")[0]);
        network.AtcQueryMRU();
        assertArrayEquals(new String[0], (String[]) callback.await("onMRUEQComplete")[2]);

        network.AtcEditMRU(-1, "LTE", 13, 5230);
        assertArrayEquals(new Object[] {710, 710, -1}, callback.await("onComplete"));
    }

    @Test
    public void editsAndQueriesApnTable() throws Exception {
        // The edit reports (800, 800) and the entry joined with commas. The query is checked only
        // for its first field, 810, and its first entry.
        network.AtcEditAPN(3, "vzwinternet", "Enabled", "IPV4V6", 0);
        assertArrayEquals(new Object[] {800, 800, new String[] {"3,vzwinternet,Enabled,IPV4V6,0"}},
                callback.await("onAPNEQComplete"));
        network.AtcQueryAPN();
        Object[] query = callback.await("onAPNEQComplete");
        assertEquals(810, query[0]);
        assertEquals("3,vzwinternet,Enabled,IPV4V6,0", ((String[]) query[2])[0]);
    }

    @Test
    public void readsCdmaRoamingIndicator() {
        // Read back synchronously from the radio's service state, with no callback involved.
        radio.getServiceState().setCdmaRoamingIndicator(5);
        assertEquals(5, network.getCdmaRoamingIndicator());
    }

    @Test
    public void passesOnUnsolicitedOemRaw() throws Exception {
        // Unsolicited OEM bytes are passed on to the callback unchanged.
        radio.sendOemUnsol(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) callback.await("onUnsolicitedOemRaw")[0]);
    }
}
