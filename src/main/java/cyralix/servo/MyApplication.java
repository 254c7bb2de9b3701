package cyralix.servo;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.ListView;

import cyralix.ridesofferia.R;
import cyralix.servo.participant.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application-wide state: app info filled by ServoUtils.initAppInfo, image caches shared by the
 * screens and the image loaders, and flags of the main screen.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate before any activity runs. getServerUrl and ApiInitializer read it.
     */
    static MyApplication instance;

    // App info (ServoUtils.initAppInfo): package name, app label, locale country, version code.
    public static String packageName;
    public static String appName;
    public static String countryCode;
    public static int appVersionCode;

    // Image caches; a null value means the image is loading or could not be had.
    public static Map<Long, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    public static Map<String, Bitmap> urlBitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    public static List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    public static Set<Long> profileTicketIds = Collections.synchronizedSet(new HashSet<Long>());
    public static Set<Long> sentIds = Collections.synchronizedSet(new HashSet<Long>());
    public static Set<Long> requestedImageIds = Collections.synchronizedSet(new HashSet<Long>());
    public static Map<Long, Long> ticketOfferIds = Collections.synchronizedMap(new HashMap<Long, Long>());
    public static Long openOfferId = 0L;
    public static Map<String, UserProfile> accountCache = Collections.synchronizedMap(new HashMap<String, UserProfile>());

    // Views of the open offer screen that the image loaders fill.
    public static ListView photoList;
    public static LinearLayout pageLayout, actionsLayout;
    public static int photoListHeight, photoRowHeight;

    public static long startTime;
    public static long searchedOfferId;

    public static boolean loading, activityStarted, syncPending, firstRun, serviceBound, notificationsEnabled;
    /** Ads show unless the signed-in account removed them (ServoUtils.saveAccount, loadAccount). */
    public static boolean adsEnabled = true;
    public static String amazonAppKey;

    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before initAppInfo so that anything it calls can already use it.
        instance = this;
        ServoUtils.initAppInfo(this);
    }

    /** Base URL of the messaging server; messages are posted to its "/send". */
    public static String getServerUrl() {
        // This needs onCreate to have run; before that, instance is null.
        return instance.getString(R.string.messaging_server_url);
    }

    public static void activityResumed() {
        // Only activityResumed and activityPaused write this flag. It is true between a resume and
        // the next pause.
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
