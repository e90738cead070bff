package com.sec.enterprise.knox.smartcard.pcsc;

import android.os.Parcel;
import android.os.Parcelable;

public class MutableByteArray implements Parcelable
{
    /**
     * This is a public, mutable field that may be null. writeByteArray accepts null.
     */
    public byte[] bytes;

    public MutableByteArray( )
    {
        bytes = null;
    }
    
    public MutableByteArray( byte[] value )
    {
        bytes = value;
    }
    
    public MutableByteArray( Parcel in) 
    {
    	// The field is still null at this point, so readFromParcel always allocates a new array
    	// here.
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
        dest.writeByteArray( bytes );
	}
	
    /**
     *     Helper function to read data members from the Parcel
     *
     */
    public void readFromParcel(Parcel in) 
    {
        // A new array of the parcelled size, whatever bytes held before.
        bytes = in.createByteArray( );
    }
    
    public static final Parcelable.Creator<MutableByteArray> CREATOR = new Parcelable.Creator<MutableByteArray>() {
		public MutableByteArray createFromParcel(Parcel in) {
			return new MutableByteArray( in );
		}

		public MutableByteArray[] newArray(int size) {
			return new MutableByteArray[size];
		}
    };
}
