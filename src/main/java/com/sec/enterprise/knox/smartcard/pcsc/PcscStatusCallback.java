package com.sec.enterprise.knox.smartcard.pcsc;

/**
 * Pcsc Status Callback
 * 
 * {@link PcscStatusCallback} provides callback interface to be notified about
 * the MDM PCSC Service connection status
 */
public abstract class PcscStatusCallback {

	/**
	 * This is one stub per callback instance, used by Pcsc.registerCallback and
	 * unRegisterCallback. Unregistering needs the same instance. Calls arriving from another
	 * process run on a binder thread.
	 */
	IPcscStatusCallback mCallback = new IPcscStatusCallback.Stub() {
		@Override
		public void onPcscServiceConnected() {
			PcscStatusCallback.this.onPcscServiceConnected();
		}

		@Override
		public void onPcscServiceDisConnected(int reason) {
			PcscStatusCallback.this.onPcscServiceDisConnected(reason);
		}
	};

	/**
	 * Callback which gets called when the service is connected
	 */
	public abstract void onPcscServiceConnected();

	/**
	 * Callback which gets called when the service is disconnected
	 */
	public abstract void onPcscServiceDisConnected(int reason);

}
