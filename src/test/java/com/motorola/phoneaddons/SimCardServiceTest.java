/*
 * Tests the SIM card sub-service through the binder. Each test checks a synchronous answer, an
 * asynchronous report, or both. Asynchronous failures usually come as onComplete(command,
 * sub-command, -1), while successes come as either onComplete with result 0 or a specific
 * callback. The PIN tests build on each other, so the order of their calls within a test matters.
 */
package com.motorola.phoneaddons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.android.telephony.AkaAuthResult;
import com.motorola.android.telephony.GsmAuthResult;
import com.motorola.android.telephony.ISimCardService;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HexFormat;

public class SimCardServiceTest extends BoundServiceTest {
    /**
     * The bytes that reading ten bytes of file 0x2FE2 is expected to return. The SIM I/O and
     * generic access tests compare against them.
     */
    private static final byte[] ICCID = HexFormat.of().parseHex("98103214325476981000");
    private ISimCardService sim;

    @Before
    public void sim() {
        sim = service.getSimCardService();
    }

    @Test
    public void suppliesPinThenIsReady() throws Exception {
        // The SIM starts in PIN_REQUIRED. A wrong PIN gives (7000, 300, -1), and the right one
        // gives result 0 and leaves the status READY.
        assertEquals("PIN_REQUIRED", sim.getSimStatus());
        sim.supplyPIN(7000, "0000", null);
        assertArrayEquals(new Object[] {7000, 300, -1}, callback.await("onComplete"));
        sim.supplyPIN(7000, "1234", null);
        assertArrayEquals(new Object[] {7000, 300, 0}, callback.await("onComplete"));
        assertEquals("READY", sim.getSimStatus());
        // An unknown first argument is refused synchronously with -1, and no report is awaited for
        // it.
        assertEquals(-1, sim.supplyPIN(1234, "1234", null));
    }

    @Test
    public void unblocksWithPukAfterThreeWrongPins() throws Exception {
        // Three wrong PINs move the status to PUK_REQUIRED. After that, request 9000 takes the PUK
        // and a new PIN and brings the status back to READY.
        for (int i = 0; i < 3; i++) {
            sim.supplyPIN(7000, "0000", null);
            callback.await("onComplete");
        }
        assertEquals("PUK_REQUIRED", sim.getSimStatus());
        sim.supplyPIN(9000, "12345678", "4321");
        assertArrayEquals(new Object[] {9000, 300, 0}, callback.await("onComplete"));
        assertEquals("READY", sim.getSimStatus());
    }

    @Test
    public void suppliesPin2AndPuk2() throws Exception {
        // Request 8000 takes PIN2, and request 10000 takes PUK2 with a new PIN2. The last supply
        // proves that "1111" became the PIN2.
        sim.supplyPIN(8000, "5678", null);
        assertArrayEquals(new Object[] {8000, 300, 0}, callback.await("onComplete"));
        sim.supplyPIN(10000, "00000000", "1111");
        assertArrayEquals(new Object[] {10000, 300, -1}, callback.await("onComplete"));
        sim.supplyPIN(10000, "87654321", "1111");
        assertArrayEquals(new Object[] {10000, 300, 0}, callback.await("onComplete"));
        sim.supplyPIN(8000, "1111", null);
        assertArrayEquals(new Object[] {8000, 300, 0}, callback.await("onComplete"));
    }

    @Test
    public void changesPinAndPin2() throws Exception {
        // changePIN reports sub-command 400. The following supply with the new PIN succeeding
        // shows that the change took effect.
        sim.changePIN(7000, "1234", "4321");
        assertArrayEquals(new Object[] {7000, 400, 0}, callback.await("onComplete"));
        sim.supplyPIN(7000, "4321", null);
        assertArrayEquals(new Object[] {7000, 300, 0}, callback.await("onComplete"));

        // A wrong old PIN2 gives -1 and leaves PIN2 unchanged, so the retry with "5678" succeeds.
        sim.changePIN(8000, "0000", "8765");
        assertArrayEquals(new Object[] {8000, 400, -1}, callback.await("onComplete"));
        sim.changePIN(8000, "5678", "8765");
        assertArrayEquals(new Object[] {8000, 400, 0}, callback.await("onComplete"));
        sim.supplyPIN(8000, "8765", null);
        assertArrayEquals(new Object[] {8000, 300, 0}, callback.await("onComplete"));
    }

    @Test
    public void reportsSimTypeApplicationsAndReadPlmnModeFlag() throws Exception {
        assertEquals("USIM", sim.getSimType());
        // The app list arrives asynchronously, and its toString lists each app's type and id.
        sim.retrieveSimAppIds();
        assertEquals("[APP_TYPE=APPTYPE_USIM APP_ID=a0000000871002ff49ff0589, "
                + "APP_TYPE=APPTYPE_ISIM APP_ID=a0000000871004ff49ff0589]",
                callback.await("onRetrieveSimAppIdsComplete")[0].toString());

        assertFalse(sim.getReadPlmnModeFlag());
        // The flag is read from the radio on each call, so setting the field changes the next
        // answer without any callback.
        radio.readPlmnModeFlag = true;
        assertTrue(sim.getReadPlmnModeFlag());
    }

    @Test
    public void readsAndUpdatesFilesThroughSimIo() throws Exception {
        // Reading ten bytes from offset 0 gives status 0x90, 0 and ICCID. The update then writes
        // "0102" taken as hex text. The read-back ICCID[0], 1, 2 shows that bytes 1 and 2 landed
        // at offset 1.
        sim.simIO(176, 0x2FE2, "3F00", 0, 0, 10, null, null);
        assertArrayEquals(new Object[] {0x90, 0, ICCID}, callback.await("onSIMIOComplete"));
        sim.simIO(214, 0x2FE2, "3F00", 0, 1, 2, "0102".getBytes(), null);
        callback.await("onSIMIOComplete");
        sim.simIO(176, 0x2FE2, "3F00", 0, 0, 3, null, null);
        assertArrayEquals(new Object[] {0x90, 0, new byte[] {ICCID[0], 1, 2}}, callback.await("onSIMIOComplete"));

        // An unknown file gives status 0x6A, 0x82 and null data. Command 192 is reported through
        // onComplete(12000, 192, -1) rather than onSIMIOComplete.
        sim.simIO(176, 0x1234, "3F00", 0, 0, 1, null, null);
        assertArrayEquals(new Object[] {0x6A, 0x82, null}, callback.await("onSIMIOComplete"));
        sim.simIO(192, 0x2FE2, "3F00", 0, 0, 15, null, null);
        assertArrayEquals(new Object[] {12000, 192, -1}, callback.await("onComplete"));
    }

    @Test
    public void opensAndClosesLogicalChannels() throws Exception {
        // The first session id is "00000001", and closing it reports 0. An AID the SIM does not
        // hold fails as onComplete(31000, 0, -1).
        sim.openSimSession("A0000000871002FF49FF0589");
        String session = (String) callback.await("onOpenSimSessionComplete")[0];
        assertEquals("00000001", session);
        sim.closeSimSession(session);
        assertEquals(0, callback.await("onCloseSimSessionComplete")[0]);

        sim.openSimSession("A000000000");
        assertArrayEquals(new Object[] {31000, 0, -1}, callback.await("onComplete"));
    }

    @Test
    public void authenticatesGsm() throws Exception {
        // Two RANDs that differ only in their first byte must give different SRES and Kc. These
        // are 4 and 8 bytes long.
        sim.gsmAuthentication(new byte[16]);
        GsmAuthResult first = (GsmAuthResult) callback.await("onGsmAuthenticationComplete")[0];
        byte[] rand = new byte[16];
        rand[0] = 1;
        sim.gsmAuthentication(rand);
        GsmAuthResult second = (GsmAuthResult) callback.await("onGsmAuthenticationComplete")[0];
        assertEquals(4, first.sres.length);
        assertEquals(8, first.kc.length);
        assertFalse(Arrays.equals(first.sres, second.sres));
        assertFalse(Arrays.equals(first.kc, second.kc));
    }

    @Test
    public void authenticatesAkaAndFailsSynchronisationOnAReplayedAutn() throws Exception {
        byte[] autn = new byte[16];
        autn[5] = 1;
        // The first use of this AUTN succeeds with these key lengths. Sending the same AUTN again
        // fails with cause 4 and a 14-byte AUTS.
        sim.akaAuthentication(new byte[16], autn);
        AkaAuthResult success = (AkaAuthResult) callback.await("onAkaAuthenticationComplete")[0];
        assertEquals(AkaAuthResult.Status.SUCCESS, success.status);
        assertEquals(0, success.failureCause);
        assertEquals(8, success.res.length);
        assertEquals(16, success.ck.length);
        assertEquals(16, success.ik.length);
        assertEquals(8, success.kc.length);

        sim.akaAuthentication(new byte[16], autn);
        AkaAuthResult failure = (AkaAuthResult) callback.await("onAkaAuthenticationComplete")[0];
        assertEquals(4, failure.failureCause);
        assertEquals(14, failure.auts.length);
    }

    @Test
    public void accessesGenericSim() throws Exception {
        // The first argument equals the command's length, 7 and then 5. The second response is the
        // 10 ICCID bytes followed by 0x90, 0x00, so it is split at index 10.
        sim.AtcAccessGenericSIM(7, new byte[] {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, (byte) 0xE2});
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, (byte[]) callback.await("onACCSIMComplete")[0]);
        sim.AtcAccessGenericSIM(5, new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x0A});
        byte[] response = (byte[]) callback.await("onACCSIMComplete")[0];
        assertArrayEquals(ICCID, Arrays.copyOf(response, 10));
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(response, 10, 12));
    }
}
