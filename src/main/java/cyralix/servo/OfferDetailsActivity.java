/*
 * Shows and manages one offer held in the static currentOffer. onCreate loads the saved account,
 * renders the offer with refreshDetails and starts LoadParticipantsTask; after the first layout it
 * calls loadImages, and it sets up an Amazon map when that runtime is present or a Google map
 * otherwise. Background tasks raise loadingCount before they run and lower it after, and the
 * spinner hides at zero; most of them end by calling refreshDetails. The category code drives
 * behaviour: 100–199 seek services, 200–299 provide them, 300–499 take bids, 500 is a store, 600 a
 * group or event and 209 a ride or delivery offer. Participants are ordered with the creator
 * first, so participants.get(0) is the creator whenever the creator is listed.
 */
package cyralix.servo;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.MapFragment;
import com.amazon.geo.mapsv2.OnMapReadyCallback;
import com.amazon.geo.mapsv2.model.BitmapDescriptorFactory;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.CircleOptions;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil;
import com.android.vending.billing.util.IabHelper;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stripe.android.view.CardInputWidget;

import cyralix.ridesofferia.R;
import cyralix.servo.accountendpoint.AccountApi;
import cyralix.servo.deliverer.Key;
import cyralix.servo.deliverer.Ticket;
import cyralix.servo.deliverer.TicketList;
import cyralix.servo.emailendpoint.model.EmailMessage;
import cyralix.servo.location.model.GeoLocation;
import cyralix.servo.offer.OfferClient;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.ProfileList;
import cyralix.servo.participant.UserProfile;
import cyralix.servo.participation.model.ParticipationMap;
import cyralix.servo.ticket.TicketEndpoint;
import cyralix.sliding_drawer.MainActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;

public class OfferDetailsActivity  extends AppCompatActivity {
    /**
     * Category code whose prices use timeUnits rather than serviceUnits. refreshDetails also
     * appends the unit label for it, and the edit dialog hides the condition picker and shows the
     * unit spinner for it.
     */
    public static final int UNIT_TYPE_LABOR = 420;

    /**
     * The offer to display, set by whoever starts this activity. onCreate finishes at once when it
     * is null. Most methods read it without a null check, so it must be set before the activity
     * starts, and every instance shares it.
     */
    public static Offer currentOffer;
    /**
     * Optional link back to the list screen. After a successful delete, its refreshOffers is
     * called only when this field is non-null.
     */
    public static MainActivity mainActivity;
	/**
	 * Static, so one calculator dialog is shared. useCalculator builds a new one only when none
	 * exists or the last one is no longer showing.
	 */
	static AppCompatDialog		calculatorDialog;
    /**
     * Price unit labels for category UNIT_TYPE_LABOR, indexed by the offer's priceUnit. Index 0 is
     * empty, so unit 0 shows no label; unit 1 gives "/ min".
     */
    private static List<String> timeUnits = Arrays.asList("", "/ min", "/ hr", "/ day", "/ night", "/ week", "/ month", "/ times used", "other");
    /**
     * Unit labels for every other category, indexed the same way. Here unit 0 is "/ service" and
     * unit 1 is "/ session", so the same stored index reads differently depending on the category.
     */
    private static List<String> serviceUnits = Arrays.asList("/ service", "/ session", "/ hr", "/ day", "/ week", "/ month", "/ mile", "/ ft", "/ yard", "/ sqft", "/ lb", "/ item","other");
	/**
	 * Counts of sent message texts, keyed by their lowercase letters and digits only. The map is
	 * static, so counts survive across activity instances in the same process, and
	 * showMessageDialog refuses the third send of the same text.
	 */
	public static Map<String, Integer> messageCounts = new HashMap<>();
	/**
	 * Hex colour text placed straight into HTML font tags: highlightColor for labels and
	 * highlightColor2 for names and titles.
	 */
	public static String highlightColor = "#177171";
	public static String highlightColor2 = "#002244";
    private static boolean mapsReady = false;

    float touchLastY;
    int touchMode;
    int activePointerId;
    TextView nameView;
    TextView descriptionView;
    TextView addressView;
    TextView statusView, participantsLabel, photosLabel;
    SharedPreferences prefs;
    /**
     * Latest accelerometer reading. The listener derives orientation only once both this and
     * magneticValues have arrived.
     */
    float[] accelerometerValues;
    private SharedPreferences.Editor prefsEditor;
    float[] magneticValues;
    /**
     * One bitmap per photo, in photo order, for the tilt animation. It is filled from the caches
     * on the first usable sensor event, and clearCachedImages sets it back to null.
     */
    Bitmap[] animationFrames;
    float fingerOneX;
    float fingerOneY;
    Activity activity;
    float fingerTwoX;
    Button actionButton;
    float fingerTwoY;
    Button contactButton;
    int selectedImageIndex;
    Button shareButton;
    // In-app billing helper:
    IabHelper billingHelper;
    /**
     * Set by setupAds and used by loadAd. It stays null when ads are disabled, and loadAd then
     * returns before touching it.
     */
    private AdLayout adLayout;
	/**
	 * Parallel lists filled in onCreate, where the name at index i belongs to the code at index i.
	 * A name lookup is categoryCodes.indexOf(code) followed by categoryNames.get of that index.
	 */
	private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryCodes;
    /**
     * Only one map pair is ever in use. onCreate fills amazonMapFragment and amazonMap when the
     * Amazon runtime is available, and googleMapFragment and googleMap otherwise.
     */
    private com.amazon.geo.mapsv2.AmazonMap amazonMap;
    private com.amazon.geo.mapsv2.MapFragment amazonMapFragment;
    private GoogleMap googleMap;
    private com.google.android.gms.maps.SupportMapFragment googleMapFragment;
	/**
	 * Bitmaps for drawRotatedPhoto. bitmapRight is the source it draws, and bitmapCenter is the
	 * target canvas, created once at the float view's size and reused on every later draw.
	 */
	Bitmap bitmapLeft;
	Bitmap bitmapRight;
	private Bitmap bitmapCenter;
    int screenWidth;
    int screenHeight;
    int viewWidth;
    int viewHeight;
    int marginLeft;
    int marginTop;
    int marginRight;
    int marginBottom;
    float touchStartX;
    ListView participantsList, photosList;
    float touchStartY;
    float touchLastX;
	/**
	 * Dialog currently in use, shared by the offer edit dialog and the message dialog.
	 * onActivityResult and setScaledBitmap look up their image views and layouts in whichever
	 * dialog it holds.
	 */
	Dialog dialog=null;  // popup
	/**
	 * Static flag read by onCreateOptionsMenu to check the calculator menu item and to show or
	 * hide calculatorLayout.
	 */
	private static boolean		calculatorVisible		= false;
	/**
	 * Participants of the offer, replaced as a whole by LoadParticipantsTask. After sorting, that
	 * task moves the creator to index 0 when present.
	 */
	List<UserProfile> participants = new ArrayList<>();
	/**
	 * Photo tickets of the offer. showPhotos sets this to null when it is empty, so later readers
	 * check for null as well as size.
	 */
	List<Ticket> photos = new ArrayList<>();
    /**
     * Markers in the same order as the participants they were added for. indexOfGoogleMarker and
     * indexOfAmazonMarker turn a tapped marker back into a participants index.
     */
    private List<com.google.android.gms.maps.model.Marker> googleMapMarkers = null;
    private List<com.amazon.geo.mapsv2.model.Marker> amazonMapMarkers = null;
	/**
	 * Shared location source. When getLocation() returns null there is no fix, and the distance
	 * notes and checks are skipped.
	 */
	private LocationProvider locationProvider = LocationProvider.getInstance();
    /**
     * Filled in onCreate from the saved account: accountEmail from its name field, userName from
     * its creator name and memberPhone from its phone. hasNoAccount treats an empty userName as
     * signed out.
     */
    String accountEmail = "";
    String userName = "";
    private String memberPhone = "";
	Long userId;
    /**
     * The chained assignment sets both userId and userChannel to 0L at construction. hasNoAccount
     * therefore reports no account until onCreate copies the real id and channel from the saved
     * account.
     */
    private Long userChannel = userId = 0L;
    UserProfile currentUser = null;
    /**
     * Path of the last captured or picked image file. It is cleared to an empty string on cancel,
     * on a failed write and after a successful upload.
     */
    String imagePath = "";
    /**
     * Degrees the preview images have been turned since the last capture or pick; -90 then 90
     * returns it to 0. imageRotated records that a rotation or a new image has happened.
     */
    int rotationTotal = 0;
    boolean imageRotated = false;
    int mode = 0;
    /**
     * Condition labels indexed by the offer's condition value. It is a LinkedList so that
     * parseEbayPictures can insert the listing's own condition name at the front.
     */
    private List<String> conditionOptions = new LinkedList<>(Arrays.asList("Not Specified", "New (Brand New)", "Refurbished", "Used - Excellent (Like New)", "Used - Good (Normal Wear)", "Used - Fair or Poor (As Is)", "Damaged or Not Working (For Parts)"));
    // Default map center, replaced by the offer's location once the map is ready.
    private LatLng defaultLocation = new LatLng(39.233956, -77.484703);
    /**
     * Google-typed copy of the same default point. It is replaced by the offer's location when the
     * Google map is ready.
     */
    private com.google.android.gms.maps.model.LatLng googleDefaultLocation = new com.google.android.gms.maps.model.LatLng(39.233956, -77.484703);
    /**
     * Starting camera zoom. capZoom and the Google minimum zoom preference both use mapZoom + 2,
     * which is 14.
     */
    private int mapZoom = 12;
    /**
     * Marker whose info window is open. Tapping it again closes the window and clears this field;
     * tapping another marker moves the window to that marker.
     */
    private com.google.android.gms.maps.model.Marker selectedGoogleMarker = null;
    private Marker selectedAmazonMarker = null;
    long lastTouchTime = 0L;
    /**
     * Gesture state. startRotationAngle and startScale hold the values at the start of a gesture,
     * and computeRotation sets scale to startScale plus the change in finger spread.
     */
    float rotationAngle = 0.0F;
    float startRotationAngle = 0.0F;
    float scale = 1.0F;
    float startScale = 1.0F;
    // Sensor manager for the compass
    SensorManager sensorManager = null;
    /**
     * Becomes true after the first full frame setup, so the caches are read once and later events
     * only choose frames.
     */
    boolean hasSensorData = false;
    /**
     * Once true, set when the user taps the animation or when frame heights differ, the tilt
     * animation stays hidden for the rest of this activity.
     */
    boolean hasShownImages = false;
    /**
     * Roll in degrees at the last frame change. Moves smaller than one slot from this angle are
     * ignored.
     */
    float lastAngle = 0.0F;

    /**
     * Turns the phone's sideways roll into a flip-book of the offer's photos in the IV3D view. It
     * is registered in onCreate and onResume at the fastest rate and unregistered in onStop.
     */
    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // Each event carries one sensor's values, so the latest array of each type is kept.
        // Orientation is derived only after both types have been seen at least once.
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A malformed event is ignored, leaving the stored readings untouched.
            if (event == null || event.values == null || event.sensor == null) {
                return;
            }
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = event.values;
            }
            if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values;
            }
            if (accelerometerValues == null || magneticValues == null) {
                return;
            }
            // getRotationMatrix combines the gravity and magnetic vectors into a 3x3 rotation
            // matrix. getOrientation then reads azimuth, pitch and roll from it in radians, and
            // only roll is used below.
            float[] rotationMatrix = new float[9];
            float[] inclinationMatrix = new float[9];
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues);

            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Orientation contains: azimuth, pitch and roll
            float azimuth = orientation[0];
            float pitch = orientation[1];
            float roll = orientation[2];
            // Roll converted from radians to whole degrees; 0.2618 rad gives 15. Tilting the phone
            // to the sides changes this value.
            int rollDegrees = (int) (roll * 180 / Math.PI);

            // Looked up on every event, because the listener needs the view whether it shows or
            // hides the animation.
            ImageView IV3D = (ImageView) findViewById(R.id.IV3D);

            // The animation runs only with five or more photos and only until hasShownImages is
            // set. In any other case the view is kept hidden.
            if (!hasShownImages && photos != null && photos.size() >= 5) {
                // First usable event: one bitmap per photo is collected from the caches before any
                // frame is shown.
                if (!hasSensorData) {
                    // The frame array is rebuilt when the photo count has changed, for example
                    // after more photos were loaded.
                    if (animationFrames == null || animationFrames.length != photos.size()) {
                        animationFrames = new Bitmap[photos.size()];
                    }
                    for (int i = 0; i < photos.size(); i++) {
                        // Photos with a URL are cached by that URL. The others are cached in
                        // bitmapCache under their negated ticket id, the same key
                        // buildTicketAdapter uses.
                        if (photos.get(i).getImageUrl() != null && !photos.get(i).getImageUrl().isEmpty()) {
                            animationFrames[i] = MyApplication.urlBitmapCache.get(photos.get(i).getImageUrl());
                        } else {
                            animationFrames[i] = MyApplication.bitmapCache.get(photos.get(i).getKey().getId() * -1L);
                        }

                        // A frame not yet in the cache hides the view and returns without setting
                        // hasSensorData, so the next sensor event tries the collection again.
                        if (animationFrames[i] == null) {
                            IV3D.setVisibility(View.GONE);
                            return;
                        }
                        // Every frame must match the first frame's height within 2 px. A larger
                        // difference hides the animation for good by setting hasShownImages.
                        if (i > 0 && Math.abs(animationFrames[0].getHeight() - animationFrames[i].getHeight()) > 2) {
                            IV3D.setVisibility(View.GONE);
                            Log.w("Rou", "Image heights not equal!");
                            hasShownImages = true;
                            return;
                        }
                        // Frame 0 is shown as the resting image while the other frames are
                        // collected.
                        IV3D.setImageBitmap(animationFrames[0]);
                    }
                    // Tapping the animation switches back to the normal photo list, restores its
                    // label and stops the animation for good.
                    IV3D.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IV3D.setVisibility(View.GONE);
                            photosList.setVisibility(View.VISIBLE);
                            photosLabel.setText(photos.size() + " image(s):");
                            photosLabel.setGravity(Gravity.LEFT);
                            hasShownImages = true;
                            ServoUtils.setListViewHeight(MyApplication.photoList);
                        }
                    });
                }
                // Marks setup as done, so later events skip the cache reads and go straight to
                // choosing a frame.
                hasSensorData = true;
                IV3D.setVisibility(View.VISIBLE);
                // The hint is bold in the second half of each second and plain in the first, so it
                // blinks as events arrive. The newline becomes <br> for Html.fromHtml.
                String leadIn = ((ServoUtils.currentTimeMillisPrecise() % 1000L > 500L) ? ("<b>" + "Tilt your phone to the sides \nto animate the photo!" + "</b>") : "Tilt your phone to the sides \nto animate the photo!").replace("\n", "<br>");
                photosLabel.setText(Html.fromHtml(leadIn));
                photosLabel.setGravity(Gravity.CENTER);
                photosList.setVisibility(View.GONE);

                // Splits the -25..25 degree roll range into 2×(n−2)+1 equal slots for n photos.
                // With 5 photos that gives 7 slots of 50/7 ≈ 7.14 degrees each.
                float difference = 50f / (((photos.size() - 2) * 2) + 1);
                // Slot of the current roll, counted up from -25 degrees. With 7.14-degree slots, a
                // roll of 0 gives 25/7.14 = 3.5, which truncates to slot 3.
                int index = (int) ((rollDegrees + 25) / difference);
                // No frame change happens until the roll has moved at least one slot from the
                // angle of the last change, which damps sensor jitter.
                if (Math.abs((float) rollDegrees - lastAngle) < difference) {
                    return;
                }

                lastAngle = (float) rollDegrees;
                Bitmap frame;
                // Rolls at or below -25 degrees show the first photo and rolls above 25 show the
                // last. In between, only odd slots change the frame, to photo index/2 + 1. With 5
                // photos, slots 1, 3 and 5 show photos 1, 2 and 3, while even slots keep the
                // current frame.
                if (rollDegrees <= -25) {
                    frame = animationFrames[0];
                } else if (rollDegrees > 25) {
                    frame = animationFrames[photos.size() - 1];
                } else {
                    if (index % 2 != 1) {
                        return;
                    }
                    frame = animationFrames[(index / 2) + 1];
                }
                IV3D.setImageBitmap(frame);
            } else {
                // With fewer than five photos, or after the animation was dismissed, the view
                // stays hidden.
                IV3D.setVisibility(View.GONE);
            }
        }
    };
	/**
	 * Mirrors the wishlist menu item's checked state. onCreateOptionsMenu reloads it from the
	 * saved account.
	 */
	private boolean inWishlist = false;
    /**
     * Created on the UI thread, so the polling runnable posted from onStart also runs there.
     */
    Handler handler = new Handler();
    /**
     * Set in offerDetailsClicked to the watcher that tints the description field red while its
     * length is out of range.
     */
    TextWatcher textWatcher = null;
    /**
     * Five fixed image slots, matched by index with imageLayouts and MyApplication.bitmapList.
     */
    ImageView[] imageViews = new ImageView[5];
    /**
     * One inflated frame per image slot, matched by index with imageViews. Hidden frames are
     * skipped when the edit dialog uploads images.
     */
    List<View> imageLayouts = new ArrayList<>();
	/**
	 * True while AddOfferTask inserts an external offer for the wishlist. saveOffer ignores taps
	 * in the meantime, and a successful insert then toggles the wishlist using the new key.
	 */
	boolean addingOffer = false;

	/**
	 * Position of the last tapped photo row.
	 */
	int selectedIndex = 0;
    /**
     * loadingCount counts background loads and uploads in flight. Each one adds 1 before it starts
     * and removes 1 when it ends, and the spinner hides only when the count returns to 0.
     */
    int sortOrder = 0, loadingCount=0;

    float displayScale;
    // Horizontal offset between the button's left edge and the finger at ACTION_DOWN.
    float touchOffsetX;

    TextView titleView;
	int cursorIndex, imageIndex;
    int paddingPx;
    int maxRetries;

    float distanceValue = 0.0f;

    private boolean pendingOffer = false;
	Button offerDeleteButton, renewButton, addBillButton;

    /**
     * A tap on a photo row records its position and reloads the participants, unless the offer
     * needs the purchase prompt.
     */
    private AdapterView.OnItemClickListener bottomItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.i("Rou", "clicked on p2 index "+position+ " "+selectedIndex);
            selectedIndex = position;

            if (!needsReviewPrompt()) refreshParticipants();

        }
    };

	/**
	 * Transform inputs for drawRotatedPhoto, which rotates by -pitch - distance degrees and scales
	 * by zoom.
	 */
	float pitch = 0, distance = 0, zoom = 1, baseZoom = 1;

    /**
     * Drag state for the floating button: where the finger went down, and the offset from the
     * button's corner. The touch listener uses these to tell a tap from a drag.
     */
    float touchDownX;
    float touchDownY;
    float touchOffsetY;
    int lastTouchAction;

    /**
     * Handles taps on participant rows and receives this activity to act on.
     */
    private AdapterView.OnItemClickListener participantItemClickListener = new ParticipantClickListener(this);

	int						retryCount				= 0;

	/**
	 * Set by onStop. The 10 ms polling runnable started in onStart stops re-posting itself once it
	 * sees true.
	 */
	private boolean				pollingStopped			= false;

    /**
     * Builds the HTML title for a participant's marker: the bold name, followed by distance and
     * last-update time only when the location provider has a fix. A missing or zero update date
     * shows N/A.
     */
    private String getParticipantDescriptionHtml(UserProfile profile) {
        GeoLocation location = new GeoLocation();
        location.setLatitude(profile.getLatitude());
        location.setLongitude(profile.getLongitude());
        String details = locationProvider.getGeoLocation() == null ? ""
                : "<br>" + getDistanceText(location) + "<br>Last updated: "
                + (profile.getDateLastUpdate() != null && profile.getDateLastUpdate().longValue() != 0L ? ServoUtils.timeAgo(profile.getDateLastUpdate().longValue(), true) : "N/A");
        return "<font color=" + highlightColor2 + "><b>" + profile.getName() + "</b></font>" + details;
    }

    /**
     * Resolves the offer's price unit index against the label list for its category. A null offer,
     * a null unit or an out-of-range index gives an empty string. Unit 1 gives "/ min" for
     * category 420 and "/ session" for any other category.
     */
    public static String getUnitLabel(Offer offer) {
        if (offer == null) {
            return "";
        }
        List<String> appropriateUnits = getUnitsForType(offer.getCategory());
        return offer.getPriceUnit() != null && offer.getPriceUnit() < appropriateUnits.size() ? appropriateUnits.get(offer.getPriceUnit()) : "";
	}

    /**
     * Category 420 uses the time-based units; every other code uses the service units.
     */
    static List<String> getUnitsForType(int type) {
        return type == UNIT_TYPE_LABOR ? timeUnits : serviceUnits;
    }

	/**
	 * External offers keep their source link in the ticketMasterUrl field and share it unchanged.
	 * All other offers get a web link built from the offer key, so that fallback needs a non-null
	 * key.
	 */
	private String getOfferUrl() {
        return !ServoUtils.isNullOrEmpty(currentOffer.getTicketMasterUrl()) ? currentOffer.getTicketMasterUrl() : "https://offers.example/offer.html?id=" + currentOffer.getKey().getId();
	}

    /**
     * Hands control back to the main screen's sign-in or sign-out menu action and closes this
     * screen. MainActivity.currentActivity must be a MainActivity for the cast.
     */
    private void returnToMain() {
    	((MainActivity) MainActivity.currentActivity).signInOrOutFromMenu();
    	finish();
    }

    /**
     * Rebuilds the edit dialog's image strip as five hidden frames, then resetImageSlots shows
     * only the first one with the add placeholder. dialog must hold the edit layout, and
     * imageViews[i] and imageLayouts.get(i) refer to the same slot.
     */
    final void setupImageViews() {
        LinearLayout imagesLayout = (LinearLayout) dialog.findViewById(R.id.imagesLinearLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imagesLayout.removeAllViews();
        imageLayouts.clear();
        for (int i = 0; i < 5; i++) {
            View imageLayout = inflater.inflate(R.layout.image_inflator, null);
            imagesLayout.addView(imageLayout);
            imageLayout.setVisibility(View.GONE);
            imageLayouts.add(imageLayout);
            imageViews[i] = (ImageView) imageLayout.findViewById(R.id.imageView1);
        }
        resetImageSlots();
    }

    /**
     * The external-source checks look for a fixed text in the stored link, so any link containing
     * that text matches. isAffiliateOffer combines all of them.
     */
    private boolean isAmazonOffer() {
		return currentOffer.getTicketMasterUrl() != null && currentOffer.getTicketMasterUrl().contains("amazon.com");
	}

    /**
     * A positive eBay item id marks a listing whose pictures are fetched by the eBay lookup in
     * loadImages.
     */
    private boolean isEbayListing() {
        return currentOffer.getEbayItemId() != null && currentOffer.getEbayItemId() > 0L;
    }

    /**
     * Parent channels above 1 mark store items. The edit dialog sets the channel to the user's own
     * channel when its switch is on, and to 0 otherwise.
     */
    private boolean isStoreItem() {
		return currentOffer.getParentChannel() != null && currentOffer.getParentChannel() > 1L;
	}

    /**
 	 * Returns true if the user needs to be prompted
 	 * in order to complete the transaction.
 	 */
 	private boolean needsReviewPrompt() {
		// Store items always need a review. Otherwise only a positive firm price outside
		// status 1xx and category 421 can need one, and then only when the first participant has a
		// bank token or the status is 2xx.
		boolean needsReview = false;
 		// Store items need the prompt whatever their price or participants.
 		if (isStoreItem()) {
 			needsReview = true;
 		} else if (currentOffer.getAmount() != null && currentOffer.getAmount() > 0.0F &&
                 currentOffer.getPriceIsFirm() != null && currentOffer.getPriceIsFirm() &&
 				!isSeekingServices()
 				&& currentOffer.getCategory().intValue() != 421) {
			 // Does this user have its banking info?
			 if (!((participants != null && participants.size()>0 && participants.get(0) != null && !ServoUtils.isNullOrEmpty(participants.get(0).getPlaidBankAccountToken()))) &&
					 !isProvidingServices()) {
	 				// Worked case: category 400 at a firm $25, with the creator at index 0.
	 				// Without a bank token the result stays false and the bid flow is used; with a
	 				// token it becomes true and buyingAgreement goes to card payment. Offers in
	 				// categories 200–299 reach true even without a token.
	 				needsReview = false;
			 } else {
				 needsReview = true;
			 }
		}

 		return needsReview;
 	}

    private boolean isJcPenneyOffer() {
		return currentOffer.getTicketMasterUrl() != null && currentOffer.getTicketMasterUrl().contains("jcpenney.com");
	}

    /**
     * Lowercases the build manufacturer and model first. The manufacturer must contain the first
     * text, and the model must either contain the second text or start with "kf".
     */
    public static boolean isKindleDevice() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		return manufacturer.toLowerCase().contains("amazon") &&
				(model.toLowerCase().contains("kindle") || model.toLowerCase().startsWith("kf"));
	}

    /**
     * True before onCreate loads a real account id, for an id of 0, or when the profile has no
     * name; callers then show the sign-in prompt.
     */
    final boolean hasNoAccount() {
        return userId == null || userId.equals(0L)
                || ServoUtils.isNullOrEmpty(userName);
    }

	private boolean isLinkSynergyOffer() {
		return currentOffer.getTicketMasterUrl() != null && currentOffer.getTicketMasterUrl().contains("linksynergy.com");
	}

    /**
     * External offers skip participant loading, reporting and the view count. They may still have
     * no key and need an insert before they can be wishlisted.
     */
    final boolean isAffiliateOffer() {
		return isEbayListing() || isTicketmasterOffer() || isLinkSynergyOffer() || isWalmartOffer() || isAmazonOffer() || isJcPenneyOffer();
    }

	private boolean isTicketmasterOffer() {
		return currentOffer.getTicketMasterUrl() != null && currentOffer.getTicketMasterUrl().contains("ticketmaster.");
	}

    private boolean isWalmartOffer() {
        return currentOffer.getTicketMasterUrl() != null && currentOffer.getTicketMasterUrl().contains("walmart.com");
    }

    /**
     * Needs loaded participants, because the join notice goes to participants.get(0), the creator
     * when present. The membership is written with zero value and not selected. The list then
     * reloads in the background, so the new member may not appear until that reload finishes.
     */
    private void joinGroup() {
    	if (participants == null || participants.size() == 0) {
    		Toast.makeText(activity, "The participants information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	// Record a row in ParticipationMap to add a new participant to
		// the event/group:
    	ParticipationMap participation = new ParticipationMap();
		// Creator and account are both the joining user; ticket 0 means no photo is attached.
		participation.setCreator(userId);
		participation.setAccount(userId);
		participation.setTicket(0L);
		participation.setOffer(currentOffer.getKey().getId());
		participation.setDollarValue(0.0f);
        participation.setPaidAmount(0.0f);
		participation.setSendSms(Boolean.TRUE);
		participation.setSelected(Boolean.FALSE);
		ServoUtils.addParticipation(participation);
		refreshParticipants();
		showAlert("Info", "You've joined this group or event!  You may need to refresh the participants' list.  You can now contact each participant simply by pressing on a person's mark on the map.");
        String msg = "Hi " + currentOffer.getCreatorName() + ", I joined your group or event: " + currentOffer.getName();
        // The account is reloaded from preferences so that the notice carries the current profile,
        // and currentUser is replaced with it.
        currentUser = ServoUtils.loadAccount(prefs);
        // Let the offer's creator know about the new participant:
        MessageSender.sendMessage(msg,
                "",
				currentUser,
                participants.get(0),
                currentOffer.getKey().getId());
	}

    /**
     * Limits zoom-in on the Amazon map: any zoom above mapZoom + 2 (14) is animated back to 14
     * over 1 ms. Categories 209 and 600 are exempt. It runs every 10 ms from the onStart poller
     * and on each camera change or map tap, and has no effect on the Google map.
     */
    private void capZoom() {
        float threshold = mapZoom + 2;
        if (amazonMap != null && amazonMap.getCameraPosition().zoom > threshold && currentOffer.getCategory() != null && currentOffer.getCategory().intValue() != 209 && currentOffer.getCategory().intValue() != 600) {
            amazonMap.stopAnimation();
            amazonMap.animateCamera(CameraUpdateFactory.zoomTo(threshold), 1, null);
        }
    }

    /**
     * Empties the shared bitmapList and returns the strip to its starting state: slot 0 visible
     * with the add-photo placeholder and no delete button, all other slots hidden, and the dialog
     * scrolled to the top. setupImageViews must have filled imageLayouts first.
     */
    private void resetImageSlots() {
        MyApplication.bitmapList.clear();

        imageViews[0].setImageResource(R.drawable.ic_offeria_new);
        imageLayouts.get(0).findViewById(R.id.deleteButton1).setVisibility(View.GONE);
        imageLayouts.get(0).setVisibility(View.VISIBLE);

        for (int i=1; i<imageLayouts.size(); i++) {
            imageLayouts.get(i).setVisibility(View.GONE);
        }

        // Scroll back to the starting position:
        ScrollView sv = (ScrollView) dialog.findViewById(R.id.scrollView1);
        if (sv != null) {
        	sv.scrollTo(0, 0);
		}
    }

	/**
	 * Lets the user pick an image from the gallery, asking for the storage permission first.
	 */
    final void pickImageFromGallery(View v) {
		// Only the storage permission is checked, but camera and storage are requested together
		// with code 220, the same request takePhoto makes. Without the grant, no picker opens on
		// this tap.
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request permission if it hasn't been granted
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 220);
		} else {
			// Slots are cleared before the picker opens, so the picked image becomes the only
			// entry in bitmapList.
			resetImageSlots();
     	 Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
     	 intent.setType("image/*");
     	 try {
     	 // The result arrives in onActivityResult with request code 104. A missing picker is
     	 // caught and only logged.
     	 startActivityForResult(intent, 104);
     	 } catch (Exception e) {
     		 e.printStackTrace();
     	 }
		}
	}

     /**
      * Starts the camera for a series of photos, or, when a bitmap is given,
      * saves it to the pictures folder instead.
      */
    final void takePhoto(View v, Bitmap bitmap, boolean isCreator) {
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Photos go to the shared public pictures folder, marked readable and writable by
			// everyone. If the folder cannot be created, the user sees an error and nothing
			// starts.
			File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			picturesFolder.setWritable(true, false);
			picturesFolder.setReadable(true, false);
			 if (!picturesFolder.exists()) {
			        if (!picturesFolder.mkdirs()) {
			            Log.d("MyCameraApp", "failed to create directory");
			            new AlertDialog.Builder(v.getContext())
		          			.setTitle("Error")
		          			.setMessage("Unable to save image!")
		          			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		          		        @Override
		          		        public void onClick(DialogInterface dialog, int which) {
		          		        }
		          		     })
		          			.show();
			            return;
			        }
			    }
	// The file name is servo_ followed by the local time as yyyyMMdd_HHmmss, so captures in
	// different seconds get different files.
	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

	imagePath = picturesFolder.getPath() + File.separator + "servo_" + timeStamp + ".jpg";
	Log.i("Rou", "Saving image: " + imagePath);

	File imageFile = new File(imagePath);
	Uri outputFileUri = Uri.fromFile(imageFile);

	// The series camera receives the target file URI and the number of photos it may take.
	Intent cameraIntent = new Intent(this, CustomCameraSeriesActivity.class);
	cameraIntent.putExtra("imageUri", outputFileUri);
    currentOffer.getCategory().intValue();
    // Non-creators may add photos up to three in total; with one existing photo the camera allows
    // 2. The creator path allows 1 per call.
    int maxAllowedPhotos = photos != null ? 3 - photos.size() : 3;
    cameraIntent.putExtra("maxAllowedPhotos",  isCreator ? 1 : maxAllowedPhotos);
	// Slots are cleared before capture, so the returned bitmaps fill them from slot 0.
	resetImageSlots();
	if (bitmap == null) {
		// The result arrives in onActivityResult with request code 100.
		startActivityForResult(cameraIntent, 100);
	} else {
		// When a bitmap is given, no camera starts. The bitmap is written losslessly as PNG to
		// imagePath, and a failed write clears imagePath so the half-written file is not
		// referenced.
		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			imagePath = "";
		}
	}
		} else {
			// If camera or storage permission is missing, both are requested with code 220 and
			// nothing else happens on this tap.
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 220);
		}
	}

    /**
     * Only categories below 500, and only participants, can owe a review. A bidder owes one when
     * its row is selected and has no review date (null or 0). The creator owes one when any
     * selected participant has empty review text. buyingAgreement stores -1 as the review date, so
     * a direct-order buyer is not asked.
     */
    final boolean reviewIsNeededByMe() {
        if (participants == null) {
            return false;
        }
        // isParticipant is true in this branch, so findParticipantById returns a row.
        if (currentOffer.getCategory().intValue() < 500 && isParticipant()) {
            UserProfile myAccount = findParticipantById(userId);
            if (!userId.equals(currentOffer.getCreator())) {
                Log.i("Rou", "reviewIsNeededByMe myAccount.getDateLeftReview()=" + myAccount.getDateLeftReview());
                if (Boolean.TRUE.equals(myAccount.getSelected()) && (myAccount.getDateLeftReview() == null || myAccount.getDateLeftReview().longValue() == 0L)) {
                    return true;
                }
            } else {
                // As the creator, a review is needed for every selected participant without one:
                for (int i = 0; i < participants.size(); i++) {
                    if (participants.get(i).getSelected() != null && participants.get(i).getSelected()
                            && (participants.get(i).getReview() == null || participants.get(i).getReview().isEmpty())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the angle in degrees between the line through the first two points and the
     * line through the last two points, and updates the scale from the ratio of their lengths.
     */
    final float computeRotation(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        // Vectors between each pair of points; atan2 gives their directions in radians.
        double deltaY1 = y1 - y2;
        double deltaX1 = x1 - x2;
        float angle1 = (float) Math.atan2(deltaY1, deltaX1);
        double deltaY2 = y3 - y4;
        double deltaX2 = x3 - x4;
        float angle2 = (float) Math.atan2(deltaY2, deltaX2);
        // Ratio of the second pair's distance to the first pair's. Fingers 100 px apart that move
        // to 150 px give 1.5, so scale becomes startScale + 0.5.
        float ratio = (float) Math.sqrt((Math.pow(deltaY2, 2.0) + Math.pow(deltaX2, 2.0)) / (Math.pow(deltaY1, 2.0) + Math.pow(deltaX1, 2.0)));
        // Coincident first points give 0/0 = NaN, which is treated as no change (a ratio of 1).
        float scaleRatio = Double.isNaN(ratio) ? 1.0F : ratio;
        scale = startScale + scaleRatio - 1.0F;
        // Degrees between the two directions, folded into the range -180..180. For example, 170°
        // against -170° gives 340, which is returned as -20.
        float angle = (float) Math.toDegrees(angle1 - angle2) % 360.0F;
        if (angle < -180.0F) {
            angle += 360.0F;
        }
        return angle > 180.0F ? angle - 360.0F : angle;
    }

    /**
     * Turns every bitmap in bitmapList by the given degrees and replaces it with the rotated copy,
     * so later uploads send the rotated image. views[i] must be the slot showing bitmap i.
     * rotationTotal sums the turns, so -90 followed by 90 returns it to 0.
     */
    final void rotateImages(int degrees, ImageView[] views) {
        rotationTotal += degrees;
        imageRotated = true;
        for (int i = 0; i < MyApplication.bitmapList.size(); i++) {
            Bitmap bitmap = MyApplication.bitmapList.get(i);
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            MyApplication.bitmapList.set(i, rotated);
            setScaledBitmap(views[i], rotated);
        }
    }

    /**
     * Measures the bounds' diagonal in metres, from the south-west to the north-east corner, and
     * compares it with the limit. initMap passes 1600: a smaller box, including a single point, is
     * shown at mapZoom around its centre instead of being fitted.
     */
    private boolean isWithinDistance(LatLngBounds bounds, int positiveDistanceMeters) {
        float[] result = new float[1];
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        Location.distanceBetween(sw.latitude, sw.longitude, ne.latitude, ne.longitude, result);
        return result[0] < positiveDistanceMeters;
    }

    /**
     * Same diagonal test as isWithinDistance, for Google map bounds.
     */
    private boolean isWithinDistanceGms(com.google.android.gms.maps.model.LatLngBounds bounds, int positiveDistanceMeters) {
        float[] result = new float[1];
        com.google.android.gms.maps.model.LatLng sw = bounds.southwest;
        com.google.android.gms.maps.model.LatLng ne = bounds.northeast;
        Location.distanceBetween(sw.latitude, sw.longitude, ne.latitude, ne.longitude, result);
        return result[0] < positiveDistanceMeters;
    }

    /**
     * Records the creator as the selected other person in three places: a static field, the
     * account cache keyed by phone, and two preference keys holding that person's name and id.
     * commit writes the preferences synchronously.
     */
    final void saveOtherPerson(UserProfile profile) {
		MainActivity.selectedAccount = profile;
        MyApplication.accountCache.put(profile.getPhone(), profile);
        prefsEditor.putString("another_persons_name", profile.getName());
        prefsEditor.putLong("another_persons_account", profile.getKey().getId());
        prefsEditor.commit();
	}

    /**
     * Tints the edit text's background line. The description checks in offerDetailsClicked call it
     * with true while the length is out of range.
     */
    private void applyTint(androidx.appcompat.widget.AppCompatEditText editText, boolean isInvalid) {
        // Every state gets the same color, so an invalid field is tinted red and a valid one
        // black whatever its state.
        int[][] stateList = new int[][] {
                new int[] { android.R.attr.state_enabled }, // enabled
                new int[] {-android.R.attr.state_enabled }, // disabled
                new int[] {-android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_pressed }  // pressed
        };

        int[] colorList = new int[] {
                Color.RED,
                Color.RED,
                Color.RED,
                Color.RED
        };

        if (!isInvalid) {
            colorList = new int[] {
                    Color.BLACK,
                    Color.BLACK,
                    Color.BLACK,
                    Color.BLACK
            };
        }

        ColorStateList colorStateList = new ColorStateList(stateList, colorList);
        editText.setSupportBackgroundTintList(colorStateList);
    }

    /**
     * Shows the bitmap at once, then after the next layout pass replaces it with a copy scaled to
     * the width of layout elel1 in dialog, keeping the aspect ratio. An 800×600 bitmap in a 400 px
     * layout becomes 400×300. The listener removes itself first so it runs only once, and the
     * older removal method covers platforms without the newer one.
     */
    final void setScaledBitmap(final ImageView tempImageView, final Bitmap tempBitmap) {
        if ((tempBitmap != null) && (tempImageView != null)) {
            tempImageView.setImageBitmap(tempBitmap);
            ViewTreeObserver vto = tempImageView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            tempImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (java.lang.NoSuchMethodError ex) {
                            tempImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        double theWidth = ((LinearLayout)dialog.findViewById(R.id.elel1)).getWidth();
                        double scale = 1.0 * theWidth / tempBitmap.getWidth();

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, (int)(tempBitmap.getWidth() * scale), (int)(tempBitmap.getHeight() * scale), true);
                        tempImageView.setImageBitmap(scaledBitmap);
                    }
                });
            }
        } else {
            Log.e("Rou", "Bitmap is null.");
        }
    }

    /**
     * The runtime check returns a status code, and 0 is taken as available, which makes onCreate
     * choose the Amazon map.
     */
    private boolean isMapsAvailable() {
        return AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(this) == 0;
    }

    /**
     * Shows Follow or Unfollow from the saved subscribedPeople string, such as ",12,-34". A comma
     * is appended so the last id can match ",id,", and the unfollow marker ",-34," never matches
     * ",34,". So creator 12 shows Unfollow and creator 34 shows Follow.
     */
    private void refreshFollowButton() {
        currentUser = ServoUtils.loadAccount(prefs);
        final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButton);
        if ((currentUser.getSubscribedPeople() != null) && ((currentUser.getSubscribedPeople() + ",").contains("," + currentOffer.getCreator() + ","))) {
            toggleButton.setChecked(true);
            toggleButton.setText("Unfollow");
            toggleButton.setBackgroundResource(R.drawable.border_following);
            toggleButton.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            toggleButton.setChecked(false);
            toggleButton.setText("Follow");
            toggleButton.setBackgroundResource(R.drawable.border);
            toggleButton.setTextColor(Color.parseColor("#07BAAD"));
        }
    }

    /**
     * Checks run in order, and each failure returns with a message: signed in, profile name set,
     * group (600) membership unless the target is the creator, a location fix, and distance within
     * the target's contact limit. A participant with SMS enabled and a phone then gets a choice of
     * message, SMS or call; anyone else goes straight to the message dialog.
     */
    final void contactParticipant(final UserProfile participant) {
        // Category 600 is a group or event
        if (hasNoAccount()) {
            showSignInPrompt("Please sign in to contact other Offeria members.  Would you like to sign in now?");
            return;
        } else if (userName.isEmpty()) {
            showAlert(getString(R.string.warning), "Please set your profile name in order to contact other Offeria members.");
            return;
        } else if (((currentOffer.getCategory() == 600) & !isParticipant()) && !participant.getKey().getId().equals(currentOffer.getCreator())) {
            showAlert(getString(R.string.warning), "Please join the group or event first to contact the other participants.");
            return;
        } else {
            // For groups the flag passed is true. The call may show its own prompt, and it returns
            // false to stop here.
            if (!MainActivity.ensureLocation(activity, locationProvider, (currentOffer.getCategory() == 600))) {
                return;
            }
            if (isTooFarAway(participant)) {
                return;
            }
            // Show options below
        }

        if (participant.getSendSms() && (!ServoUtils.isNullOrEmpty(participant.getPhone()))) {
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("Contact Participant").setMessage("How would you like to contact " + participant.getCreatorName() + "?").create();
            LayoutInflater factory = getLayoutInflater();
            View contactView = factory.inflate(R.layout.alert_dialog, null);
            Button messageButton = (Button) contactView.findViewById(R.id.button1);
            messageButton.setText("Via Email");
            // When both sides have push registration ids the label says instant message;
            // showMessageDialog uses the same test for its wording.
            if ((currentUser.getRegId() != null) && (!currentUser.getRegId().isEmpty()) && (participant.getRegId() != null) && (!participant.getRegId().isEmpty())) {
                messageButton.setText("Via Instant Message");
            }
            messageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMessageDialog(participant);
                    alertDialog.dismiss();
                }
            });

            Button smsButton = (Button) contactView.findViewById(R.id.button2);
            smsButton.setText("Via SMS");
            smsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", participant.getPhone());
                    // SMS text to the offer's creator names the offer and says whether it is a
                    // group or event; text to anyone else greets them by their creator name.
                    String preMessage = (currentOffer.getCreator().equals(participant.getKey().getId()) ? "Hi, regarding your " + (currentOffer.getCategory() == 600 ? "group or event" : "offer") + " on " + MyApplication.appName + ": " + currentOffer.getName() + " " : "Hi " + participant.getCreatorName() + ", ");
                    smsIntent.putExtra("sms_body", preMessage);
                    try {
                        startActivity(smsIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(activity, "There are no SMS clients installed.", Toast.LENGTH_LONG).show();
                    }
                    alertDialog.dismiss();
                }
            });

            Button callButton = (Button) contactView.findViewById(R.id.button3);
            callButton.setText("Call Them");
            callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    String uri = "tel:" + participant.getPhone();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(activity, "There are no phone clients installed.", Toast.LENGTH_LONG).show();
                    }
                    alertDialog.dismiss();
                }
            });

            Button dismissButton = (Button) contactView.findViewById(R.id.button4);
            dismissButton.setText("Cancel");
            dismissButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(contactView);
            alertDialog.show();
        } else {
            showMessageDialog(participant);
        }

        return;
    }

    /**
     * With no photos, photos becomes null, the offer is marked photo-less and the list collapses
     * to one divider's height. Otherwise the list gets a ticket adapter, and its height is set to
     * the sum of all row heights so the whole list shows inside the page's ScrollView.
     */
    private void showPhotos() {
        if ((photos == null) || (photos.size() < 1)) {
            photos = null;
            photosLabel.setText(R.string.noRecommendations);
            photosLabel.setVisibility(View.VISIBLE);
            currentOffer.setHasPhoto(false);
            photosList.setAdapter(null);

            ViewGroup.LayoutParams params = photosList.getLayoutParams();
            params.height = photosList.getDividerHeight();
            photosList.setLayoutParams(params);
            return;
        }

        currentOffer.setHasPhoto(true);

        // When the offer's thumbnail is missing from the cache, both the cache slot and the
        // requested mark are cleared so the thumbnail can be fetched again.
        if ((currentOffer.getKey() != null) && (MyApplication.bitmapCache.get(currentOffer.getKey().getId()) == null)) {
            MyApplication.bitmapCache.remove(currentOffer.getKey().getId());
            MyApplication.requestedImageIds.remove(currentOffer.getKey().getId());
        }

        ScrollView scrollView1 = (ScrollView)findViewById(R.id.scrollView1);
        // The page scroll view is disabled while the rows are measured and enabled again at the
        // end.
        scrollView1.setEnabled(false);
        photosLabel.setText(photos.size() + " image(s):");
        photosLabel.setVisibility(View.VISIBLE);

        photosList.setFocusable(false);
        ListAdapter listAdapter = buildTicketAdapter(photos);
        photosList.setAdapter(listAdapter);

        //Calculate and set the height of Listview
        int iWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(photosList.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View rowView = null;
        // Each row is built reusing the previous row view and measured with unspecified height.
        // Rows whose bitmap is not cached yet also set photoRowHeight.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            rowView = listAdapter.getView(i, rowView, photosList);
            if ( i == 0)
                rowView.setLayoutParams (new ViewGroup.LayoutParams(iWidthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));

            rowView.measure(iWidthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += rowView.getMeasuredHeight();
            if (MyApplication.bitmapCache.containsKey(photos.get(i).getKey().getId() * -1) == false) {
                MyApplication.photoRowHeight = rowView.getMeasuredHeight();
            }
        }
        ViewGroup.LayoutParams params = photosList.getLayoutParams();
        // One divider per row plus one more is added: 3 rows of 300 px with 2 px dividers give 900
        // + 8 = 908. The result is also stored in MyApplication.photoListHeight.
        totalHeight += (photosList.getDividerHeight() * (listAdapter.getCount() + 1));
        params.height = totalHeight;
        MyApplication.photoListHeight = params.height;
        Log.i("Rou", "Initial totalHeight=" + totalHeight);
        Log.i("Rou", "DividerHeight()=" + photosList.getDividerHeight());
        photosList.setLayoutParams(params);
        scrollView1.setEnabled(true);
    }

    /**
     * Turns plain text into HTML links in three passes. linkifyUrls swaps URLs and emails for
     * numbered LINKURLTAG placeholders, OfferiaID references become placeholders too, and phone
     * numbers are wrapped in tel: links in place. Finally each placeholder is replaced by its
     * anchor. The placeholders keep the phone pattern from matching digits inside link targets.
     */
    public static String linkifyText(String inputText) {
        final List<String> theReplacements = new ArrayList<String>();
        inputText = linkifyUrls(inputText, theReplacements);

        // Matches the text "OfferiaID:" followed by exactly 16 digits.
        Pattern pattern = Pattern.compile("OfferiaID:([0-9]{16})");
        while (true) {
            Matcher m = pattern.matcher(inputText);
            if (m.find()) {
                String offeriaId = m.group();
                String numbersOffId = offeriaId.replaceAll("[^\\d]", "");
                Log.i("Rou", "Converted offeriaId: " + offeriaId + " --> " + numbersOffId);
                String linkText = "https://offers.example/offeria.html?id=" + numbersOffId;
                // Every copy of the same id is replaced at once, so the loop ends when no id text
                // remains. The matched text holds only letters, digits and a colon, so as a
                // pattern it matches itself literally.
                inputText = inputText.replaceAll(offeriaId, "LINKURLTAG" + theReplacements.size() + " ");
                // The anchor keeps the original id text as its label, and its list index equals
                // the placeholder number just written.
                theReplacements.add("<a href=\"" + linkText + "\">" + offeriaId + "</a>");
            } else {
                break;
            }
        }

        // Matches ten digits in 3-3-4 groups, optionally with parentheses and -, . or space
        // separators, not preceded by a digit or colon and not followed by </a>. Those guards stop
        // a wrapped number, or the digits after tel:, from matching again, so the loop ends.
        // "(555) 123-4567" becomes a tel:5551234567 link that shows the original text.
        pattern = Pattern.compile("(?<![0-9:])\\(?([0-9]{3})\\)?[-.\\s]*([0-9]{3})[-.\\s]*([0-9]{4})(?!</a>)");
        while (true) {
            Matcher m = pattern.matcher(inputText);
            if (m.find()) {
                String phone = m.group();
                String numbers = phone.replaceAll("[^\\d]", "");
                Log.i("Rou", "Converted phone: " + phone + " --> " + numbers);
                // Every identical occurrence is wrapped at once; parentheses are escaped so the
                // number text can serve as a pattern.
                inputText = inputText.replaceAll("(?<![0-9:])" + phone.replace("(", "\\(").replace(")", "\\)") + "(?!</a>)", "<a href=\"tel:" + numbers + "\">" + phone + "</a>");
            } else {
                break;
            }
        }

        // From the last placeholder down, so LINKURLTAG1 does not match the start of LINKURLTAG10.
        for (int i = theReplacements.size() - 1; i >= 0; i--) {
            inputText = inputText.replace("LINKURLTAG" + i, theReplacements.get(i));
        }

        return inputText;
    }

    private static String linkifyUrls(String inputText, List<String> theReplacements) {
        String[] words = (inputText).split("\\s+");
        String modifiedText = "";
        String temp = "";
        URL theUrl = null;
        for (String word : words) {
            temp = word.toLowerCase();
            temp = temp.replace("(", "");
            temp = temp.replace(")", "");
            try {
                // An empty word, which split yields when the text starts with whitespace, makes
                // substring throw. The catch lets it continue as a plain word.
                if (temp.substring(temp.length() - 1).equals(".")) {
                    temp = temp.substring(0, temp.length() - 1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                String extra = "";
                if ((!temp.isEmpty()) && temp.startsWith("www")) {
                    extra = "http://";
                } else if ((!temp.isEmpty()) && temp.contains(".com") && (!temp.contains("http")) && (!temp.contains("@"))) {
                    extra = "http://www.";
                }
                theUrl = new URL(extra + temp);
                // Each link becomes a numbered placeholder; the anchor stored at that index in
                // theReplacements replaces it later.
                modifiedText += ("LINKURLTAG" + theReplacements.size() + " ");
                theReplacements.add("<a href=\"" + theUrl + "\">" + word + "</a>");
                Log.i("Rou", "Converted url: <a href=\"" + theUrl + "\">" + word + "</a> ");
            } catch (Exception ex) {
                if (ServoUtils.isValidEmail(temp)) {
                    modifiedText += ("LINKURLTAG" + theReplacements.size() + " ");
                    theReplacements.add("<a href=\"mailto:" + temp + "\">" + word + "</a>");
                    Log.i("Rou", "Converted email: " + word + " ");
                } else {
                    modifiedText += word + " ";
                }
            }
        }

        return modifiedText;
    }

    /**
     * Refuses to message the user's own account, comparing accountEmail with the participant's
     * name field. Opens a non-cancelable dialog held in the shared dialog field. Send validates
     * the text, checks for repeats, then sends one message, or one per participant when the group
     * checkbox is ticked.
     */
    final void showMessageDialog(final UserProfile participant) {
        if (accountEmail.equals(participant.getName())) {
            Toast.makeText(activity, "You cannot message yourself!", Toast.LENGTH_LONG).show();
            return;
        }
        dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.message_entry);
        // The title says offer creator only for non-group offers created by the recipient.
        if (currentOffer.getCreator().equals(participant.getKey().getId()) && (currentOffer.getCategory() != 600)) {
            dialog.setTitle("Message Offer Creator");
        } else {
            dialog.setTitle("Message Participant");
        }
        dialog.setCancelable(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        MainActivity.centerTitle(tvTitle);

        final CheckBox burstCheckBox = (CheckBox) dialog.findViewById(R.id.isBurstMessageCheckBox);
        // Group-wide sending is offered only to members of a group with more than two
        // participants.
        if (isParticipant() && (currentOffer.getCategory() == 600) && (participants.size() > 2)) {
            burstCheckBox.setVisibility(View.VISIBLE);
        }

        if ((currentUser.getRegId() != null) && (!currentUser.getRegId().isEmpty()) && (participant.getRegId() != null) && (!participant.getRegId().isEmpty())) {
            ((TextView) dialog.findViewById(R.id.textView2)).setText("Please enter your instant message below to " + participant.getCreatorName() + ".");
        } else {
            ((TextView) dialog.findViewById(R.id.textView2)).setText("Please enter your message below to " + participant.getCreatorName() + ".");
        }
        ((TextView) dialog.findViewById(R.id.textView2)).setVisibility(View.VISIBLE);

        final NoMenuEditText input = (NoMenuEditText) dialog.findViewById(R.id.description);
        input.setText("");
        input.setHint("");
        // Long-press and text selection are turned off on the message field.
        input.setLongClickable(false);
        input.setTextIsSelectable(false);

        Button sendButton = (Button) dialog.findViewById(R.id.update);
        sendButton.setText("Send");
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

        dialog.show();

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String theMessage = input.getText().toString().trim();
                if (theMessage.length() < 1) {
                    Toast.makeText(OfferDetailsActivity.this, "Message too short!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Email wording depends on the relation: the recipient's own offer, the
                // recipient's bid on the sender's offer, or the group. The first branch repeats
                // the default value.
                String whichOffer = "your offer";
                if (currentOffer.getCreator().equals(participant.getKey().getId()) && (currentOffer.getCategory() != 600)) {
                    whichOffer = "your offer";
                } else if (!currentOffer.getCreator().equals(participant.getKey().getId()) && (currentOffer.getCategory() != 600)) {
                    whichOffer = "your bid on their offer";
                } else {
                    whichOffer = "the group or event";
                }

                // Only letters and digits, lowercased, count toward repeat detection, and only
                // texts with 20 or more of them are counted. "Hello, is this still available?"
                // counts as "helloisthisstillavailable" (25). The count rises before the check, so
                // the first two sends pass and the third is refused.
                String strippedMessage = theMessage.replaceAll("[^A-Za-z0-9]","").toLowerCase();
                if (strippedMessage.length() >= 20) {
                    if (messageCounts.containsKey(strippedMessage)) {
                        messageCounts.put(strippedMessage, messageCounts.get(strippedMessage) + 1);
                    } else {
                        messageCounts.put(strippedMessage, 1);
                    }
                }
                if ((messageCounts.get(strippedMessage) != null) && (messageCounts.get(strippedMessage) >= 3)) {
                    Toast.makeText(OfferDetailsActivity.this, "Sorry!  You cannot send the same message multiple times.", Toast.LENGTH_LONG).show();
                    clearInput(input);
                    dialog.dismiss();
                    return;
                }

                // With the group checkbox, peopleCount is size − 1 and the loop sends to every
                // participant; 4 participants give i = 0..3. Without it, peopleCount is 0 and one
                // pass goes to the chosen participant.
                int peopleCount = (burstCheckBox.isChecked() ? participants.size() - 1 : 0);
                Log.i("Rou", "Sending message to " + peopleCount + " people.");

                for (int i = 0; i <= peopleCount; i++) {
                    UserProfile recipient = participant;
                    if (peopleCount > 0) {
                        recipient = participants.get(i);
                    }
                    // The user's own row is skipped when sending to everyone.
                    if (accountEmail.equals(recipient.getName())) { // Don't send message to ourself
                        continue;
                    }
                    Log.i("Rou", "Sending message to: " + recipient.getName());

                    // The notification email goes out only for a single recipient; group sends use
                    // in-app messages alone. The user name, offer name and message are
                    // HTML-encoded before they go into the email body.
                    if (!whichOffer.isEmpty() && (peopleCount == 0)) {
                        String encodedUserName = TextUtils.htmlEncode(String.valueOf(userName));
                        sendEmail("Hello there, \n\nThis <font color = #177171><b><i>" + MyApplication.appName + "</i></b></font> member: <b>" + encodedUserName + "</b> has sent you the message below regarding " + whichOffer + ": <a href=\"https://offers.example/offeria.html?id=" + currentOffer.getKey().getId() + "\">" + TextUtils.htmlEncode(String.valueOf(currentOffer.getName())) + "</a>.  " + (currentOffer.getCategory() == 600 ? "" : "Please respond to them as soon as possible and please do not provide your address and/or phone number until they give you theirs first.  \nPlease remember:  Safety first!  Always meet in crowded public places and <i>NEVER</i> provide your bank information or accept any checks.  ") + "(OfferiaID:" + currentOffer.getKey().getId() + ")  \n\n" + encodedUserName + "'s message:  <strong>" + TextUtils.htmlEncode(theMessage) + "</strong>\n", recipient.getName());
                    }
                    // Every recipient in the loop gets the in-app message.
                    MessageSender.sendMessage(theMessage, "", currentUser, recipient, currentOffer.getKey().getId());
                }

                Toast.makeText(OfferDetailsActivity.this, "Message sent!", Toast.LENGTH_LONG).show();
                clearInput(input);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearInput(input);
                dialog.dismiss();
            }
        });
    }

    /**
     * True for a group with a non-empty password that the user has not joined. Such users get no
     * member markers and no participants button.
     */
    private boolean isPrivateAndNotJoined() {
        return (!isParticipant()) && (currentOffer.getPassword() != null) && (!currentOffer.getPassword().isEmpty());
    }

    /**
     * Builds the photo list adapter. Each row's image value is one of three kinds: the ticket's
     * URL text; its negated id when there is no inline image, also recorded in ticketOfferIds with
     * the offer id; or the inline Base64 image, decoded and scaled to the width of layout elel0.
     */
    private ListAdapter buildTicketAdapter(List<Ticket> ticketPhotos) {
        List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
        for (Ticket tempTicket : ticketPhotos) {
            Map<String, Object> hm = new HashMap<String, Object>();
            if ((tempTicket.getImageUrl() != null) && (!tempTicket.getImageUrl().isEmpty())) {
                hm.put("productImage", (Object)tempTicket.getImageUrl());
            } else if ((tempTicket.getImage() == null) || (tempTicket.getImage().isEmpty())) {
                hm.put("productImage", (Object)(tempTicket.getKey().getId() * -1));
                MyApplication.ticketOfferIds.put(tempTicket.getKey().getId() * -1, currentOffer.getKey().getId());
            } else {
                byte theArray[] = Base64.decode(tempTicket.getImage(), Base64.DEFAULT);
                Bitmap tempBitmap = BitmapFactory.decodeByteArray(theArray, 0, theArray.length);
                tempBitmap.setDensity(0);
                double theWidth = ((LinearLayout)findViewById(R.id.elel0)).getWidth();
                double scale = 1.0 * theWidth / tempBitmap.getWidth();
                // Before layout, elel0 can be 0 px wide, giving a scale near 0; any scale under
                // 0.01 keeps the original size.
                if (scale < 0.01) {
                    scale = 1.0;
                }
                tempBitmap = Bitmap.createScaledBitmap(tempBitmap, (int)(tempBitmap.getWidth() * scale), (int)(tempBitmap.getHeight() * scale), true);
                hm.put("productImage", (Object)tempBitmap);
            }
            hm.put("ticketTitle", (Object)currentOffer.getName());
            hm.put("ticketDetails", (Object)currentOffer.getDescription());
            aList.add(hm);
        }

        // Photo rows always hide their delete button.
        SimpleAdapter ticketAdapter = new SimpleAdapter(this, aList, R.layout.ticket_item, new String[] {"productImage", "ticketTitle", "ticketDetails"}, new int[] {R.id.offer_Image, R.id.offer_name, R.id.offer_description}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
                deleteButton.setVisibility(View.GONE);
                return view;
            }
        };
        // The binder receives the image value in any of the three kinds above.
        ticketAdapter.setViewBinder(new TicketImageBinder(R.id.offer_Image, R.id.offer_name, R.id.offer_description));

        return ticketAdapter;
    }

    /**
     * One-button information dialog; its OK handler only closes it.
     */
    final void showAlert(final String title, final String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Only the creator may act, category 500 cannot be deleted, and participants must be loaded.
     * With at most one participant (the creator alone), the offer can be deleted after
     * confirmation. With bidders it can only be marked SOLD or UNAVAILABLE, and a group with
     * members cannot be changed here.
     */
    private void confirmDelete(final String message)
    {
        if (!this.userId.equals(OfferDetailsActivity.currentOffer.getCreator()))
        {
            Log.i("Rou", "Only the offer creator can delete the offer!");
            return;
        }

        if (OfferDetailsActivity.currentOffer.getCategory() == 500)

        {
            this.showAlert("Sorry!", "Stores cannot be deleted.  Please contact our customer service.");
            return;
        }

        if (this.participants == null)
        {
            Toast.makeText(this, "Failed to fetch participants.  Please try again later.", Toast.LENGTH_LONG).show();
            return;
        }

        if (this.participants.size() <= 1)
        {
            final AlertDialog.Builder alertBuild = new AlertDialog.Builder(this.activity).setTitle(R.string.warning).setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Deletion is refused while photos exist; the offer is instead flagged for
                        // deletion and unlisted on the server.
                        if ((OfferDetailsActivity.currentOffer.getHasPhoto() != null && OfferDetailsActivity.currentOffer.getHasPhoto()) || (OfferDetailsActivity.this.photos != null && OfferDetailsActivity.this.photos.size() > 0)) {
                            OfferDetailsActivity.this.showAlert("Error!", "Please remove the photo(s) first.");
                            OfferDetailsActivity.currentOffer.setDeleteRequested(Boolean.TRUE);
                            OfferDetailsActivity.currentOffer.setIsUnlisted(Boolean.TRUE);
                            ServoUtils.updateOffer(OfferDetailsActivity.currentOffer);
                            return;
                        }
                        // Action buttons are disabled and the spinner shown before the background
                        // delete starts, so the delete button cannot be pressed again meanwhile.
                        OfferDetailsActivity.this.disableActionButtons();
                        OfferDetailsActivity.this.setProgressBarIndeterminateVisibility(true);
                        OfferDetailsActivity.this.setLoading(true);
                        new AsyncTask<Long, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(final Long... params) {
                                final Long offerId = params[0];
                                // A fresh API client is built on the worker thread for this call,
                                // and an IOException reports false.
                                final OfferClient.Builder offerBuilder = new OfferClient.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
                                ApiInitializer.configure(offerBuilder);
                                offerBuilder.setApplicationName(MyApplication.appName);
                                final OfferClient apiService = offerBuilder.build();
                                Log.i("Rou", "Removing offer Async: " + offerId);
                                try {
                                    apiService.delete(offerId).execute();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                return true;
                            }

                            @Override
                            protected void onPostExecute(final Boolean deleted) {
                                // A failed delete hides the spinner and leaves the screen open.
                                if (!deleted) {
                                    OfferDetailsActivity.this.setProgressBarIndeterminateVisibility(false);
                                    OfferDetailsActivity.this.setLoading(false);
                                    Toast.makeText(OfferDetailsActivity.this, "Failed to delete.  Please try again later.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (OfferDetailsActivity.currentOffer.getCategory() == 600) {
                                    Toast.makeText(OfferDetailsActivity.this, "Group / event deleted!", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(OfferDetailsActivity.this, "Offer deleted!", Toast.LENGTH_LONG).show();
                                }
                                // On success the list screen refreshes when linked, startTime is
                                // set 150 ms ahead, and this screen closes.
                                if (OfferDetailsActivity.mainActivity != null) {
                                    OfferDetailsActivity.mainActivity.refreshOffers();
                                }
                                MyApplication.startTime = ServoUtils.currentTimeMillisPrecise() + 150L;
                                OfferDetailsActivity.this.finish();
                            }
                        }.execute(OfferDetailsActivity.currentOffer.getKey().getId());
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
            // Bid offers get a Mark SOLD button and service offers get Mark UNAVAILABLE, as
            // alternatives to deleting.
            if (this.isBidType() || this.isProvidingServices() || this.isSeekingServices()) {
                alertBuild.setNeutralButton((this.isBidType() ? "Mark SOLD" : "Mark UNAVAILABLE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (OfferDetailsActivity.this.isBidType()) {
                            OfferDetailsActivity.currentOffer.setIsSold(Boolean.TRUE);
                        } else {
                            OfferDetailsActivity.currentOffer.setIsUnavailable(Boolean.TRUE);
                        }
                        ServoUtils.updateOffer(OfferDetailsActivity.currentOffer);
                        OfferDetailsActivity.this.refreshDetails();
                        Toast.makeText(OfferDetailsActivity.this.activity, (OfferDetailsActivity.this.isBidType() ? "Offer marked as SOLD!" : "Offer marked as currently UNAVAILABLE!"), Toast.LENGTH_LONG).show();
                    }
                });
            }
            alertBuild.show();
        }
        else
        {
            if (OfferDetailsActivity.currentOffer.getCategory() == 600) {
                this.showAlert("Sorry!", "Events cannot be deleted if there are any participants.");
                return;
            }
            // With bidders present, the dialog only explains the rule and offers the mark-sold or
            // mark-unavailable action.
            final AlertDialog.Builder alertBuild = new AlertDialog.Builder(this.activity).setTitle(R.string.warning).setMessage("Offers cannot be deleted once there are any bids on them.  You can only mark them as SOLD or CLOSED.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                }).setNeutralButton((!this.isBidType()) ? "Mark UNAVAILABLE" : "Mark SOLD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (OfferDetailsActivity.this.isBidType()) {
                            OfferDetailsActivity.currentOffer.setIsSold(Boolean.TRUE);
                        } else {
                            OfferDetailsActivity.currentOffer.setIsUnavailable(Boolean.TRUE);
                        }
                        ServoUtils.updateOffer(OfferDetailsActivity.currentOffer);
                        OfferDetailsActivity.this.refreshDetails();
                        Toast.makeText(OfferDetailsActivity.this.activity, (OfferDetailsActivity.this.isBidType() ? "Offer marked as SOLD!" : "Offer marked as currently UNAVAILABLE!"), Toast.LENGTH_LONG).show();
                    }
                });
            alertBuild.show();
        }
    }

    /**
     * Sets the show/hide button from the offer and the viewer's role, with Show or Hide chosen by
     * whether the bid section elel1 is visible. Checks run in order and return early: stores and
     * external offers hide it, groups label it Participants' List, a pending review enlarges it or
     * hides it while the section is open, and store items get buyer or order wording.
     */
    private void refreshBidLayout()
    {
        final Button btn = (Button) this.findViewById(R.id.showHideBidsButton);
        final boolean bidsShown = this.findViewById(R.id.elel1).getVisibility() == View.VISIBLE;
        if (OfferDetailsActivity.currentOffer.getCategory() == 500 || this.isAffiliateOffer())
        {
            btn.setVisibility(View.GONE);
            return;
        }

        if (OfferDetailsActivity.currentOffer.getCategory() == 600)
        {
            btn.setText((bidsShown ? "Hide" : "Show") + " Participants' List");
            return;
        }

        // For offers below 500, a participant always sees the button.
        if (OfferDetailsActivity.currentOffer.getCategory() < 500 && this.isParticipant())
        {
            btn.setVisibility(View.VISIBLE);
        }

        btn.setText((bidsShown ? "Hide" : "Show") + " Bids");
        if (this.reviewIsNeededByMe())
        {
            if (bidsShown)
            {
                btn.setVisibility(View.GONE);
            }
            else
            {
                // Larger text for the review call to action.
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                if (Build.VERSION.SDK_INT >= 23)
                {
                    btn.setTextAppearance(android.R.style.TextAppearance_Large);
                }
                else
                {
                    btn.setTextAppearance(btn.getContext(), android.R.style.TextAppearance_Large);
                }

                btn.setText((!this.isStoreItem()) ? "See Bids & Leave Review" : "See Orders & Leave Review");
            }

            return;
        }

        if (this.isStoreItem())
        {
            // A store item viewed by someone other than its creator: non-buyers see no button, and
            // buyers see Leave Review or Show My Order, hidden while the section is open.
            if (!this.userId.equals(OfferDetailsActivity.currentOffer.getCreator()))
            {
                if (!this.isParticipant())
                {
                    btn.setVisibility(View.GONE);
                    return;
                }

                btn.setVisibility(View.VISIBLE);
                if (this.reviewIsNeededByMe())
                {
                    if (bidsShown)
                    {
                        btn.setVisibility(View.GONE);
                        return;
                    }

                    btn.setText("Leave Review");
                    return;
                }
                else
                {
                    if (bidsShown)
                    {
                        btn.setVisibility(View.GONE);
                        return;
                    }

                    btn.setText("Show My Order");
                    return;
                }
            }
            else
            {
                btn.setVisibility(View.VISIBLE);
                btn.setText((bidsShown ? "Hide" : "Show") + " Buyers");
            }
        }
    }

    /**
     * Disables the action buttons before a delete. The first lookup or cast that fails silently
     * stops the remaining disables.
     */
    private void disableActionButtons()
    {
        try
        {
            final Button button1 = (Button) this.findViewById(R.id.button1);
            button1.setEnabled(false);
            ((Button) this.findViewById(R.id.deleteOfferButton)).setEnabled(false);
            ((Button) this.findViewById(R.id.renewButton)).setEnabled(false);
            ((Button) this.findViewById(R.id.addParticipantButton)).setEnabled(false);
            ((Button) this.findViewById(R.id.sendBillButton)).setEnabled(false);
            ((Button) this.findViewById(R.id.addBillButton)).setEnabled(false);
            ((Button) this.findViewById(R.id.showHideBidsButton)).setEnabled(false);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Re-renders the whole details area from currentOffer, participants and photosLabel. Status
     * notes are prepended one by one, so they read top-down as: too far, add a photo, wishlist,
     * review or bidder, then sold or unavailable. It also fills the title, the linked description,
     * the price block and the creator block, and updates the bid and floating buttons.
     */
    final void refreshDetails()
    {
        String statusStr = "Offer";
        String statusHtml = "";
        if (OfferDetailsActivity.currentOffer.getCategory() == 600)
        {
            // The group title gets a Private prefix when a password is set, and non-members of a
            // private group lose the participants button.
            statusStr = (!ServoUtils.isNullOrEmpty(OfferDetailsActivity.currentOffer.getPassword()) ? "Private " : "") + "Group or Event";
            if (this.isPrivateAndNotJoined())
            {
                this.findViewById(R.id.showHideBidsButton).setVisibility(View.GONE);
            }
            else
            {
                this.findViewById(R.id.showHideBidsButton).setVisibility(View.VISIBLE);
            }
        }

        // Word for the closed state: UNAVAILABLE for providers, OFFER CLOSED for seekers, DRIVER
        // IS UNAVAILABLE for 209, and SOLD otherwise. The same text is searched again later to
        // highlight it.
        String availableStr = this.isProvidingServices() ? "CURRENTLY UNAVAILABLE" : "!!! SOLD !!!";
        if (this.isSeekingServices())
        {
            availableStr = "OFFER CLOSED";
        }

        if (OfferDetailsActivity.currentOffer.getCategory() == 209)
        {
            availableStr = "DRIVER IS UNAVAILABLE";
        }

        // Bid offers show it when sold, and sale-type offers (100–299) when unavailable.
        if ((this.isBidType() && OfferDetailsActivity.currentOffer.getIsSold() != null && OfferDetailsActivity.currentOffer.getIsSold()) || (this.isSaleType() && OfferDetailsActivity.currentOffer.getIsUnavailable() != null && OfferDetailsActivity.currentOffer.getIsUnavailable()))
        {
            statusHtml = "<b>" + availableStr + "</b>" + "<br>";
        }

        if (this.reviewIsNeededByMe())
        {
            statusHtml = "<font color=\"#000000\"><b>* I need to leave a review</b></font><br>" + statusHtml;
        }
        else if (OfferDetailsActivity.currentOffer.getCategory() < 500 && this.isParticipant() && !this.userId.equals(OfferDetailsActivity.currentOffer.getCreator()) && !this.findParticipantById(this.userId).getCancelled())
        {
            // A non-creator participant whose bid was not cancelled is marked as a bidder; the
            // review note takes priority over this one.
            statusHtml = "<font color=\"#000000\"><b>* I am a bidder!</b></font><br>" + statusHtml;
        }

        if (this.isOfferSaved())
        {
            statusHtml = "<font color=\"#FFAEC9\"><b> \u2764 In My Wishlist \u2764 </b></font><br>" + statusHtml;
        }

        // The creator of a non-group offer with no photos is nudged to add one. The check reads
        // the photo label's text, which showPhotos sets.
        if (OfferDetailsActivity.currentOffer.getCategory() != 600 && this.photosLabel.getText().equals(this.getString(R.string.noRecommendations)) && this.userId.equals(OfferDetailsActivity.currentOffer.getCreator()))
        {
            statusHtml = ((OfferDetailsActivity.currentOffer.getCategory() == 209) ? "<font color=\"red\"><b>NOTE:</b> Please add a photo of your vehicle.</font><br>" : "<font color=\"red\"><b>NOTE:</b> Adding a photo can significantly increase the visibility of your offers.</font><br>") + statusHtml;
        }

        final GeoLocation listingLoc = new GeoLocation();
        listingLoc.setLatitude(OfferDetailsActivity.currentOffer.getLatitude());
        listingLoc.setLongitude(OfferDetailsActivity.currentOffer.getLongitude());
        // Too-far limit in miles: 2500 by default, or the creator's own contact distance when the
        // viewer is someone else and the first loaded row has one.
        int maxDistance = 2500;
        if (!this.userId.equals(OfferDetailsActivity.currentOffer.getCreator()) && this.participants != null && !this.participants.isEmpty() && this.participants.get(0).getContactDistance() != null && this.participants.get(0).getContactDistance() > 0)
        {
            maxDistance = this.participants.get(0).getContactDistance();
        }

        // Needs a fix and an offer position; groups and external offers never show this note.
        if (this.locationProvider.getLocation() != null && OfferDetailsActivity.currentOffer.getLatitude() != null && ServoUtils.distanceMiles(listingLoc, this.locationProvider.getGeoLocation()) > maxDistance && OfferDetailsActivity.currentOffer.getCategory() != 600 && !this.isAffiliateOffer())
        {
            statusHtml = "<font color=\"red\"><b>NOTE:</b> This offer is too far from you!</font><br>" + statusHtml;
        }

        // Removes the final <br> (4 characters) so no blank line trails the status.
        if (statusHtml.endsWith("<br>"))
        {
            statusHtml = statusHtml.substring(0, statusHtml.length() - 4);
        }

        String titleHtml = "<font color = " + OfferDetailsActivity.highlightColor + "><b>" + statusStr + ": <br></b></font>" + "<font color = " + OfferDetailsActivity.highlightColor2 + "><b>" + OfferDetailsActivity.currentOffer.getName() + "</b></font>";
        this.statusView.setText(Html.fromHtml(statusHtml));
        // The rendered status is copied into a Spannable and any background spans from the HTML
        // are removed. Every occurrence of the closed-state text and of the wishlist badge then
        // gets its own highlight colour.
        final Spannable titleSpan = new SpannableString(this.statusView.getText());
        final BackgroundColorSpan[] backgroundSpans = titleSpan.getSpans(0, titleSpan.length(), BackgroundColorSpan.class);
        for (final BackgroundColorSpan span : backgroundSpans)
        {
            titleSpan.removeSpan(span);
        }

        for (int indexOfSpan = TextUtils.indexOf(titleSpan, availableStr); indexOfSpan >= 0; indexOfSpan = TextUtils.indexOf(titleSpan, availableStr, indexOfSpan + availableStr.length()))
        {
            titleSpan.setSpan(new BackgroundColorSpan(-32985), indexOfSpan, indexOfSpan + availableStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        for (int indexOfSpan = TextUtils.indexOf(titleSpan, " \u2764 In My Wishlist \u2764 "); indexOfSpan >= 0; indexOfSpan = TextUtils.indexOf(titleSpan, " \u2764 In My Wishlist \u2764 ", indexOfSpan + " \u2764 In My Wishlist \u2764 ".length()))
        {
            titleSpan.setSpan(new BackgroundColorSpan(-16270675), indexOfSpan, indexOfSpan + " \u2764 In My Wishlist \u2764 ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The status line shows only when at least one note was added.
        if (!statusHtml.isEmpty())
        {
            this.statusView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.statusView.setVisibility(View.GONE);
        }

        this.statusView.setText(titleSpan);
        this.titleView.setText(Html.fromHtml(titleHtml));
        String descrStr = "<font color = " + OfferDetailsActivity.highlightColor + "><b>Description, Terms, Shipping:</b></font><br>";
        if (OfferDetailsActivity.currentOffer.getCategory() == 209)
        {
            descrStr = "<font color = " + OfferDetailsActivity.highlightColor + "><b>Description, Vehicle Make & Model:</b></font><br>";
        }
        else if (OfferDetailsActivity.currentOffer.getCategory() == 600)
        {
            descrStr = "<font color = " + OfferDetailsActivity.highlightColor + "><b>Description:</b></font><br>";
        }

        if (!ServoUtils.isNullOrEmpty(OfferDetailsActivity.currentOffer.getDescription()))
        {
            // Newlines become " <br> " with spaces around them, so the link pass sees <br> as a
            // separate word. Escaped angle brackets are restored and list tags turned into line
            // breaks before links are added.
            descrStr += OfferDetailsActivity.linkifyText(OfferDetailsActivity.currentOffer.getDescription().trim().replace("\n", " <br> ").replace("&lt;", "<").replace("&gt;", ">").replace("<ul>", "<br>").replace("</ul>", "").replace("<li>", "<br>").replace("</li>", ""));
        }
        else
        {
            descrStr += "N/A";
        }

        String priceStr = "";
        if (this.isBidType())
        {
            // Bid offers show their condition; a null condition uses index 0.
            priceStr = priceStr + "<font color = " + OfferDetailsActivity.highlightColor + "><b>Condition: </b></font>" + this.conditionOptions.get((OfferDetailsActivity.currentOffer.getCondition() == null) ? 0 : OfferDetailsActivity.currentOffer.getCondition().intValue()) + "<br>";
        }

        if (OfferDetailsActivity.currentOffer.getCategory() < 500)
        {
            String priceLabel;
            if (OfferDetailsActivity.currentOffer.getPriceIsFirm() != null && OfferDetailsActivity.currentOffer.getPriceIsFirm())
            {
                priceLabel = "Firm Price: ";
            }
            else
            {
                priceLabel = "Price: ";
            }

            if (this.isStoreItem())
            {
                priceLabel = "Price: ";
            }

            if (this.isSeekingServices())
            {
                priceLabel = "Budget: ";
            }

            // Category 421 always shows Free. Otherwise a positive amount is shown in the device
            // locale's currency, followed by the unit label for sale types and category 420;
            // anything else shows N/A.
            if (OfferDetailsActivity.currentOffer.getCategory() == 421)
            {
                priceStr = priceStr + "<font color = " + OfferDetailsActivity.highlightColor + "><b>Price: </b></font>" + "Free!";
            }
            else if (OfferDetailsActivity.currentOffer.getAmount() != null && OfferDetailsActivity.currentOffer.getAmount() > 0.0f)
            {
                priceStr = priceStr + "<font color = " + OfferDetailsActivity.highlightColor + "><b>" + priceLabel + "</b></font>" + NumberFormat.getCurrencyInstance().format(OfferDetailsActivity.currentOffer.getAmount());
                if (this.isSaleType() || OfferDetailsActivity.currentOffer.getCategory() == UNIT_TYPE_LABOR)
                {
                    priceStr = priceStr + " " + OfferDetailsActivity.getUnitLabel(OfferDetailsActivity.currentOffer);
                }
            }
            else
            {
                priceStr = priceStr + "<font color = " + OfferDetailsActivity.highlightColor + "><b>" + priceLabel + "</b></font>" + "N/A";
            }

            priceStr += "<br>";
        }

        // The name comes from the category lists when the code is there. Otherwise codes 100, 200,
        // 300 and 400 get fixed names, 450 gets the external category when it is set, and anything
        // else shows Unknown.
        final String category = (this.categoryCodes.indexOf(OfferDetailsActivity.currentOffer.getCategory()) >= 0) ? this.categoryNames.get(this.categoryCodes.indexOf(OfferDetailsActivity.currentOffer.getCategory())) : ((OfferDetailsActivity.currentOffer.getCategory() == 100) ? "Seeking Services" : ((OfferDetailsActivity.currentOffer.getCategory() == 200) ? "Providing Services" : ((OfferDetailsActivity.currentOffer.getCategory() == 300) ? "Buying Goods" : ((OfferDetailsActivity.currentOffer.getCategory() == 400) ? "Selling Goods" : ((OfferDetailsActivity.currentOffer.getCategory() == 450 && !ServoUtils.isNullOrEmpty(OfferDetailsActivity.currentOffer.getExternalCategory())) ? OfferDetailsActivity.currentOffer.getExternalCategory() : "Unknown")))));
        priceStr = priceStr + "<font color = " + OfferDetailsActivity.highlightColor + "><b>Category: </b></font>" + category;
        OfferDetailsActivity.currentOffer.getAddress();
        // Address text derived from the offer's coordinates, which must be non-null.
        final String address = ServoUtils.getAddressLine(this.getApplicationContext(), OfferDetailsActivity.currentOffer.getLatitude().floatValue(), OfferDetailsActivity.currentOffer.getLongitude().floatValue());
        priceStr = priceStr + "<br><font color = " + OfferDetailsActivity.highlightColor + "><b>Location: </b></font>" + address;
        priceStr = priceStr + "<br><font color = " + OfferDetailsActivity.highlightColor + "><b>Creation date: </b></font>" + ServoUtils.formatTimestamp(OfferDetailsActivity.currentOffer.getDateCreation(), true, false);
        priceStr = priceStr + "<br><a href=\"" + this.getOfferUrl() + "\">See it on the web.</a>";
        if (OfferDetailsActivity.currentOffer.getCategory() == 600)
        {
            // Groups also show their member count, which is 0 while participants are not loaded.
            priceStr = priceStr + "<br><font color = " + OfferDetailsActivity.highlightColor + "><b># participants: </b></font>" + ((this.participants == null) ? 0 : this.participants.size());
        }

        if (!this.isAffiliateOffer())
        {
            priceStr = priceStr + "<br><font color = " + OfferDetailsActivity.highlightColor + "><b># viewed: </b></font>" + ((OfferDetailsActivity.currentOffer.getNumViews() == null) ? 0 : OfferDetailsActivity.currentOffer.getNumViews());
        }

        String creatorStr = "";
        // Finds the creator's row and fills the creator block: name, ratings text, average stars
        // (0 with no ratings), photo, follow button and floating button. The contact area is
        // hidden for the creator's own view or a creator id of -1. The creator is also saved as
        // the selected other person.
        if (this.participants != null && this.participants.size() > 0)
        {
            for (int i = 0; i < this.participants.size(); ++i)
            {
                if (this.participants.get(i).getKey().getId().equals(OfferDetailsActivity.currentOffer.getCreator()))
                {
                    creatorStr = "<font color = " + OfferDetailsActivity.highlightColor + "><b>Creator: </b></font>";
                    this.findViewById(R.id.creatorLinearLayout).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.contactLinearLayout).setVisibility(View.VISIBLE);
                    ((TextView) this.findViewById(R.id.creatorName)).setText(this.participants.get(i).getName());
                    this.saveOtherPerson(this.participants.get(i));
                    final TextView ratingsText = (TextView) this.findViewById(R.id.numRatingsTextView);
                    ratingsText.setText(Html.fromHtml(((this.participants.get(i).getNumRatings() != null && !this.participants.get(i).getNumRatings().equals(0)) ? ("(" + this.participants.get(i).getNumRatings() + " ratings)") : "(No ratings)") + ("<br><font color = " + OfferDetailsActivity.highlightColor + ">" + "Click here to see her/his profile." + "" + "</font>")));
                    // A creator without ratings has no average to show
                    ServoUtils.showRating((RatingBar) this.findViewById(R.id.ratingBar1), (this.participants.get(i).getNumRatings() == null || this.participants.get(i).getNumRatings().intValue() == 0) ? 0 : this.participants.get(i).getCumRatings() / this.participants.get(i).getNumRatings().intValue());
                    final ImageView iv = (ImageView) this.findViewById(R.id.creatorImage);
                    ServoUtils.loadProfileImage(this.participants.get(i), iv);
                    if (OfferDetailsActivity.currentOffer.getCreator() == -1L || this.userId.equals(OfferDetailsActivity.currentOffer.getCreator()))
                    {
                        this.findViewById(R.id.contactLinearLayout).setVisibility(View.GONE);
                    }
                    else
                    {
                        this.findViewById(R.id.contactLinearLayout).setVisibility(View.VISIBLE);
                    }

                    this.updateFab();
                    this.refreshFollowButton();
                    break;
                }
            }
        }

        ((TextView) this.findViewById(R.id.descriptionLabel1)).setText(Html.fromHtml(descrStr));
        ((TextView) this.findViewById(R.id.descriptionLabel2)).setText(Html.fromHtml(priceStr));
        ((TextView) this.findViewById(R.id.descriptionLabel3)).setText(Html.fromHtml(creatorStr));
        if (creatorStr.isEmpty())
        {
            this.findViewById(R.id.descriptionDivider3).setVisibility(View.GONE);
            this.findViewById(R.id.descriptionLabel3).setVisibility(View.GONE);
        }
        else
        {
            this.findViewById(R.id.descriptionDivider3).setVisibility(View.VISIBLE);
            this.findViewById(R.id.descriptionLabel3).setVisibility(View.VISIBLE);
        }

        ((TextView) this.findViewById(R.id.descriptionLabel1)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) this.findViewById(R.id.descriptionLabel2)).setMovementMethod(LinkMovementMethod.getInstance());
        this.refreshBidLayout();
        // Offers that need the purchase prompt relabel the bid button Buy.
        if (this.needsReviewPrompt())
        {
            ((Button) this.findViewById(R.id.bidButton)).setText("Buy");
        }
    }

    /**
     * Initializes the map display.
     */
    private void initMap()
    {
		// Sets up a group's map once participants are loaded: controls, location layer, map type
		// toggle, camera framing the members and the user, and one marker per member whose info
		// window opens contactParticipant. Any exception is printed and ends the setup.
		try {
			final RadioGroup rg = (RadioGroup) findViewById(cyralix.ridesofferia.R.id.rg_views);
			// The normal/satellite toggle is shown only by this setup.
			rg.setVisibility(View.VISIBLE);

			Log.i("Rou", "Amazon maps doEventsMapStuff: " + (this.amazonMap != null));
			if (amazonMap != null) {
				this.amazonMap.setMapType(AmazonMap.MAP_TYPE_NORMAL);

				this.amazonMap.getUiSettings().setCompassEnabled(true);
				this.amazonMap.getUiSettings().setScrollGesturesEnabled(true);
				this.amazonMap.getUiSettings().setTiltGesturesEnabled(false);
				this.amazonMap.getUiSettings().setZoomGesturesEnabled(true);
				this.amazonMap.getUiSettings().setMapToolbarEnabled(true);
				this.amazonMap.getUiSettings().setRotateGesturesEnabled(false);
				this.amazonMap.getUiSettings().setZoomControlsEnabled(true);
				this.amazonMap.setTrafficEnabled(false);

				// Without fine location permission, it is requested with code 221 and the location
				// layer stays off.
				if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 221);
				} else {
					try {
						this.amazonMap.setMyLocationEnabled(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Radio buttons to control the map display.
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
						if (checkedId == R.id.rb_normal) {
							// The map type values 1 and 4 are the normal and the hybrid type
							// (satellite imagery with labels), as on the Google map below.
							amazonMap.setMapType(AmazonMap.MAP_TYPE_NORMAL);

						} else if (checkedId == R.id.rb_satellite) {
							amazonMap.setMapType(4);
						}
					}
				});

				// Default location: the offer's, or the user's if there is no offer.
				defaultLocation = currentOffer != null ? new LatLng(currentOffer.getLatitude().floatValue(), currentOffer.getLongitude().floatValue()) :
						new LatLng(locationProvider.getLocation().getLatitude(), locationProvider.getGeoLocation().getLongitude().floatValue());

				// Calculate the bounds to include the user location and the participant locations.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				// Participants are added to the bounds and get markers only when isPrivateAndNotJoined() is
				// false. The user's own location is always included, so the bounds are never
				// empty.
				if (!isPrivateAndNotJoined()) {
					// Non-members of a private group do not add member positions, so the camera
					// frames only the user.
					for (int i = 0; i < participants.size(); i++) {
						builder.include(new LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue()));
					}
				}
				// The user's own position is always included, so a location fix is needed here.
				builder.include(new LatLng(locationProvider.getLocation().getLatitude(), locationProvider.getGeoLocation().getLongitude().floatValue()));
				LatLngBounds bounds = builder.build();

				try {
					// A box with a diagonal under 1600 m is centred at mapZoom; larger boxes are
					// fitted with 100 px padding.
					if (isWithinDistance(bounds, 1600)) {
						this.amazonMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), mapZoom));
					} else {
						this.amazonMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100/*padding*/));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Replaces any earlier camera listener with one that does nothing.
				this.amazonMap.setOnCameraChangeListener(new AmazonMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
					}
				});

				// Add a marker for each participant.
				this.amazonMapMarkers = new ArrayList<>();
				// Markers are added for every participant, or for none when the group is private
				// and not joined, so marker index i matches participant index i.
				for (int i = 0; i < participants.size(); i++) {
					LatLng markerLocation = new LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue());

					// The icon bitmap is decoded from resources and scaled to 65×169 px for each
					// marker.
					Bitmap orig = BitmapFactory.decodeResource(getResources(), cyralix.ridesofferia.R.drawable.deliverer);
					orig = Bitmap.createScaledBitmap(orig, 65, 169, false);

					// The second icon call replaces the default marker icon set just before it.
					MarkerOptions markerOptions = new MarkerOptions().position(markerLocation)
							.title(getParticipantDescriptionHtml(participants.get(i)))
							.icon(BitmapDescriptorFactory.defaultMarker(180.0F))
							.snippet("Click here to contact this participant")
							.icon(BitmapDescriptorFactory.fromBitmap(orig));
					if (!isPrivateAndNotJoined()) {
						Marker m = this.amazonMap.addMarker(markerOptions);
						amazonMapMarkers.add(m);
					}
				}

				// For displaying a window when a marker is clicked.
				this.amazonMap.setInfoWindowAdapter(new AmazonMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker marker) {
						return null;
					}

					@Override
					public View getInfoContents(Marker marker) {
						View v = LayoutInflater.from(activity).inflate(cyralix.ridesofferia.R.layout.info_window_layout, null);

						// The marker's position in amazonMapMarkers is its participant index. An
						// unknown marker gives the list size, which the check below rejects.
						int index = indexOfAmazonMarker(marker);
						TextView titleView = (TextView) v.findViewById(R.id.title);
						titleView.setTextColor(Color.BLACK);
						if (index < participants.size()) {
							titleView.setText(Html.fromHtml(getParticipantDescriptionHtml(participants.get(index))));
							ServoUtils.loadProfileImage(participants.get(index), (ImageView) v.findViewById(cyralix.ridesofferia.R.id.eventParticipantImage));
						} else {
							Toast.makeText(activity, "Participant not found!  Please try again later.", Toast.LENGTH_LONG).show();
						}

						Button buttonView = (Button) v.findViewById(R.id.snippet);
						buttonView.setText(marker.getSnippet());

						return v;
					}
				});

				// Contact the participant when the info window is clicked.
				this.amazonMap.setOnInfoWindowClickListener(new AmazonMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						// Signed-out users get the sign-in prompt instead of the contact options.
						if (hasNoAccount()) {
							showSignInPrompt("");
							return;
						}

						try {
							int index = indexOfAmazonMarker(marker);
							if (index < participants.size()) {
								contactParticipant(participants.get(index));
							} else {
								Toast.makeText(activity, "Participant not found!  Please try again later.", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(activity, "An error has occurred.  Please try again later.", Toast.LENGTH_LONG).show();
						}
					}
				});

				this.amazonMap.setOnMarkerClickListener(new AmazonMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Tapping the open marker closes its window; tapping another marker closes
						// the old window and opens the new one. Returning true skips the map's
						// default marker handling.
						if (selectedAmazonMarker != null) {
							// Close the currently-open marker info window.
							selectedAmazonMarker.hideInfoWindow();

							// Check if click was on an open marker.  If so, just close it.
							if (selectedAmazonMarker.equals(marker)) {
								selectedAmazonMarker = null;
								return true;
							}
						}

						marker.showInfoWindow();
						selectedAmazonMarker = marker;

						return true;
					}
				});

			} else if (googleMap != null) {
				// Removes earlier markers and shapes before fresh ones are added.
				googleMap.clear();
				googleMap.getUiSettings().setCompassEnabled(true);
				googleMap.getUiSettings().setScrollGesturesEnabled(true);
				googleMap.getUiSettings().setTiltGesturesEnabled(false);
				googleMap.getUiSettings().setZoomGesturesEnabled(true);
				googleMap.getUiSettings().setMapToolbarEnabled(true);
				googleMap.getUiSettings().setRotateGesturesEnabled(false);
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				googleMap.setTrafficEnabled(false);

				if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 221);
				} else {
					googleMap.setMyLocationEnabled(true);
				}

				// Radio buttons to control the map display.
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
						if (checkedId == R.id.rb_normal) {
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

						} else if (checkedId == R.id.rb_satellite) {
							googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
						}
					}
				});

				// Default location: the offer's, or the user's if there is no offer.
				googleDefaultLocation = currentOffer != null ? new com.google.android.gms.maps.model.LatLng(currentOffer.getLatitude().floatValue(), currentOffer.getLongitude().floatValue()) :
						new com.google.android.gms.maps.model.LatLng(locationProvider.getLocation().getLatitude(), locationProvider.getGeoLocation().getLongitude().floatValue());

				// Calculate the bounds to include the user location and the participant locations.
				com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
				// Same framing rule as the Amazon branch: non-members of a private group see only
				// their own position.
				if (!isPrivateAndNotJoined()) {
					for (int i = 0; i < participants.size(); i++) {
						builder.include(new com.google.android.gms.maps.model.LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue()));
					}
				}
				builder.include(new com.google.android.gms.maps.model.LatLng(locationProvider.getLocation().getLatitude(), locationProvider.getGeoLocation().getLongitude().floatValue()));
				com.google.android.gms.maps.model.LatLngBounds bounds = builder.build();

				if (isWithinDistanceGms(bounds, 1600)) {
					this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), mapZoom));
				} else {
					this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 100/*padding*/));
				}

				this.googleMap.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(com.google.android.gms.maps.model.CameraPosition cameraPosition) {
					}
				});

				// Add a marker for each participant.
				this.googleMapMarkers = new ArrayList<>();
				// Markers are added in participant order, so indexOfGoogleMarker maps back to the
				// right participant.
				for (int i = 0; i < participants.size(); i++) {
					com.google.android.gms.maps.model.LatLng markerLocation = new com.google.android.gms.maps.model.LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue());

					Bitmap orig = BitmapFactory.decodeResource(getResources(), cyralix.ridesofferia.R.drawable.deliverer);
					orig = Bitmap.createScaledBitmap(orig, 65, 169, false);

					com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
					markerOptions.position(markerLocation);
					markerOptions.title(getParticipantDescriptionHtml(participants.get(i)));
					markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(180.0F));
					markerOptions.snippet("Click here to contact this participant");
					markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(orig));
					if (!isPrivateAndNotJoined()) {
						com.google.android.gms.maps.model.Marker m = this.googleMap.addMarker(markerOptions);
						googleMapMarkers.add(m);
					}
				}

				// For displaying a window when a marker is clicked.
				this.googleMap.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
						View v = LayoutInflater.from(activity).inflate(cyralix.ridesofferia.R.layout.info_window_layout, null);

						int index = indexOfGoogleMarker(marker);
						TextView t = (TextView) v.findViewById(R.id.title);
						t.setTextColor(Color.BLACK);
						if (index < participants.size()) {
							t.setText(Html.fromHtml(getParticipantDescriptionHtml(participants.get(index))));
							ServoUtils.loadProfileImage(participants.get(index), (ImageView) v.findViewById(cyralix.ridesofferia.R.id.eventParticipantImage));
						} else {
							Toast.makeText(activity, "Participant not found!  Please try again later.", Toast.LENGTH_LONG).show();
						}
						Button b = (Button) v.findViewById(R.id.snippet);
						b.setText(marker.getSnippet());
						return v;
					}

					@Override
					public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
						return null;
					}
				});

				// Contact the participant when the info window is clicked.
				this.googleMap.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
						if (hasNoAccount()) {
							showSignInPrompt("");
							return;
						}

						try {
							int index = indexOfGoogleMarker(marker);
							if (index < participants.size()) {
								contactParticipant(participants.get(index));
							} else {
								Toast.makeText(activity, "Participant not found!  Please try again later.", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(activity, "An error has occurred.  Please try again later.", Toast.LENGTH_LONG).show();
						}
					}
				});

				this.googleMap.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
						if (selectedGoogleMarker != null) {
						// Close the currently-open marker info window.
							selectedGoogleMarker.hideInfoWindow();

							// Check if click was on an open marker.  If so, just close it.
							if (selectedGoogleMarker.equals(marker)) {
								selectedGoogleMarker = null;
								return true;
							}
						}

						marker.showInfoWindow();
						selectedGoogleMarker = marker;

						return true;
					}
				});
			}

			// Size the map.
			ViewGroup.LayoutParams params = googleMapFragment.getView().getLayoutParams();
			// The map view is sized from googleMapFragment with height = 1.2 × measured width, so
			// 500 px wide gives 600 px high. It is applied only when the width exceeds 100 px,
			// that is, after layout.
			Log.i("Rou", "Map size: " + params.width + " " + params.height + " " + googleMapFragment.getView().getMeasuredWidth());

			// Makes the height 1.2 times the map's measured width.
			params.width = googleMapFragment.getView().getMeasuredWidth();
			double ratio = 1.2;
			params.height = (int) (params.width * ratio);
			if (params.width > 100) {
				googleMapFragment.getView().setLayoutParams(params);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}/*initMap()*/


	/**
	 * Asks for confirmation before leaving for sign-in. An empty message is replaced by one worded
	 * for groups (600) or for bidding and buying. Yes calls returnToMain; No just closes the
	 * dialog.
	 */
	final void showSignInPrompt(String message)
	{
		if (message == null || message.isEmpty()) {
			message = currentOffer.getCategory() == 600 ? "Please sign in to join this group or event.  Would you like to sign in now?" :
				"Please sign in to place a bid or buy an item.  Would you like to sign in now?";
		}

		new AlertDialog.Builder(activity).setTitle(cyralix.ridesofferia.R.string.warning).setMessage(message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					returnToMain();
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
	}


	/**
	 * Adds the current offer to the user's wishlist, or removes it if it is already there.
	 */
	private void toggleWishlist()
	{
		// The account is reloaded so the toggle applies to the newest saved wishlist.
		currentUser = ServoUtils.loadAccount(prefs);

		String msg = "Offer added to your wishlist.";
		// The wishlist is a string of ids, each preceded by a comma. Any existing copy is removed
		// before the id is appended, so an id is never stored twice.
		// Only whole ids match, so a longer id that begins with the same digits is left alone.
		if (currentUser.getWishlist() == null || !(currentUser.getWishlist() + ",").contains("," + currentOffer.getKey().getId() + ",")) {
			currentUser.setWishlist(currentUser.getWishlist().replaceAll("," + currentOffer.getKey().getId() + "(?=,|$)", ""));
			currentUser.setWishlist(currentUser.getWishlist() + "," + currentOffer.getKey().getId());
		} else {
			currentUser.setWishlist(currentUser.getWishlist().replaceAll("," + currentOffer.getKey().getId() + "(?=,|$)", ""));
			msg = "Offer removed from your wishlist.";
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

		// The account is saved locally first, then passed to ServoUtils.prepareAccount.
		// refreshDetails then redraws the wishlist badge.
		ServoUtils.saveAccount(prefs, currentUser);
		ServoUtils.prepareAccount(currentUser, activity.getApplicationContext());
        refreshDetails();
	}


	/**
	 * Draws a pw×ph filled circle with the label centred on it, for the floating button. The text
	 * size shrinks by 1 until the text is at most 60% of the width or size 10 is reached; pw 150
	 * allows 90 px of text. selected switches to the pressed colour.
	 */
	public static Bitmap createLabelBitmap(String gText, float textSize, int pw, int ph, int color, boolean selected) {
		Bitmap bitmap = null;

		Paint paint;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize((textSize)); // text size may be shrunk below so the text fits the bitmap
		paint.setFakeBoldText(true);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		paint.setColor(color);
		paint.setTextAlign(Paint.Align.LEFT); // Set the alignment for the text.
		paint.ascent();

		bitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);

		while (paint.measureText(gText) > pw * 0.6 && textSize > 10) // while text is too big
		{
			textSize -= 1;
			paint.setTextSize(textSize); // shrink it
		}

		Rect bounds = new Rect();
		paint.getTextBounds(gText, 0, gText.length(), bounds);

		Log.i("Rou", "fab paint.textSize=" + textSize);
		Log.i("Rou", "fab paint.measureText(text)=" + paint.measureText(gText));
		Log.i("Rou", "fab paint.ascent()=" + paint.ascent());
		Log.i("Rou", "fab paint.descent()=" + paint.descent());
		Log.i("Rou", "fab paint.bounds=" + bounds.width() + ", " + bounds.height());

		Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);
		String colorCodeStr = selected ? "#ffd4edfc" : "#DD07BAAD";
		circlePaint.setColor(Color.parseColor(colorCodeStr));

		// Draw a filled circle with the text centered on it.
		Canvas canvas = new Canvas(bitmap);
		// Radius pw/2 − 1 keeps the anti-aliased edge inside the bitmap.
		canvas.drawCircle(pw / 2, ph / 2, pw / 2 - 1, circlePaint);
		// Horizontally centred by measured width. The baseline sits a third of the text height
		// below the middle, which roughly centres the glyphs vertically.
		canvas.drawText(gText, (pw / 2 - paint.measureText(gText) / 2), (ph / 2 + bounds.height() / 3), paint);
		return bitmap;
	}


	/**
	 * Finds the user with the specified ID in the participant list.
	 * @param id the participant's ID
	 * @return the participant, or null if none matches
	 */
	final UserProfile findParticipantById(Long id)
	{
		// A null list or id 0, the signed-out id, finds nobody.
		if (participants == null || id == 0) {
			return null;
		}
		for (int i = 0; i < participants.size(); i++) {
			if (id.equals(participants.get(i).getKey().getId())) {
				return participants.get(i);
			}
		}
		return null;
	}


	/**
	 * Distance from the user's current position to the given point, worded by formatDistance.
	 */
	private String getDistanceText(GeoLocation otherLocation)
	{
		return formatDistance(otherLocation, locationProvider.getGeoLocation());
	}


	/**
	 * Warns and returns true when the offer is farther from the user than the person's contact
	 * distance, or 2500 miles by default. A null user means the first participant, and an empty
	 * list counts as too far without any alert. Groups are exempt, and without a location fix the
	 * result is false.
	 */
	private boolean isTooFarAway(UserProfile otherUser)
	{
		String msg = "This offer is too far from you!";
		if (otherUser == null) {
			if (participants == null || participants.isEmpty()) {
				return true;
			}
			otherUser = participants.get(0);
		} else {
			msg = "This person is too far from you!";
		}

		GeoLocation gl = new GeoLocation();
		gl.setLatitude(currentOffer.getLatitude());
		gl.setLongitude(currentOffer.getLongitude());

		final int maxDistance = otherUser.getContactDistance() != null && otherUser.getContactDistance() > 0 ? otherUser.getContactDistance() : 2500;

		if (locationProvider.getLocation() != null && currentOffer.getLatitude() != null &&
			ServoUtils.distanceMiles(gl, this.locationProvider.getGeoLocation()) > maxDistance &&
			currentOffer.getCategory() != 600) {
			showAlert(getString(cyralix.ridesofferia.R.string.warning), msg);
			return true;
		}
		return false;
	}


	/**
	 * Formats the distance with one decimal: miles when the country code contains US, otherwise
	 * kilometres at 1.60934 per mile, so 10 miles becomes "16.1 kilometers from here".
	 * String.format uses the default locale, so some locales print a decimal comma.
	 */
	public static String formatDistance(GeoLocation gl1, GeoLocation gl2)
	{
		if (MyApplication.countryCode.contains("US")) {
			return String.format("%.1f", ServoUtils.distanceMiles(gl1, gl2)) + " miles from here";
		} else {
			return String.format("%.1f", (ServoUtils.distanceMiles(gl1, gl2) * 1.60934)) + " kilometers from here";
		}
	}


	/**
	 * Linear search by equality; returns the list size when the marker is not found.
	 */
	private int indexOfAmazonMarker(Marker marker)
	{
		int index = 0;
		while (index < this.amazonMapMarkers.size() && !this.amazonMapMarkers.get(index).equals(marker)) {
			index++;
		}
		return index;
	}


	private int indexOfGoogleMarker(com.google.android.gms.maps.model.Marker marker)
	{
		int index = 0;
		while (index < this.googleMapMarkers.size() && !this.googleMapMarkers.get(index).equals(marker)) {
			index++;
		}
		return index;
	}


	/**
	 * Drops focus and hides the soft keyboard for the field's window before a dialog closes.
	 */
	public void clearInput(EditText tv)
	{
		tv.clearFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
	}


	/**
	 * Categories 300–499: goods offers that take bids.
	 */
	boolean isBidType()
	{
		return currentOffer.getCategory() >= 300 && currentOffer.getCategory() < 500;
	}


	/**
	 * Categories 100–299: both seeking and providing services.
	 */
	boolean isSaleType()
	{
		return currentOffer.getCategory() >= 100 && currentOffer.getCategory() < 300;
	}

    /**
     * Does nothing when ads are disabled; otherwise adLayout must already have been set by
     * setupAds.
     */
    public void loadAd() {
        if (!MyApplication.adsEnabled) {
            return;
        }
        AdTargetingOptions options = new AdTargetingOptions();
        adLayout.loadAd(options);
    }

    /**
     * Reloads the account on each call. True when the wishlist string holds this offer id as a
     * whole entry, so ",5,17" holds 17 but not 1.
     */
    protected boolean isOfferSaved() {
        if (hasNoAccount()) { return false; }
        if (currentOffer == null) { return false; }
        currentUser = ServoUtils.loadAccount(prefs);

        return currentOffer.getKey() != null && currentUser.getWishlist() != null && (currentUser.getWishlist() + ",").contains("," + currentOffer.getKey().getId() + ",");
    }

    /**
     * Request flow for a driver or deliverer (category 209). The pickup address is prefilled from
     * the user's location, and the user enters a destination and an optional fee. Send writes a
     * participation, emails the creator and sends an in-app message with a map link to
     * participants.get(0). The prefill needs a location fix.
     */
    public void showRideRequestDialog() {
        if (currentOffer.getIsUnavailable() != null && currentOffer.getIsUnavailable()) {
            Toast.makeText(activity, "Sorry!  This driver is currently unavailable.", Toast.LENGTH_LONG).show();
            return;
        }
        final Dialog rideDialog = new AppCompatDialog(this.activity);
        rideDialog.setContentView(cyralix.ridesofferia.R.layout.delivery_dialog);
        // Wording switches between ride and delivery based on the app name.
        rideDialog.setTitle(MyApplication.appName.equals("Rides Offeria") ? "Request A Ride" : "Request A Delivery");
        WindowManager.LayoutParams wmlp = rideDialog.getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        TextView title = (TextView) rideDialog.findViewById(cyralix.ridesofferia.R.id.title);
        MainActivity.centerTitle(title);
        TextView titleTextView = (TextView) rideDialog.findViewById(cyralix.ridesofferia.R.id.textView1);
        titleTextView.setText(Html.fromHtml("<font color = "+ this.highlightColor2 + "><b>" + currentOffer.getName() + "</b></font><br>By: " + currentOffer.getCreatorName()));
        titleTextView = (TextView) rideDialog.findViewById(cyralix.ridesofferia.R.id.textView2);
        titleTextView.setText(Html.fromHtml("<font color = #177171>Pick up location (automatically populated):</font>"));
        View linearLayout = rideDialog.findViewById(cyralix.ridesofferia.R.id.creatorLinearLayout);
        linearLayout.setVisibility(View.GONE);

        String address = ServoUtils.getFullAddress(activity.getApplicationContext(), locationProvider.getGeoLocation().getLatitude().floatValue(), locationProvider.getGeoLocation().getLongitude().floatValue());
        EditText editText = (EditText) rideDialog.findViewById(cyralix.ridesofferia.R.id.pickupAddressEditText);
        editText.setText(address);

        final EditText descriptionEdit = (EditText) rideDialog.findViewById(cyralix.ridesofferia.R.id.description);
        titleTextView = (TextView) rideDialog.findViewById(cyralix.ridesofferia.R.id.textView13);
        titleTextView.setText("How much are you offering to pay for this delivery?  You can negotiate the price.");
        titleTextView.setVisibility(View.VISIBLE);
        if (MyApplication.appName.equals("Rides Offeria"))
            ((TextView) rideDialog.findViewById(cyralix.ridesofferia.R.id.textView13)).setText("How much are you offering to pay for this ride?  You can negotiate the price with the driver.");

        descriptionEdit.setText("");
        descriptionEdit.setHint("Enter the destination and the delivery description, weight, size, etc. here");
        if (MyApplication.appName.equals("Rides Offeria"))
            descriptionEdit.setHint("Enter your destination here");

        final EditText feeEdit = (EditText) rideDialog.findViewById(cyralix.ridesofferia.R.id.billTotalAmount);
        feeEdit.setVisibility(View.VISIBLE);
        feeEdit.setHint("Fee (optional)");

        Button updateButton = (Button) rideDialog.findViewById(cyralix.ridesofferia.R.id.update);
        updateButton.setText("Send");
        Button cancelButton = (Button) rideDialog.findViewById(cyralix.ridesofferia.R.id.cancel);

        final Button viewOnlineButton = (Button) rideDialog.findViewById(cyralix.ridesofferia.R.id.button1);
        viewOnlineButton.setVisibility(View.GONE);

        rideDialog.show();

        viewOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OfferDetailsActivity.class);

                startActivity(intent);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText pickup = (EditText) rideDialog.findViewById(cyralix.ridesofferia.R.id.pickupAddressEditText);
                String addressText = pickup.getText().toString().trim();
                // Pickup address and destination each need at least 5 characters.
                if (addressText.length() < 5) {
                    Toast.makeText(activity, "Pickup address is invalid!", Toast.LENGTH_LONG).show();
                    return;
                }

                String description = descriptionEdit.getText().toString().trim();
                if (description.length() < 5) {
                    Toast.makeText(activity, "Destination is invalid!", Toast.LENGTH_LONG).show();
                    return;
                }
                // An empty or unparsable fee stays 0, which means no fee offered.
                float fee = 0;
                try {
                    String feeText = feeEdit.getText().toString();
                    fee = NumberParser.parse(feeText);
                }
                catch (Exception e) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: " + e.toString());
                }
                // A nonzero fee below 1, such as 0.50 or a negative value, is refused. A fee of 0
                // passes unless the driver set a firm price above it.
                if (fee != 0 && fee < 1) {
                    Toast.makeText(activity, "Offer amount must be greater or equal to $1.00.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (currentOffer.getPriceIsFirm() != null && currentOffer.getAmount() != null && currentOffer.getPriceIsFirm() && fee < currentOffer.getAmount()) {
                    Toast.makeText(activity, "This driver has requested the offer amount to be greater than or equal to $" + String.format("%.2f", currentOffer.getAmount()) + ".", Toast.LENGTH_LONG).show();
                    return;
                }
                if (participants == null || participants.size() == 0) {
                    Toast.makeText(activity, "The driver information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The confirmation is shown first; the participation, email and in-app message are
                // sent after it.
                new AlertDialog.Builder(activity)
                        .setTitle("Info")
                        .setMessage("Your request has been sent to the driver.  If he/she is available and interested, he/she will contact you.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

                // The request is stored as an unselected participation carrying the fee.
                cyralix.servo.participation.model.ParticipationMap p = new cyralix.servo.participation.model.ParticipationMap();
                p.setAccount(userId);
                p.setCreator(userId);
                p.setTicket(0L);
                p.setOffer(currentOffer.getKey().getId());
                p.setDollarValue(fee);
                p.setPaidAmount(0F);
                p.setSendSms(true);
                p.setSelected(false);

                ServoUtils.addParticipation(p);

                cyralix.servo.location.model.GeoLocation location = new cyralix.servo.location.model.GeoLocation();
                location.setLatitude(currentOffer.getLatitude());
                location.setLongitude(currentOffer.getLongitude());
                String distance = "";
                if (locationProvider.getLocation() == null)
                    distance = "Distance information unavailable";
                else
                    distance = getDistanceText(location);

                // The phone number is only shared when the user allows it and has one
                boolean validPhone = false;
                if (currentUser.getSendSms() != null && currentUser.getSendSms() && currentUser.getPhone() != null && !currentUser.getPhone().isEmpty())
                    validPhone = true;
                String latLong = locationProvider.getGeoLocation().getLatitude() + "," + locationProvider.getGeoLocation().getLongitude();
                // Geo URI with a zoom level and a labelled pin, in the form
                // geo:LAT,LNG?z=12&q=LAT,LNG(Pickup Location). It is embedded as a link in the
                // in-app message.
                String mapStr = "geo:" + latLong + "?z=" + mapZoom + "&q=" + latLong + "(Pickup Location)";
                Log.i("Rou", mapStr);

                // The email includes the phone number only when validPhone is true.
                String body = "This <font color = #177171><b><i>" + MyApplication.appName + "</i></b></font> member: " + userName + " (" + accountEmail + (validPhone? ", Phone: " + memberPhone : "") + ") has requested a pick-up" + (fee > 0 ? " for $" + String.format("%.2f", fee) : "") + ".  \nDestination: \n\n" +  description +"\n\nPick up location: " + addressText + "\n\n" + distance + "\n\nIf you are interested, please contact them to arrange a ride or delivery.  You can also directly reply to this email.  (OfferiaID:" + currentOffer.getKey().getId() + ")\n";
                sendEmail(body, currentOffer.getCreatorEmail());

                String messageBody = "Hi, I requested a pick-up regarding your " + MyApplication.appName + " offer: " + currentOffer.getName() + (fee > 0 ? " for $" + String.format("%.2f", fee) : "") + ".  " + (validPhone ? "(Phone: <a href=\"tel:" + memberPhone + "\">" + memberPhone + "</a>)" + "  " : "") + "<br>Destination: <br>" + description + "<br>Pick up location: <br><a href=\"" + mapStr + "\">" + addressText + "</a><br>" + distance;
                currentUser = ServoUtils.loadAccount(prefs);
                MessageSender.sendMessageWithReadReceipt(messageBody, "", currentUser, participants.get(0), currentOffer.getKey().getId(), mapStr);

                rideDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                descriptionEdit.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
                rideDialog.dismiss();
            }
        });
    }

    /**
     * Entry point for the bid button, the floating button and the ripple view. Gates run in order:
     * signed in, not sold, not unavailable, participants loaded, no change to an accepted bid
     * except on store items, and a 20-member cap for groups. Purchase-prompt offers then go to
     * buyingAgreement before the location checks. After that, groups join or leave, 209 opens the
     * ride request, and everything else opens the bid dialog.
     */
    public void addBidClicked(final View view) {
        if (hasNoAccount()) {
            showSignInPrompt("");
            return;
        }

        if (currentOffer.getIsSold() != null && currentOffer.getIsSold()) {
            showAlert(getString(cyralix.ridesofferia.R.string.warning), "This item is marked as sold!  You cannot place a bid on it or buy it anymore.");
            return;
        }

        if (currentOffer.getIsUnavailable() != null && currentOffer.getIsUnavailable()) {
            showAlert(getString(cyralix.ridesofferia.R.string.warning), "This person is currently unavailable!  So you cannot place a bid.");
            return;
        }

        if (participants == null || participants.size() == 0) {
            showAlert(getString(cyralix.ridesofferia.R.string.warning), "Failed to retrieve offer participants.");
            return;
        }

        // isParticipant is true in this condition, so findParticipantById returns a row.
        if (isBidType() && isParticipant() && findParticipantById(userId).getSelected() && !isStoreItem()) {
            showAlert(getString(cyralix.ridesofferia.R.string.warning), "You cannot change your bid once it is accepted.");
            return;
        }

        // A group full at 20 members still lets existing members leave.
        if (currentOffer.getCategory() == 600 && participants.size() >= 20 && !isParticipant()) {
            showAlert("Sorry!", "You cannot join this group or event anymore because it has reached its maximum capaciity of 20 participants.");
            return;
        }

        // Buy path. buyingAgreement runs its own distance check.
        if (needsReviewPrompt()) {
            buyingAgreement(view);
            return;
        }

        if (!MainActivity.ensureLocation(activity, locationProvider, currentOffer.getCategory() == 600))
            return;
        if (isTooFarAway(null))
            return;

        // Category 600: groups and events, joined or left instead of bid on
        if (currentOffer.getCategory() == 600) {
            if (!isParticipant()) {
                // A password-protected group asks for the password, and the typed text, trimmed,
                // must equal the stored one exactly.
                if (!ServoUtils.isNullOrEmpty(currentOffer.getPassword())) {
                    final Dialog passwordDialog = new AppCompatDialog(activity);
                    passwordDialog.setContentView(cyralix.ridesofferia.R.layout.custom_dialog);
                    passwordDialog.setTitle("Private Group or Event");
                    TextView title = (TextView) passwordDialog.findViewById(cyralix.ridesofferia.R.id.title);
                    MainActivity.centerTitle(title);

                    TextView titleTextView = (TextView) passwordDialog.findViewById(cyralix.ridesofferia.R.id.textView1);
                    titleTextView.setText("This group or event is password protected.  Please ask its password from its creator and enter below.");
                    titleTextView = (TextView) passwordDialog.findViewById(cyralix.ridesofferia.R.id.textView2);
                    titleTextView.setVisibility(View.GONE);
                    titleTextView = (TextView) passwordDialog.findViewById(cyralix.ridesofferia.R.id.textView3);
                    titleTextView.setVisibility(View.GONE);

                    final EditText editText = (EditText) passwordDialog.findViewById(cyralix.ridesofferia.R.id.description);
                    editText.setVisibility(View.VISIBLE);
                    editText.setText("");
                    // The password field capitalises characters while typing.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

                    EditText hiddenAmountEdit = (EditText) passwordDialog.findViewById(cyralix.ridesofferia.R.id.totalAmount);
                    hiddenAmountEdit.setVisibility(View.GONE);
                    hiddenAmountEdit = (EditText) passwordDialog.findViewById(cyralix.ridesofferia.R.id.paidAmount);
                    hiddenAmountEdit.setVisibility(View.GONE);

                    Button updateButton = (Button) passwordDialog.findViewById(cyralix.ridesofferia.R.id.update);
                    updateButton.setText("Join");
                    Button cancelButton = (Button) passwordDialog.findViewById(cyralix.ridesofferia.R.id.cancel);

                    passwordDialog.show();

                    updateButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String password = editText.getText().toString().trim();
                            if (!password.equals(currentOffer.getPassword())) {
                                Toast.makeText(OfferDetailsActivity.this, "Wrong password!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            joinGroup();
                            clearInput(editText);
                            passwordDialog.dismiss();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            clearInput(editText);
                            passwordDialog.dismiss();
                        }
                    });
                }
                else
                    joinGroup();
            }
            else {
                // A member's second tap leaves the group by removing their participation.
                ServoUtils.removeParticipation(findParticipantById(userId).getParticipation());
                refreshParticipants();
                Toast.makeText(activity, "You've left this group or event.", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (currentOffer.getCategory() == 209) {
            showRideRequestDialog();
            return;
        }

        // Bid dialog: the identity fields are prefilled and disabled, and only the total amount is
        // entered.
        final Dialog bidDialog = new AppCompatDialog(view.getContext());
        bidDialog.setContentView(cyralix.ridesofferia.R.layout.bid_dialog);
        bidDialog.setTitle("Place a Bid");
        bidDialog.setCancelable(false);

        TextView title = (TextView) bidDialog.findViewById(cyralix.ridesofferia.R.id.title);
        MainActivity.centerTitle(title);

        TextView titleTextView = (TextView) bidDialog.findViewById(cyralix.ridesofferia.R.id.textViewWarning);
        titleTextView.setText("");
        bidDialog.findViewById(cyralix.ridesofferia.R.id.imageView1).setVisibility(View.GONE);
        titleTextView = (TextView) bidDialog.findViewById(cyralix.ridesofferia.R.id.textView1);
        titleTextView.setVisibility(View.GONE);

        // The hidden email field holds accountEmail and is still validated on submit, so the
        // account's name field must be a valid email address to place a bid.
        final EditText emailEdit = (EditText) bidDialog.findViewById(cyralix.ridesofferia.R.id.description);
        emailEdit.setText(accountEmail);
        emailEdit.setVisibility(View.GONE);
        emailEdit.setEnabled(false);
        titleTextView = (TextView) bidDialog.findViewById(cyralix.ridesofferia.R.id.textViewName);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText("Bidding as:");

        final EditText notesEdit = (EditText) bidDialog.findViewById(cyralix.ridesofferia.R.id.notes);
        notesEdit.setText(userName);
        notesEdit.setVisibility(View.VISIBLE);
        notesEdit.setEnabled(false);

        titleTextView = (TextView) bidDialog.findViewById(cyralix.ridesofferia.R.id.textViewPhone);
        titleTextView.setVisibility(View.GONE);
        final EditText phoneEdit = (EditText) bidDialog.findViewById(cyralix.ridesofferia.R.id.phone);
        phoneEdit.setVisibility(View.GONE);

        final EditText totalEdit = (EditText) bidDialog.findViewById(cyralix.ridesofferia.R.id.totalAmount);

        titleTextView = (TextView) bidDialog.findViewById(cyralix.ridesofferia.R.id.textView3);
        titleTextView.setVisibility(View.GONE);
        EditText editText = (EditText) bidDialog.findViewById(cyralix.ridesofferia.R.id.paidAmount);
        editText.setVisibility(View.GONE);
        final EditText paidEdit = editText;

        Button updateButton = (Button) bidDialog.findViewById(cyralix.ridesofferia.R.id.update);
        Button cancelButton = (Button) bidDialog.findViewById(cyralix.ridesofferia.R.id.cancel);

        bidDialog.show();

        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearInput(emailEdit);

                String email = emailEdit.getText().toString().trim().toLowerCase();
                if (email.isEmpty() || !ServoUtils.isValidEmail(email)) {
                    Toast.makeText(OfferDetailsActivity.this, "Invalid email address!", Toast.LENGTH_LONG).show();
                    return;
                }
                String notes = notesEdit.getText().toString().trim();
                notes.isEmpty();
                String phone = phoneEdit.getText().toString().trim();

                float totalAmount = 0;
                try {
                    String totalAmountText = totalEdit.getText().toString();
                    totalAmount = NumberParser.parse(totalAmountText);
                }
                catch (Exception e) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: " + e.toString());
                }

                // Bids must be at least $1, except for the category named Free Items. The lists
                // are parallel, so equal indexes mean the offer's code is that category's code.
                if (totalAmount < 1 && categoryCodes.indexOf(currentOffer.getCategory()) != categoryNames.indexOf("Free Items")) {
                    Toast.makeText(OfferDetailsActivity.this, "Bid amount must be greater or equal to $1.00!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Bids of 100000 or more are refused.
                if (totalAmount >= 100000) {
                    Toast.makeText(OfferDetailsActivity.this, "Bid amount too large!", Toast.LENGTH_LONG).show();
                    return;
                }

                // A firm price needs a bid at or above the asking amount; with $40 firm, a $35 bid
                // is refused.
                if (currentOffer.getPriceIsFirm() != null && currentOffer.getAmount() != null && currentOffer.getPriceIsFirm() && totalAmount < currentOffer.getAmount()) {
                    Toast.makeText(OfferDetailsActivity.this, "The price is firm!  Please raise your bid.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The paid field is hidden, so paid is normally 0, and free items force it to 0.
                float paidAmount = 0;
                try {
                    String paidAmountText = paidEdit.getText().toString();
                    paidAmount = NumberParser.parse(paidAmountText);
                }
                catch (Exception e) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: " + e.toString());
                }
                if (categoryCodes.indexOf(currentOffer.getCategory()) == categoryNames.indexOf("Free Items"))
                    paidAmount = 0f;

                if (participants == null || participants.size() == 0) {
                    Toast.makeText(activity, "The participants information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The bid is stored unselected with its total and paid amounts, then the list
                // reloads in the background.
                cyralix.servo.participation.model.ParticipationMap p = new cyralix.servo.participation.model.ParticipationMap();
                p.setAccount(userId);
                p.setCreator(userId);
                p.setTicket(0L);
                p.setOffer(currentOffer.getKey().getId());
                p.setDollarValue(totalAmount);
                p.setPaidAmount(paidAmount);
                p.setSendSms(true);
                p.setSelected(false);

                ServoUtils.addParticipation(p);
                refreshParticipants();
                Toast.makeText(OfferDetailsActivity.this, "Your bid has been placed!  You may need to refresh the participants' list.", Toast.LENGTH_LONG).show();
                // The notice goes to participants.get(0) and is addressed by its name field.
                String bidCommitMessage = "Hi " + participants.get(0).getName() + ", I placed a bid on the offer: " + currentOffer.getName() + " which you created with the bid amount: $" + String.format("%.2f", totalAmount);
                MessageSender.sendMessage(bidCommitMessage, "", currentUser, participants.get(0), currentOffer.getKey().getId());

                bidDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                clearInput(emailEdit);
                bidDialog.dismiss();
            }
        });
    }

    /**
     * Categories 200–299: offers providing services.
     */
    boolean isProvidingServices() { return currentOffer.getCategory() >= 200 && currentOffer.getCategory() < 300; }
    /**
     * Categories 100–199: offers seeking services.
     */
    boolean isSeekingServices() { return currentOffer.getCategory() >= 100 && currentOffer.getCategory() < 200; }

    /**
     * Reloads participants unless the offer has no key or is external. button1 stays disabled
     * until the task's onPostExecute enables it again.
     */
    void refreshParticipants() {
        if (currentOffer.getKey() == null)
            return;
        if (isAffiliateOffer())
            return;
        Button button = (Button) findViewById(cyralix.ridesofferia.R.id.button1);
        button.setEnabled(false);

        new LoadParticipantsTask().execute(currentOffer);
    }

    /**
     * Lets the user place an order when the seller has no linked bank account;
     * otherwise opens the credit card payment dialog
     */

    public void buyingAgreement (View v) {
        // The distance check comes first and shows its own warning.
        if (isTooFarAway(null)) return;


        // A seller with a linked bank token takes card payment through showPayDialog for a priced
        // offer. Other offers, and a seller not among the loaded participants, reach the
        // direct-order dialog below.
        UserProfile seller = findParticipantById(currentOffer.getCreator());
        if (seller != null && currentOffer.getAmount() != null && !ServoUtils.isNullOrEmpty(seller.getPlaidBankAccountToken())) {
            showPayDialog(currentOffer.getAmount(), seller);
            return;
        }

        // A null amount counts as 0 and is refused further down.
        float totalAmount = currentOffer.getAmount() == null ? 0 : currentOffer.getAmount();

        Dialog dialog = new androidx.appcompat.app.AppCompatDialog(activity);
        dialog.setContentView(R.layout.credit_card_dialog);
        dialog.setTitle("Place An Order");

        MainActivity.centerTitle((TextView) dialog.findViewById(R.id.title));

        CardInputWidget card = (CardInputWidget) dialog.findViewById(R.id.card_input_widget);
        card.setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.textViewWarning)).setText("");

        ((TextView)dialog.findViewById(R.id.textView1)).setVisibility(View.GONE);
        final EditText editTextEmail = (EditText) dialog.findViewById(R.id.description);
        editTextEmail.setText(accountEmail);
        editTextEmail.setEnabled(false);
        editTextEmail.setVisibility(View.GONE);


        ((TextView) dialog.findViewById(R.id.textViewName)).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.textViewName)).setText("You are placing an order on the offer: "+currentOffer.getName()+
                ".  The seller has not linked their bank account information with us.  You can pay the seller directly after they contact you with payment instructions.  \n");




        EditText editTextNotes = (EditText) dialog.findViewById(R.id.notesEdit);
        editTextNotes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editTextNotes.setVisibility(View.VISIBLE);
        editTextNotes.setEnabled(true);
        dialog.findViewById(R.id.notesEditOuter).setVisibility(View.VISIBLE);




        TextView textView1 = dialog.findViewById(R.id.billingAddressTextView);
        textView1.setVisibility(View.GONE);
        final EditText editTextBillingAddress = (EditText) dialog.findViewById(R.id.billingAddressEditText);
        editTextBillingAddress.setText(currentUser.getBillingAddress());
        editTextBillingAddress.setVisibility(View.GONE);
        editTextBillingAddress.setEnabled(true);

        TextView textView0 = dialog.findViewById(R.id.shippingAddressTextView);
        textView0.setVisibility(View.GONE);
        final EditText editTextShippingAddress = (EditText) dialog.findViewById(R.id.shippingAddressEditText);
        editTextShippingAddress.setText(currentUser.getShippingAddress());
        editTextShippingAddress.setVisibility(View.VISIBLE);
        editTextShippingAddress.setEnabled(true);
        dialog.findViewById(R.id.shippingAddressEditTextOuter).setVisibility(View.VISIBLE);


        TextView textView2 = dialog.findViewById(R.id.textView2);
        textView2.setText("Total amount (in USD)");
        final EditText textTotal = (EditText) dialog.findViewById(R.id.totalAmount);
        textTotal.setText(String.format("%.2f", totalAmount));
        textTotal.setGravity(Gravity.CENTER_HORIZONTAL);
        textTotal.setTypeface(null, Typeface.BOLD);
        textTotal.setEnabled(false);

        // This check comes after the dialog is built but before show, so a price under $1.00 ends
        // with only the toast.
        if (totalAmount < 1) {
            Toast.makeText(activity, "Price cannot be less than $1.00", Toast.LENGTH_LONG).show();
            return;
        }

        TextView cvv = (TextView) dialog.findViewById(R.id.textView3);
        cvv.setVisibility(View.GONE);
        cvv.setText("CVV number");
        dialog.findViewById(R.id.expiryLinearLayout).setVisibility(View.GONE);

        Button buttonSubmit = (Button) dialog.findViewById(R.id.update);
        buttonSubmit.setText("Submit");
        Button buttonCancel = (Button) dialog.findViewById(R.id.cancel);

        dialog.show();

        /**
         * Customer submits the purchase
         */
        buttonSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearInput(editTextEmail);
                final String description = editTextEmail.getText().toString().trim().toLowerCase();
                String notes = editTextNotes.getText().toString().trim();

                float amount = 0;
                try {
                    amount = NumberParser.parse(textTotal.getText().toString());
                } catch (Exception e) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: "+e.toString());
                }

                // The total field is disabled and holds the offer amount with two decimals, so
                // amount is normally that price.
                if (amount <=0){
                    Toast.makeText(activity, "Amount must be greater than $0.00!", Toast.LENGTH_LONG).show();

                    return;
                }
                if (participants == null || participants.size() == 0){
                    Toast.makeText(activity, "The seller information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();

                    return;
                }

                // The typed shipping address is saved to the account before the order emails are
                // sent.
                currentUser.setShippingAddress(editTextShippingAddress.getText().toString());



                    ServoUtils.saveAccount(prefs, currentUser);
                    ServoUtils.prepareAccount(currentUser, activity.getApplicationContext());

                    // The seller's message, including notes and the shipping address, goes by
                    // email to the creator's address and in-app to participants.get(0). The buyer
                    // gets a separate confirmation email.
                    String messageToTheSeller = "Hi "+currentOffer.getCreatorName()+", \n\n"+userName+" placed an order on your offer: "+currentOffer.getName()+" (OfferiaID:"+currentOffer.getKey().getId()+") with the amount: $"+String.format("%.2f", amount)+
                            " If you have set up your bank account information, they can directly pay you via credit card.";
                    messageToTheSeller = messageToTheSeller + (notes.isEmpty() ? "" : " \n\nSpecial notes: "+notes);
                    messageToTheSeller = messageToTheSeller + " \n\nShipping address: "+currentUser.getShippingAddress();


                    sendEmail(messageToTheSeller+" \n\n" +
                            "Please contact them directly as soon as possible with payment instructions.\n\n", currentOffer.getCreatorEmail());
                    // The buyer's copy goes to accountEmail, which sendEmail also sets as the
                    // reply-to.
                    sendEmail("Hi "+userName+", \n\nYou placed an order on the offer: "
                            +currentOffer.getName()+" (OfferiaID:"+currentOffer.getKey().getId()+
                            ") for $"+String.format("%.2f", amount)+".  The seller will be in contact with you soon with payment instructions."+(notes.isEmpty() ? "" : "\n\nSpecial notes: "+notes)+"\n\nShipping address: "+currentUser.getShippingAddress(), accountEmail);

                    MessageSender.sendMessage(
                            messageToTheSeller
                            ,"",currentUser, participants.get(0), currentOffer.getKey().getId());


                    Toast.makeText(activity, "Your order has been forwarded to the seller.", Toast.LENGTH_LONG).show();

                    // The order is stored as a selected participation, paid in full, with SMS off.
                    // A review date of -1 is neither null nor 0, so reviewIsNeededByMe does not
                    // ask this buyer for a review.
                    ParticipationMap participation = new ParticipationMap();

                    participation.setCreator(userId);
                    participation.setAccount(userId);
                    participation.setTicket(0L);
                    participation.setOffer(currentOffer.getKey().getId());
                    participation.setDollarValue((float)amount);
                    participation.setPaidAmount((float)amount);
                    participation.setSendSms(false);

                    participation.setSelected(true);
                    participation.setDateLeftReview(-1L);


                    ServoUtils.addParticipation(participation);

                    refreshParticipants();

                    dialog.dismiss();

            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearInput(editTextEmail);
                dialog.dismiss();
            }
        });

    }



    /**
     * Collects photos by offer type. Some external offers keep space-separated image URLs in their
     * password field. isLinkSynergyOffer offers use their small image at a larger width (wid=300
     * becomes wid=700). eBay and Ticketmaster offers are fetched by LoadPicturesTask. Any saved
     * offer with a positive key also loads its stored photos with LoadOfferPhotosTask, and delete
     * and renew stay disabled until that task finishes.
     */
    void loadImages() {
        offerDeleteButton.setEnabled(false);
        renewButton.setEnabled(false);

        if (isWalmartOffer() || isAmazonOffer() || isJcPenneyOffer()) {
            // The image URLs are stored space-separated in the password field
            String[] imgArray = currentOffer.getPassword().split(" ");

            for (int i=0; i<imgArray.length; i++) {
                Ticket ticket = new Ticket();
                Key key = new Key();
                // Every synthetic ticket uses id 1001. The URL carries the same EBAYPICTURE prefix
                // that parseEbayPictures uses.
                key.setId(1001L);
                ticket.setKey(key);
                ticket.setImageUrl("EBAYPICTURE"+imgArray[i]+" ");
                Log.i("Rou", "ticket image url: "+ticket.getImageUrl());
                // Appended to photos; showPhotos and refreshDetails run straight away because
                // nothing has to be downloaded.
                photos.add(ticket);
            }

            showPhotos();

            refreshDetails();

        } else{
            if (isLinkSynergyOffer()){
                Ticket ticket = new Ticket();
                Key key = new Key();
                key.setId(1001L);
                ticket.setKey(key);
                ticket.setImageUrl("EBAYPICTURE"+currentOffer.getEbaySmallImage().replace("wid=300", "wid=700")+" ");
                Log.i("Rou", ticket.getImageUrl());
                photos.add(ticket);

                showPhotos();
                refreshDetails();


            }
            else if (isEbayListing()) {
                String ebayUrl = "https://open.api.ebay.com/shopping?callname=GetSingleItem&responseencoding=JSON&appid=YOUR_EBAY_APP_ID&affiliate.trackingId=YOUR_AFFILIATE_TRACKING_ID&affiliate.networkId=9&siteid=0&version=967&ItemID="+currentOffer.getEbayItemId();
                // The item lookup runs in the background, and its pictures are appended and shown
                // in onPostExecute.
                new LoadPicturesTask().execute(ebayUrl);

            } else if (isTicketmasterOffer()){
                String tmUrl = "https://app.ticketmaster.com/discovery/v2/events.json?apikey=YOUR_TICKETMASTER_API_KEY&id="+currentOffer.getTicketMasterId();
                new LoadPicturesTask().execute(tmUrl);
            }
        }


        // External offers without a key skip the stored-photo load.
        if (currentOffer.getKey() != null && currentOffer.getKey().getId() > 0L) {
            new LoadOfferPhotosTask().execute(currentOffer);
        }
    }

    /**
     * True when the signed-in user has a row in the loaded participant list.
     */
    public boolean isParticipant() {
        return findParticipantById(userId)!=null;
    }

    /**
     * Chooses the confirmation wording by category; confirmDelete enforces who may delete and
     * when.
     */
    public void deleteOfferClicked(View view) {

        if (currentOffer.getCategory() == 600)
            confirmDelete("Are you sure you'd like to delete this group or event?");
        else if (isProvidingServices()) confirmDelete("Are you sure you'd like to delete this offer?  You can mark it as UNAVAILABLE instead.  If you do so, no one would be able to bid on it.");
        else if (isSeekingServices()) confirmDelete("Are you sure you'd like to delete this offer?");
        else confirmDelete("Are you sure you'd like to delete this offer?  If this item was sold, please consider marking it as SOLD instead.  No one can bid on a sold item.");
    }






    /**
     * Sends a notification email to the given address, or to every participant if none is given
     */
    public void sendEmail(String message, String email) {
        // A given address gets the message alone. With a null or empty address, every
        // participant's name field, lowercased, becomes a recipient, and with no participants no
        // email is sent.
        String[] subscribers = new String[0];
        String emailStr = "";

        if (email !=null && !email.isEmpty()){
            subscribers = new String[1];
            subscribers[0] = email;
        } else {
            if (participants != null) {
                subscribers = new String[participants.size()];

                for (int i = 0; i < participants.size(); i++) {
                    subscribers[i] = participants.get(i).getName().toLowerCase();
                    emailStr += subscribers[i] + ",";
                }
            }
        }


        try {
            // One EmailSender and one message per recipient, with a fixed subject, the user as
            // creator and replies directed to accountEmail. The first exception stops the
            // remaining sends and is only logged.
            for (int i =0; i<subscribers.length; i++) {
                EmailSender emailSender = new EmailSender("mailer.account", MyApplication.appName, "YOUR_EMAIL_PASSWORD");
                EmailMessage emailMsg = new EmailMessage();
                emailMsg.setSubject("Offeria Notification");
                emailMsg.setBody(message);
                emailMsg.setSender(MyApplication.appName);
                emailMsg.setRecipients(subscribers[i].toLowerCase());
                emailMsg.setCreator(userId);
                // Replies go to accountEmail, the same value the buyer's copy in buyingAgreement is
                // sent to.
                emailMsg.setReplyToEmail(accountEmail);

                emailSender.sendEmail(emailMsg);
            }
        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
        }
    }


    /**
     * Toggles following the offer's creator in the account's subscribedPeople string. Both forms
     * of the id are stripped first, then ",id" or ",-id" is appended. Following 34 turns ",12,-34"
     * into ",12,34"; unfollowing 12 turns ",12,34" into ",34,-12". The copy with the -id marker
     * goes to prepareAccount, then markers are stripped and the local copy is saved as ",34".
     */
    public void followUnfollowClicked(View view) {
        if (hasNoAccount()) {
            showSignInPrompt("Please sign in to follow this person.  Would you like to sign in now?");
            refreshFollowButton();

            return;
        }
        currentUser = ServoUtils.loadAccount(prefs);

        // Followed creators are stored as ",id", unfollowed ones as ",-id"; only whole ids match
        if (currentUser.getSubscribedPeople() != null && (currentUser.getSubscribedPeople()+",").contains(","+""+currentOffer.getCreator()+",")){
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replaceAll(","+""+currentOffer.getCreator()+"(?=,|$)",""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replaceAll(",-"+""+currentOffer.getCreator()+"(?=,|$)",""));

            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople()+",-"+""+currentOffer.getCreator());

            Toast.makeText(activity, "You've unfollowed this person.", Toast.LENGTH_SHORT).show();
        } else{
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replaceAll(","+""+currentOffer.getCreator()+"(?=,|$)",""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replaceAll(",-"+""+currentOffer.getCreator()+"(?=,|$)",""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople()+","+""+currentOffer.getCreator());

            Toast.makeText(activity, "You're following this person now.", Toast.LENGTH_SHORT).show();
        }

        // Followed count: non-empty entries without a minus sign, so ",34,-12" counts 1.
        String[] subscribedIds = currentUser.getSubscribedPeople().split(",");

        int c = 0;
        for (String subscribedPerson : subscribedIds) {
            if (!ServoUtils.isNullOrEmpty(subscribedPerson) && !subscribedPerson.contains("-")) c++;
        }

        Toast.makeText(activity, "You're following "+c+" people.", Toast.LENGTH_SHORT).show();

        ServoUtils.saveAccount(prefs, currentUser);

        refreshFollowButton();

        // A copy goes out, since the upload runs in the background while the markers are stripped below.
        ServoUtils.prepareAccount(currentUser.clone(), activity.getApplicationContext());


        // The second pass keeps only positive ids; an entry that does not parse as a number
        // becomes 0 and is dropped.
        subscribedIds = currentUser.getSubscribedPeople().split(",");

        String followedIdsStr = "";

        // Keep only the positive ids; the unfollow markers are dropped
        for (int i=0; i<subscribedIds.length; i++) {
            if (subscribedIds[i].isEmpty()) continue;
            long personId;
            try {
                personId = Long.parseLong(subscribedIds[i]);
            } catch (Exception e) {
                e.printStackTrace();
                personId = 0;
            }

            if (personId > 0) {
                followedIdsStr = followedIdsStr+ ","+personId;
            }
        }

        currentUser.setSubscribedPeople(followedIdsStr);

        ServoUtils.saveAccount(prefs, currentUser);

        Log.i("Rou", "SubscribedPeople: "+currentUser.getSubscribedPeople());
    }

    /**
     * Card payment dialog for a seller with a linked bank token. The buyer's total adds a fee of
     * 6% or $0.50, whichever is larger: $5 becomes $5.50, and $20 becomes $21.20, with the two
     * rules meeting near $8.33. Pay hands every field, the sale price without the fee, the seller
     * and the dialog to PayClickListener.
     */
    public void showPayDialog(final float salePrice, UserProfile seller) {
        if (isTooFarAway(null)) return;


        // The fee is 6% or $0.50, whichever is larger
        final float totalAmount = (float) (0.06 * salePrice >  0.5 ? salePrice * 1.06 : salePrice + 0.5);

        Dialog dialog = new androidx.appcompat.app.AppCompatDialog(activity);
        dialog.setContentView(R.layout.credit_card_dialog);
        dialog.setTitle("Pay With Credit Card");

        MainActivity.centerTitle((TextView) dialog.findViewById(R.id.title));

        final CardInputWidget card = (CardInputWidget) dialog.findViewById(R.id.card_input_widget);
        card.setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.textViewWarning)).setText("");

        ((TextView)dialog.findViewById(R.id.textView1)).setVisibility(View.GONE);
        final EditText editTextEmail = (EditText) dialog.findViewById(R.id.description);
        editTextEmail.setText(accountEmail);
        editTextEmail.setEnabled(false);
        editTextEmail.setVisibility(View.GONE);


        ((TextView) dialog.findViewById(R.id.textViewName)).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.textViewName)).setText(Html.fromHtml("Please provide your credit or debit card information.  <b>There is $0.50 or 6% fee (whichever is larger).</b>  Offeria has no liability or responsibility in this transaction other than money transfer and this payment is non-refundable.  Please make sure the purchased good or service is alright before proceeding.<br>"));


        final EditText editTextName = (EditText) dialog.findViewById(R.id.billingNameEdit);
        editTextName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        editTextName.setText(currentUser.getBillingName());
        editTextName.setVisibility(View.VISIBLE);
        editTextName.setEnabled(true);
        dialog.findViewById(R.id.billingNameEditOuter).setVisibility(View.VISIBLE);



        final EditText editTextBillingAddress = (EditText) dialog.findViewById(R.id.billingAddressEditText);
        editTextBillingAddress.setText(currentUser.getBillingAddress());
        editTextBillingAddress.setVisibility(View.VISIBLE);
        editTextBillingAddress.setEnabled(true);
        dialog.findViewById(R.id.billingAddressEditTextOuter).setVisibility(View.VISIBLE);



        TextView textView0 = dialog.findViewById(R.id.shippingAddressTextView);
        textView0.setVisibility(View.GONE);
        final EditText editTextShippingAddress = (EditText) dialog.findViewById(R.id.shippingAddressEditText);
        editTextShippingAddress.setText(currentUser.getShippingAddress());
        editTextShippingAddress.setVisibility(View.VISIBLE);
        editTextShippingAddress.setEnabled(true);
        dialog.findViewById(R.id.shippingAddressEditTextOuter).setVisibility(View.VISIBLE);


        TextView textView2 = dialog.findViewById(R.id.textView2);
        textView2.setText("Total amount (in USD)");
        final EditText textTotal = (EditText) dialog.findViewById(R.id.totalAmount);
        textTotal.setText(String.format("%.2f", totalAmount));
        textTotal.setGravity(Gravity.CENTER_HORIZONTAL);
        textTotal.setTypeface(null, Typeface.BOLD);
        textTotal.setEnabled(false);

        Button buttonSubmit = (Button) dialog.findViewById(R.id.update);
        buttonSubmit.setText("Pay");
        Button buttonCancel = (Button) dialog.findViewById(R.id.cancel);

        dialog.show();

        /**
         * Customer submits the purchase
         */
        buttonSubmit.setOnClickListener(new PayClickListener(this, editTextEmail, editTextName, card, textTotal, editTextShippingAddress, editTextBillingAddress, salePrice, seller, dialog));

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearInput(editTextEmail);
                dialog.dismiss();
            }
        });
    }


    public void updateFab() {
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // The button is hidden for categories 500 and up, when isEbayListing() is true, for the
        // offer's own creator, and when no participants are loaded. An empty list is hidden
        // because the label and purchase both need a seller.
        if (currentOffer.getCategory() >= 500 || isEbayListing() || userId.equals(currentOffer.getCreator()) || participants == null || participants.size() <= 0) {
            fab.setVisibility(View.GONE);
            return;
        }

        fab.setVisibility(View.VISIBLE);
        fab.setEnabled(true);
        fab.bringToFront();

        // The label needs the button's size, so it is drawn after the next layout. The listener
        // removes itself so it runs once, and drawing is skipped while the width is still 0.
        fab.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (NoSuchMethodError nme) {
                            fab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        if (fab.getWidth() > 0) {

                            Log.i("Rou", "fab 1 has dimensions: "+fab.getWidth()+", "+fab.getHeight());

                            // Same Buy/Bid rule as the bid button, drawn in the unpressed colour.
                            fab.setImageBitmap(createLabelBitmap(needsReviewPrompt() ? "Buy" : "Bid", 120, fab.getWidth(), fab.getHeight(), Color.WHITE, false));
                        }
                    }
                });
    }

    /**
     * Names the floating button after the job a tap on it does, by the same Buy/Bid rule as the
     * label that updateFab and the touch listener draw on it.
     */
    private void initFab() {
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setContentDescription(needsReviewPrompt() ? "Buy" : "Bid");
    }

    /**
     * Shows or hides the page spinner, and returns quietly when the layout has none.
     */
    public void setLoading(boolean activated) {
        ProgressBar myProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        if (myProgressBar == null) return;
        myProgressBar.setVisibility(activated ? View.VISIBLE: View.GONE);
    }

    public void clearCachedImages(Long ticketToClearId) {
        // The requested marks are cleared in every case, so images can be requested again.
        if (MyApplication.requestedImageIds != null ) MyApplication.requestedImageIds.clear();

        // Bitmaps loaded by id are cached under the negated id
        if (ticketToClearId != null) {
            // Given an id, only that photo's id-keyed bitmap is dropped, and it is not recycled.
            // Without an id, every photo's id-keyed and URL-keyed bitmaps are removed and
            // recycled.
            MyApplication.bitmapCache.remove(-1L * ticketToClearId);
        }
        else if (photos!=null) {
            // The tilt animation frames point at bitmaps that are about to be recycled, so they
            // are dropped too.
            animationFrames = null;

            for (int i=0; i<photos.size(); i++) {

                try {
                    Bitmap bitmap = MyApplication.bitmapCache.get(-1L * photos.get(i).getKey().getId());
                    MyApplication.bitmapCache.remove(-1L * photos.get(i).getKey().getId());
                    if (bitmap != null) bitmap.recycle();
                }catch (Exception e){e.printStackTrace();}

                if (photos.get(i).getImageUrl() != null) {
                    try {
                        Bitmap bitmap = MyApplication.urlBitmapCache.get(photos.get(i).getImageUrl());
                        MyApplication.urlBitmapCache.remove(photos.get(i).getImageUrl());
                        if (bitmap != null) bitmap.recycle();
                    }catch (Exception e){e.printStackTrace();}
                }
            }
        }
        // Requests a garbage collection after the large bitmaps are released.
        System.gc();
    }

    /**
     * Registers the ad key and loads an ad when ads are enabled; a key failure is logged and
     * loading is skipped.
     */
    protected void setupAds(View view) {
        if (!MyApplication.adsEnabled) return;

        AdRegistration.enableLogging(true);
        AdRegistration.enableTesting(false);
        adLayout = (AdLayout) findViewById(R.id.adview);
        try {
            AdRegistration.setAppKey(MyApplication.amazonAppKey);
        } catch (Exception e) {
            Log.e("Amazon", "Exception thrown: "+e.toString());
            return;
        }

        loadAd();
    }

	/**
	 * Draws bitmapRight onto a dimmed backdrop in the floating image view. The matrix rotates by
	 * -pitch - distance around (panX, panY), moves that point to the origin, scales by zoom, then
	 * moves it to (panX + dx, panY + dy). With dx = dy = 0 the pan point stays put, so (100,100)
	 * maps back to itself while the image grows around it.
	 */
	public void drawRotatedPhoto(int panX, int panY, int dx, int dy) {
		if(bitmapRight==null) return;
		Matrix matrix = new Matrix();
		float m = -pitch - distance;
		matrix.postRotate(m, panX, panY);
		matrix.postTranslate(-panX, -panY);
		matrix.postScale(zoom, zoom);
		matrix.postTranslate(dx+panX, dy+panY);

		ImageView imageView = (ImageView) activity.findViewById(R.id.imageViewFloat);
		
		int imageWidth = imageView.getWidth();
		int imageHeight = imageView.getHeight();
		
		try {
			// bitmapCenter is sized to the view on first use and reused afterwards; eraseColor
			// clears the previous frame.
			if(bitmapCenter==null) {
				bitmapCenter = Bitmap.createBitmap( imageWidth, imageHeight, Bitmap.Config.ARGB_8888 );
			}
			bitmapCenter.eraseColor(0);  // sometimes leftover image exists
			Canvas canvas = new Canvas(bitmapCenter);
			
			int mAlpha = 200;
			// A black wash with alpha 200 out of 255 darkens the page behind the photo.
			canvas.drawColor( Color.argb(mAlpha, 0, 0, 0) );
			canvas.drawBitmap(bitmapRight,  matrix, null);
			
			imageView.setImageBitmap(bitmapCenter);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		catch (Throwable e) {Log.e("Rou", "Exception thrown: "+e.toString());}
		
	}

	/**
	 * Full-screen edit form for the creator. It loads the offer's fields and sets up live length
	 * tints and the image strip. Save validates, updates the offer, then uploads each visible
	 * picked or captured image as a ticket. A tap is ignored while the dialog is already showing.
	 */
	public void offerDetailsClicked(View view) {
		if(!userId.equals(currentOffer.getCreator())) {
			showAlert(getString(R.string.warning), "Only the creator of the offer can add service details.");
			return;
		}
		if(dialog!=null && dialog.isShowing())  return;
		
		dialog = new AppCompatDialog(view.getContext());
		dialog.setContentView(R.layout.bill_entry);
		dialog.setTitle("Offer Details");
		if(currentOffer.getCategory() == 600) dialog.setTitle("Event Details");
		TextView dialogTitle = (TextView) dialog.findViewById(R.id.title);
		MainActivity.centerTitle(dialogTitle);
        
    	// A new edit session starts without an image path.
    	imagePath = "";
    	
    	dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
				
		final EditText titleEdit = (EditText) dialog.findViewById(R.id.titleEdit);
		titleEdit.setText(currentOffer.getName());
		titleEdit.addTextChangedListener(new TextWatcher() {  // notify when input is invalid
		    @Override
		    public void afterTextChanged(Editable s) { }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) { }
			
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    	// Titles outside 3–50 characters are tinted red while typing, matching the check
		    	// on Save.
		    	if(s.length() < 3 || s.length() > 50) {
		    		titleEdit.getBackground().mutate().setColorFilter(getResources().getColor(android.R.color.holo_red_light), 
		    				PorterDuff.Mode.SRC_ATOP);
		    	} else {
		    		titleEdit.getBackground().mutate().setColorFilter(Color.BLACK, 
		    				PorterDuff.Mode.SRC_ATOP);
		    	}
		    }
		});

		final androidx.appcompat.widget.AppCompatEditText descriptionEdit = (androidx.appcompat.widget.AppCompatEditText) dialog.findViewById(R.id.description);;
		descriptionEdit.setText(currentOffer.getDescription());
		if(currentOffer.getCategory()==209) descriptionEdit.setHint("Description and terms, vehicle make & model");
		
		// The starting tint uses the same rule as textWatcher, so a short description
		// loaded from the offer is flagged before any edit.
		if(descriptionEdit.getText().length() < 20 && currentOffer.getCategory() < 500) {
			applyTint(descriptionEdit, true);
		} else applyTint(descriptionEdit, false);
		
		final int maxLength = currentOffer.getCategory() == 500? 200 : 2000;  // shorter limit for category 500
		textWatcher = new TextWatcher() {  // notify when input is invalid
		    @Override
		    public void afterTextChanged(Editable s) { }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) { }
			
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    	// Below category 500 the description needs at least 20 characters, and every
		    	// category has the maxLength cap, which is 200 for category 500.
		    	if((currentOffer.getCategory() < 500 && s.length() < 20) || s.length() > maxLength) 
		    		applyTint(descriptionEdit, true);
		    	else applyTint(descriptionEdit, false);
		    }
		};
		descriptionEdit.addTextChangedListener(textWatcher);

		final EditText passwordEdit = (EditText) dialog.findViewById(R.id.passwordEdit);
		// Only groups show and edit a password.
		if(currentOffer.getCategory() == 600) {
			dialog.findViewById(R.id.passwordInputLayout).setVisibility(View.VISIBLE);
			passwordEdit.setVisibility(View.VISIBLE);
			passwordEdit.setText(currentOffer.getPassword());
		}
		
		final EditText amountEdit = (EditText) dialog.findViewById(R.id.billTotalAmount);
		if(currentOffer.getAmount()!=null && currentOffer.getAmount() > 0) amountEdit.setText(String.format("%.2f", currentOffer.getAmount()));

		Button update = (Button) dialog.findViewById(R.id.update);
		update.setText("Save");
			
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		Button addNewPhoto = (Button) dialog.findViewById(R.id.addNewPhoto);
		Button addExistingPhoto = (Button) dialog.findViewById(R.id.addExistingPhoto);
		rotationTotal = 0; imageRotated = false;
		ImageButton buttonRotateLeft = (ImageButton) dialog.findViewById(R.id.rotateLeftPhotoButton);
		ImageButton buttonRotateRight = (ImageButton) dialog.findViewById(R.id.rotateRightPhotoButton);
		setupImageViews();
		
		final Switch soldSwitch = (Switch) dialog.findViewById(R.id.soldSwitch);
		// Bid offers show the condition picker. The sold switch appears only for offers already
		// marked sold.
		if(isBidType()) {
			((LinearLayout)dialog.findViewById(R.id.conditionLinearLayout)).setVisibility(View.VISIBLE);
			soldSwitch.setChecked(currentOffer.getIsSold()==null? false : currentOffer.getIsSold());
			if(currentOffer.getIsSold()!=null && currentOffer.getIsSold())
				soldSwitch.setVisibility(View.VISIBLE);
		}
		// Service providers reuse the switch as an availability toggle, shown once the offer has a
		// description.
		if(isProvidingServices()) {
			soldSwitch.setText("I am unavailable now.");
			soldSwitch.setChecked(currentOffer.getIsUnavailable()==null? false : currentOffer.getIsUnavailable());
			if(!ServoUtils.isNullOrEmpty(descriptionEdit.getText().toString()))
				soldSwitch.setVisibility(View.VISIBLE);
		}
		
		final Switch channelSwitch = (Switch) dialog.findViewById(R.id.channelSwitch);
		// A user with a channel can list the offer in it; the switch starts on for current store
		// items.
		if(currentOffer.getCategory() < 500 && userChannel!=null && userChannel > 0) {
			channelSwitch.setVisibility(View.VISIBLE);
			channelSwitch.setChecked(isStoreItem());
		}
		
		Switch retailerSwitch = (Switch) dialog.findViewById(R.id.retailerSwitch);
		// Stores and groups (500 and up) hide the price fields.
		if(currentOffer.getCategory() >= 500) {
			LinearLayout priceLayout = (LinearLayout) dialog.findViewById(R.id.priceLinearLayout); 
			priceLayout.setVisibility(View.GONE);
		}
		
		final Spinner priceUnitSpinner = (Spinner) dialog.findViewById(R.id.unitSpinner);
		if(isSaleType())
			priceUnitSpinner.setVisibility(View.VISIBLE);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getUnitsForType(currentOffer.getCategory()));
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priceUnitSpinner.setAdapter(dataAdapter);
		priceUnitSpinner.setSelection(currentOffer.getPriceUnit()==null? 0 : currentOffer.getPriceUnit());
		
		final CheckBox firmCheckBox = (CheckBox) dialog.findViewById(R.id.isFirmCheckBox);
		firmCheckBox.setChecked(currentOffer.getPriceIsFirm()==null? false : currentOffer.getPriceIsFirm());
      	// The firm-price box applies only to offers below 500 that are neither store items nor
      	// seeking services.
      	if(currentOffer.getCategory() < 500 && !isStoreItem() && !isSeekingServices()) {
      		firmCheckBox.setVisibility(View.VISIBLE);
      	}
		
		final Spinner conditionSpinner = (Spinner) dialog.findViewById(R.id.conditionSpinner);
	    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, conditionOptions);
	    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    conditionSpinner.setAdapter(spinnerAdapter);
	    conditionSpinner.setSelection(currentOffer.getCondition()==null? 0 : currentOffer.getCondition());
		if(currentOffer.getCategory() == UNIT_TYPE_LABOR) {
			LinearLayout conditionLayout = (LinearLayout) dialog.findViewById(R.id.conditionLinearLayout);
			conditionLayout.setVisibility(View.GONE);
			priceUnitSpinner.setVisibility(View.VISIBLE);				
		}

		final Spinner categorySpinner = (Spinner) dialog.findViewById(R.id.categorySpinner);
		spinnerAdapter = FilterActivity.createCategoryAdapter(activity, categoryNames);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(spinnerAdapter);
		int category = currentOffer.getCategory();
		categorySpinner.setSelection(categoryCodes.indexOf(category));
		// The category is shown but locked, so Save keeps it unless the offer is external.
		categorySpinner.setEnabled(false);
		dialog.show();
		
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String detail = descriptionEdit.getText().toString().trim();
				final String passwordText = passwordEdit.getText().toString().trim();
				final String titleText = titleEdit.getText().toString().trim();
				// A category missing from the list (no selection) is kept, as the spinner cannot change it.
				int category = categorySpinner.getSelectedItemPosition() < 0 ? currentOffer.getCategory() : categoryCodes.get(categorySpinner.getSelectedItemPosition());
				// External offers are always saved with category 450.
				if(isAffiliateOffer()) category = 450;
				float totalAmount = 0;
				try {
					totalAmount = NumberParser.parse(amountEdit.getText().toString());
				}
				catch(Exception e) {Log.e("Convert numbers", "Exception thrown: "+e.toString());}
				
				// Store items outside category 500, unless they are seeking services, must be
				// priced above 0 and below 1000.
				if(!currentOffer.getCategory().equals(500) && isStoreItem() && !isSeekingServices() && 
						(totalAmount <= 0 || totalAmount >= 1000)) {
					showAlert("Invalid Input!", "Store items' purchase price cannot be zero or negative or larger than $1,000.  Please try again.");
					return;
				}
				// Any price must be at least 0 and below 100000.
				if(totalAmount < 0 || totalAmount >= 100000) {
					showAlert("Invalid Input!", "Target price cannot be negative or larger than $100,000.  Please try again.");
					return;
				}

				if(titleText.length() < 3 || titleText.length() > 50) {
					showAlert("Invalid Input!", "Title must be between 3 and 50 characters.  Please try again.");
					return;
				}
				// Below category 500 the description needs 20 to maxLength characters; from 500
				// only the cap applies. The check uses the category being saved.
				if((detail.length() < 20 || detail.length() > maxLength) && category < 500) {
					showAlert("Invalid Input!", "Description must be at least 20 characters and no more than " + 
							maxLength + ".  Please try again.");
					return;
				}
				if(detail.length() > maxLength && category >= 500) {
					showAlert("Invalid Input!", "Description must be at least 20 characters and no more than " + 
							maxLength + ".  Please try again.");
					return;
				}
				
				// Title and description are screened with ServoUtils.isInappropriate before
				// anything is saved.
				if(ServoUtils.isInappropriate(titleText) || ServoUtils.isInappropriate(detail)) {
					Toast.makeText(activity, "Sorry, your offer contains banned words!", 
							Toast.LENGTH_LONG).show();
					return;
				}
				
				// An empty group password is allowed and leaves the group unprotected; otherwise
				// it needs 6–30 characters.
				if(category==600 && !ServoUtils.isNullOrEmpty(passwordText) && 
						(passwordText.length() < 6 ||passwordText.length() > 30)) {
					showAlert("Invalid Input!", "Password must be at least 6 characters and no more than 30.  Please try again.");
					return;
				}
				
				// The fields are copied onto currentOffer, saved, and the page redrawn before any
				// image upload starts.
				currentOffer.setName(titleText);
				currentOffer.setDescription(detail);
				currentOffer.setCategory(category);
				currentOffer.setAmount(totalAmount);
				currentOffer.setCondition(conditionSpinner.getSelectedItemPosition());
				currentOffer.setPriceUnit(priceUnitSpinner.getSelectedItemPosition());
				// Service providers save the switch as unavailable; everyone else saves it as
				// sold.
				if(isProvidingServices())
					currentOffer.setIsUnavailable(soldSwitch.isChecked());			
				else currentOffer.setIsSold(soldSwitch.isChecked());				
				// The parent channel is set to the user's channel only when the channel switch is
				// on and that id is positive. Otherwise it is 0, and category 500 always gets 0.
				currentOffer.setParentChannel((!currentOffer.getCategory().equals(500) && userChannel!=null && 
						userChannel>0 && channelSwitch.isChecked())? userChannel : 0);
				currentOffer.setPriceIsFirm(firmCheckBox.isChecked());
				// Saving clears any pending renew request.
				currentOffer.setPleaseRenew(false);
				currentOffer.setPassword(passwordText);
				
				Log.e("Rou", "hasPhoto or not? "+currentOffer.getHasPhoto());
				ServoUtils.updateOffer(currentOffer);
				if(currentOffer.getIsSold()!=null && currentOffer.getIsSold()==true) 
					renewButton.setVisibility(View.GONE);
				
				refreshDetails();
				
				// The loop assumes imageLayouts has at least as many entries as bitmapList. Hidden
				// frames are skipped.
				int uploads = 0;
				for(int i=0; i<MyApplication.bitmapList.size(); i++) {
					// A slot removed with its delete button is hidden and skipped, though its
					// bitmap stays in bitmapList.
					if(imageLayouts.get(i).getVisibility()==View.GONE) continue;
					final String imageBase64 = getImageBase64(i);
					Log.i("Rou", "imageStr.length()=" + imageBase64.length());

					if(imageBase64.equals("-1")) {
						Toast.makeText(OfferDetailsActivity.this, "An error occurred loading the image.", 
								Toast.LENGTH_LONG).show();
						clearInput(descriptionEdit);
						dialog.dismiss();
						return;
					}
					// At most 5 photos per offer, or 1 for category 500. The limit counts the
					// photos already stored and those this save uploads.
					int limit = 5;
					if(currentOffer.getCategory()==500)  limit = 1;
					// With 3 stored photos, the first two new images upload (3+0 and 3+1 are under
					// 5) and the third is refused at 3+2 = 5, which also closes the dialog.
					if(photos!=null &&  !imageBase64.isEmpty() && photos.size() + uploads >= limit) {
						Toast.makeText(OfferDetailsActivity.this, "There are too many images.  Maximum is " + limit + " photos per offer.", 
								Toast.LENGTH_LONG).show();
						clearInput(descriptionEdit); 
						dialog.dismiss();
						return;
					}
					if(imageBase64.isEmpty()) {
						Toast.makeText(OfferDetailsActivity.this, "Description added or updated!  You may need to refresh page.", 
								Toast.LENGTH_LONG).show();
						clearInput(descriptionEdit); dialog.dismiss(); 
						return;
					}
					// The wait notice shows only once, for the first slot.
					if( i==0 ) {
					    Toast.makeText(OfferDetailsActivity.this, "Uploading image(s)....  Please wait.", Toast.LENGTH_LONG).show();
					}
	
					// add ticket
					final cyralix.servo.deliverer.Ticket ticket = new cyralix.servo.deliverer.Ticket();
					// Each upload is a new ticket created by the user and carrying the Base64
					// image.
					ticket.setCreator(userId);
					ticket.setDate(ServoUtils.currentTimestamp());
					ticket.setImage(imageBase64);
					
					setProgressBarIndeterminateVisibility(true);
					setLoading(true);
					// Counted in loadingCount, so the spinner stays until every upload and load
					// has finished; uploads counts this save's images toward the limit.
					loadingCount++;
					uploads++;
					offerDeleteButton.setEnabled(false);
					renewButton.setEnabled(false);
					addBillButton.setEnabled(false);
	
					new AsyncTask<cyralix.servo.deliverer.Ticket, Void, cyralix.servo.deliverer.Ticket>() {
						@Override
						protected cyralix.servo.deliverer.Ticket doInBackground(cyralix.servo.deliverer.Ticket... params) {
							final cyralix.servo.deliverer.Ticket ticket = params[0];
							TicketEndpoint.Builder builder = new TicketEndpoint.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), 
									new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
							ApiInitializer.configure(builder);
							builder.setApplicationName(MyApplication.appName);
							final TicketEndpoint endpoint = builder.build();

							Log.i("Rou", "Adding a ticket Async: "); 
							cyralix.servo.deliverer.Ticket result = null;
							try {
								// A failed create returns null, so onPostExecute tells the user
								// and skips refreshing the images.
								result = endpoint.create(currentOffer.getKey().getId(), ticket).execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return result;
						}
						
						@Override
						protected void onPostExecute(cyralix.servo.deliverer.Ticket result) {
							// The buttons are re-enabled after each upload ends, even while others
							// are still running.
							offerDeleteButton.setEnabled(true);
							renewButton.setEnabled(true);
							addBillButton.setEnabled(true);
							
							loadingCount--;
							if(loadingCount==0) {
								setProgressBarIndeterminateVisibility(false);
								setLoading(false);
							}

							if (result != null) {
								imagePath = "";
								Log.i("Rou", "Received a ticket response: "+ result.getKey());
								
								// A successful upload drops the new photo's cached bitmap and the
								// offer's thumbnail, then reloads all images so the new photo
								// appears.
								clearCachedImages(result.getKey().getId());
								MyApplication.bitmapCache.remove(currentOffer.getKey().getId());
								loadImages();
							} else {
								Toast.makeText(OfferDetailsActivity.this, "An error occurred uploading the image.  Please try again later.", Toast.LENGTH_LONG).show();
							}
						}

					}.execute(ticket);
				}
				// The dialog closes right away while the uploads continue in the background.
				clearInput(descriptionEdit); 
				dialog.dismiss(); 
			}  // click listener
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearInput(descriptionEdit); 
				imagePath = "";
				dialog.dismiss();
			}  
		});
		
		// Uses the non-creator camera path, which allows up to three photos in total.
		addNewPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto(v, null, false);
			}  
		});
		
		addExistingPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImageFromGallery(v);
			}  
		});
		
		// The rotation buttons turn every picked bitmap by a quarter turn.
		buttonRotateLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotateImages(-90, imageViews);
			}  
		});
		
		buttonRotateRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotateImages(90, imageViews);
			}  
		});
	}

    /**
     * Handles returns by request code: 101 for in-app billing, 100 for the camera series, 104 for
     * the gallery and 103 for a bank transfer. Camera and gallery results need dialog to still
     * exist.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Rou", "onActivityResult: " + requestCode + "," + resultCode + "," + data);

        if (requestCode == 101) {
            Log.i("Rou", "Purchase result received.");
            // The billing helper consumes its own result.
            if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.i("Rou", "onActivityResult handled by IABUtil." ); // handled billings result.

            }
        }

        /** Photo ***/
        if (requestCode == 100) { //Photo
            if (resultCode == RESULT_OK) {
                Log.i("Rou", "Image captured and saved to fileUri specified in the Intent");
                Log.i("Rou", "data: " + data);
                if (dialog == null) {
                    return;
                }

                File file = new File(imagePath);
                Log.i("Rou", "onActivityResult received image: " + file.getAbsolutePath());
                file.setReadable(true, false);
                rotationTotal = 0;
                imageRotated = true;
                // The rotation controls appear once images exist.
                dialog.findViewById(R.id.rotatePhotoLinearLayout).setVisibility(View.VISIBLE);

                // Bitmaps map to slots by position. More than five bitmaps would run past
                // imageViews, and more than imageLayouts.size() would run past the frames list.
                for (int i = 0; i < MyApplication.bitmapList.size(); i++) {
                    Bitmap bitmap = MyApplication.bitmapList.get(i);

                    // Each bitmap already in MyApplication.bitmapList is shown in the slot with
                    // the same index, with a delete button.
                    imageViews[i].setVisibility(View.VISIBLE);
                    imageLayouts.get(i).setVisibility(View.VISIBLE);

                    if (MyApplication.bitmapList.size() >= 1) {
                        ImageButton deleteButton1 = (ImageButton) (imageLayouts.get(i)).findViewById(R.id.deleteButton1);
                        deleteButton1.setVisibility(View.VISIBLE);
                        deleteButton1.bringToFront();
                        final int index = i;
                        deleteButton1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Delete fades the frame out over one second, hides it and
                                // restores its alpha. When every frame is hidden, the strip resets
                                // to its empty state.
                                final View frame = imageLayouts.get(index);

                                // Fade the frame out over 1000ms, then hide it
                                frame.animate()
                                        .alpha(0)
                                        .setDuration(1000)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                frame.setVisibility(View.GONE);
                                                frame.setAlpha(1);

                                                int goneCount = 0;
                                                for (int j = 0; j < imageLayouts.size(); j++) {
                                                    if (imageLayouts.get(j).getVisibility() == View.GONE) {
                                                        goneCount++;
                                                    }
                                                }

                                                if (goneCount == imageLayouts.size()) {
                                                    resetImageSlots();
                                                }
                                            }
                                        });

                            }
                        });
                    }

                    setScaledBitmap(imageViews[i], bitmap);
                }

                final HorizontalScrollView scroll = (HorizontalScrollView) dialog.findViewById(R.id.imagesHorizontalScrollView);
                final int imageCount = MyApplication.bitmapList.size();
                //slideshow with images
                if (imageCount > 1) {
                    // Auto-scrolls through several images. It runs for up to imageCount × 4 s with
                    // a tick every 20 ms, moving 2 × width / (imageCount × 100) px per tick and
                    // stopping at the right edge. Three images on a 2000 px strip move 13 px per
                    // tick.
                    new CountDownTimer(imageCount * 4000, 20) {

                        public void onTick(long millisUntilFinished) {
                            int width = scroll.getChildAt(0).getWidth();
                            Log.i("Rou","ScrollX()= "+scroll.getScrollX());
                            // A zero width, meaning not laid out yet, or a scroll that has reached
                            // the end cancels the timer.
                            if (width <= 0 || width <= scroll.getWidth() + scroll.getScrollX()) {
                                this.cancel();
                            }
                            final double scrollDelta = 2.0 * width / (imageCount * 100.0);
                            final int scrollAmount = (int) Math.round(scrollDelta);
                            scroll.smoothScrollBy(scrollAmount, 0);
                        }

                        public void onFinish() {
                        }
                    }.start();
                }


            } else if (resultCode == RESULT_CANCELED) { //resultCode == 0
                // User cancelled the image capture
                Log.i("Rou", "User cancelled the image capture");
                // A cancelled capture leaves no path to upload.
                imagePath = "";
            } else {
                // Image capture failed, advise user
                Log.e("Rou", "Image capture failed, advise user");
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Image capture failed!")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .show();
                imagePath = "";
            }
        }



        /** Gallery *****/

        if (requestCode == 104) {

            if (dialog == null) {
                return;
            }
            // A cancelled or unreadable pick leaves no path, so no earlier photo is added again.
            imagePath = "";

            if (data != null) {

                Uri photoUri = data.getData();
                if (photoUri != null) {
                    try {
                        // PhotoPathUtil resolves the content URI to a file path, with a fallback
                        // when the first method gives nothing.
                        imagePath = PhotoPathUtil.getPath(activity, photoUri);

                        if (imagePath == null || imagePath.isEmpty()) {
                            imagePath = PhotoPathUtil.getFallbackPath(activity, photoUri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Rou", e.toString());
                    }
                }
                Log.i("Rou", "Image selected as fileUri specified in the Intent:  " + imagePath);
            }

            if (imagePath != null && !imagePath.isEmpty()) {
                // The first slot's image view, the first match in the dialog, shows the picked
                // image.
                ImageView imageView1 = (ImageView) dialog.findViewById(R.id.imageView1);
                imageView1.setVisibility(View.VISIBLE);

                File file = new File(imagePath);
                if (file.exists()) {
                    Log.i("Rou", "onActivityResult received image: " + file.getAbsolutePath());
                    file.setReadable(true, false);

                    rotationTotal = 0;
                    imageRotated = true;

                    Bitmap bitmap = MainActivity.decodeImage(file.getAbsolutePath());
                    if (bitmap != null) {
                        // The picked bitmap is appended to bitmapList, normally as its only entry
                        // because the slots were cleared before picking.
                        MyApplication.bitmapList.add(bitmap);

                        setScaledBitmap(imageView1, bitmap);

                        ImageButton deleteButton1 = (ImageButton) dialog.findViewById(R.id.deleteButton1);
                        deleteButton1.setVisibility(View.VISIBLE);
                        deleteButton1.bringToFront();
                        deleteButton1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The gallery image lives in slot 0, so delete fades that frame.
                                final View frame = imageLayouts.get(0);
                                // Fade the frame out over 1000ms, then hide it
                                frame.animate()
                                    .alpha(0)
                                    .setDuration(1000)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            frame.setVisibility(View.GONE);
                                            frame.setAlpha(1);
                                            int goneCount = 0;
                                            for (int j = 0; j < imageLayouts.size(); j++) {
                                                if (imageLayouts.get(j).getVisibility() == View.GONE) {
                                                    goneCount++;
                                                }
                                            }
                                            if (goneCount == imageLayouts.size()) {
                                                resetImageSlots();
                                            }
                                        }
                                    });
                            }
                        });

                        dialog.findViewById(R.id.rotatePhotoLinearLayout).setVisibility(View.VISIBLE);
                        // Success returns before reaching the failure toast below.
                        return;
                    }
                }
            }

            // Reached when no path was resolved, the file is missing or the image could not be
            // decoded.
            Toast.makeText(this, "Image path was empty!", Toast.LENGTH_LONG).show();
            imagePath = "";

        }


        /** Bank transfer ****/

        if(requestCode == 103){

            // A bank transfer result carries a signed request; its details and message are read
            // only when the status is "1".
            if (resultCode == RESULT_OK) {
                String signedRequestString = data.getStringExtra("signedrequest");
                if (signedRequestString != null) {
                    SignedRequestParser.SignedRequestResult result = new SignedRequestParser()
                            .parse(signedRequestString, "YOUR_SIGNED_REQUEST_SECRET");
                    String resultStatus = result.getStatus();
                    if (resultStatus.equals("1")) {
                        result.getDetails();
                        result.getMessage();
                    }
                } else {
                    String error_message = data.getStringExtra("error_message");
                }
            }
        }
    }

    /**
     * Back first closes the floating photo view and redraws the floating button. Otherwise it
     * clears the loading flag, opens the main screen and finishes.
     */
    @Override
    public void onBackPressed() {

        if (activity.findViewById(R.id.imageViewFloat).getVisibility() == View.VISIBLE){
            activity.findViewById(R.id.imageViewFloat).setVisibility(View.GONE);
            updateFab();
        }
        else {
            MyApplication.loading = false;
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            super.onBackPressed();
        }
    }

    /**
     * Startup runs in this order: finish if there is no offer, set the layout, start location,
     * load the account fields, set creator-only buttons, fill category lists, render details and
     * load participants. Images load after the first layout. Then sensors are registered, the map
     * is set up and the floating button is wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fail early if the offer is null
        if (currentOffer == null) {
            Log.e("Rou", "currentOffer is null! Exiting!");
            disableActionButtons();
            onDestroy();
            finish();
            return;
        }

        // Setup views, etc.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The progress window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_single_place);
        setProgressBarIndeterminateVisibility(false);
        setLoading(false);

        activity = this;

        // Without fine location permission, it is requested with code 221; otherwise location
        // updates start now.
        if (ContextCompat.checkSelfPermission (
                this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION }, 221);
        } else {
            locationProvider.startLocationUpdates(activity);
        }

        // Load the saved account, then populate the user fields from it
        prefs = this.getSharedPreferences("UserAccount", Context.MODE_PRIVATE);
        prefsEditor = this.prefs.edit();
        setupAds(null);
        new OfferLoader(this);
        // The account comes from the private UserAccount preferences, and its fields fill the user
        // values read everywhere else.
        currentUser = ServoUtils.loadAccount(prefs);
        // accountEmail takes the account's name field as it stands.
        accountEmail = currentUser.getName();
        memberPhone = currentUser.getPhone();
        userName = currentUser.getCreatorName();
        // From here on userId is the real account id, replacing the 0L set at construction.
        userId = currentUser.getKey().getId();
        userChannel = currentUser.getChannel();

        offerDeleteButton = (Button) findViewById(R.id.deleteOfferButton);
        renewButton = (Button) findViewById(R.id.renewButton);
        addBillButton = (Button) findViewById(R.id.addBillButton);
        // Creators cannot join their own offer. They may renew it once enough time has passed,
        // unless it is a store or already sold.
        if(userId.equals(currentOffer.getCreator())) {
            ((Button) findViewById(R.id.addParticipantButton)).setVisibility(View.GONE);
            // Time since the offer's date, in the units currentTimestamp uses; renewal becomes
            // available at 4,000,000 or more.
            long timeElapsed = ServoUtils.currentTimestamp() - currentOffer.getDate();

            // Old enough offers may be renewed
            if(timeElapsed >= 4000000L
                    && currentOffer.getCategory() != 500) {
                renewButton.setVisibility(View.VISIBLE);
            }
            if(currentOffer.getIsRetailer() != null && currentOffer.getIsRetailer()) {
            }
            if(currentOffer.getIsSold() != null && currentOffer.getIsSold()) {
                renewButton.setVisibility(View.GONE);
            }
            if(currentOffer.getCategory() == 600) {
                renewButton.setText("Renew Group / Event");
            }
        } else {
            offerDeleteButton.setVisibility(View.GONE);
            addBillButton.setVisibility(View.GONE);
        }

        categoryNames = new ArrayList<>();
        categoryCodes = new ArrayList<>();
        // A further fill adds the entries for store (500) or group (600) offers so their codes
        // resolve to names.
        ServoUtils.fillCategories(categoryNames, categoryCodes, 5, false);
        if(currentOffer.getCategory() == 500) {
            ServoUtils.fillCategories(categoryNames, categoryCodes, 6, false);
        }
        if(currentOffer.getCategory() == 600) {
            ServoUtils.fillCategories(categoryNames, categoryCodes, 7, false);
        }
        // Store offers cannot be deleted from this screen.
        if(currentOffer.getCategory() == 500) {
            offerDeleteButton.setEnabled(false);
        }
        // A creator opening a saved offer that has no description is taken straight to the edit
        // form.
        if (userId.equals(currentOffer.getCreator()) && ServoUtils.isNullOrEmpty(currentOffer.getDescription())
                && currentOffer.getKey() != null && currentOffer.getKey().getId() > 0) {
            offerDetailsClicked(addBillButton);
        }

        participantsList = (ListView) findViewById(R.id.ParticipantsList);
        photosList = (ListView) findViewById(R.id.RecommendationsList);
        // The photo list is shared through MyApplication, so the polling loop and the tilt
        // animation can resize it.
        MyApplication.photoList = photosList;
        participantsList.setScrollContainer(false);

        participantsList.setOnItemClickListener(participantItemClickListener);

        photosList.setOnItemClickListener(bottomItemClickListener);

        titleView = (TextView) findViewById(R.id.PlacesNameLabel);

        statusView = (TextView) findViewById(R.id.StatusLabel);

        participantsLabel = (TextView) findViewById(R.id.ParticipantsListLabel);

        photosLabel = (TextView) findViewById(R.id.RecommendationListLabel);

        // The first render uses whatever participants already exist; the participant task redraws
        // when it finishes.
        refreshDetails();
        refreshParticipants();

        if(MyApplication.bitmapList != null)
            MyApplication.bitmapList.clear();

        final LinearLayout topLayout = (LinearLayout) findViewById(R.id.elel0);

        MyApplication.pageLayout = topLayout;
        MyApplication.actionsLayout = (LinearLayout) findViewById(R.id.elel2);

        ViewTreeObserver vto = topLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            // Runs once after the first layout, when widths are known. Photo scaling needs elel0's
            // width, and each map view is set to 1.1 × its measured width (400 px wide gives 440
            // px), but only when it is wider than 10 px.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final ViewTreeObserver vto = topLayout.getViewTreeObserver();
                    try {
                        vto.removeOnGlobalLayoutListener(this);
                    } catch (NoSuchMethodError e) {
                        vto.removeGlobalOnLayoutListener(this);
                    }

                    Log.i("Rou", "onGlobalLayout: "+topLayout.getWidth());
                    loadImages();

                    try {

                        if(googleMapFragment != null) {

                            ViewGroup.LayoutParams googleMapParams = googleMapFragment.getView().getLayoutParams();
                            Log.i("Rou", "Map size: " + googleMapParams.width + " " + googleMapParams.height + " " + googleMapFragment.getView().getMeasuredWidth());
                            int width = googleMapFragment.getView().getMeasuredWidth();

                            googleMapParams.width = width;
                            googleMapParams.height = (int) (width * 1.1);
                            if(width > 10) {
                                googleMapFragment.getView().setLayoutParams(googleMapParams);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        if(amazonMapFragment == null)
                            return;

                        ViewGroup.LayoutParams amazonMapParams = amazonMapFragment.getView().getLayoutParams();
                        Log.i("Rou", "Map Amazon size: " + amazonMapParams.width + " " + amazonMapParams.height + " " + amazonMapFragment.getView().getMeasuredWidth());
                        int width = amazonMapFragment.getView().getMeasuredWidth();

                        amazonMapParams.width = width;
                        amazonMapParams.height = (int) (width * 1.1);
                        if(width > 10) {
                            amazonMapFragment.getView().setLayoutParams(amazonMapParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Custom action bar with up navigation, a solid colour, a custom title view and no default
        // title.
        ActionBar action = getSupportActionBar();

        action.setDisplayHomeAsUpEnabled(true);
        action.setDisplayShowHomeEnabled(true);
        action.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#07BAAD")));
        action.setDisplayShowCustomEnabled(true);
        action.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.titleview, null);

        action.setCustomView(v);

        // Initialize the compass
        try {
            // Both sensors are registered for the tilt animation; a failure here only loses the
            // animation.
            sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Uses the Amazon map when its runtime is present, otherwise Google Play services and the
        // Google map; the unused map view is hidden. A failure anywhere here is caught below.
        try {

            // If amazon map is available
            if(isMapsAvailable()) {

                // Hide google map UI
                findViewById(R.id.map).setVisibility(View.GONE);

                Log.i("Rou", "Amazon maps exists!");
                // Load the map asynchronously
                amazonMapFragment = (com.amazon.geo.mapsv2.MapFragment)
                        getFragmentManager().findFragmentById(R.id.mapAmazon);

                amazonMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(com.amazon.geo.mapsv2.AmazonMap mapObject) {

                        Log.i("Rou", "Amazon maps onMapReady: "+(mapObject != null));

                        amazonMap = mapObject;

                        // Group maps wait for the participants, and initMap sets them up later.
                        if(currentOffer.getCategory() == 600) {
                            Log.i("Rou", "Events Amazon map will be done later.");
                            return;
                        }

                        if (amazonMap != null) {

                            amazonMap.setMapType(com.amazon.geo.mapsv2.AmazonMap.MAP_TYPE_NORMAL);

                            // Enable compass and bearing
                            amazonMap.getUiSettings().setCompassEnabled(true);
                            amazonMap.getUiSettings().setScrollGesturesEnabled(true);
                            amazonMap.getUiSettings().setTiltGesturesEnabled(false);
                            amazonMap.getUiSettings().setZoomGesturesEnabled(true);
                            amazonMap.getUiSettings().setMapToolbarEnabled(true);
                            amazonMap.getUiSettings().setRotateGesturesEnabled(false);
                            amazonMap.getUiSettings().setZoomControlsEnabled(true);
                            amazonMap.setTrafficEnabled(false);

                            class OnCameraChangeListener implements com.amazon.geo.mapsv2.AmazonMap.OnCameraChangeListener {

                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {
                                    // Every camera move and map tap calls capZoom.
                                    capZoom();
                                }
                            }
                            class OnMapClickListener implements com.amazon.geo.mapsv2.AmazonMap.OnMapClickListener {

                                @Override
                                public void onMapClick(com.amazon.geo.mapsv2.model.LatLng latLng) {
                                    capZoom();
                                }
                            }
                            OnCameraChangeListener occl = new OnCameraChangeListener();
                            amazonMap.setOnCameraChangeListener(occl);
                            amazonMap.setOnMapClickListener(new OnMapClickListener());

                            // Show the user's location and move the camera to the offer's location

                            if (ContextCompat.checkSelfPermission (
                                    activity, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION }, 221);
                            }
                            else{
                                try {
                                    // The my-location layer shows only for viewers other than the
                                    // creator.
                                    amazonMap.setMyLocationEnabled(currentOffer.getCreator() != null && !currentOffer.getCreator().equals(userId));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            defaultLocation = new LatLng(currentOffer.getLatitude(), currentOffer.getLongitude());
                            amazonMap.moveCamera(com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(defaultLocation, mapZoom));

                            // Drivers (209) get a single marker whose info window refreshes the
                            // driver's position; other offers get a 2000 m circle around the
                            // offer.
                            if(currentOffer.getCategory() != null && currentOffer.getCategory() == 209) {

                                class InfoWindowAdapter implements com.amazon.geo.mapsv2.AmazonMap.InfoWindowAdapter {

                                    @Override
                                    public View getInfoWindow(com.amazon.geo.mapsv2.model.Marker marker) {
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(com.amazon.geo.mapsv2.model.Marker marker) {

                                        LinearLayout info = new LinearLayout(activity);
                                        info.setOrientation(LinearLayout.VERTICAL);

                                        TextView title = new TextView(activity);
                                        title.setTextColor(Color.BLACK);
                                        title.setGravity(Gravity.CENTER);
                                        title.setText(Html.fromHtml(marker.getTitle()));

                                        TextView snippet = new TextView(activity);
                                        snippet.setTextColor(Color.GRAY);
                                        snippet.setGravity(Gravity.CENTER);
                                        snippet.setText(marker.getSnippet());

                                        info.addView(title);
                                        info.addView(snippet);

                                        return info;
                                    }
                                } // end inner class

                                class InfoWindowClickListener implements com.amazon.geo.mapsv2.AmazonMap.OnInfoWindowClickListener {

                                    @Override
                                    public void onInfoWindowClick(com.amazon.geo.mapsv2.model.Marker marker) {

                                        // The refresh runs in the background, so this tap uses the
                                        // participants already loaded and a later tap sees the
                                        // refreshed data.
                                        refreshParticipants();

                                        String lastTime = "";
                                        // Finds the creator's row. A missing or zero latitude
                                        // keeps the previous position and shows a warning.
                                        for (int i = 0; i < participants.size(); i++) {

                                            if (currentOffer.getCreator() == null || !currentOffer.getCreator().equals(participants.get(i).getKey().getId())) {
                                                continue;
                                            }

                                            lastTime += "";
                                            lastTime += "<br>Last updated: " + (participants.get(i).getDateLeftReview() != null && participants.get(i).getDateLeftReview() != 0 ?
                                                    ServoUtils.timeAgo(participants.get(i).getDateLeftReview(), true) : "N/A");

                                            if(participants.get(i).getLatitude() != null && participants.get(i).getLatitude() != 0) {
                                                defaultLocation = new LatLng(participants.get(i).getLatitude(), participants.get(i).getLongitude());
                                            } else {
                                                Toast.makeText(activity, "Location of this deliverer could not be determined.", Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        }
                                        // Re-showing the info window after the title change
                                        // redraws its text.
                                        marker.setPosition(defaultLocation);
                                        marker.setTitle("<font color=" + highlightColor2 + "><b>" + currentOffer.getName() + "</b></font>" + lastTime);
                                        marker.hideInfoWindow();
                                        marker.showInfoWindow();
                                        return;
                                    }
                                }

                                amazonMap.setInfoWindowAdapter(new InfoWindowAdapter());
                                amazonMap.setOnInfoWindowClickListener(new InfoWindowClickListener());

                                // Add marker

                                String lastTime = "";
                                // Last-updated text from the offer's dateLastUpdated, or N/A when
                                // it is missing or 0.
                                lastTime += "<br>Last updated: " + (currentOffer.getDateLastUpdated() != null && currentOffer.getDateLastUpdated() != 0 ?
                                        ServoUtils.timeAgo(currentOffer.getDateLastUpdated(), true) : "N/A");

                                com.amazon.geo.mapsv2.model.MarkerOptions markerOptions = new com.amazon.geo.mapsv2.model.MarkerOptions().
                                        position(defaultLocation).
                                        title("<font color=" + highlightColor2 + "><b>" +
                                                currentOffer.getName() + "</b></font>" + lastTime).
                                        icon(com.amazon.geo.mapsv2.model.BitmapDescriptorFactory.defaultMarker(180.0f)).
                                        snippet("Click here to refresh the position of this " + (MyApplication.appName.equals("Rides Offeria") ? "driver" : "deliverer")).
                                        visible(true);

                                com.amazon.geo.mapsv2.model.Marker marker = amazonMap.addMarker(markerOptions);
                                marker.setTitle("<font color=" + highlightColor2 + "><b>" + currentOffer.getName() + "</b></font>" + lastTime);
                                marker.hideInfoWindow();
                                marker.showInfoWindow();

                            }
                            else {

                                // Instantiates a new CircleOptions object and defines the center and radius
                                CircleOptions circleOptions = new CircleOptions()
                                        .center(defaultLocation)
                                        .radius(2000) // In meters
                                        .strokeWidth(2.0f)
                                        .strokeColor(Color.BLUE)
                                        .fillColor(Color.parseColor("#500084d3"));

                                amazonMap.addCircle(circleOptions);
                            }

                            // Add button listeners here
                            amazonMap.setOnMyLocationButtonClickListener(new com.amazon.geo.mapsv2.AmazonMap.OnMyLocationButtonClickListener() {
                                @Override
                                public boolean onMyLocationButtonClick() {

                                    // The location button recentres on the offer rather than on
                                    // the user, and returning true skips the default move.
                                    amazonMap.animateCamera(com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(defaultLocation, mapZoom));
                                    return true;
                                }
                            });

                            Log.i("Rou", "Amazon maps onMapReady finished");
                        }

                    }
                });
            } else {

                findViewById(R.id.mapAmazon).setVisibility(View.GONE);

                Log.i("Rou", "Amazon maps doesn't exist: " + AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(this));

                // The Play services status only produces a log or a toast; the map is requested
                // either way.
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

                // Evaluate the value of the result code
                switch (status) {

                    case ConnectionResult.SUCCESS:
                        Log.i("Rou", "Google Play Services SUCCESS");
                        break;

                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        Toast.makeText(activity, "Google Play Services update required", Toast.LENGTH_LONG).show();
                        // The Google Play services app is out of date.
                        break;

                    default:
                        Log.e("Rou", "Google Play Services unknown");
                        // Unknown issues
                }

                // Load the map asynchronously

                googleMapFragment = (WorkaroundMapFragment)
                        getSupportFragmentManager().findFragmentById(R.id.map);

                final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);

                googleMapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {

                    @Override
                    public void onMapReady(com.google.android.gms.maps.GoogleMap mapObject) {

                        googleMap = mapObject;

                        if (googleMap == null) {
                            Log.e("Rou", "Google map was null");
                            return;
                        }

                        // Touches on the map stop the surrounding ScrollView from taking over the
                        // gesture.
                        WorkaroundMapFragment workaroundFragment = (WorkaroundMapFragment)
                                getSupportFragmentManager().findFragmentById(R.id.map);

                        workaroundFragment.setTouchListener(new WorkaroundMapFragment.OnTouchListener() {
                            @Override
                            public void onTouch() {
                                scrollView.requestDisallowInterceptTouchEvent(true);
                            }
                        });

                        if(currentOffer.getCategory() == 600) {
                            Log.i("Rou", "Events map will be done later.");
                            return;
                        }

                        googleMap.getUiSettings().setCompassEnabled(true);
                        googleMap.getUiSettings().setScrollGesturesEnabled(true);
                        googleMap.getUiSettings().setTiltGesturesEnabled(false);
                        googleMap.getUiSettings().setZoomGesturesEnabled(true);
                        googleMap.getUiSettings().setMapToolbarEnabled(true);
                        googleMap.getUiSettings().setRotateGesturesEnabled(false);
                        googleMap.getUiSettings().setZoomControlsEnabled(true);
                        googleMap.setTrafficEnabled(false);

                        if (currentOffer.getCategory() != null && currentOffer.getCategory() != 209 && currentOffer.getCategory() != 600) {
                            // For categories other than 209 and 600, the camera cannot zoom out
                            // past mapZoom + 2, which is 14.
                            googleMap.setMinZoomPreference(mapZoom + 2);
                        }


                        if (ContextCompat.checkSelfPermission (
                                activity, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION }, 221);
                        }
                        else {
                            googleMap.setMyLocationEnabled(currentOffer.getCreator() != null && !currentOffer.getCreator().equals(userId));
                        }

                        googleDefaultLocation = new com.google.android.gms.maps.model.LatLng(currentOffer.getLatitude(), currentOffer.getLongitude());

                        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(googleDefaultLocation, mapZoom));

                        if(currentOffer.getCategory() != null && currentOffer.getCategory() == 209) {

                            com.google.android.gms.maps.GoogleMap.InfoWindowAdapter infoAdapter = new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {

                                @Override
                                public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                                    return null;
                                }

                                @Override
                                public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {

                                    LinearLayout info = new LinearLayout(activity);
                                    info.setOrientation(LinearLayout.VERTICAL);

                                    TextView title = new TextView(activity);
                                    title.setTextColor(Color.BLACK);
                                    title.setGravity(Gravity.CENTER);
                                    title.setText(Html.fromHtml(marker.getTitle()));

                                    TextView snippet = new TextView(activity);
                                    snippet.setTextColor(Color.GRAY);
                                    snippet.setGravity(Gravity.CENTER);
                                    snippet.setText(marker.getSnippet());

                                    info.addView(title);
                                    info.addView(snippet);

                                    return info;
                                }
                            }; // end inner class

                            com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener infoClickListener = new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {

                                @Override
                                public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {

                                    // As on the Amazon map, the refresh completes later, so this
                                    // tap places the marker from the list already loaded.
                                    refreshParticipants();

                                    String lastTime = "";
                                    for (int i = 0; i < participants.size(); i++) {

                                        if (currentOffer.getCreator() == null || !currentOffer.getCreator().equals(participants.get(i).getKey().getId())) {
                                            continue;
                                        }

                                        lastTime += "";
                                        lastTime += "<br>Last updated: " + (participants.get(i).getDateLeftReview() != null && participants.get(i).getDateLeftReview() != 0 ?
                                                ServoUtils.timeAgo(participants.get(i).getDateLeftReview(), true) : "N/A");

                                        if(participants.get(i).getLatitude() != null && participants.get(i).getLatitude() != 0) {
                                            googleDefaultLocation = new com.google.android.gms.maps.model.LatLng(participants.get(i).getLatitude(), participants.get(i).getLongitude());
                                        } else {
                                            Toast.makeText(activity, "Location of this deliverer could not be determined.", Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    }
                                    marker.setPosition(googleDefaultLocation);
                                    marker.setTitle("<font color=" + highlightColor2 + "><b>" + currentOffer.getName() + "</b></font>" + lastTime);
                                    marker.hideInfoWindow();
                                    marker.showInfoWindow();

                                }   // end onInfoWindowClick
                            };

                            googleMap.setInfoWindowAdapter(infoAdapter);
                            googleMap.setOnInfoWindowClickListener(infoClickListener);

                            // Add marker

                            String lastTime = "";
                            lastTime += "<br>Last updated: " + (currentOffer.getDateLastUpdated() != null && currentOffer.getDateLastUpdated() != 0 ?
                                    ServoUtils.timeAgo(currentOffer.getDateLastUpdated(), true) : "N/A");

                            com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                            markerOptions.position(googleDefaultLocation);
                            markerOptions.title("<font color=" + highlightColor2 + "><b>" + currentOffer.getName() + "</b></font>" + lastTime);
                            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(180.0f));
                            markerOptions.snippet("Click here to refresh the position of this " + (MyApplication.appName.equals("Rides Offeria") ? "driver" : "deliverer"));
                            markerOptions.visible(true);

                            com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(markerOptions);
                            marker.setTitle("<font color=" + highlightColor2 + "><b>" + currentOffer.getName() + "</b></font>" + lastTime);
                            marker.hideInfoWindow();
                            marker.showInfoWindow();

                        }
                        else {

                            // Instantiates a new CircleOptions object and defines the center and radius
                            com.google.android.gms.maps.model.CircleOptions circleOptions2 = new com.google.android.gms.maps.model.CircleOptions();
                            circleOptions2.center(googleDefaultLocation);
                            circleOptions2.radius(2000); // In meters
                            circleOptions2.strokeWidth(2.0f);
                            circleOptions2.strokeColor(Color.BLUE);
                            circleOptions2.fillColor(Color.parseColor("#500084d3"));

                            googleMap.addCircle(circleOptions2);
                        }

                        // Add button listeners here
                        googleMap.setOnMyLocationButtonClickListener(new com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener() {

                            @Override
                            public boolean onMyLocationButtonClick() {
                                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(googleDefaultLocation, mapZoom));
                                return true; // takes precedence over the default behavior
                            }
                        });
                    }
                });
            }
        } catch (Throwable e) {
            // Any failure during map setup shows a toast and emails a crash report with the stack
            // trace.
            e.printStackTrace();
            Toast.makeText(activity, "Map failed to initialize.", Toast.LENGTH_SHORT).show();
            sendEmail("Crash detected: " + e.toString() + " \n" + Arrays.toString(e.getStackTrace()), "crash-reports@example.com");
        }

        // The stored photo list heights are reset for this page.
        MyApplication.photoListHeight = 0;
        MyApplication.photoRowHeight = 0;
        // Unsaved offers without a key leave openOfferId unchanged.
        if(currentOffer.getKey() != null)
            MyApplication.openOfferId = currentOffer.getKey().getId();
        MyApplication.loading = false;
        updateFab();

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        initFab();
        // Floating button touch handling. Down records the start point and offsets and draws the
        // pressed label, and move drags the button under the finger. Up counts as a tap when no
        // move happened or the finger moved under 10 px in total x + y: down at (100,200) and up
        // at (104,203) gives 7 and opens the bid flow.
        fab.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        // Offset from the finger to the button's corner, so dragging keeps the
                        // grab point under the finger.
                        touchOffsetX = view.getX() - event.getRawX();
                        touchOffsetY = view.getY() - event.getRawY();
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        lastTouchAction = MotionEvent.ACTION_DOWN;

                        fab.setImageBitmap(createLabelBitmap(needsReviewPrompt() ? "Buy" : "Bid", 120.0f, fab.getWidth(), fab.getHeight(), Color.WHITE, true));
                        Log.i("Rou", "fab 0 has dimensions: " + fab.getWidth() + ", " + fab.getHeight());

                        break;

                    case MotionEvent.ACTION_MOVE:

                        view.setY(event.getRawY() + touchOffsetY);
                        view.setX(event.getRawX() + touchOffsetX);

                        lastTouchAction = MotionEvent.ACTION_MOVE;
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.i("Rou", "ACTION_UP=" + MotionEvent.ACTION_UP + ", ACTION_DOWN=" + MotionEvent.ACTION_DOWN + ", lastAction=" + lastTouchAction);
                        if (lastTouchAction == MotionEvent.ACTION_DOWN ||
                                Math.abs(event.getRawX() - touchDownX) + Math.abs(event.getRawY() - touchDownY) < 10) {
                            addBidClicked(view);
                        }

                        fab.setImageBitmap(createLabelBitmap(needsReviewPrompt() ? "Buy" : "Bid", 120.0f, fab.getWidth(), fab.getHeight(), Color.WHITE, false));
                        break;

                    default:
                        // Other touch actions are not consumed.
                        return false;
                }

                return true;
            }
        });

        // For events the bid button becomes Join or Unjoin depending on isParticipant().
        if(currentOffer.getCategory() == 600) {
            ((Button) findViewById(R.id.bidButton)).setText(isParticipant() ? "Unjoin" : "  Join  ");
        }

        // Stores have no bid button.
        if(currentOffer.getCategory() == 500) {
            ((Button) findViewById(R.id.bidButton)).setVisibility(View.GONE);
        }

        // Offers needing the purchase prompt label the bid button Buy.
        if(needsReviewPrompt()) {
            ((Button) findViewById(R.id.bidButton)).setText("Buy");
        }

        RippleView rippleView1 = (RippleView) findViewById(R.id.rect1);
        // When the first ripple finishes, the user contacts participants.get(0), the creator when
        // present.
        rippleView1.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override public void onComplete(RippleView rippleView) {
                Log.d("Sample", "Ripple completed"); // This code is executed once the ripple animation is completed.
                if(participants != null && participants.size() > 0) {
                    contactParticipant(participants.get(0));
                } else {
                    Toast.makeText(activity, "Oops!  Something went wrong.  Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        });

        RippleView rippleView2 = (RippleView) findViewById(R.id.rect2);
        // When the second ripple finishes, the bid flow opens.
        rippleView2.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override public void onComplete(RippleView rippleView) {
                Log.d("Sample", "Ripple completed"); // This code is executed once the ripple animation is completed.
                addBidClicked(rippleView);
            }
        });
    }

	/**
	 * Builds the menu from the calculator flag and the saved wishlist, and redraws the details so
	 * the wishlist badge matches. It returns false when there is no offer, so no menu shows.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		if (currentOffer == null)
			return false;
		getMenuInflater ().inflate (R.menu.activity_pool_details, menu);
		super.onCreateOptionsMenu (menu);
		menu.findItem (R.id.menuShowCalculator).setChecked (calculatorVisible);
		inWishlist = isOfferSaved ();
		refreshDetails ();
		menu.findItem (R.id.menuWishlist).setChecked (inWishlist);
		menu.findItem (R.id.menuWishlist).setIcon (inWishlist ? R.drawable.wishlist_white_full
				: R.drawable.wishlist_white);
		if (!calculatorVisible)
			((LinearLayout) findViewById (R.id.calculatorLayout)).setVisibility (View.GONE);
		else
			((LinearLayout) findViewById (R.id.calculatorLayout)).setVisibility (View.VISIBLE);

		return true;
	}

	/**
	 * Releases the billing helper, recycles every cached photo bitmap and drops the shared photo
	 * list reference before the normal teardown.
	 */
	@Override
	public void onDestroy ()
	{
		if (billingHelper != null)
			billingHelper.dispose ();
		billingHelper = null;
		clearCachedImages (null);
		MyApplication.photoList = null;
		try
		{
			super.onDestroy ();
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
		}
	}

	/**
	 * An intent with hard_start scrolls to the top, clears the image caches and recreates the
	 * activity without a transition.
	 */
	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent (intent);
		setIntent (intent);
		if (intent.getBooleanExtra ("hard_start", false))
		{
			((ScrollView) findViewById (R.id.scrollView1)).scrollTo (0, 0);
			clearCachedImages (null);
			MyApplication.photoList = null;
			activity.recreate ();
			overridePendingTransition (0, 0);
		}
	}

	/**
	 * Handles menu picks; every case also reaches the superclass call at the end.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{		
			case android.R.id.home:
				MyApplication.loading = false;
				startActivity (new Intent (this, MainActivity.class));
				finish ();
				break;
			
			// The share text holds only the web link when the offer has no key or creator.
			// Otherwise it holds the OfferiaID text for in-app search, a web link and the store
			// link for this package.
			case R.id.menuShareOffer:
				if (currentOffer == null) return true;
				
				Intent i = new Intent (android.content.Intent.ACTION_SEND);
				i.setType ("text/plain");
				
				String shareBody = "Hi, I'd like to share this " + (currentOffer.getCategory () != null && currentOffer.getCategory () == 600
																 ? "group or event"
																 : "offer") + ": " + currentOffer.getName ()
								   + " on "
								   + MyApplication.appName + " with you.  ";
				if ((currentOffer.getKey () == null) || (currentOffer.getCreator () == null))
				{
					shareBody +=  "\n\n" + getOfferUrl ();
				}
				else
					shareBody += "Please select this exact whole message and paste it in the search box in the " +
								 MyApplication.appName + " app. (OfferiaID:" +
								 currentOffer.getKey ().getId () + ") \n\n" +
								 "https://offers-web.example/offeria.html?id=" + currentOffer.getKey ().getId () +
								 "\n\nYou can download " + MyApplication.appName +
								 " from here: \n\n" +
								 "https://play.google.com/store/apps/details?id=" + getPackageName ();

				i.putExtra (Intent.EXTRA_SUBJECT, currentOffer.getCategory () != null && currentOffer.getCategory () == 600
												  ? "Invitation to Join a Group or Event"
												  : "Shared Item On " + MyApplication.appName);
				i.putExtra (Intent.EXTRA_TEXT, shareBody);
				startActivity (Intent.createChooser (i, "Share via:"));
				break;

			case R.id.menuClipboard:
				if (currentOffer == null) return true;

				// Copies OfferiaID:<id>, which linkifyText turns back into a link, or the URL when
				// there is no key.
				String itemAsClip = (currentOffer.getKey () == null ? getOfferUrl ()
									  : "OfferiaID:" + currentOffer.getKey ().getId ());
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService (CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText ("Offeria offer", itemAsClip);
				clipboardManager.setPrimaryClip (clipData);
				Toast.makeText (activity, "Offer copied to clipboard.", Toast.LENGTH_LONG).show ();
				break;

			case R.id.menuReportOffer:
				if (isAffiliateOffer ())
				{
					Toast.makeText (activity, "External offers cannot be reported.", Toast.LENGTH_LONG).show ();
					break;
				}
				Dialog reportDialog = new AppCompatDialog (activity);
				reportDialog.setContentView (R.layout.custom_dialog);
				reportDialog.setTitle ("Report Offer");
				MainActivity.centerTitle ((TextView) reportDialog.findViewById (R.id.title));
				((TextView) reportDialog.findViewById (R.id.textView1)).setText ("Please tell us briefly why you'd like to report this offer below.");
				((TextView) reportDialog.findViewById (R.id.textView2)).setVisibility (View.GONE);
				((TextView) reportDialog.findViewById (R.id.textView3)).setVisibility (View.GONE);
				EditText descriptionEditText = ((EditText) reportDialog.findViewById (R.id.description));
				descriptionEditText.setVisibility (View.VISIBLE);
				descriptionEditText.setText ("");
				descriptionEditText.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				((EditText) reportDialog.findViewById (R.id.totalAmount)).setVisibility (View.GONE);
				((EditText) reportDialog.findViewById (R.id.paidAmount)).setVisibility (View.GONE);
				Button updateButton = ((Button) reportDialog.findViewById (R.id.update));
				updateButton.setText ("Report");
				Button cancelButton = ((Button) reportDialog.findViewById (R.id.cancel));
				reportDialog.show ();

				updateButton.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						String comment = descriptionEditText.getText ().toString ().trim ();
						if (comment.length () < 20)
						{
							Toast.makeText (activity, "Minimum 20 characters reporting reason required.", Toast.LENGTH_LONG).show ();
							return;
						}
						Toast.makeText (OfferDetailsActivity.this, "Thanks!  The offer has been reported for further review.", Toast.LENGTH_LONG).show ();

						sendEmail ("This member: " + userName + " " + String.valueOf (userId) + " " + accountEmail + " has reported this offer: " + currentOffer.getName ()
							+ " (OfferiaID:" + currentOffer.getKey ().getId () + ")" + "\n\nCustom message: " + comment, "reports@support.example");
						clearInput (descriptionEditText);
						reportDialog.dismiss ();
					}
				});

				cancelButton.setOnClickListener (new View.OnClickListener ()
												{
					@Override
					public void onClick (View v)
					{
						clearInput (descriptionEditText);
						reportDialog.dismiss ();
					}
				});

				break;
				
			case R.id.menuShowCalculator:
				useCalculator (null);
				break;

			case R.id.menuWishlist:
			{
				if (hasNoAccount ())
				{
					showSignInPrompt ("Please sign in first.  Would you like to sign in now?");
					break;
				}
				if (item.isChecked ())
				{
					item.setChecked (false);
					item.setIcon (R.drawable.wishlist_white);
					inWishlist = false;
				}
				else
				{
					item.setChecked (true);
					item.setIcon (R.drawable.wishlist_white_full);
					inWishlist = true;
				}

				saveOffer ();
				break;
			}

			case R.id.menuFacebookShare:

				ShareLinkContent.Builder shareLinkBuilder = new ShareLinkContent.Builder ();
				shareLinkBuilder.setContentTitle (currentOffer.getName ());
				shareLinkBuilder.setContentUrl (Uri.parse (getOfferUrl ()));
				ShareLinkContent shareLinkContent = shareLinkBuilder.build ();
				ShareDialog.show (activity, shareLinkContent);
				break;


		}

		return super.onOptionsItemSelected (item);
	}

	@Override
	public void onPause ()
	{
		if (amazonMap != null)
		{
			if (ContextCompat.checkSelfPermission (activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions (activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 221);
			}
			else
			{
				try
				{
					amazonMap.setMyLocationEnabled (false);
				}
				catch (Exception ex)
				{
					ex.printStackTrace ();
				}
			}

			amazonMap.setTrafficEnabled (false);
		}
		if (googleMap != null)
		{
			if (ContextCompat.checkSelfPermission (activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions (activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 221);
			}
			else
				googleMap.setMyLocationEnabled (false);
			googleMap.setTrafficEnabled (false);
		}

		super.onPause ();
		MyApplication.activityPaused ();
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		MyApplication.activityResumed ();
		try
		{
			sensorManager = (SensorManager) getSystemService (Context.SENSOR_SERVICE);
			sensorManager.registerListener (sensorListener, sensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
			sensorManager.registerListener (sensorListener, sensorManager.getDefaultSensor (Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
		}
	}

	public void onStart ()
	{
		Log.i ("Rou", "OfferDetailsActivity onStart() called");
		super.onStart ();
		pollingStopped = false;
		// Polls every 10 ms until onStop() sets the flag
		final Runnable r = new Runnable ()
		{
			public void run ()
			{
				capZoom ();
				ServoUtils.setListViewHeight (MyApplication.photoList);
				if (!pollingStopped)
					handler.postDelayed (this, 10);
			}
		};

		handler.postDelayed (r, 10);
	}

	protected void onStop ()
	{
		Log.i ("Rou", "OfferDetailsActivity onStop() called");
		try
		{
			sensorManager.unregisterListener (sensorListener);
		}
		catch (Throwable t)
		{
			t.printStackTrace ();
		}
		try
		{
			super.onStop ();
		}
		catch (Throwable t)
		{
			t.printStackTrace ();
		}
		pollingStopped = true;
	}

	public void refreshParticipantsClicked (View v)
	{
		refreshParticipants ();
	}

	public void renewOfferClicked (View v)
	{
		currentOffer.setPleaseRenew (true);
		ServoUtils.updateOffer (currentOffer);
		currentOffer.setDate (ServoUtils.currentTimestamp ());
		renewButton.setEnabled (false);
		Toast.makeText (activity, currentOffer.getCategory () == 600 ? "This group or event has been renewed." : "This offer has been renewed.", Toast.LENGTH_LONG).show ();
	}

	public void showHideBidsClicked (View v)
	{
		final LinearLayout bidLayout = (LinearLayout) findViewById (R.id.elel1);
		if (bidLayout.getVisibility () == View.GONE)
		{
			ScrollView scrollView = ((ScrollView) findViewById (R.id.scrollView1));
			int scY = scrollView.getScrollY ();
			AlphaAnimation fadeIn = new AlphaAnimation (0.0f, 1.0f);
			fadeIn.setDuration (1000);
			bidLayout.setAnimation (fadeIn);
			bidLayout.setVisibility (View.VISIBLE);
			refreshBidLayout ();
			scrollView.setScrollY (scY);
		}
		else
		{
			bidLayout.animate ()
					.translationY (bidLayout.getHeight ())
					.alpha (0.0f)
					.setDuration (500).setListener (new AnimatorListenerAdapter ()
			{
				@Override
				public void onAnimationEnd (Animator animation)
				{
					super.onAnimationEnd (animation);
					bidLayout.setVisibility (View.GONE);
					bidLayout.animate ().setListener (null);
					bidLayout.animate ().translationY (0);
					bidLayout.animate ().alpha (1.0f);
					refreshBidLayout ();
				}
			});
		}
	}

	public void showOtherOffersClicked (View v)
	{
		MainActivity.resetFilters ();
		prefsEditor.putBoolean ("only_another_persons_activity", true);
		prefsEditor.putBoolean ("only_with_photos", false);
		prefsEditor.commit ();
		MyApplication.syncPending = false;
		MyApplication.firstRun = false;
		MyApplication.serviceBound = false;
		MyApplication.notificationsEnabled = false;
		try
		{
			MainActivity.lastPromptTime = ServoUtils.currentTimeMillisPrecise ();
            MainActivity.currentActivity.finish ();
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
		}
		startActivity (new Intent (this, MainActivity.class));
		MyApplication.loading = true;
	}

	private class LoadOfferPhotosTask extends AsyncTask<Offer, Void, TicketList>
	{
		private LoadOfferPhotosTask ()
		{
			Logger.getLogger (LoadOfferPhotosTask.class.getName ());
		}

		@Override
		protected TicketList doInBackground (Offer... offers)
		{
			TicketList ticketList = null;

			// The request builder is built fresh for each task run, with its application name taken from
			// MyApplication.appName.
			TicketEndpoint.Builder build = new TicketEndpoint.Builder (com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
					new com.google.api.client.json.jackson2.JacksonFactory(),null);
			ApiInitializer.configure (build);
			build.setApplicationName (MyApplication.appName);
			TicketEndpoint service = build.build ();
			try
			{

				ticketList = service.listIds (currentOffer.getKey ().getId ()).execute();
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
			return ticketList;
		}

		@Override
		protected void onPostExecute (TicketList result)
		{
			offerDeleteButton.setEnabled (true);
			renewButton.setEnabled (true);
			if (isAffiliateOffer ())
				return;
			loadingCount--;
			if (loadingCount == 0)
			{
				setProgressBarIndeterminateVisibility (false);
				setLoading (false);
				addBillButton.setEnabled (true);

			}
			if (result == null)
			{
				photosLabel.setText (R.string.failedToRetrieveRecommendations);
				photosLabel.setVisibility (View.VISIBLE);
				photosList.setAdapter (null);

				ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) photosList.getLayoutParams ();
				params.height = photosList.getDividerHeight ();
				photosList.setLayoutParams (params);
				return;
			}

			photos = result.getItems ();
			
			showPhotos ();
			refreshDetails ();
		}

		@Override
		protected void onPreExecute ()
		{			
			if (isAffiliateOffer ())
				return;
			photosLabel.setVisibility (View.INVISIBLE);
			photosLabel.setText (R.string.retrievingRecommendations);
			setProgressBarIndeterminateVisibility (true);
			setLoading (true);
			((Button) findViewById (R.id.addParticipantButton)).setEnabled (true);
			addBillButton.setEnabled (false);
			loadingCount++;
		}
	}

	public void useCalculator (View v)
	{		
		if ((calculatorDialog == null) || (!calculatorDialog.isShowing ()))
		{
			calculatorDialog = new AppCompatDialog (activity);
			calculatorDialog.setContentView (R.layout.calculator_dialog);
			calculatorDialog.setTitle ("Calculator");
			calculatorDialog.setCancelable (false);
			MainActivity.centerTitle ((TextView) calculatorDialog.findViewById (R.id.title));
			calculatorDialog.getWindow ().getAttributes ().width = ViewGroup.LayoutParams.MATCH_PARENT;
			calculatorDialog.show ();			
		}
		final Button cancelButton = (Button) calculatorDialog.findViewById (R.id.cancel);
		final EditText calculatorInput = (EditText) calculatorDialog.findViewById (R.id.calculatorEditText);
		float calculatorFee = 0;

		try
		{
			calculatorFee = NumberParser.evaluate (calculatorInput.getText ().toString ());
		}
		catch (Exception pe)
		{
			Log.e ("Convert numbers", "Exception thrown: " + pe.toString ());
		}

		(((TextView) calculatorDialog.findViewById (R.id.textView7))).setText (String.format ("%.2f", calculatorFee));
		cancelButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				clearInput (calculatorInput);
				calculatorDialog.dismiss ();
			}
		});
	}

	public String getImageBase64 (int index)
	{
		Log.i ("Rou", "in getImageFromFile()");
		File imgFile = new File (imagePath);
		Log.i ("Rou", "Image exists: " + imagePath);
		imgFile.setReadable (true, false);

		Bitmap myBitmap = null;
		if (index >= MyApplication.bitmapList.size ())
			return "";
		
		myBitmap = (Bitmap) MyApplication.bitmapList.get (index);
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		myBitmap.compress (Bitmap.CompressFormat.PNG, 100, baos);
		byte[] b = baos.toByteArray ();

		String encodedImage = Base64.encodeToString (b, Base64.DEFAULT);
		return encodedImage;
	}

	public class AddOfferTask extends AsyncTask<Offer, Void, Offer> 
	{
		@Override
		protected Offer doInBackground (Offer... offers)
		{
			Offer offer = offers[0];
			
			OfferClient.Builder insertBuilder = new OfferClient.Builder (com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
			ApiInitializer.configure (insertBuilder);
			insertBuilder.setApplicationName (MyApplication.appName);
			OfferClient insertService = insertBuilder.build ();
			Offer insertedOffer = null;

			Log.i ("Rou", "Adding an offer Async: " + offer);

			try
			{
				insertedOffer = insertService.insert (offer).execute();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
			return insertedOffer;
		}

		protected void onPreExecute ()
		{

		}

		protected void onPostExecute (Offer insertedOffer)
		{
			if (insertedOffer == null)
			{
				Toast.makeText (activity, "An error occurred.", Toast.LENGTH_LONG).show ();
				addingOffer = false;
				return;
			}
			currentOffer = insertedOffer;
			if (addingOffer)
			{
				addingOffer = false;
				toggleWishlist ();
			}
		}
	}

	protected void saveOffer ()
	{
		if (currentOffer == null)
			return;
		
		if (addingOffer)
			return;
		
		// External offers have no key yet and are inserted before saving
		if (isAffiliateOffer () && currentOffer.getKey () == null)
		{
			addingOffer = true;
			new AddOfferTask ().execute (currentOffer);
			return;
		}
		toggleWishlist ();
	}

    private class LoadParticipantsTask extends AsyncTask<Offer, Void, ProfileList> {
        private LoadParticipantsTask() {
            Logger.getLogger(LoadParticipantsTask.class.getName());
        }

        private ListAdapter buildAdapter(List<UserProfile> profileList) {
            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (UserProfile userProfile : profileList) {
                Map<String, Object> map = new HashMap<String, Object>();
                // Get thumbnail, if present. Otherwise, use a default person icon.
                if (userProfile.getImageTicket()!=null && userProfile.getImageTicket()>0) {
                    // A stored picture id is put in negated so it can be told apart from a
                    // positive drawable resource id such as person_small. For example, id 42 is
                    // stored as -42, and the same negative value goes into profileTicketIds so it can be
                    // fetched.
                    map.put("offerIcon", userProfile.getImageTicket()*(-1));
                } else if (userProfile.getImageUrl() != null && !userProfile.getImageUrl().isEmpty()) {
                    map.put("offerIcon", userProfile.getImageUrl());
                } else {
                    map.put("offerIcon", R.drawable.person_small);
                }

                if (userProfile.getImageTicket()!=null && userProfile.getImageTicket()>0) {
                    MyApplication.profileTicketIds.add(userProfile.getImageTicket()*(-1));
                }

                map.put("offerTitle", userProfile.getName()
                        + (currentOffer.getCreator().equals(userProfile.getKey().getId())?"<br><b><font color=\"#32CD32\">(CREATOR)</font></b>":"")
                        + (userProfile.getSelected()?"<br><b><font color=\"#FF00FF\">(SELECTED)</font></b>":""));

                // This is what will appear under the title.  Rating and bidding information, if applicable.
                String details = "Rating: "
                        + (userProfile.getNumRatings().intValue()>0?(String.format("%.1f", userProfile.getCumRatings().floatValue()/userProfile.getNumRatings().intValue())+"/5.0 ("+userProfile.getNumRatings() +" ratings)"):"N/A")
                        + "<br>"
                        + (currentOffer.getCreator().equals(userProfile.getKey().getId())?"":"Bid amount: <b>$" + String.format("%.2f",userProfile.getDollarValue())+"</b> ("
                        + ServoUtils.formatTimestamp(userProfile.getDatePlacedBid()!=null?userProfile.getDatePlacedBid().longValue():ServoUtils.currentTimestamp(),true, false)+")<br>");
                GeoLocation location = new GeoLocation();
                location.setLatitude(userProfile.getLatitude());
                location.setLongitude(userProfile.getLongitude());
                String distance = locationProvider.getLocation()==null || userProfile.getLatitude()==null?"Distance information unavailable" : getDistanceText(location);
                String distanceText = "<font color=\"gray\">"+distance+"</font><br>";
                String offerDetails = (currentOffer.getCategory().intValue()==600?"":details) + distanceText;
                if (userProfile.getSendSms()!=null && userProfile.getSendSms() && userProfile.getPhone()!=null && !userProfile.getPhone().isEmpty()) {
                    offerDetails += "<font color=\"blue\">Phone number on file.</font>";
                }
                map.put("offerDetails", offerDetails);
                list.add(map);
            }

            SimpleAdapter participantAdapter = new SimpleAdapter(
                OfferDetailsActivity.this,
                list,
                R.layout.person_item,
                new String[] {"offerIcon", "offerTitle", "offerDetails" }, /** offerIcon = image, offerTitle is the offerer's name. */
                new int[] {R.id.person_Image, R.id.offer_name, R.id.offer_description}) {

            @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View row;
                        row = super.getView(position, convertView, parent);
                        ImageButton delete_button = (ImageButton) row.findViewById(R.id.delete_button);

                        // For type 600 the delete button shows only to the creator, and never on
                        // the creator's own row. For other types it shows only on the viewer's own
                        // row. A recycled row is set back to VISIBLE where the button shows.
                        if ((currentOffer.getCategory().intValue() == 600 && (!userId.equals(currentOffer.getCreator()) || userId.equals(participants.get(position).getKey().getId()))) ||
                                (currentOffer.getCategory().intValue() != 600 && !userId.equals(participants.get(position).getKey().getId()))) {
                            delete_button.setVisibility(View.GONE);
                        } else delete_button.setVisibility(View.VISIBLE);
                        delete_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                Log.i("Rou", "position=" + position);
                                if (currentOffer.getCategory().intValue() == 600 && userId.equals(currentOffer.getCreator())) {
                                    new AlertDialog.Builder(view.getContext())
                                            .setTitle(R.string.warning)
                                            .setMessage("Are you sure you want to remove this participant from your group or event?")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    ServoUtils.removeParticipation(participants.get(position).getParticipation());
                                                    refreshParticipants();
                                                    Toast.makeText(OfferDetailsActivity.this, "Participant has been removed.", Toast.LENGTH_LONG).show();
                                                }
                                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Do nothing.
                                                }
                                            }).show();
                                }else if (!userId.equals(participants.get(position).getKey().getId())) {
                                    showAlert(getString(R.string.warning), "Only the participant can remove herself or himself from the participants' list.");
                                } else if (userId.equals(currentOffer.getCreator())) {
                                    confirmDelete("You are the creator of this offer.  Are you sure you'd like to delete your offer?");
                                } else  {
                                    if (participants.get(position).getSelected()) {
                                        showAlert("Sorry!","Bids cannot be removed once they are accepted.");
                                        return;
                                    }
                                    new AlertDialog.Builder(view.getContext())
                                            .setTitle(R.string.warning)
                                            .setMessage("Are you sure you want to remove your bid from this offer?")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    ServoUtils.removeParticipation(participants.get(position).getParticipation());
                                                    refreshParticipants();
                                                    Toast.makeText(OfferDetailsActivity.this, "Your bid has been removed from this offer.", Toast.LENGTH_LONG).show();
                                                }
                                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Do nothing.
                                            }
                                        }).show();
                                }
                            } });

                        return row;
                    }
                };
            participantAdapter.setViewBinder(new TicketImageBinder(R.id.person_Image, R.id.offer_name, R.id.offer_description));
            return participantAdapter;
        }


        @Override
        protected ProfileList doInBackground(Offer... params) {
            ProfileList searchResult = null;
            AccountApi.AccountApiBuilder builder = new AccountApi.AccountApiBuilder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), null);

            ApiInitializer.configure(builder);
            builder.setApplicationName(MyApplication.appName);
            AccountApi api = builder.build();
            try {
                searchResult = api.listAccounts().set("offerId",1*currentOffer.getKey().getId()).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return searchResult;
        }

        @Override
        protected void onPostExecute(ProfileList profileList) {
            findViewById(R.id.button1).setEnabled(true);
            loadingCount--;
            if (loadingCount==0) {
                setProgressBarIndeterminateVisibility(false);
                setLoading(false);
            }

            ListAdapter adapter = null;
            View listItem = null;
            if (profileList == null || profileList.getItems() == null || profileList.getItems().size() < 1) {
                Log.e("Rou", getString(R.string.noOffers));
                if (profileList == null) {
                    participantsLabel.setText(R.string.failedToRetrieveOffers);
                } else {
                    participantsLabel.setText(R.string.noOffers);
                }
                participantsList.setAdapter(adapter);
                addBillButton.setVisibility(View.GONE);
                return;
            } else {
                participantsLabel.setText(R.string.offers);

                findViewById(R.id.showHideBidsButton).setEnabled(true);
            }

            participants = profileList.getItems();
            Log.i("Rou", "Num received participants "+participants.size());

            // Orders participants by bid amount.
            class ParticipantComparator implements Comparator<UserProfile> {
                @Override
                public int compare(UserProfile o1, UserProfile o2) {
                    return o1.getDollarValue().compareTo(o2.getDollarValue());
                }
            }

            if (isBidType()) {
                 Collections.sort(participants, Collections.reverseOrder(new ParticipantComparator()));
            } else if (isSeekingServices()) {
                 Collections.sort(participants, new ParticipantComparator());
            }
            if ((isSaleType() || isStoreItem()) && !userId.equals(currentOffer.getCreator())) {   // person is not the creator of the offer or service.
                for (int i=participants.size()-1; i>=0; i--) {
                    if (!participants.get(i).getKey().getId().equals(currentOffer.getCreator()) && !participants.get(i).getKey().getId().equals(userId)) {
                        participants.remove(i);
                    }
                }
            }
            Log.i("Rou", "Num A received participants "+participants.size());

            for (int i=0; i<participants.size(); i++) {
                if (participants.get(i).getSelected()) {
                    UserProfile selectedParticipant = participants.get(i);
                    participants.remove(i);
                    participants.add(0, selectedParticipant);
                }
            }
            Log.i("Rou", "Num B received participants "+participants.size());
            for (int i=0; i<participants.size(); i++) {
                if (participants.get(i).getKey().getId().equals(currentOffer.getCreator())) {
                    UserProfile creator = participants.get(i);
                    participants.remove(i);
                    participants.add(0, creator);
                    break;
                }
            }
            Log.i("Rou", "Num C received participants "+participants.size());

            for (int i=0; i<participants.size(); i++) {
                MyApplication.accountCache.put(participants.get(i).getName(), participants.get(i));
            }

            adapter = buildAdapter(participants);

            participantsList.setAdapter(adapter);

            refreshDetails();

            if (currentOffer.getCategory().intValue() == 600) {
                if (isParticipant()) {
                    ((Button) findViewById(R.id.bidButton)).setText("Unjoin");
                } else {
                    ((Button) findViewById(R.id.bidButton)).setText("  Join  ");
                }

                findViewById(R.id.contactLinearLayout).setVisibility(View.GONE);
                initMap();
                refreshDetails();
                if (!currentOffer.getCreator().equals(-1L) && !userId.equals(currentOffer.getCreator())) {
                    // Show the contact options to everyone but the creator.
                    findViewById(R.id.contactLinearLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.contactLinearLayout).invalidate();
                }
            }

            // Calculate the total height of all items in the ListView
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(participantsList.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;

            for (int i = 0; i < adapter.getCount(); i++) {
                listItem = adapter.getView(i, listItem, participantsList);

                if (i == 0) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            //Change the height of the ListView
            ViewGroup.LayoutParams params = participantsList.getLayoutParams();

            totalHeight += (participantsList.getDividerHeight() * (adapter.getCount() - 1));
            params.height = totalHeight;
            participantsList.setLayoutParams(params);
        }

        @Override
        protected void onPreExecute() {
            participantsLabel.setText(R.string.retrievingOffers);
            setProgressBarIndeterminateVisibility(true);
            setLoading(true);
            loadingCount++;
            findViewById(R.id.showHideBidsButton).setEnabled(false);
        }

    }

    public class LoadPicturesTask extends AsyncTask<String, Void, Bitmap> {

        private InputStream openStream(String urlString) throws IOException {
            URL url = null;
            URLConnection conn = null;
            url = new URL(urlString);
//        Get a connection to the URL for reading:
            conn = url.openConnection();
            conn.setConnectTimeout(5000 /* milliseconds */);
            // Connecting and each read are limited to 5 seconds, so a stalled download ends.
            conn.setReadTimeout(5000);
            InputStream inputStream = null;
            try {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

                /* for Get request */
                httpsConn.setRequestMethod("GET");

                // Starts the query
                httpsConn.connect();
                int responseCode = httpsConn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    inputStream = httpsConn.getInputStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return inputStream;
        }


        private Bitmap loadPictures(String urlString) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            try {

                InputStream is = openStream(urlString);
                Scanner s = new Scanner(is).useDelimiter("\\A");
                String getPicturesResp = s.hasNext() ? s.next() : "";
                Log.i("Rou", "GetPicturesResp: " + getPicturesResp);
                is.close();
                if (photos==null) {
                    photos = new ArrayList<Ticket>();
                }
                if (urlString.contains("ebay.com")) {
                    parseEbayPictures(getPicturesResp);
                } else {
                    parseEventPictures(getPicturesResp);
                }

            } catch (Throwable tr) {
                tr.printStackTrace();

            }

            return null;
        }

        private void parseEbayPictures(String getPicturesResp) {
            boolean offerChanged = false;
            try {
                org.json.JSONObject jsonResp = new org.json.JSONObject(getPicturesResp);
                org.json.JSONArray pictureUrls = jsonResp.getJSONObject("Item").getJSONArray("PictureURL");

                for (int i = 0; i < pictureUrls.length(); i++) {
                    try {
                    
                    if (i==0 && currentOffer.getEbaySmallImage().contains("ebaystatic.com/pict/04040_0.jpg")) {
                        currentOffer.setEbaySmallImage(pictureUrls.getString(0).replace("$_57.", "$_55."));
                        offerChanged = true;
                    }
                        Ticket picture = new Ticket();
                        Key p = new Key();
                        p.setId(1001L + i);
                        picture.setKey(p);
                        String newEbayPictureId = "EBAYPICTURE" + pictureUrls.getString(i);
                        picture.setImageUrl(newEbayPictureId);
                        Log.i("Rou", picture.getImageUrl());

                        photos.add(picture);

                    } catch (Exception e) {
                        Log.e("Rou", e.toString());
                        e.printStackTrace();
                    }
                }
                try {
                    currentOffer.setConditionDescription(jsonResp.getJSONObject("Item").getString("ConditionDescription"));
                } catch (org.json.JSONException e) {
                    ;
                }
                try {
                    conditionOptions.add(0, jsonResp.getJSONObject("Item").getString("ConditionDisplayName"));
                } catch (org.json.JSONException e) {
                    ;
                }
                try {
                    currentOffer.setExternalCategory(jsonResp.getJSONObject("Item").getString("PrimaryCategoryName").split(":")[0]);
                } catch (org.json.JSONException e) {
                    ;
                }
                // The offer is saved only when it passes the eBay, title and content checks. A
                // new offer with no key is created, and an existing one is updated only if its
                // picture changed.
                if (isEbayListing() && !ServoUtils.isNullOrEmpty(currentOffer.getName()) && !ServoUtils.isInappropriate(currentOffer.getDescription()) && !ServoUtils.isInappropriate(currentOffer.getConditionDescription())) {
                    if (currentOffer.getKey()==null) {
                        new AddOfferTask().execute(currentOffer);
                    } else if (offerChanged) {
                        ServoUtils.updateOffer(OfferDetailsActivity.currentOffer);
                    }
                }
            } catch (Exception e) {
                Log.e("Rou", e.toString()+" "+e.getStackTrace());
                e.printStackTrace();
            }
        }

        private void parseEventPictures(String getPicturesResp) {
            try {
                org.json.JSONObject jsonResp = new org.json.JSONObject(getPicturesResp);
                org.json.JSONArray pictureUrls = jsonResp.getJSONObject("_embedded").getJSONArray("events").getJSONObject(0).getJSONArray("images");

                for (int i = 0; i < pictureUrls.length(); i++) {
                    try {
                        int width = 0;
                        try {
                        width = Integer.parseInt(pictureUrls.getJSONObject(i).getString("width"));
                        } catch(Exception e1) {
                            e1.printStackTrace();
                            width = pictureUrls.getJSONObject(i).getInt("width");
                        }
                        if (width > 1000) {
                            Ticket picture = new Ticket();
                            Key p = new Key();
                            p.setId(1001L + i);
                            picture.setKey(p);
                            String newEventPictureId = "EBAYPICTURE" + pictureUrls.getJSONObject(i).getString("url") + " ";
                            picture.setImageUrl(newEventPictureId);
                            Log.i("Rou", picture.getImageUrl());
                            photos.add(picture);
                        }
                    } catch (Exception e) {
                        Log.e("Rou", e.toString() + " " + e.getStackTrace());
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e("Rou", e.toString());
                e.printStackTrace();
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            for (String p : params) {
                bitmap = loadPictures(p);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showPhotos();
            refreshDetails();
        }

    }
}
