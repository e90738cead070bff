/*
 * Drives the PC/SC interface of the default adapter against DeviceHost's soft reader, in the order
 * an application uses it: establish a context, list readers, connect, transmit APDUs, read status,
 * run a transaction, reconnect, disconnect and release. The second test covers status-change
 * polling, error codes, control codes, reader attributes and service callbacks. Results come back
 * through the Mutable holder fields, which each call fills, while every call returns a long status
 * in which zero means success.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sec.enterprise.knox.smartcard.AppProcess;
import com.sec.enterprise.knox.smartcard.SmartCardAdapter;

import devicehost.DeviceHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PcscTest {

    private static final String READER = "Soft Card Reader 0";
    private static final byte[] ATR = {0x3B, 0x0A, 'S', 'o', 'f', 't', 'C', 'a', 'r', 'd', '-', '1'};
    private static final long SUCCESS = 0;
    /**
     * Protocol bit values, so T0 | T1 is 3 and offers both protocols at once.
     */
    private static final long T0 = 1, T1 = 2;

    private Pcsc pcsc;
    /**
     * context.value, card.value and protocol.value are set by the calls and then passed on as
     * handles to later calls.
     */
    private final MutableLong context = new MutableLong();
    private final MutableLong card = new MutableLong();
    private final MutableLong protocol = new MutableLong();

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        DeviceHost.install(RuntimeEnvironment.getApplication());
        pcsc = SmartCardAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()).getPcsc();
        // Every test needs a context, so a failure to establish one stops the test here.
        assertEquals(SUCCESS, pcsc.SCardEstablishContext(PcscScope.SCARD_SCOPE_USER, context));
    }

    @Test
    public void sessionWithTheCard() {
        MutableByteArray readers = new MutableByteArray();
        // With a null group list all readers are returned as a multi-string: each name ends in a
        // NUL and the list ends with one more, so one 18-character name gives 20 bytes.
        assertEquals(SUCCESS, pcsc.SCardListReaders(context.value, null, readers));
        assertArrayEquals((READER + "\0\0").getBytes(), readers.bytes);
        // Only T1 is offered, so T1 is the protocol that is negotiated.
        assertEquals(SUCCESS, pcsc.SCardConnect(context.value, READER, PcscShareMode.SCARD_SHARE_SHARED, T1, card, protocol));
        assertEquals(T1, protocol.value);

        MutableByteArray response = new MutableByteArray();
        SCardIORequest received = new SCardIORequest();
        // ISO 7816 SELECT with two data bytes; the card answers only with the status word 90 00.
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        assertEquals(SUCCESS, pcsc.SCardTransmit(card.value, new SCardIORequest(T1), select, received, response));
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, response.bytes);
        assertEquals(T1, received.mProtocol);
        // GET CHALLENGE with Le 8 returns 8 bytes followed by 90 00, 10 bytes in all.
        byte[] getChallenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        assertEquals(SUCCESS, pcsc.SCardTransmit(card.value, new SCardIORequest(T1), getChallenge, received, response));
        assertEquals(10, response.bytes.length);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(response.bytes, 8, 10));
        // An unknown instruction byte still gives SUCCESS from SCardTransmit; the card's refusal,
        // 6D 00, is carried only in the response bytes.
        assertEquals(SUCCESS, pcsc.SCardTransmit(card.value, new SCardIORequest(T1), new byte[] {0, 0x42, 0, 0}, received, response));
        assertArrayEquals(new byte[] {0x6D, 0x00}, response.bytes);

        MutableByteArray name = new MutableByteArray();
        MutableLong state = new MutableLong();
        MutableByteArray atr = new MutableByteArray();
        assertEquals(SUCCESS, pcsc.SCardStatus(card.value, name, state, protocol, atr));
        // The reader name comes back in the same NUL-terminated form as from SCardListReaders.
        assertArrayEquals(readers.bytes, name.bytes);
        assertEquals(PcscSCardState.SCARD_PRESENT | PcscSCardState.SCARD_POWERED | PcscSCardState.SCARD_SPECIFICMODE, state.value);
        assertEquals(T1, protocol.value);
        assertArrayEquals(ATR, atr.bytes);

        assertEquals(SUCCESS, pcsc.SCardBeginTransaction(card.value));
        assertEquals(SUCCESS, pcsc.SCardEndTransaction(card.value, 0));
        // Ending a transaction a second time fails. Subtracting 2^32 turns the unsigned 32-bit
        // PC/SC code into the negative long the method returns, for example 0x80100016 -
        // 0x100000000 = -2146435050.
        assertEquals(0x80100016L - (1L << 32), pcsc.SCardEndTransaction(card.value, 0)); // SCARD_E_NOT_TRANSACTED
        // Offering both protocols, with 3, negotiates T0.
        assertEquals(SUCCESS, pcsc.SCardReconnect(card.value, PcscShareMode.SCARD_SHARE_SHARED, T0 | T1, 0, protocol));
        assertEquals(T0, protocol.value);
        assertEquals(SUCCESS, pcsc.SCardDisconnect(card.value, 0));
        assertEquals(SUCCESS, pcsc.SCardReleaseContext(context.value));
        // After the release the same context value is reported as an invalid handle.
        assertEquals(0x80100003L - (1L << 32), pcsc.SCardIsValidContext(context.value)); // SCARD_E_INVALID_HANDLE
    }

    @Test
    public void statusChangeControlAttributesErrorsAndCallbacks() {
        SCardReaderState known = new SCardReaderState();
        known.readerName = READER;
        SCardReaderState unknown = new SCardReaderState();
        unknown.readerName = "No Such Reader";
        // Timeout 0 with one known and one unknown reader: the unknown name does not fail the
        // call, it only marks that entry.
        assertEquals(SUCCESS, pcsc.SCardGetStatusChange(context.value, 0, new SCardReaderState[] {known, unknown}));
        // The known reader's state differs from the currentState passed in, so it is reported with
        // CHANGED set and the card's ATR filled in.
        assertEquals(SCardReaderState.SCARD_STATE_PRESET | SCardReaderState.SCARD_STATE_CHANGED, known.eventState);
        assertArrayEquals(ATR, known.rgbAtr);
        assertEquals(SCardReaderState.SCARD_STATE_UNKNOWN | SCardReaderState.SCARD_STATE_CHANGED, unknown.eventState);
        // When currentState already matches the reader, the call returns the same state without
        // CHANGED.
        known.currentState = SCardReaderState.SCARD_STATE_PRESET;
        pcsc.SCardGetStatusChange(context.value, 0, new SCardReaderState[] {known});
        assertEquals("no change", SCardReaderState.SCARD_STATE_PRESET, known.eventState);

        // The same conversion from unsigned 32-bit codes to negative longs as in
        // sessionWithTheCard.
        long unknownReader = 0x80100009L - (1L << 32), sharingViolation = 0x8010000BL - (1L << 32);
        long unsupported = 0x80100022L - (1L << 32), invalidHandle = 0x80100003L - (1L << 32);
        assertEquals(unknownReader, pcsc.SCardConnect(context.value, "No Such Reader", PcscShareMode.SCARD_SHARE_SHARED, T0, card, protocol));
        // An exclusive connection holds the reader, so a second exclusive connect is refused with
        // a sharing violation; a fresh holder is used there so card keeps the first handle.
        assertEquals(SUCCESS, pcsc.SCardConnect(context.value, READER, PcscShareMode.SCARD_SHARE_EXCLUSIVE, T0, card, protocol));
        assertEquals(sharingViolation, pcsc.SCardConnect(context.value, READER, PcscShareMode.SCARD_SHARE_EXCLUSIVE, T0, new MutableLong(), protocol));
        // 9999 was never handed out as a card handle, so status on it is an invalid handle.
        assertEquals(invalidHandle, pcsc.SCardStatus(9999, new MutableByteArray(), new MutableLong(), protocol, new MutableByteArray()));

        MutableByteArray reply = new MutableByteArray();
        // The feature request succeeds with an empty reply, that is, with no features listed.
        assertEquals(SUCCESS, pcsc.SCardControl(card.value, 0x42000000 + 3400, new byte[0], reply)); // CM_IOCTL_GET_FEATURE_REQUEST
        assertEquals(0, reply.bytes.length);
        assertEquals(unsupported, pcsc.SCardControl(card.value, 0x42000001, new byte[0], reply));
        MutableByteArray attribute = new MutableByteArray();
        assertEquals(SUCCESS, pcsc.SCardGetAttrib(card.value, 0x00090303, attribute)); // SCARD_ATTR_ATR_STRING
        assertArrayEquals(ATR, attribute.bytes);
        assertEquals(SUCCESS, pcsc.SCardGetAttrib(card.value, 0x7FFF0003, attribute)); // SCARD_ATTR_DEVICE_FRIENDLY_NAME
        assertArrayEquals(READER.getBytes(), attribute.bytes);
        // An attribute the reader does not have is unsupported until SCardSetAttrib stores it;
        // afterwards SCardGetAttrib returns the stored bytes.
        assertEquals(unsupported, pcsc.SCardGetAttrib(card.value, 0x12345, attribute));
        assertEquals(SUCCESS, pcsc.SCardSetAttrib(card.value, 0x12345, new byte[] {5}));
        assertEquals(SUCCESS, pcsc.SCardGetAttrib(card.value, 0x12345, attribute));
        assertArrayEquals(new byte[] {5}, attribute.bytes);

        final List<String> events = new ArrayList<String>();
        PcscStatusCallback callback = new PcscStatusCallback() {
            public void onPcscServiceConnected() {
                events.add("connected");
            }

            public void onPcscServiceDisConnected(int reason) {
                events.add("disconnected");
            }
        };
        // Connect and disconnect are reported right away during bind and unbind; after the
        // callback is unregistered, the second bind adds nothing to the list.
        pcsc.registerCallback(callback);
        pcsc.bind();
        pcsc.unbind();
        pcsc.unRegisterCallback(callback);
        pcsc.bind();
        assertEquals(Arrays.asList("connected", "disconnected"), events);
    }
}
