package com.sec.enterprise.knox.smartcard.pcsc;

import android.os.Parcel;
import android.os.Parcelable;

public class SCardReaderState implements Parcelable
{
    // currentState and eventState
    // use the following SCARD_STATE_* flags, to describe the
    // reader and card states returned from SCardGetStatusChange

    public static final int SCARD_STATE_UNAWARE		    = 0x0000; // The application is unaware
    // of the current state, and would like
    // to know. The use of this value
    // results in an immediate return
    // state.  This value is implicit
    // for all readers.
    public static final int SCARD_STATE_IGNORE		    = 0x0001; // This reader should be ignored
    /**
     * The constants below are single-bit flags combined with OR in currentState and eventState.
     * For example, SCARD_STATE_EMPTY | SCARD_STATE_CHANGED = 0x0012.
     */
    public static final int SCARD_STATE_CHANGED		    = 0x0002; // There is difference between the state
    // believed by the application and the
    // state known by the Service Manager.
    // When this bit is set, the
    // application may assume a
    // significant state change has
    // occurred on this reader.
    public static final int SCARD_STATE_UNKNOWN		    = 0x0004; // The given reader name is not
    // recognized by the Service Manager.
    public static final int SCARD_STATE_UNAVAILABLE     = 0x0008; // The actual state of this reader is
    // not available. If this bit is set,
    // then all the following bits are clear.
    public static final int SCARD_STATE_EMPTY		    = 0x0010; // There is no card in the reader.
    // If this bit is set, all the following
    // bits are clear.
    public static final int SCARD_STATE_PRESET		    = 0x0020; // There is a card in the reader with
    // an ATR matching at least one of the
    // reader names in SCARD_READER_STATE.
    // If this bit is set, then SCARD_STATE_PRESENT
    // and SCARD_STATE_ATRMATCH bits are
    // also set, but not SCARD_STATE_MUTE.
    public static final int SCARD_STATE_ATRMATCH	    = 0x0040; // There is a card in the reader with
    // an ATR matching one of the target cards.
    // If this bit is set, SCARD_STATE_PRESENT is also set.
    // This bit is only returned on the SCardLocateCard()
    // service.
    public static final int SCARD_STATE_EXCLUSIVE	    = 0x0080; // The card in the reader is allocated
    // for exclusive use by another
    // application. If this bit is set,
    // SCARD_STATE_PRESENT and SCARD_STATE_INUSE are also set.
    // Not shared as by SCardConnect
    public static final int SCARD_STATE_INUSE		    = 0x0100; // The card in the reader is in use by
    // one or more other applications,
    // but may be connected to in shared
    // mode. If this bit is set,
    // SCARD_STATE_PRESENT is also set.
    public static final int SCARD_STATE_MUTE		    = 0x0200; // There is an unresponsive card in the reader.
    /**
     * This is the highest flag. All flags OR'd together give 0x07FF, so these values fit in the
     * low 11 bits of the long fields.
     */
    public static final int SCARD_STATE_UNPOWERED	    = 0x0400; // The card in the reader is not powered.
    public String      readerName;
    /**
     * This object is written with writeParcelable, so its class must be loadable by the loader
     * passed to readParcelable.
     */
    public Parcelable  userData;
    
    /**
     * The state fields are longs even though all defined flags fit in an int.
     */
    public long    currentState;
    public long    eventState;
    public byte[]  rgbAtr;
    

    public SCardReaderState( )
    {
    	// The defaults are non-null, so a fresh object parcels as an empty string and an empty
    	// array.
    	readerName   = "";
    	userData     = null;
    	
        currentState = 0;
        eventState   = 0;
        // rgbAtr starts as an empty array, not null. readFromParcel later replaces it with an array
        // of the parcelled length.
        rgbAtr       = new byte[0];
    }
    
    public SCardReaderState( Parcel in) 
    {
    	readFromParcel( in );
    }

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
        // The write order here (name, userData, currentState, eventState, rgbAtr) must match
        // readFromParcel.
        dest.writeString( readerName );
        // Always written so readFromParcel stays aligned; a null value is encoded as null
        dest.writeParcelable( userData, 0 );
        dest.writeLong( currentState );
        dest.writeLong( eventState );
        dest.writeByteArray( rgbAtr );
	}
	
    /**
     *     Helper function to read data members from the Parcel
     *
     */
    public void readFromParcel(Parcel in) 
    {
        readerName   = in.readString( );
        // A null class loader means readParcelable uses the default loader.
        userData     = in.readParcelable(null);
        currentState = in.readLong( );
        eventState   = in.readLong( );
        // A new array of the parcelled length, whatever rgbAtr held before.
        rgbAtr = in.createByteArray( );
    }
    
    public static final Parcelable.Creator<SCardReaderState> CREATOR  = new Parcelable.Creator<SCardReaderState>() {
            public SCardReaderState createFromParcel(Parcel in) {
                return new SCardReaderState( in );
            }
            public SCardReaderState[] newArray(int size) {
                return new SCardReaderState[size];
            }
    };
}
