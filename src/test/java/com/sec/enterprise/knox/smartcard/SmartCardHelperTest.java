/*
 * Tests SmartCardHelper: initialize, which completes through the installed pin-entry service and
 * connection, and getting a PIN both through the helper and through the adapter's pin-service
 * binding. The shared callback writes each event into events, so every test can assert the full
 * sequence. Completion and binding are delivered on the main looper, so the tests idle it before
 * asserting; AppProcess.restart clears the static helper, adapter and pin manager that would
 * otherwise survive from an earlier test.
 */
package com.sec.enterprise.knox.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sec.smartcard.pinservice.SmartCardPinManager;

import devicehost.DeviceHost;
import devicehost.PinEntryService;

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
public class SmartCardHelperTest {

    private Application context;
    /**
     * Filled by the callbacks below and asserted as a whole; JUnit gives each test a fresh
     * instance, so it starts out empty.
     */
    private final List<String> events = new ArrayList<String>();
    private final SmartCardHelper.Callback callback = new SmartCardHelper.Callback() {
        public void onInitComplete() {
            events.add("complete");
        }

        public void onStatusChanged(int newStatus) {
            events.add("status " + newStatus);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializeCompletesThroughPinServiceAndConnection() throws Exception {
        DeviceHost.install(context);
        SmartCardHelper helper = SmartCardHelper.getInstance(context);
        helper.initialize(callback);
        // Completion is delivered on the main looper; without this idle the events list would
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("complete"), events);
        assertEquals(DeviceHost.ADAPTER_NAME, helper.getSmartCardId());
    }

    @Test
    public void initializeWithoutProviderReportsInternalError() {
        // With no provider installed, initialize reports ERROR_INTERNAL through onStatusChanged at
        // once, without the looper being run, and never signals completion.
        SmartCardHelper.getInstance(context).initialize(callback);
        assertEquals(Collections.singletonList("status " + SmartCardHelper.ERROR_INTERNAL), events);
    }

    @Test
    public void pinComesFromThePinService() throws Exception {
        // install returns the pin-entry service that stands in for the user, so the test decides
        // the answer before each request.
        PinEntryService pinEntry = DeviceHost.install(context);
        SmartCardHelper helper = SmartCardHelper.getInstance(context);
        helper.initialize(callback);
        shadowOf(Looper.getMainLooper()).idle();
        SmartCardPinManager.PinCallback pinCallback = new SmartCardPinManager.PinCallback() {
            public void onUserEnteredPin(char[] pin) {
                events.add("pin " + new String(pin));
            }

            public void onUserCancelled() {
                events.add("cancelled");
            }
        };
        // The answer is set before getPin, and each getPin reports back right away, since the
        // events are checked without idling the looper.
        pinEntry.type("1234");
        helper.getPin(pinCallback);
        pinEntry.cancel();
        helper.getPin(pinCallback);
        assertEquals(Arrays.asList("complete", "pin 1234", "cancelled"), events);
        // getPassCode is static and returns whatever the pin-entry service currently answers.
        pinEntry.type("4321");
        assertEquals("4321", SmartCardHelper.getPassCode());

        events.clear();
        final SmartCardPinManager[] bound = new SmartCardPinManager[1];
        SmartCardAdapter adapter = SmartCardAdapter.getDefaultAdapter(context);
        // A callback that binds after initialize has already finished still receives the pin
        // manager once the looper runs.
        adapter.bindPinService(new SmartCardAdapter.PinServiceCallback() {
            public void onServiceBound(SmartCardPinManager pinMgr) {
                bound[0] = pinMgr;
            }

            public void onServiceUnbound() {
                events.add("unbound");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("a callback bound after initialize gets its manager", bound[0]);
        pinEntry.type("5678");
        bound[0].getPin(pinCallback);
        // Unbinding with null still tells the callback registered by bindPinService that it was
        // unbound, which shows up after the looper runs.
        adapter.unbindPinService(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("pin 5678", "unbound"), events);
    }
}
