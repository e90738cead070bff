/*
 * A mutable holder for one long, passed to Pcsc calls such as SCardEstablishContext and
 * SCardConnect. It is parcelled as a single long, so writeToParcel, readFromParcel and CREATOR
 * must stay in step.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

import android.os.Parcel;
import android.os.Parcelable;

public class MutableLong implements Parcelable
{
    public long value;

    public MutableLong( )
    {
        value = 0l;
    }
    
    public MutableLong( long v )
    {
        value = v;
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
        dest.writeLong( value );	
	}
	
    /**
     *     Helper function to read data members from the Parcel
     *
     */
    public void readFromParcel(Parcel in) 
    {
        value = in.readLong( );
    }
    
    public static final Parcelable.Creator<MutableLong> CREATOR  = new Parcelable.Creator<MutableLong>() {
            public MutableLong createFromParcel(Parcel in) {
                // Reads the long straight into a new instance instead of going through
                // readFromParcel, so both must change together if a field is added.
                return new MutableLong( in.readLong() );
            }
            public MutableLong[] newArray(int size) {
                return new MutableLong[size];
            }
    };
}
