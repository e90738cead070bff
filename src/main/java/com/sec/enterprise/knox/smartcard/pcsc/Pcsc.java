package com.sec.enterprise.knox.smartcard.pcsc;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;

/**
 * Pcsc
 * 
 * {@link Pcsc} provides pcsc interfaces implementation.
 */
public class Pcsc {

	private static String TAG = "Pcsc";

	/**
	 * Result returned when the service cannot be reached (0x80100014).
	 */
	private static final long SCARD_F_UNKNOWN_ERROR = -2146435052L;

	/**
	 * Pcsc Service Stub Interface.
	 */
	private final IPcsc mService;
	private final SmartCardAdapter mAdapter;

	/**
	 * @hide
	 */
	public Pcsc(IBinder service, SmartCardAdapter adapter) {
		// asInterface returns null for a null binder, and every method below then skips the call.
		mService = IPcsc.Stub.asInterface(service);
		mAdapter = adapter;
	}

	/**
	 * Method to registerCallback from Pcsc
	 * 
	 * @param callback
	 *            An object of type {@link PcscStatusCallback}
	 */
	public void registerCallback(PcscStatusCallback callback) {
		// The callback must not be null, because its mCallback field is read. Remote failures are
		// only logged.
		if (mService != null) {
			try {
				mService.registerCallback(callback.mCallback);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
	}

	/**
	 * Method to unRegisterCallback from Pcsc
	 * 
	 * @param callback
	 *            An object of type {@link PcscStatusCallback}
	 */
	public void unRegisterCallback(PcscStatusCallback callback) {
		if (mService != null) {
			try {
				// Pass the same callback instance that was registered, since the service knows it
				// by its mCallback stub.
				mService.unregisterCallback(callback.mCallback);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
	}

	/**
	 * Method to Bind to Pcsc Service Implementation
	 */
	public void bind() {
		// A failure to bind is only logged, and the caller is not told.
		if (mService != null) {
			try {
				mService.bind();
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
	}

	/**
	 * Method to Unbind from Pcsc Service Implementation
	 */
	public void unbind() {
		if (mService != null) {
			try {
				mService.unbind();
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
	}

	/**
	 * Method to establish communication.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardEstablishContext(long dwScope, MutableLong phContext) {
		if (mService != null) {
			try {
				// The service's PC/SC result code is returned unchanged.
				return mService.SCardEstablishContext(dwScope, phContext);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		// SCARD_F_UNKNOWN_ERROR is 0x80100014 sign-extended to a long: 0x80100014 - 2^32 =
		// -2146435052. Every method in this class returns it both when mService is null and when
		// the remote call throws. Compare results against the negative value, not the unsigned
		// 2148532244.
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to release communication.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardReleaseContext(long context) {
		// The context is passed by value. A local failure still returns SCARD_F_UNKNOWN_ERROR,
		// whether or not the service released anything.
		if (mService != null) {
			try {
				return mService.SCardReleaseContext(context);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to check valid context.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardIsValidContext(final long context) {
		if (mService != null) {
			try {
				return mService.SCardIsValidContext(context);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to create a connection with the card.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardConnect(long context, String readerName, long dwShareMode,
			long dwPreferredProtocols, MutableLong hCard,
			MutableLong dwActiveProtocol) {
		if (mService != null) {
			try {
				// The argument order must match the IPcsc method exactly, because each parameter
				// is a plain long except the holders.
				return mService.SCardConnect(context, readerName, dwShareMode,
						dwPreferredProtocols, hCard, dwActiveProtocol);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to re-connect to the card.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardReconnect(long cardHandle, long shareMode,
			long preferredProtocols, long initialization,
			MutableLong protocol) {
		if (mService != null) {
			try {
				// protocol is a MutableLong holder, passed like the other holder arguments.
				return mService.SCardReconnect(cardHandle, shareMode,
						preferredProtocols, initialization, protocol);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to disconnect Communication.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardDisconnect(long cardHandle, long dwDisposition) {
		if (mService != null) {
			try {
				return mService.SCardDisconnect(cardHandle, dwDisposition);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to Begin Transaction.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardBeginTransaction(long cardHandle) {
		if (mService != null) {
			try {
				return mService.SCardBeginTransaction(cardHandle);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to End Transaction.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardEndTransaction(long cardHandle, long dwDisposition) {
		if (mService != null) {
			try {
				return mService.SCardEndTransaction(cardHandle, dwDisposition);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to get status.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardStatus(long cardHandle, MutableByteArray mszReaderName,
			MutableLong dwState, MutableLong dwActiveProtocol,
			MutableByteArray mbAtr) {
		if (mService != null) {
			try {
				// The reader name and ATR holders are MutableByteArray objects. Their parcel form
				// is a single byte array.
				return mService.SCardStatus(cardHandle, mszReaderName, dwState,
						dwActiveProtocol, mbAtr);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to get statusChange.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardGetStatusChange(long context, long timeout,
			SCardReaderState[] readerStates) {
		if (mService != null) {
			try {
				// readerStates is an array of SCardReaderState. Each element is parcelled in the
				// field order its writeToParcel defines.
				return mService.SCardGetStatusChange(context, timeout,
						readerStates);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to Send Control command.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardControl(long cardHandle, long dwControlCode,
			byte[] sendBuffer, MutableByteArray recvBuffer) {
		if (mService != null) {
			try {
				// sendBuffer is a plain byte array, while the reply goes through the recvBuffer
				// holder.
				return mService.SCardControl(cardHandle, dwControlCode,
						sendBuffer, recvBuffer);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to transmit command.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardTransmit(long cardHandle, SCardIORequest ioSendPci,
			byte[] sendBuffer, SCardIORequest ioRecvPci,
			MutableByteArray recvBuffer) {
		if (mService != null) {
			try {
				// Both SCardIORequest objects are parcelled as two longs: protocol, then PCI
				// length.
				return mService.SCardTransmit(cardHandle, ioSendPci,
						sendBuffer, ioRecvPci, recvBuffer);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to ListReaderGroups.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardListReaderGroups(long context, MutableByteArray reserved) {
		if (mService != null) {
			try {
				// A remote failure here returns SCARD_F_UNKNOWN_ERROR, like every other call.
				return mService.SCardListReaderGroups(context, reserved);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to ListsReaders.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardListReaders(long context, byte[] reserved,
			MutableByteArray readers) {
		if (mService != null) {
			try {
				return mService.SCardListReaders(context, reserved, readers);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to cancel command.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardCancel(long context) {
		if (mService != null) {
			try {
				return mService.SCardCancel(context);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to getAttribute.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardGetAttrib(long cardHandle, long dwAttrId,
			MutableByteArray pbAttr) {
		if (mService != null) {
			try {
				return mService.SCardGetAttrib(cardHandle, dwAttrId, pbAttr);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

	/**
	 * Method to setAttribute.
	 * 
	 * @return long PC/SC result code
	 */
	public long SCardSetAttrib(long cardHandle, long dwAttrId, byte[] pbAttr) {
		if (mService != null) {
			try {
				return mService.SCardSetAttrib(cardHandle, dwAttrId, pbAttr);
			} catch (RemoteException e) {
				Log.w(TAG, "Failed talking with Pcsc service", e);
			}
		}
		return SCARD_F_UNKNOWN_ERROR;
	}

}
