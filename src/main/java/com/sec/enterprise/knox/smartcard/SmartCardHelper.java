package com.sec.enterprise.knox.smartcard;

import android.content.Context;

import com.sec.enterprise.jce.provider.pkcs11.SecPkcs11Provider;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnection;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionCallback;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionData;
import com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11;
import com.sec.smartcard.pinservice.SmartCardPinManager;

import java.io.IOException;
import java.security.Security;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
* This class provides method to interact with smart card service.
*/
public class SmartCardHelper {
	public static final int ERROR_NONE = 0 ;
	public static final int ERROR_UNKNOWN = -1 ;
	public static final int ERROR_INVALID_PARAMETER = -2;
	public static final int ERROR_SECURITY_VIOLATION = -3 ;
	public static final int ERROR_CANCELLED_BY_USER = -4 ;
	public static final int ERROR_NO_CONNECTION = -5 ;
	public static final int ERROR_DEVICE_NOT_CONFIGURED = -6 ;
	public static final int ERROR_SERVICE_NOT_PRESENT = -7 ;    
	public static final int ERROR_SERVICE_NOT_READY = -8;
	public static final int ERROR_CONNECTION_BUSY = -9;
	public static final int ERROR_INTERNAL = -10 ;
	
	/**
	 * One shared instance per process. The context is kept statically so later calls can reach it
	 * without a context argument.
	 */
	private static SmartCardHelper mSmartCardHelper = null;
	private static  Context mContext = null;
	private static  SmartCardAdapter mSmartCardAdapter = null;
	private  SmartCardConnection mSmartCardConnection  = null;
	private  Callback mCallback = null;
	private String mProviderName; 


	/**
	 * This is set only in onServiceBound. getPin, getPassCode and the JCE PIN callback use it, so
	 * the PIN service must be bound first.
	 */
	private static SmartCardPinManager mPinMgr;

	public static final int SMARTCARD_SERVICE_VERSION_CODE = 2 ;

	private SmartCardHelper()   {
		
	}
	
	/**
	 * Method to create and return instance of SmartCardHelper object .  
	 * @param context
	 * @return SmartCardHelper
	 */
	public static synchronized SmartCardHelper getInstance (Context context) {
		// Only the first call stores a context; later calls ignore their argument. The application
		// context is stored, so the singleton holds no Activity.
		if(mSmartCardHelper == null) {
			mContext = context.getApplicationContext();
			mSmartCardHelper = new SmartCardHelper();
		}
		return mSmartCardHelper;
	}

	/**
	 * This method initializes the connection to the smart card.
	 * It must be called for first time use.
* It first checks if SmartCardAdapter is null, then it calls getDefaultAdapter(Context context) from SmartCardAdapter.
* It calls getConnection() method from SmartCardAdapter to get SmardcardConnection handle.
* Once the smart card is connected, it obtains the PKCS11 interface from SmartCardAdapter.
	 */
	public void initialize(final Callback cb) {
		// This is stored before any failure path, because even an adapter failure is reported
		// through it. It must not be null.
		mCallback = cb;
		if (mSmartCardAdapter == null) {
			mSmartCardAdapter = SmartCardAdapter.getDefaultAdapter(mContext);
			if (mSmartCardAdapter == null) {
				mLastError = ERROR_INTERNAL; 
				mCallback.onStatusChanged(mLastError);
				return;
			}
		}
		// The connection callback is registered before the PIN service is bound. onServiceBound
		// may open the connection, and its events must already have a listener.
		mSmartCardConnection = mSmartCardAdapter.getConnection();
		SmartCardAdapter.PinServiceCallback pinServiceCallback = new SmartCardAdapter.PinServiceCallback() {
			
			public void onServiceUnbound() {
				mLastError = ERROR_INTERNAL; 
				mCallback.onStatusChanged(mLastError);
			}
			
			public void onServiceBound(SmartCardPinManager pinMgr) {
				mPinMgr = pinMgr;
				// A disconnected state opens over Bluetooth, a ready state completes at once, and
				// any other state reports ERROR_CONNECTION_BUSY.
				int state = mSmartCardConnection.getState(); 
				if (state == SmartCardConnection.STATE_DISCONNECTED) {
					// Using default config
					mLastError = mSmartCardConnection.open(new SmartCardConnectionData(SmartCardConnectionData.CONNECTION_TYPE_BLUETOOTH));
					// ERROR_NONE only means the open started. The outcome arrives later through
					// onSmartCardConnected or onSmartCardConnectionError.
					if(mLastError != ERROR_NONE) { // non blocking open call can return immediate failure
						mCallback.onStatusChanged(mLastError);
					}
				} else if (state == SmartCardConnection.STATE_CONNECTED_READY) {
					mCallback.onInitComplete();
				}else{
					// initializing or busy
					mLastError = ERROR_CONNECTION_BUSY; 
					mCallback.onStatusChanged(mLastError);
				}
			}
		};
		mSmartCardConnection.registerCallback(new SmartCardConnectionCallback() {
			
			public void onSmartCardDisconnected(String cardId, int reason) {
				mLastError = SmartCardHelper.ERROR_NO_CONNECTION;
				mCallback.onStatusChanged(SmartCardHelper.ERROR_NO_CONNECTION);
			}
			
			public void onSmartCardConnectionProgress(int progress) {
			}
			
			public void onSmartCardConnectionError(int error) {
				mLastError = error;
				mCallback.onStatusChanged(error);
			}
			
			public void onSmartCardConnected(String cardId) {
				mSmartCardAdapter.getPkcs11();
				mCallback.onInitComplete();
			}
		});
		// Bind to the Pin Service.
		mSmartCardAdapter.bindPinService(pinServiceCallback);
	}

	@Override
	public void finalize() {
		if(mSmartCardConnection != null) {
			mLastError = mSmartCardConnection.close();
		}
	}
	
	 private String initProvider() {
		 if (mSmartCardAdapter == null) {
			 return null;
		 }
		 // The provider is added once per process. If one named "SECPkcs11" is already installed,
		 // only its name is reused, and no new PIN callback is attached.
		 if (Security.getProvider("SECPkcs11") == null) {
			 Pkcs11 pkcs11 = mSmartCardAdapter.getPkcs11();
			 SecPkcs11Provider secProvider = new SecPkcs11Provider(pkcs11, null);
			 mProviderName = secProvider.getName();
	         // The PIN manager is captured here, so a provider registered before the PIN service
	         // binds gets null.
	         PinJceCallback jcePinCallback = new PinJceCallback();
	         jcePinCallback.setPinManager(mPinMgr);
	         secProvider.setCallbackHandler(jcePinCallback);
	         Security.addProvider(secProvider);
		 } else {
			 mProviderName = "SECPkcs11";
		 }
		 return mProviderName;
	}
	 
    /**
     * Method to register the smart card provider for JCE 
     */
    public String registerProvider() {
    	return initProvider();
    }
    
    /**
     * Method to un register the smart card provider for JCE 
     */
    public boolean unregisterProvider() {
    	// This removes the provider by the name stored in initProvider, so registerProvider must
    	// have run first.
    	Security.removeProvider(mProviderName);
    	return true;
    }

    /**
     * Method to return an ID for the smart card.
     * @return the ID for the smart card.
     */
	public String getSmartCardId() {
		if (mSmartCardAdapter==null) {
			return null;
		}
		return mSmartCardAdapter.getName();
	}

	/**
	 * This class answers JCE PIN requests by blocking on the PIN manager.
	 */
	private static class PinJceCallback implements CallbackHandler { 
		private SmartCardPinManager pinManager;
		
		public PinJceCallback() {	}
		
		public void setPinManager(SmartCardPinManager pm) {
			pinManager = pm;
		}
		
        /**
         * Implementation of CallbackHandler Interface
         * Blocking Method to asynchronously wait for PIN to be entered.
         */
        public void handle(javax.security.auth.callback.Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // Each PasswordCallback gets its own getPinSync call. Any other callback type throws,
            // and callbacks before it in the array stay filled.
            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof PasswordCallback) {
                    PasswordCallback pc = (PasswordCallback) callbacks[i];
                    char[] input = pinManager.getPinSync();
                    pc.setPassword(input);
                    
                } else {
                    throw new UnsupportedCallbackException
                        (callbacks[i], "Unrecognized Callback");
                }
            }
        }
    }

	
	/** 
	*  Method to request for PIN using UI 
	*/
	public void getPin(SmartCardPinManager.PinCallback callback) {
		mPinMgr.getPin(callback);
	}

	/**
	 * This holds the last status passed to onStatusChanged, or the result of close in finalize.
	 */
	private int mLastError;
	public static interface Callback { 
		void onInitComplete();
		void onStatusChanged(int newStatus); 
	};
	
	/**
	 * This is a static entry point that needs no helper instance. It returns null when getPinSync
	 * yields no PIN.
	 */
	public static String getPassCode() {
		System.out.println("SmartCardHelper: got call from native!!!!!!!!!");
        char [] tempPin = mPinMgr.getPinSync();
        if(tempPin != null){
            return new String(tempPin);
        }
		return null;
	}
}
