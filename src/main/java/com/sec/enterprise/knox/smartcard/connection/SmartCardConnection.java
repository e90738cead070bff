package com.sec.enterprise.knox.smartcard.connection;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;

import java.util.Map;

/**
 * SmartCardConnection
 * 
 * {@link SmartCardConnection} provides API to connect to smart card thru smart
 * card adapter.
 */
public class SmartCardConnection {

	private static String TAG = "SmartCardConnection";

	/**
	 * Operation Success
	 */
	public static final int ERROR_NONE = 0;

	/**
	 * Unknown error
	 */
	public static final int ERROR_UNKNOWN = -1;
	/**
	 * Invalid parameter
	 */
	public static final int ERROR_INVALID_PARAMETER = -2;
	/**
	 * SmartCard smartCardAdapter validation failed
	 */
	public static final int ERROR_SECURITY_VIOLATION = -3;
	/**
	 * Operation is Cancelled by user
	 */
	public static final int ERROR_CANCELLED_BY_USER = -4;
	/**
	 * Smart card is not connected
	 */
	public static final int ERROR_NO_CONNECTION = -5;
	/**
	 * Smart card Adapter is not configured with the device.
	 */
	public static final int ERROR_DEVICE_NOT_CONFIGURED = -6;
	/**
	 * Service is not present
	 */
	public static final int ERROR_SERVICE_NOT_PRESENT = -7;
	/**
	 * Service is not ready
	 */
	public static final int ERROR_SERVICE_NOT_READY = -8;
	/**
	 * Error connection is busy
	 */
	public static final int ERROR_CONNECTION_BUSY = -9;
	/**
	 * Internal Error
	 */
	public static final int ERROR_INTERNAL = -10;

	/**
	 * Smart card is in disconnected state.
	 */
	public static final int STATE_DISCONNECTED = 0;
	/**
	 * Smart card is is searching stage.
	 */
	public static final int STATE_SEARCHING = 1;
	/**
	 * Smart card is is securing stage.
	 */
	public static final int STATE_SECURING = 2;
	/**
	 * Smart card is in waiting for authorization stage.
	 */
	public static final int STATE_WAITING_FOR_AUTHORIZATION = 3;
	/**
	 * Smart card is in connected stage.
	 */
	public static final int STATE_CONNECTED_READY = 4;
	/**
	 * Smart card is in connected in-use stage.
	 */
	public static final int STATE_CONNECTED_IN_USE = 5;

	private final ISmartCardConnection mService;

	private final SmartCardAdapter mAdapter;

	/**
	 * @hide
	 */
	public SmartCardConnection(IBinder binder, SmartCardAdapter adapter) {
		// Stub.asInterface returns null for a null binder, which is why every method below checks
		// mService before calling it.
		mService = ISmartCardConnection.Stub.asInterface(binder);
		mAdapter = adapter;
	}

	/**
	 * Register call back for getting result of the async operations.
	 * 
	 * @param callback
	 *            An object of type {@link SmartCardConnectionCallback}
	 */

	public void registerCallback(SmartCardConnectionCallback callback) {
		// The callback must not be null, because its mICallback field is read here. A failed
		// remote call is only logged, so the caller gets no sign that registration did not happen.
		if (mService != null) {
			try {
				mService.registerCallback(callback.mICallback);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with SmartCardConnection service", e);
			}
		}
	}

	/**
	 * Unregister from callback
	 * 
	 * @param callback
	 *            An object of type {@link SmartCardConnectionCallback}
	 */

	public void unregisterCallback(SmartCardConnectionCallback callback) {
		if (mService != null) {
			try {
				// Pass the same callback object that was registered. The service knows it only by
				// its mICallback stub, and each callback instance has its own stub.
				mService.unregisterCallback(callback.mICallback);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with SmartCardConnection service", e);
			}
		}
	}

	/**
	 * Open connection to the card
	 * 
	 * @param connectionData
	 *            An object of type {@link SmartCardConnectionData}
	 * @return One of the value from ERROR_NONE or ERROR_* values as
	 *         defined in {@link SmartCardConnection}
	 */

	public int open(SmartCardConnectionData connectionData) {
		if (mService != null) {
			try {
				// The service's result is returned unchanged, normally ERROR_NONE or one of the
				// ERROR_* codes.
				return mService.open(connectionData);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with SmartCardConnection service", e);
			}
		}
		// A missing service and a failed remote call both end here as ERROR_UNKNOWN. Callers
		// cannot tell either case apart from an unknown error reported by the service itself.
		return ERROR_UNKNOWN;
	}

	/**
	 * Closes the connection which was opened to smart card.
	 */
	public int close() {
		if (mService != null) {
			try {
				return mService.close();
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with SmartCardConnection service", e);
			}
		}
		return ERROR_UNKNOWN;
	}

	/**
	 * Gets smart card connection state.
	 * 
	 * @return Returns one of the following values
	 *         {@link SmartCardConnection#STATE_CONNECTED_IN_USE}
	 *         {@link SmartCardConnection#STATE_CONNECTED_READY}
	 *         {@link SmartCardConnection#STATE_DISCONNECTED}
	 *         {@link SmartCardConnection#STATE_SEARCHING}
	 *         {@link SmartCardConnection#STATE_SECURING}
	 *         {@link SmartCardConnection#STATE_WAITING_FOR_AUTHORIZATION}
	 */

	public int getState() {
		if (mService != null) {
			try {
				return mService.getState();
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with SmartCardConnection service", e);
			}
		}
		// A missing service or a failed call reads as STATE_DISCONNECTED, the same value as a real
		// disconnected state.
		return STATE_DISCONNECTED;
	}

	/**
	 * Returns whether the device is associated with the Smart card.
	 * 
	 * @return true if the device is associated with the Smart card else return
	 *         false.
	 */
	public boolean isDeviceConnectedWithCard() {
		// ret is never changed, so any failure to reach the service reads as "not connected".
		boolean ret = false;
		if (mService != null) {
			try {
				return mService.isDeviceConnectedWithCard();
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with SmartCardConnection service", e);
			}
		}
		return ret;
	}

	/**
	 * Identifies the smart card manager which handles smart card framework
	 * operations.
	 * 
	 * @return SmartCardDependencyInfo, or null if the service is unavailable
	 */
	public Map<String, String> getSmartCardDependency() {
		if (mService != null) {
			try {
				return mService.getSmartCardDependency();
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with SmartCardConnection service", e);
			}
		}
		// null here means the service could not be reached, so callers must check for null before
		// using the map.
		return null;
	}
}
