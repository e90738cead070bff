package com.sec.smartcard.pinservice;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * SmartCardPinManager
 * 
 * {@link SmartCardPinManager} obtains the smart card PIN from the user through the PIN service.
 */
public class SmartCardPinManager {

	private static String TAG = "SmartCardPinManager";

	private final ISmartCardPinService mService;

	/**
	 * Outcome of a PIN request.
	 */
	public static interface PinCallback {
		void onUserEnteredPin(char[] pin);

		void onUserCancelled();
	}

	/**
	 * @hide
	 */
	public SmartCardPinManager(IBinder service) {
		// A null binder leaves mService null, and every request then returns false without asking
		// the user.
		mService = ISmartCardPinService.Stub.asInterface(service);
	}

	/**
	 * Asks the user for the PIN without blocking; the outcome goes to the callback.
	 */
	public void getPin(final PinCallback callback) {
		request(new ISmartCardGetPinCallback.Stub() {
			@Override
			public void onUserEnteredPin(char[] pin) {
				callback.onUserEnteredPin(pin);
			}

			@Override
			public void onUserCancelled() {
				callback.onUserCancelled();
			}
		});
	}

	/**
	 * Blocks until the user has entered the PIN.
	 * 
	 * @return the PIN, or null when the entry was cancelled or the service could not be reached
	 */
	public char[] getPinSync() {
		// A one-slot array lets the callback hand the PIN back, since it can only capture final
		// locals.
		final char[][] pin = new char[1][];
		final CountDownLatch answered = new CountDownLatch(1);
		// Either outcome counts the latch down once, so a cancel releases the wait just like an
		// entered PIN.
		boolean asked = request(new ISmartCardGetPinCallback.Stub() {
			@Override
			public void onUserEnteredPin(char[] entered) {
				pin[0] = entered;
				answered.countDown();
			}

			@Override
			public void onUserCancelled() {
				answered.countDown();
			}
		});
		try {
			// Waits only when the request went out; otherwise no callback would ever release the
			// latch. There is no timeout.
			if (asked) {
				answered.await();
			}
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller; pin[0] may still be null here.
			Thread.currentThread().interrupt();
		}
		return pin[0];
	}

	/**
	 * True only when the service was reached; false when there is no service or the call failed.
	 */
	private boolean request(ISmartCardGetPinCallback callback) {
		if (mService != null) {
			try {
				mService.getPin(callback);
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with PIN service", e);
			}
		}
		return false;
	}
}
