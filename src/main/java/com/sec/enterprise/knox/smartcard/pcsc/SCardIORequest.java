/*
 * A protocol number and PCI length, passed as the ioSendPci and ioRecvPci arguments of
 * Pcsc.SCardTransmit. It is parcelled as two longs, protocol first. readFromParcel reads them back
 * in that order, so the Parcel constructor and CREATOR yield the values that were written.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

import android.os.Parcel;
import android.os.Parcelable;

public class SCardIORequest implements Parcelable
{
    public long mProtocol;
    public long mPCILength;

    public SCardIORequest( )
    {
        mProtocol  = 0;
        mPCILength = 0;
    }

    /**
     * Only the protocol is chosen here; mPCILength stays 0.
     */
    public SCardIORequest( final long protocol )
    {
        mProtocol  = protocol;
        mPCILength = 0;
    }
    
    public SCardIORequest( Parcel in) 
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
        // The write order must match readFromParcel; swapping it would exchange protocol and
        // length on the reading side.
        dest.writeLong( mProtocol  );
        dest.writeLong( mPCILength );		
	}
	
    /**
     *     Helper function to read data members from the Parcel
     *
     */
    public void readFromParcel(Parcel in) 
    {
        mProtocol  = in.readLong( );
        mPCILength = in.readLong( );            	
    }
    
    public static final Parcelable.Creator<SCardIORequest> CREATOR  = new Parcelable.Creator<SCardIORequest>() {
            public SCardIORequest createFromParcel(Parcel in) {
                return new SCardIORequest( in );
            }
            public SCardIORequest[] newArray(int size) {
                return new SCardIORequest[size];
            }
    };
}
