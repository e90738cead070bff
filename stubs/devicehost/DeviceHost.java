/*
 * Host helper for Robolectric: does what installing the smart-card provider app and the PIN
 * service's app does on a device. It installs the provider package (its classes are the stand-ins
 * in com.sec.enterprise.mdm.sc.softcard, where the build put them), its services for the actions it
 * serves, and the PIN service's app bound to a PinEntryService; and it lists the provider's
 * process as running.
 */
package devicehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;
import com.sec.enterprise.mdm.sc.softcard.SoftCardConnectionService;
import com.sec.enterprise.mdm.sc.softcard.SoftCardPcscService;
import com.sec.enterprise.mdm.sc.softcard.SoftCardPkcs11Service;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowPackageManager;

public final class DeviceHost {

    public static final String ADAPTER_NAME = "softcard";
    public static final String PROVIDER_PACKAGE = "com.sec.enterprise.mdm.sc." + ADAPTER_NAME;
    public static final String PIN_PACKAGE = "com.sec.smartcard.pinservice";
    public static final String BIND_CONNECTION = "com.sec.enterprise.mdm.sc.action.BIND_CONNECTION";
    public static final String BIND_PCSC = "com.sec.enterprise.mdm.sc.action.BIND_PCSC";
    public static final String BIND_PKCS11 = "com.sec.enterprise.mdm.sc.action.BIND_PKCS11";

    /** The actions that the provider app serves, each with the stand-in class that serves it. */
    private static final Map<String, Class<?>> SERVICES = new LinkedHashMap<String, Class<?>>();

    static {
        SERVICES.put(BIND_CONNECTION, SoftCardConnectionService.class);
        SERVICES.put(BIND_PCSC, SoftCardPcscService.class);
        SERVICES.put(BIND_PKCS11, SoftCardPkcs11Service.class);
    }

    private DeviceHost() {
    }

    /** Installs the provider app serving all its services, and the PIN service's app. */
    public static PinEntryService install(Context context) throws Exception {
        return install(context, SERVICES.keySet().toArray(new String[0]));
    }

    /**
     * Installs the provider app serving the given actions, and the PIN service's app; returns the
     * PIN service, into which the person types.
     */
    public static PinEntryService install(Context context, String... actions) throws Exception {
        Application app = (Application) context.getApplicationContext();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        String classes = SoftCardConnectionService.class.getName().replace('.', '/') + ".class";
        String path = new File(SoftCardConnectionService.class.getClassLoader().getResource(classes).toURI()).getPath();
        String root = path.substring(0, path.length() - classes.length());

        PackageInfo provider = packageInfo(PROVIDER_PACKAGE, "Soft Card", "1.0", 1);
        provider.applicationInfo.sourceDir = root;
        provider.applicationInfo.nativeLibraryDir = root;
        packageManager.installPackage(provider);
        for (String action : actions) {
            addService(packageManager, new ComponentName(PROVIDER_PACKAGE, SERVICES.get(action).getName()), action);
        }
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = PROVIDER_PACKAGE;
        // Unlike a device, where the caller's own process is listed too, the provider's is the
        // only process running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        packageManager.installPackage(packageInfo(PIN_PACKAGE, "PIN entry", "1.0", 1));
        ComponentName pinComponent = new ComponentName(PIN_PACKAGE, PinEntryService.class.getName());
        addService(packageManager, pinComponent, SmartCardAdapter.BIND_PIN_SERVICE);
        PinEntryService pin = new PinEntryService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SmartCardAdapter.BIND_PIN_SERVICE).setPackage(PIN_PACKAGE), pinComponent, pin);
        return pin;
    }

    private static PackageInfo packageInfo(String packageName, String label, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    private static void addService(ShadowPackageManager packageManager, ComponentName component, String action) {
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(action));
    }
}
