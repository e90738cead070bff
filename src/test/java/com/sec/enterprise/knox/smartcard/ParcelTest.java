/*
 * Checks that the library's Parcelable types come back unchanged after being written to and read
 * back from an Android Parcel. Most cases go through roundTrip, which writes the value, rewinds,
 * rebuilds it with the type's CREATOR and asserts that the reader used exactly the bytes the
 * writer produced, so a field written but not read, or read but not written, fails the test. The
 * reader-state case also drives readFromParcel on existing objects, where an object already built
 * is overwritten from the parcel, and checks that two values written back to back read apart
 * cleanly.
 */
package com.sec.enterprise.knox.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionData;
import com.sec.enterprise.knox.smartcard.pcsc.MutableByteArray;
import com.sec.enterprise.knox.smartcard.pcsc.MutableLong;
import com.sec.enterprise.knox.smartcard.pcsc.SCardIORequest;
import com.sec.enterprise.knox.smartcard.pcsc.SCardReaderState;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SESSION_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SLOT_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_TOKEN_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_VERSION;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Parcel and Bundle classes, which exist only in the Android
 * framework.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Returns a new object built from the parcelled bytes, never the argument itself, so the
     * assertions compare a real copy with the original.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without the rewind
        // createFromParcel would start reading past what was written.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // Equal size and position means the reader consumed every written byte and no more, which
        // catches writer and reader getting out of step.
        assertEquals("all read back", parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return copy;
    }

    @Test
    public void connectionDataKeepsTypeAndBundle() {
        // The key is a Bluetooth parameter but the type is USB, so this shows the bundle is
        // carried as is whatever the connection type.
        Bundle bundle = new Bundle();
        bundle.putString(SmartCardConnectionData.CONNECTION_PARAM_BLUETOOTH_DEVICE_NAME, "reader-1");
        SmartCardConnectionData copy = roundTrip(
                new SmartCardConnectionData(SmartCardConnectionData.CONNECTION_TYPE_USB, bundle),
                SmartCardConnectionData.CREATOR);
        assertEquals(SmartCardConnectionData.CONNECTION_TYPE_USB, copy.getType());
        assertEquals("reader-1", copy.getBundle().getString(
                SmartCardConnectionData.CONNECTION_PARAM_BLUETOOTH_DEVICE_NAME));
    }

    @Test
    public void pcscHoldersAndReaderState() {
        // A negative value checks that the sign survives, not only the magnitude.
        assertEquals(-7L, roundTrip(new MutableLong(-7L), MutableLong.CREATOR).value);
        assertArrayEquals(new byte[] {1, 2}, roundTrip(new MutableByteArray(new byte[] {1, 2}),
                MutableByteArray.CREATOR).bytes);
        // A holder with no bytes comes back with null, not an empty array.
        assertNull(roundTrip(new MutableByteArray(), MutableByteArray.CREATOR).bytes);
        // The constructor argument is the protocol, while mPCILength is set separately, so both
        // paths into the object are checked.
        SCardIORequest io = new SCardIORequest(2);
        io.mPCILength = 8;
        SCardIORequest ioCopy = roundTrip(io, SCardIORequest.CREATOR);
        assertEquals(2, ioCopy.mProtocol);
        assertEquals(8, ioCopy.mPCILength);

        SCardReaderState state = new SCardReaderState();
        state.readerName = "Reader 0";
        state.currentState = SCardReaderState.SCARD_STATE_EMPTY;
        state.eventState = SCardReaderState.SCARD_STATE_PRESET | SCardReaderState.SCARD_STATE_CHANGED;
        state.rgbAtr = new byte[] {0x3B, 0x00};
        SCardReaderState copy = roundTrip(state, SCardReaderState.CREATOR);
        assertEquals("Reader 0", copy.readerName);
        // userData is never set, so it must still be null after the trip.
        assertNull(copy.userData);
        assertEquals(state.currentState, copy.currentState);
        assertEquals(state.eventState, copy.eventState);
        assertArrayEquals(state.rgbAtr, copy.rgbAtr);

        // Two objects go into one parcel back to back, so the reader-state read has to stop
        // exactly at its own end for the byte array that follows to read correctly.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        new MutableByteArray(new byte[] {1, 2, 3}).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SCardReaderState out = new SCardReaderState();
        out.readFromParcel(parcel);
        assertArrayEquals("an out state takes the parcelled ATR", state.rgbAtr, out.rgbAtr);
        // The holder starts with a 258-byte buffer, yet afterwards holds exactly the three
        // parcelled bytes: reading replaces the array rather than filling its first bytes.
        MutableByteArray received = new MutableByteArray(new byte[258]);
        received.readFromParcel(parcel);
        assertArrayEquals("a sized buffer takes the parcelled bytes", new byte[] {1, 2, 3}, received.bytes);
        parcel.recycle();
    }

    @Test
    public void ckTypesKeepTheirValues() {
        // One attribute for each kind of value (long, boolean, byte array, char array, BigInteger)
        // plus one built from a type only, with no value.
        CK_ATTRIBUTE[] attributes = {
                new CK_ATTRIBUTE(0L, 3L), new CK_ATTRIBUTE(1L, true), new CK_ATTRIBUTE(258L, new byte[] {9}),
                new CK_ATTRIBUTE(3L, "label".toCharArray()), new CK_ATTRIBUTE(288L, new BigInteger("200")),
                new CK_ATTRIBUTE(17L)};
        CK_ATTRIBUTE[] copies = new CK_ATTRIBUTE[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            copies[i] = roundTrip(attributes[i], CK_ATTRIBUTE.CREATOR);
            assertEquals(attributes[i].type, copies[i].type);
        }
        assertEquals(3L, copies[0].getLong());
        assertTrue(copies[1].getBoolean());
        assertArrayEquals(new byte[] {9}, copies[2].getByteArray());
        assertArrayEquals("label".toCharArray(), copies[3].getCharArray());
        // BigInteger 200 has its top bit set, so its own toByteArray gives two bytes, 0x00 then
        // 0xC8; the attribute keeps only the single unsigned byte 0xC8.
        assertArrayEquals("unsigned, no sign byte", new byte[] {(byte) 200}, copies[4].getByteArray());
        assertEquals(new BigInteger("200"), copies[4].getBigInteger());
        // An attribute built from a type alone has no value, and stays so after the trip.
        assertNull(copies[5].pValue);

        assertEquals(0x250L, roundTrip(new CK_MECHANISM(0x250L), CK_MECHANISM.CREATOR).mechanism);
        // A CK_VERSION is built from two raw bytes, 2 then 20, which print as "2.20"; this also
        // shows the order in which the version reads its bytes.
        Parcel parcel = Parcel.obtain();
        parcel.writeByte((byte) 2);
        parcel.writeByte((byte) 20);
        parcel.setDataPosition(0);
        CK_INFO info = new CK_INFO();
        info.cryptokiVersion = CK_VERSION.CREATOR.createFromParcel(parcel);
        // CK_INFO has to carry the nested version through its own write and read.
        assertEquals("2.20", roundTrip(info, CK_INFO.CREATOR).cryptokiVersion.toString());
        CK_SLOT_INFO slot = new CK_SLOT_INFO();
        slot.flags = 1;
        assertEquals(1, roundTrip(slot, CK_SLOT_INFO.CREATOR).flags);
        CK_TOKEN_INFO token = new CK_TOKEN_INFO();
        token.ulMaxSessionCount = 4;
        assertEquals(4, roundTrip(token, CK_TOKEN_INFO.CREATOR).ulMaxSessionCount);
        CK_MECHANISM_INFO mechanism = new CK_MECHANISM_INFO();
        mechanism.ulMinKeySize = 512;
        mechanism.ulMaxKeySize = 4096;
        mechanism.flags = 0x100;
        CK_MECHANISM_INFO mechanismCopy = roundTrip(mechanism, CK_MECHANISM_INFO.CREATOR);
        assertEquals(512, mechanismCopy.ulMinKeySize);
        assertEquals(4096, mechanismCopy.ulMaxKeySize);
        assertEquals(0x100, mechanismCopy.flags);
        // Distinct values for each field make a swapped field order in write or read show up as a
        // failed assertion.
        CK_SESSION_INFO session = new CK_SESSION_INFO();
        session.slotID = 1;
        session.state = 2;
        session.flags = 4;
        session.ulDeviceError = 5;
        CK_SESSION_INFO sessionCopy = roundTrip(session, CK_SESSION_INFO.CREATOR);
        assertEquals(1, sessionCopy.slotID);
        assertEquals(2, sessionCopy.state);
        assertEquals(4, sessionCopy.flags);
        assertEquals(5, sessionCopy.ulDeviceError);
    }
}
