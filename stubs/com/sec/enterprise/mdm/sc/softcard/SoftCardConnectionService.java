/*
 * Stand-in for the smart-card provider app's connection service (BIND_CONNECTION): a card reader
 * that always finds its card. open() reports progress, then the card's ATR, to every registered
 * callback; close() reports the disconnection.
 */
package com.sec.enterprise.mdm.sc.softcard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.sec.enterprise.knox.smartcard.connection.ISmartCardConnection;
import com.sec.enterprise.knox.smartcard.connection.ISmartCardConnectionCallback;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnection;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionData;
import com.sec.enterprise.knox.smartcard.pkcs11.Functions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each call answers at once from this object's own fields, with no reader or card behind it.
 * open() accepts any Bluetooth or USB request and, before it returns, reports both progress steps
 * and the connection to every callback. So unlike a link to a real reader, it cannot fail, time
 * out or drop after its argument check.
 */
public class SoftCardConnectionService extends ISmartCardConnection.Stub {

    /** The card's answer to reset: direct convention, ten historical bytes "SoftCard-1". */
    public static final byte[] ATR = {0x3B, 0x0A, 'S', 'o', 'f', 't', 'C', 'a', 'r', 'd', '-', '1'};

    private final Context context;
    private final List<ISmartCardConnectionCallback> callbacks = new CopyOnWriteArrayList<ISmartCardConnectionCallback>();
    private volatile int state = SmartCardConnection.STATE_DISCONNECTED;

    public SoftCardConnectionService(Context context) {
        this.context = context;
    }

    @Override
    public void registerCallback(ISmartCardConnectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(ISmartCardConnectionCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public int open(SmartCardConnectionData data) throws RemoteException {
        if (data == null || (data.getType() != SmartCardConnectionData.CONNECTION_TYPE_BLUETOOTH
                && data.getType() != SmartCardConnectionData.CONNECTION_TYPE_USB)) {
            return SmartCardConnection.ERROR_INVALID_PARAMETER;
        }
        for (int step : new int[] {SmartCardConnection.STATE_SEARCHING, SmartCardConnection.STATE_SECURING}) {
            state = step;
            for (ISmartCardConnectionCallback callback : callbacks) {
                callback.onSmartCardConnectionProgress(step);
            }
        }
        state = SmartCardConnection.STATE_CONNECTED_READY;
        for (ISmartCardConnectionCallback callback : callbacks) {
            callback.onSmartCardConnected(Functions.toHexString(ATR));
        }
        return SmartCardConnection.ERROR_NONE;
    }

    @Override
    public int close() throws RemoteException {
        state = SmartCardConnection.STATE_DISCONNECTED;
        for (ISmartCardConnectionCallback callback : callbacks) {
            callback.onSmartCardDisconnected(Functions.toHexString(ATR), SmartCardConnection.ERROR_NONE);
        }
        return SmartCardConnection.ERROR_NONE;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isDeviceConnectedWithCard() {
        return state == SmartCardConnection.STATE_CONNECTED_READY || state == SmartCardConnection.STATE_CONNECTED_IN_USE;
    }

    @Override
    public Map getSmartCardDependency() throws RemoteException {
        String packageName = getClass().getPackage().getName();
        Map<String, String> dependency = new HashMap<String, String>();
        dependency.put("packageName", packageName);
        try {
            dependency.put("versionName", context.getPackageManager().getPackageInfo(packageName, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RemoteException(e.getMessage());
        }
        return dependency;
    }
}
