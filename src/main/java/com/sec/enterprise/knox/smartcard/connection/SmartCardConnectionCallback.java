package com.sec.enterprise.knox.smartcard.connection;

import android.os.RemoteException;

/**
 * SmartCardConnectionCallback
 * 
 * {@link SmartCardConnectionCallback} provides callback interface
 * for smart card framework to post responses for the requests which been
 * issued by {@link SmartCardConnection}
 */
public abstract class SmartCardConnectionCallback {

	/**
	 * This is one stub per callback instance, and it is package-private so SmartCardConnection can
	 * hand it to the service. It forwards each binder call to the abstract methods below. Calls
	 * from another process arrive on a binder thread, so implementations must not assume the main
	 * thread.
	 */
	ISmartCardConnectionCallback mICallback = new ISmartCardConnectionCallback.Stub() {

		/**
		 * Callback from Smart card framework to intimate when smart card is connected.
		 * 
		 * @param atr  identifier of the smart card
		 * @throws RemoteException
		 * @see SmartCardConnection#open(SmartCardConnectionData)
		 */

		@Override
		public void onSmartCardConnected(String atr) throws RemoteException {
			// The atr string is passed through as received, without checks.
			SmartCardConnectionCallback.this.onSmartCardConnected(atr);
		}

		/**
		 * Callback from Smart card framework to intimate about the progress status of the
		 * connection
		 *
		 * @param status  connection status
		 * @throws RemoteException
		 * @see SmartCardConnection#open(SmartCardConnectionData)
		 */

		@Override
		public void onSmartCardConnectionProgress(int status) throws RemoteException {
			// The status value is forwarded without mapping or range checks.
			SmartCardConnectionCallback.this.onSmartCardConnectionProgress(status);
		}

		/**
		 * Callback from Smart card framework to intimate about the error occurred while establishing 
		 * the connection
		 * 
		 * @param error  error code occurred while connection
		 * @throws RemoteException
		 * @see SmartCardConnection#open(SmartCardConnectionData)
		 */

		@Override
		public void onSmartCardConnectionError(int error) throws RemoteException {
			// The error code is forwarded as received.
			SmartCardConnectionCallback.this.onSmartCardConnectionError(error);
		}

		/**
		 * Callback from Smart card framework to intimate when smart card is disconnected.
		 * 
		 * @param atr  identifier of the smart card
		 * @param reason  reason code of the disconnection
		 * @throws RemoteException
		 * @see SmartCardConnection#open(SmartCardConnectionData)
		 */

		@Override
		public void onSmartCardDisconnected(String atr , int reason) throws RemoteException {
			// The arguments keep their order: atr first, then reason.
			SmartCardConnectionCallback.this.onSmartCardDisconnected(atr , reason);
		}
	};

	/**
	 * Callback from SmartCard framework when a smart card is connected.
	 *
	 * @param atr
	 *            An id number associated with the smart card.
	 * @see SmartCardConnection#open(SmartCardConnectionData)
	 */
	public abstract void onSmartCardConnected(String atr);

	/**
	 * Callback from SmartCard framework to intimate about progress(searching/securing/waiting for authorization) of the smart card.
	 *
	 * @param status
	 *            status value
	 * @see SmartCardConnection#open(SmartCardConnectionData)
	 */
	public abstract void onSmartCardConnectionProgress(int status);

	/**
	 * Callback from SmartCard framework when smart card is disconnected.
	 *
	 * @param atr
	 *            An id number associated with the smart card.
	 * @param reason 
	 *            error code returned by the card.
	 * @see SmartCardConnection#open(SmartCardConnectionData)
	 */
	public abstract void onSmartCardDisconnected(String atr,int reason );

	/**
	 * Callback from SmartCard framework when error occurred during smart card
	 * connection
	 * 
	 * @param error 
	 *            is reported as part of this callback.
	 * @see SmartCardConnection#open(SmartCardConnectionData)
	 */
	public abstract void onSmartCardConnectionError( int error);

}
