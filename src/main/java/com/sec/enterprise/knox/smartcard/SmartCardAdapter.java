/*
 * Finds smart card provider packages whose names start with a fixed prefix, where the rest of the
 * package name is the adapter name, and exposes one cached adapter per name through static factory
 * methods. Building an adapter first checks which of three service actions (connection, PC/SC,
 * PKCS#11) the provider package resolves. With REMOTE false, it then loads the provider APK
 * through a DexClassLoader and constructs, for each supported action, the provider class that
 * directly extends the matching Stub, using that object as the binder. The getters wrap those
 * binders lazily, and the PIN service is bound separately, with its manager delivered through
 * PinServiceCallback. The static Context is set by every factory call, and the constructor relies
 * on it being set first.
 */
package com.sec.enterprise.knox.smartcard;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.sec.enterprise.knox.smartcard.connection.ISmartCardConnection;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnection;
import com.sec.enterprise.knox.smartcard.pcsc.IPcsc;
import com.sec.enterprise.knox.smartcard.pcsc.Pcsc;
import com.sec.enterprise.knox.smartcard.pkcs11.IPkcs11;
import com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11;
import com.sec.smartcard.pinservice.SmartCardPinManager;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* SmartCards, also called chip cards or Integrated Circuit (IC) cards, are used for authentication and ID purposes. Typical applications are the SIM cards deployed in mobile phones.
* In addition to non-volatile memory, SmartCards include electronic components to process the data (microprocessor, co-processor and electronics). They come in different form-factors as the most common one is with the shape of a credit card.
* SmartCardAdapter provides access to the smart card and and associated services : SmartCardConnection,SmartCardPcsc, SmartCardPkcs11 and SmartCardPinManager.
* SmartCardConnection : provides functionality of connecting and disconnecting a smart card.
* SmartCardPcsc : provides access to smart card based on the Personal Computer/Smart Card (PC/SC) Specifications
* SmartCardPkcs11 : provides access to smart card based on the Public Key Cryptography Standard (PKCS) #11
* SmartCardPinManager : provides methods to obtain PIN from user
* It also provides adapter management methods.
*/
public class SmartCardAdapter {
	/**
	 * When false, the constructor loads provider classes into this process instead of binding to
	 * the provider's services.
	 */
	private static final boolean REMOTE = false; // Test flag to control Local vs. Remote Packages

	/**
	 * For example, a package named this prefix followed by "abc" is offered as adapter "abc".
	 */
	private static final String SAMSUNG_SC_PKG_PREFIX = "com.sec.enterprise.mdm.sc.";

	/**
	 * @hide
	 **/
	public static final String START_SERVICE = "com.sec.enterprise.mdm.sc.action.START_SMART_CARD_SERVICE";
	/**
	 * @hide
	 **/
	public static final String BIND_PIN_SERVICE = "com.sec.smartcard.pinservice.action.BIND_SMART_CARD_PIN_SERVICE";

	private static final String BIND_CONNECTION = "com.sec.enterprise.mdm.sc.action.BIND_CONNECTION";
	private static final String BIND_PCSC = "com.sec.enterprise.mdm.sc.action.BIND_PCSC";
	private static final String BIND_PKCS11 = "com.sec.enterprise.mdm.sc.action.BIND_PKCS11";

	private static final String TAG = "SmartCardAdapter";
	private String mName;
	/**
	 * Static, so it is shared by all adapters and replaced with the application context on every
	 * factory call.
	 */
	private static Context mContext;
	/**
	 * Static, so it is replaced each time loadClasses runs and refers to the package of the
	 * adapter constructed last; constructObjectForInterface reads it right after loadClasses sets
	 * it.
	 */
	private static DexClassLoader mDexClassLoader;
	/**
	 * These three indexes must match the order of INTERFACE_INTENT_ACTIONS and
	 * INTERFACE_CLASS_IMPL, which together fill mSmartCardInterfaces.
	 */
	private static final int CONNECTION_INDEX = 0; 
	private static final int PCSC_INDEX = 1; 
	private static final int PKCS11_INDEX = 2; 
	private SmartCardInterface[] mSmartCardInterfaces;
	private static final String[] INTERFACE_INTENT_ACTIONS = {BIND_CONNECTION, BIND_PCSC, BIND_PKCS11};
	private static final Class<?>[] INTERFACE_CLASS_IMPL = {ISmartCardConnection.Stub.class, 
		IPcsc.Stub.class, IPkcs11.Stub.class};
	private SmartCardConnection mConnection; 
	private Pcsc mPcsc;
	private Pkcs11 mPkcs11;

	
/** 
	 * @hide
	 */
	public static interface PinServiceCallback {   

		/**
		 * @hide
		 */
		void onServiceBound(SmartCardPinManager pinMgr);
		/**
		 * @hide
		 */
		void onServiceUnbound();

	};
	private PinServiceCallback mPinCallback;
	private ServiceConnection mPinServiceConnection;
	private SmartCardPinManager mPinManager;

	/**
	 * Holds one service kind: its action, the Stub type a provider class must extend, whether the
	 * provider resolves the action, and the binder once one is available.
	 */
	private class SmartCardInterface {
		public SmartCardInterface(String action, Class<?> cls, boolean supported) {
			this.intentAction = action;
			this.isSupported = supported;
			this.cls = cls;
		}
		private final String intentAction;
		private final Class<?> cls;
		private final boolean isSupported;

		/**
		 * Stays null until a service connects or a local object is constructed; the getters throw
		 * IllegalStateException while it is null.
		 */
		private IBinder interfaceBinder;
		private ServiceConnection svcConn = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				interfaceBinder = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, "onServiceConnected: " + name);
				interfaceBinder = service;
			}
		};
	};

	/**
	 * Binding is asynchronous, so interfaceBinder is set later, in onServiceConnected, and not
	 * when this method returns.
	 */
	private void bindInterfaces() {
		for(SmartCardInterface sci: mSmartCardInterfaces) {
			if(!sci.isSupported) {
				continue;
			}
			Log.i(TAG,"Bind Service : " + sci.intentAction);
			mContext.bindService(new Intent(sci.intentAction), sci.svcConn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Each action is resolved only within the provider package; a null ResolveInfo marks that
	 * interface as unsupported.
	 */
	private void populateInterfaceSupport() {
		for(int i=0;i<INTERFACE_INTENT_ACTIONS.length;i++) {
			Intent resolveIntent = new Intent(INTERFACE_INTENT_ACTIONS[i]);
			resolveIntent.setPackage(SAMSUNG_SC_PKG_PREFIX+mName);
			final ResolveInfo ri = mContext.getPackageManager().resolveService(
					resolveIntent, 0);
			boolean supported = false;
			if(ri != null) {
				supported = true;
			}
			mSmartCardInterfaces[i] = new SmartCardInterface(INTERFACE_INTENT_ACTIONS[i],INTERFACE_CLASS_IMPL[i],supported);
		}
	}

	/**
	 * Reached only through the factory methods, which set mContext first. populateInterfaceSupport
	 * must run before loading or binding, because both read isSupported.
	 */
	private SmartCardAdapter(String name) {
		mName = name;
		mSmartCardInterfaces = new SmartCardInterface[INTERFACE_INTENT_ACTIONS.length];
		populateInterfaceSupport();
		if(REMOTE) {
			bindInterfaces();
		} else {
			loadInterfaces(); 
		}
	}
	
	/**
	 * Throws RuntimeException if the provider package is not installed. Otherwise it lists the
	 * APK's classes, builds the loader and constructs one object per supported interface.
	 */
	private void loadInterfaces() {
		String packageName =  SAMSUNG_SC_PKG_PREFIX + mName;
		ApplicationInfo ai = null;
		try {
			ai = mContext.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(ai == null) {
			throw new RuntimeException("Cannot find Application Info for dependency package : " + packageName );
		}
		List<String> classes = getClasses(ai);
		Log.i(TAG,"Finished Getting Classes");
		loadClasses(ai, classes);
		Log.i(TAG,"Finished Loading Classes");
		Log.i(TAG,"Start Creating Interface Objects");
		for(SmartCardInterface sci: mSmartCardInterfaces) {
			if(sci.isSupported) {
				try {
					// A construction failure is printed and leaves the binder null, so the
					// matching getter throws later instead of the constructor failing.
					sci.interfaceBinder = (IBinder) constructObjectForInterface(sci.cls, classes);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(TAG,"Finished Creating Interface Objects");
	}
	
	/**
	 * Loads each class under the provider prefix and returns a new instance of the first one whose
	 * direct superclass is interfaceClass, passing mContext to its constructor. A class that
	 * extends a subclass of the Stub does not match. Errors for one class are printed and scanning
	 * continues, and null is returned when nothing matches.
	 */
	private Object constructObjectForInterface(Class<?> interfaceClass, List<String> classList )  throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {

		Log.i(TAG,"constructObjectForInterface : " + interfaceClass.getName());
		for(String cls: classList ) {
			if(cls.startsWith(SAMSUNG_SC_PKG_PREFIX)) {
				try {
					Class<?> clz = mDexClassLoader.loadClass(cls);
					if(clz.getSuperclass() != null 
							&&  clz.getSuperclass().equals(interfaceClass)) {
						Constructor<?> c = clz.getConstructor(Context.class);
						return c.newInstance(mContext);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * The parent is the app's class loader, so types the app already has, such as the Stub
	 * classes, resolve through the parent and can compare equal to INTERFACE_CLASS_IMPL. Optimized
	 * dex goes to a private directory named after the adapter plus "dex".
	 */
	private void loadClasses(ApplicationInfo applicationInfo, List<String> list) {
		// do the dexing into the app's private dex output directory
		File dexOutputDir = mContext.getDir(mName+"dex", 0);
		mDexClassLoader = new DexClassLoader(applicationInfo.sourceDir, dexOutputDir.getAbsolutePath(),applicationInfo.nativeLibraryDir, mContext.getClassLoader());	
	}

	/**
	 * On IOException it returns the names gathered so far, possibly none, and then no interface
	 * object can be constructed.
	 */
	private  List<String> getClasses(ApplicationInfo ai) {
		List<String> list = new ArrayList<String>();
		try {
			DexFile df = new DexFile(ai.sourceDir);
			for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
				String clz = iter.nextElement();
				list.add(clz);
			}
			df.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Method to check service status 
	 * @return boolean 
	 */
	public boolean isServiceInitialized() {
		// True only when a running process's name matches the provider package name, ignoring
		// case; any exception gives false.
		boolean isRunning = false;

		String packageName = SAMSUNG_SC_PKG_PREFIX + mName;

		if(null != packageName) {
			try {
				ActivityManager amgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> runninAppinfList = amgr.getRunningAppProcesses();
				if(null != runninAppinfList && 0 < runninAppinfList.size()) {
					for (ActivityManager.RunningAppProcessInfo runningApplicationInfo : runninAppinfList) {
						if(runningApplicationInfo.processName.equalsIgnoreCase(packageName)) {
							isRunning = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				isRunning = false;
				e.printStackTrace();
			}
		}
		return isRunning;
	}

	/**
	 * Method to get name of adapter
	 * @return String 
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Method to get version of adapter
	 * @return String 
	 */
	public String getVersion() { 
		// The result is label, versionName and versionCode joined by spaces, e.g. "Reader 1.2 3";
		// it is null if the provider package is gone.
		try {
			PackageManager pm = mContext.getPackageManager(); 
			PackageInfo pi = pm.getPackageInfo(SAMSUNG_SC_PKG_PREFIX+mName,0);
			CharSequence appName = pm.getApplicationLabel(pi.applicationInfo);
			return appName + " " + pi.versionName + " " + pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Method to obtain access to the smart card
	 * @return {@link com.sec.enterprise.knox.smartcard.connection.SmartCardConnection} 
	 */
	public synchronized SmartCardConnection getConnection() {
		// Created once under the lock, then reused. It has no isSupported check, so an unsupported
		// connection service also ends in IllegalStateException, because its binder stays null.
		if(mConnection == null) {
			SmartCardInterface sci = mSmartCardInterfaces[CONNECTION_INDEX ];
			if( sci.interfaceBinder == null ) {
				throw new IllegalStateException("Smart Card Connection Service not yet ready" );
			}
			mConnection = new SmartCardConnection(sci.interfaceBinder, this);
		}
		return mConnection;
	}

	/**
	 * Method to obtain access to the supported PCSC services
	 * @return {@link com.sec.enterprise.knox.smartcard.pcsc.Pcsc} 
	 */
	public synchronized Pcsc getPcsc() {
		if(mPcsc == null) {
			SmartCardInterface sci = mSmartCardInterfaces[PCSC_INDEX];
			// Unsupported returns null, but supported-yet-not-ready throws, so callers must handle
			// both outcomes.
			if(!sci.isSupported) {
				return null;
			}
			if(sci.interfaceBinder == null ) {
				throw new IllegalStateException("Smart Card PCSC Service not yet ready" );
			}
			mPcsc = new Pcsc(sci.interfaceBinder, this);
		}
		return mPcsc;
	}

	/**
	 * Method to obtain access to the PKCS11
	 * @return {@link com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11} 
	 */
	public synchronized Pkcs11 getPkcs11() {
		if(mPkcs11 == null) {
			SmartCardInterface sci = mSmartCardInterfaces[PKCS11_INDEX];
			if(!sci.isSupported) {
				return null;
			}
			if(sci.interfaceBinder == null ) {
				throw new IllegalStateException("Smart Card PKCS11 Service not yet ready" );
			}
			mPkcs11 = new Pkcs11(sci.interfaceBinder, "", this);
		}
		return mPkcs11;
	}
	
	/** 
	 * @hide
	 */
	public synchronized void bindPinService(final PinServiceCallback pinCallback) {
		if(pinCallback == null) {
			throw new NullPointerException("PinServiceCallback is null.");
		}
		// Each call replaces the stored callback and builds a new ServiceConnection.
		mPinCallback = pinCallback;
		mPinServiceConnection = new ServiceConnection() {

			// The callback is notified before it is cleared. After that, a later
			// onServiceConnected on this connection finds no callback to notify.
			public void onServiceDisconnected(ComponentName name) {
				mPinServiceConnection  = null;
				if(mPinCallback != null) {
					mPinCallback.onServiceUnbound();
				}
				mPinCallback = null;
				mPinManager = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// A new manager wraps each connected binder.
				mPinManager = new SmartCardPinManager(service);
				if(mPinCallback != null) {
					mPinCallback.onServiceBound(mPinManager);
				}
			}
		};
		Intent pinIntent = new Intent(BIND_PIN_SERVICE);
		// The PIN service may live in any installed package, so the intent is pinned to whichever
		// package resolves it. If none does, resolveService returns null and this line throws
		// NullPointerException.
		pinIntent.setPackage(mContext.getPackageManager().resolveService(pinIntent, 0).serviceInfo.packageName);
		mContext.bindService(pinIntent, mPinServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * @hide
	 */
	public synchronized void unbindPinService(PinServiceCallback pinCallback) {
		// Only the current connection is unbound. Android does not call onServiceDisconnected on
		// an explicit unbind, so onServiceUnbound does not fire on this path.
		if(mPinServiceConnection  != null) {
			mContext.unbindService(mPinServiceConnection);
			mPinServiceConnection = null;
		}
	}
	/**
	 * Adapter factory method.  
	 * @param context
	 * @return {@link com.sec.enterprise.knox.smartcard.SmartCardAdapter} 
	 */
	public static synchronized SmartCardAdapter getDefaultAdapter(Context context) {
		// Must run before any constructor call, because construction reads mContext.
		mContext = context.getApplicationContext();
		List<String> providerList = SmartCardAdapter.getAvailableAdapters(context);
		if ((providerList==null) || (providerList.size() == 0)){
			return null;
		}
		
		// The list is sorted, so the default is the alphabetically first name: adapters "beta" and
		// "alpha" give "alpha".
		String name = providerList.get(0);
		// Cached by name, so later calls return the same instance and the class loading runs once
		// per name.
		if (mAdapters.containsKey(name)) {
			return  mAdapters.get(name);
		} else {
			SmartCardAdapter sca = new SmartCardAdapter(providerList.get(0));
			mAdapters.put(name, sca);
			return sca;
		}
	}

	/**
	 * Adapter factory method.  
	 * @param context
	 * @param adapterName
	 * @return {@link com.sec.enterprise.knox.smartcard.SmartCardAdapter} 
	 */
	public static synchronized SmartCardAdapter getAdapter(Context context, String adapterName) {
		mContext = context.getApplicationContext();

		List<String> providerList = SmartCardAdapter.getAvailableAdapters(context);

		// An uninstalled name returns null and leaves the cache unchanged.
		if ((providerList == null) || !providerList.contains(adapterName)) {
			return null;
		} 

		if (mAdapters.containsKey(adapterName)) {
			return mAdapters.get(adapterName);
		} else {
			SmartCardAdapter sca = new SmartCardAdapter(adapterName);
			mAdapters.put(adapterName, sca);
			return sca;
		}
	}
	
	/**
	 * Method to get list of installed adapters 
	 * @param context
	 * @return List of available adapters
	 */
	public static synchronized List<String> getAvailableAdapters(Context context) {
		// A package named exactly the prefix leaves an empty suffix and is skipped.
		mContext = context.getApplicationContext();
		List<String> providerList = new ArrayList<String>();
		List<PackageInfo> pkgInfoList = mContext.getPackageManager().getInstalledPackages(0);
		for(PackageInfo pi: pkgInfoList) {
			if (pi.packageName.startsWith(SAMSUNG_SC_PKG_PREFIX)) { 
				String providerName = pi.packageName.substring(SAMSUNG_SC_PKG_PREFIX.length());
				if (providerName!=null && providerName.length()!=0) {
			        providerList.add(providerName);
			    }
			}
		}
		Collections.sort(providerList); // increasing order
		return providerList;
	}
	
	
	/**
	 * All reads and writes happen inside static synchronized methods, and entries are never
	 * removed.
	 */
	private static Map<String,SmartCardAdapter> mAdapters = new HashMap<String,SmartCardAdapter>(); 

}
