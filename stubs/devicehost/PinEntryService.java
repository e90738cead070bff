/*
 * Stand-in for the device's PIN-entry service, the screen where the person types the card's PIN.
 * It answers each request with what the person typed, which the host helper or a test gives it
 * with type(); after cancel() the entry is cancelled.
 */
package devicehost;

import android.os.RemoteException;

import com.sec.smartcard.pinservice.ISmartCardGetPinCallback;
import com.sec.smartcard.pinservice.ISmartCardPinService;

public class PinEntryService extends ISmartCardPinService.Stub {

    private volatile char[] typed;

    public void type(String pin) {
        typed = pin.toCharArray();
    }

    public void cancel() {
        typed = null;
    }

    @Override
    public void getPin(ISmartCardGetPinCallback callback) throws RemoteException {
        char[] pin = typed;
        if (pin == null) {
            callback.onUserCancelled();
        } else {
            // a copy each time: the library wipes the PIN it was given
            callback.onUserEnteredPin(pin.clone());
        }
    }
}
