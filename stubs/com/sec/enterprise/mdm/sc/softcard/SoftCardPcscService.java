/*
 * Stand-in for the smart-card provider app's PC/SC service (BIND_PCSC): one reader with the card
 * in it, the same card as the PKCS#11 stand-in where they meet (its ATR). The card answers
 * ISO 7816-4 SELECT and GET CHALLENGE. Results are PC/SC codes, 0x8010xxxx sign-extended.
 */
package com.sec.enterprise.mdm.sc.softcard;

import android.content.Context;
import android.os.RemoteException;

import com.sec.enterprise.knox.smartcard.pcsc.IPcsc;
import com.sec.enterprise.knox.smartcard.pcsc.IPcscStatusCallback;
import com.sec.enterprise.knox.smartcard.pcsc.MutableByteArray;
import com.sec.enterprise.knox.smartcard.pcsc.MutableLong;
import com.sec.enterprise.knox.smartcard.pcsc.PcscSCardState;
import com.sec.enterprise.knox.smartcard.pcsc.PcscShareMode;
import com.sec.enterprise.knox.smartcard.pcsc.SCardIORequest;
import com.sec.enterprise.knox.smartcard.pcsc.SCardReaderState;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls answer at once from state kept in memory. Several arguments that steer a real reader are
 * accepted but change nothing here: the dwScope of SCardEstablishContext, the initialization of
 * SCardReconnect, and the dispositions of SCardDisconnect and SCardEndTransaction. In PC/SC these
 * choose the context's scope or reset, unpower or eject the card.
 */
public class SoftCardPcscService extends IPcsc.Stub {

    public static final String READER = "Soft Card Reader 0";

    private static final long SCARD_S_SUCCESS = 0;
    private static final long SCARD_E_INVALID_HANDLE = (int) 0x80100003;
    private static final long SCARD_E_UNKNOWN_READER = (int) 0x80100009;
    private static final long SCARD_E_SHARING_VIOLATION = (int) 0x8010000B;
    private static final long SCARD_E_PROTO_MISMATCH = (int) 0x8010000F;
    private static final long SCARD_E_NOT_TRANSACTED = (int) 0x80100016;
    private static final long SCARD_E_UNSUPPORTED_FEATURE = (int) 0x80100022;

    private static final long SCARD_PROTOCOL_T0 = 1;
    private static final long SCARD_PROTOCOL_T1 = 2;
    /** PC/SC part 10 CM_IOCTL_GET_FEATURE_REQUEST, SCARD_CTL_CODE(3400). */
    private static final long CM_IOCTL_GET_FEATURE_REQUEST = 0x42000000 + 3400;
    private static final long SCARD_ATTR_ATR_STRING = 0x00090303;
    private static final long SCARD_ATTR_DEVICE_FRIENDLY_NAME = 0x7FFF0003;

    /** A connection to the card. */
    private static final class Card {
        long shareMode;
        long protocol;
        boolean inTransaction;
    }

    private final List<IPcscStatusCallback> callbacks = new CopyOnWriteArrayList<IPcscStatusCallback>();
    private final Set<Long> contexts = new HashSet<Long>();
    private final Map<Long, Card> cards = new HashMap<Long, Card>();
    private final Map<Long, byte[]> attributes = new HashMap<Long, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private long lastHandle;

    public SoftCardPcscService(Context context) {
        attributes.put(SCARD_ATTR_ATR_STRING, SoftCardConnectionService.ATR.clone());
        attributes.put(SCARD_ATTR_DEVICE_FRIENDLY_NAME, READER.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void registerCallback(IPcscStatusCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IPcscStatusCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void bind() throws RemoteException {
        for (IPcscStatusCallback callback : callbacks) {
            callback.onPcscServiceConnected();
        }
    }

    @Override
    public void unbind() throws RemoteException {
        for (IPcscStatusCallback callback : callbacks) {
            callback.onPcscServiceDisConnected(0);
        }
    }

    /** Names as a PC/SC multi-string: each NUL-ended, one more NUL at the end. */
    private static byte[] multiString(String... names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : names) {
            byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes, 0, bytes.length);
            out.write(0);
        }
        out.write(0);
        return out.toByteArray();
    }

    @Override
    public synchronized long SCardEstablishContext(long dwScope, MutableLong phContext) {
        phContext.value = ++lastHandle;
        contexts.add(phContext.value);
        return SCARD_S_SUCCESS;
    }

    @Override
    public synchronized long SCardReleaseContext(long context) {
        return contexts.remove(context) ? SCARD_S_SUCCESS : SCARD_E_INVALID_HANDLE;
    }

    @Override
    public synchronized long SCardIsValidContext(long context) {
        return contexts.contains(context) ? SCARD_S_SUCCESS : SCARD_E_INVALID_HANDLE;
    }

    @Override
    public synchronized long SCardCancel(long context) {
        // No call here ever blocks, so cancelling only checks the context. In PC/SC it makes a
        // pending SCardGetStatusChange on that context return SCARD_E_CANCELLED.
        return SCardIsValidContext(context);
    }

    @Override
    public synchronized long SCardListReaders(long context, byte[] reserved, MutableByteArray readers) {
        if (!contexts.contains(context)) {
            return SCARD_E_INVALID_HANDLE;
        }
        readers.bytes = multiString(READER);
        return SCARD_S_SUCCESS;
    }

    @Override
    public synchronized long SCardListReaderGroups(long context, MutableByteArray groups) {
        if (!contexts.contains(context)) {
            return SCARD_E_INVALID_HANDLE;
        }
        groups.bytes = multiString("SCard$DefaultReaders");
        return SCARD_S_SUCCESS;
    }

    /** Shares the card as asked, with T=0 or else T=1 from the preferred protocols. */
    private long share(Card card, long shareMode, long preferredProtocols, MutableLong protocol) {
        for (Card other : cards.values()) {
            if (other != card && (shareMode == PcscShareMode.SCARD_SHARE_EXCLUSIVE
                    || other.shareMode == PcscShareMode.SCARD_SHARE_EXCLUSIVE)) {
                return SCARD_E_SHARING_VIOLATION;
            }
        }
        long active = (preferredProtocols & SCARD_PROTOCOL_T0) != 0 ? SCARD_PROTOCOL_T0
                : (preferredProtocols & SCARD_PROTOCOL_T1) != 0 ? SCARD_PROTOCOL_T1 : 0;
        if (active == 0) {
            return SCARD_E_PROTO_MISMATCH;
        }
        card.shareMode = shareMode;
        card.protocol = active;
        protocol.value = active;
        return SCARD_S_SUCCESS;
    }

    @Override
    public synchronized long SCardConnect(long context, String readerName, long dwShareMode, long dwPreferredProtocols,
            MutableLong hCard, MutableLong dwActiveProtocol) {
        if (!contexts.contains(context)) {
            return SCARD_E_INVALID_HANDLE;
        }
        if (!READER.equals(readerName)) {
            return SCARD_E_UNKNOWN_READER;
        }
        Card card = new Card();
        long result = share(card, dwShareMode, dwPreferredProtocols, dwActiveProtocol);
        if (result == SCARD_S_SUCCESS) {
            hCard.value = ++lastHandle;
            cards.put(hCard.value, card);
        }
        return result;
    }

    @Override
    public synchronized long SCardReconnect(long cardHandle, long shareMode, long preferredProtocols, long initialization,
            MutableLong protocol) {
        Card card = cards.get(cardHandle);
        return card == null ? SCARD_E_INVALID_HANDLE : share(card, shareMode, preferredProtocols, protocol);
    }

    @Override
    public synchronized long SCardDisconnect(long cardHandle, long dwDisposition) {
        return cards.remove(cardHandle) != null ? SCARD_S_SUCCESS : SCARD_E_INVALID_HANDLE;
    }

    @Override
    public synchronized long SCardBeginTransaction(long cardHandle) {
        Card card = cards.get(cardHandle);
        if (card == null) {
            return SCARD_E_INVALID_HANDLE;
        }
        // Only a flag is set, so another handle can begin its own transaction or transmit
        // meanwhile. PC/SC's SCardBeginTransaction keeps other handles off the card until the
        // transaction ends.
        card.inTransaction = true;
        return SCARD_S_SUCCESS;
    }

    @Override
    public synchronized long SCardEndTransaction(long cardHandle, long dwDisposition) {
        Card card = cards.get(cardHandle);
        if (card == null) {
            return SCARD_E_INVALID_HANDLE;
        }
        if (!card.inTransaction) {
            return SCARD_E_NOT_TRANSACTED;
        }
        card.inTransaction = false;
        return SCARD_S_SUCCESS;
    }

    @Override
    public synchronized long SCardStatus(long cardHandle, MutableByteArray mszReaderName, MutableLong dwState,
            MutableLong dwActiveProtocol, MutableByteArray mbAtr) {
        Card card = cards.get(cardHandle);
        if (card == null) {
            return SCARD_E_INVALID_HANDLE;
        }
        mszReaderName.bytes = multiString(READER);
        dwState.value = PcscSCardState.SCARD_PRESENT | PcscSCardState.SCARD_POWERED | PcscSCardState.SCARD_SPECIFICMODE;
        dwActiveProtocol.value = card.protocol;
        mbAtr.bytes = SoftCardConnectionService.ATR.clone();
        return SCARD_S_SUCCESS;
    }

    /** The reader has its card (SCARD_STATE_PRESET, PC/SC's present bit); any other name is unknown. */
    @Override
    public synchronized long SCardGetStatusChange(long context, long timeout, SCardReaderState[] readerStates) {
        // This returns at once and ignores timeout, even when every reader is already in the
        // currentState the caller gave. PC/SC's SCardGetStatusChange instead waits until some
        // reader's state differs or the timeout passes.
        if (!contexts.contains(context)) {
            return SCARD_E_INVALID_HANDLE;
        }
        for (SCardReaderState state : readerStates) {
            if (READER.equals(state.readerName)) {
                state.eventState = SCardReaderState.SCARD_STATE_PRESET;
                if (state.currentState != state.eventState) {
                    state.eventState |= SCardReaderState.SCARD_STATE_CHANGED;
                }
                state.rgbAtr = SoftCardConnectionService.ATR.clone();
            } else {
                state.eventState = SCardReaderState.SCARD_STATE_UNKNOWN | SCardReaderState.SCARD_STATE_CHANGED;
            }
        }
        return SCARD_S_SUCCESS;
    }

    @Override
    public synchronized long SCardControl(long cardHandle, long dwControlCode, byte[] sendBuffer, MutableByteArray recvBuffer) {
        if (!cards.containsKey(cardHandle)) {
            return SCARD_E_INVALID_HANDLE;
        }
        if (dwControlCode != CM_IOCTL_GET_FEATURE_REQUEST) {
            return SCARD_E_UNSUPPORTED_FEATURE;
        }
        // the reader has none of part 10's features
        recvBuffer.bytes = new byte[0];
        return SCARD_S_SUCCESS;
    }

    /** SELECT gives 90 00, GET CHALLENGE Le random bytes and 90 00, any other instruction 6D 00. */
    @Override
    public synchronized long SCardTransmit(long cardHandle, SCardIORequest ioSendPci, byte[] sendBuffer,
            SCardIORequest ioRecvPci, MutableByteArray recvBuffer) {
        Card card = cards.get(cardHandle);
        if (card == null) {
            return SCARD_E_INVALID_HANDLE;
        }
        byte[] response;
        if (sendBuffer[1] == (byte) 0xA4) {
            response = new byte[] {(byte) 0x90, 0x00};
        } else if (sendBuffer[1] == (byte) 0x84) {
            int le = sendBuffer.length > 4 ? sendBuffer[4] & 0xFF : 0;
            response = new byte[(le == 0 ? 256 : le) + 2];
            random.nextBytes(response);
            response[response.length - 2] = (byte) 0x90;
            response[response.length - 1] = 0x00;
        } else {
            response = new byte[] {0x6D, 0x00};
        }
        ioRecvPci.mProtocol = card.protocol;
        recvBuffer.bytes = response;
        return SCARD_S_SUCCESS;
    }

    @Override
    public synchronized long SCardGetAttrib(long cardHandle, long dwAttrId, MutableByteArray pbAttr) {
        if (!cards.containsKey(cardHandle)) {
            return SCARD_E_INVALID_HANDLE;
        }
        byte[] value = attributes.get(dwAttrId);
        if (value == null) {
            return SCARD_E_UNSUPPORTED_FEATURE;
        }
        pbAttr.bytes = value.clone();
        return SCARD_S_SUCCESS;
    }

    @Override
    public synchronized long SCardSetAttrib(long cardHandle, long dwAttrId, byte[] pbAttr) {
        if (!cards.containsKey(cardHandle)) {
            return SCARD_E_INVALID_HANDLE;
        }
        attributes.put(dwAttrId, pbAttr.clone());
        return SCARD_S_SUCCESS;
    }
}
