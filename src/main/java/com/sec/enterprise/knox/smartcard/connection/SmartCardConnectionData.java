package com.sec.enterprise.knox.smartcard.connection;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * SmartCardConnectionData
 * 
 * {@link SmartCardConnectionData} provides data for connection types
 */

public class SmartCardConnectionData implements Parcelable {
	/**
	 * Connection type bluetooth
	 */
	public static final int CONNECTION_TYPE_BLUETOOTH = 1;
	/**
	 * Connection type usb
	 */
	public static final int CONNECTION_TYPE_USB = 2;

	/**
	 * Key for the bluetooth device name used to connect the smart card in
	 * bluetooth mode.
	 */
	public static final String CONNECTION_PARAM_BLUETOOTH_DEVICE_NAME = "BLUETOOTH_DEVICE_NAME";

	/**
	 * The type is not validated, so any int is accepted and parcelled.
	 */
	private int type;
	private Bundle dataBundle;

	/**
	 * Initialize smart card connection data with connection type.
	 * 
	 * @param connectionType
	 *            An integer value either one from CONNECTION_TYPE_* one from
	 *            {@link SmartCardConnectionData}
	 */
	public SmartCardConnectionData(int connectionType) {
		this.type = connectionType;
		// The bundle is never null, so getBundle callers can use it directly.
		this.dataBundle = new Bundle();
	}

	/**
	 * Initialize smart card connection data with connection type and Bundle .
	 * 
	 * @param connectionType
	 *            An integer value either one from CONNECTION_TYPE _* one from
	 *            {@link SmartCardConnectionData}
	 * @param bundle
	 *            connection parameters; an empty bundle is used if null
	 * 
	 */
	public SmartCardConnectionData(int connectionType, Bundle bundle) {
		this.type = connectionType;
		if (bundle != null) {
			// The bundle is kept by reference, not copied, so later changes by the caller show up
			// in this object.
			dataBundle = bundle;
		} else {
			dataBundle = new Bundle();
		}
	}

	/**
	 * Get connection type.
	 * 
	 * @return integer value CONNECTION_TYPE_* as defined in
	 *         {@link SmartCardConnectionData}
	 */
	public int getType() {
		return type;
	}

	/**
	 * Get bundle data.
	 * 
	 * @return Bundle data.
	 */
	public Bundle getBundle() {
		return dataBundle;
	}

	public static final Parcelable.Creator<SmartCardConnectionData> CREATOR = new Creator<SmartCardConnectionData>() {
		@Override
		public SmartCardConnectionData createFromParcel(Parcel source) {
			int type = source.readInt();
			// Fields are read in the same order writeToParcel writes them: type, then bundle. A
			// null bundle becomes an empty one through the two-argument constructor.
			Bundle dataBundle = source.readBundle();
			return new SmartCardConnectionData(type, dataBundle);
		}

		@Override
		public SmartCardConnectionData[] newArray(int size) {
			return new SmartCardConnectionData[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This order must match createFromParcel.
		parcel.writeInt(type);
		parcel.writeBundle(dataBundle);
	}
}
