package cyralix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cyralix.ridesofferia.R;

/**
 * The host's part of starting the app, as a phone would (run by the README's start command, not
 * a test): starts the backend stand-in and the app's content providers, gives the device a Google
 * account, the location permission and a location fix, launches the manifest's launcher activity and prints what the
 * screen shows once it has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static final String DEVICE_ACCOUNT = "rider@example.com";
    public static final double DEVICE_LATITUDE = 39.2, DEVICE_LONGITUDE = -77.4;

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("=== " + activity.getTitle() + " (" + activity.getClass().getName() + ") ===");
        print(activity.getWindow().getDecorView(), "");
    }

    /** Prepares the device and the backend, then launches the launcher activity and waits for it to load. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendProcess.ensureRunning(app.getString(R.string.backend_root_url));
        // A phone creates the manifest's content providers when the app's process starts.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }

        shadowOf(AccountManager.get(app)).addAccount(new Account(DEVICE_ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A phone grants the manifest's install-time (normal) permissions when it installs the app.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(DEVICE_LATITUDE);
        location.setLongitude(DEVICE_LONGITUDE);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the app's background tasks have answered (at most 30 seconds). */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            if (background.getActiveCount() == 0 && background.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "- " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
