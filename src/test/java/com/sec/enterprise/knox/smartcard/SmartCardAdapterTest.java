/*
 * Tests adapter lookup and the connection object against DeviceHost, a provider the test installs
 * into the Robolectric application. Each test starts with AppProcess.restart, so the static
 * adapter map and helper singletons left by an earlier test do not carry over. The first test
 * covers discovery, caching, the version string and service liveness; the second follows the
 * connection callback's events through open, close, an invalid type and a call made after
 * unregistering.
 */
package com.sec.enterprise.knox.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.sec.enterprise.knox.smartcard.connection.SmartCardConnection;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionCallback;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionData;

import devicehost.DeviceHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartCardAdapterTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The restart has to come before any lookup, or a cached adapter from an earlier test
        // would be returned instead of one for this test's provider.
        AppProcess.restart();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void adaptersOfTheInstalledProvider() throws Exception {
        DeviceHost.install(context, DeviceHost.BIND_CONNECTION);
        // Only the installed provider is listed, as a single adapter name.
        assertEquals(Collections.singletonList(DeviceHost.ADAPTER_NAME), SmartCardAdapter.getAvailableAdapters(context));
        SmartCardAdapter adapter = SmartCardAdapter.getDefaultAdapter(context);
        assertEquals(DeviceHost.ADAPTER_NAME, adapter.getName());
        // A lookup by name returns the very same instance as the default adapter, so adapters are
        // cached per name.
        assertSame(adapter, SmartCardAdapter.getAdapter(context, DeviceHost.ADAPTER_NAME));
        // An unknown name gives null rather than throwing.
        assertNull(SmartCardAdapter.getAdapter(context, "unknown"));
        assertEquals("Soft Card 1.0 1", adapter.getVersion());

        assertTrue(adapter.isServiceInitialized());
        // Emptying the running-process list is enough to turn isServiceInitialized from true to
        // false, so the check reads the processes that are running rather than a stored flag.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        assertFalse(adapter.isServiceInitialized());

        // At this point the adapter hands out a connection in the disconnected state, and neither
        // a PKCS#11 nor a PC/SC interface.
        assertEquals(SmartCardConnection.STATE_DISCONNECTED, adapter.getConnection().getState());
        assertNull(adapter.getPkcs11());
        assertNull(adapter.getPcsc());
    }

    @Test
    public void connectionOpensReportsAndCloses() throws Exception {
        DeviceHost.install(context);
        SmartCardConnection connection = SmartCardAdapter.getDefaultAdapter(context).getConnection();
        final List<String> events = new ArrayList<String>();
        // Each callback appends a short string, so both the order and the arguments of the events
        // can be compared as one list.
        SmartCardConnectionCallback callback = new SmartCardConnectionCallback() {
            public void onSmartCardConnected(String atr) {
                events.add("connected " + atr);
            }

            public void onSmartCardConnectionProgress(int status) {
                events.add("progress " + status);
            }

            public void onSmartCardDisconnected(String atr, int reason) {
                events.add("disconnected");
            }

            public void onSmartCardConnectionError(int error) {
                events.add("error " + error);
            }
        };
        // The callback is registered before open, otherwise the progress events raised during open
        // would be missed.
        connection.registerCallback(callback);

        assertEquals(SmartCardConnection.ERROR_NONE,
                connection.open(new SmartCardConnectionData(SmartCardConnectionData.CONNECTION_TYPE_USB)));
        // Both progress steps and the connected event, with the card's ATR as hex text, have
        // arrived by the time open returns, without the looper being run.
        assertEquals(Arrays.asList("progress 1", "progress 2", "connected 3B0A536F6674436172642D31"), events);
        assertEquals(SmartCardConnection.STATE_CONNECTED_READY, connection.getState());
        assertTrue(connection.isDeviceConnectedWithCard());
        // The dependency map reports the provider's package name and version name under these
        // keys.
        assertEquals(DeviceHost.PROVIDER_PACKAGE, connection.getSmartCardDependency().get("packageName"));
        assertEquals("1.0", connection.getSmartCardDependency().get("versionName"));

        assertEquals(SmartCardConnection.ERROR_NONE, connection.close());
        assertEquals("disconnected", events.get(events.size() - 1));
        assertFalse(connection.isDeviceConnectedWithCard());

        // Type 7 is none of the known connection types, so open rejects it with
        // ERROR_INVALID_PARAMETER.
        assertEquals(SmartCardConnection.ERROR_INVALID_PARAMETER, connection.open(new SmartCardConnectionData(7)));
        connection.unregisterCallback(callback);
        events.clear();
        connection.open(new SmartCardConnectionData(SmartCardConnectionData.CONNECTION_TYPE_BLUETOOTH));
        // Once the callback is unregistered, another open reports nothing to it.
        assertEquals(Collections.emptyList(), events);
    }
}
