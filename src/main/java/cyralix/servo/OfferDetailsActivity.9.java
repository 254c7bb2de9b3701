package cyralix.servo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.ads.AdLayout;
import com.amazon.geo.mapsv2.OnMapReadyCallback;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.CircleOptions;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import cyralix.ridesofferia.R;
import cyralix.servo.deliverer.Ticket;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Screen showing one offer held in the static currentOffer, which must be set before launch. It
 * picks Amazon or Google maps at runtime and puts a draggable bid/buy button over the details.
 */
public class OfferDetailsActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this activity; onCreate finishes at once when it is null.
     */
    public static Offer currentOffer;
    public static String highlightColor2 = "#002244";
    /**
     * Never read or written in this class; the map choice is made by isMapsAvailable() in
     * onCreate.
     */
    private static boolean mapsReady = false;
    TextView titleView;
    TextView titleView2;
    TextView subtitleView;
    TextView priceView;
    Dialog dialog = null;
    SharedPreferences prefs;
    List<Ticket> photos = new ArrayList<>();

    /**
     * Despite the name, this holds the horizontal offset between the button's left edge and the
     * finger at ACTION_DOWN, not a screen density.
     */
    float displayDensity;
    float touchDownX;
    float touchDownY;
    float touchOffsetY;
    int lastTouchAction;

    private AdLayout adLayout;
    private GoogleMap googleMap;
    private com.amazon.geo.mapsv2.AmazonMap amazonMap;
    private com.amazon.geo.mapsv2.MapFragment amazonMapFragment;
    private List<com.google.android.gms.maps.model.Marker> googleMapMarkers = null;
    private List<com.amazon.geo.mapsv2.model.Marker> amazonMapMarkers = null;
    private LocationProvider locationProvider = LocationProvider.getInstance();
    String cityText = "";
    private com.google.android.gms.maps.SupportMapFragment googleMapFragment;
    String userName = "";
    private String memberPhone = "";
    Long userId;
    /**
     * The field initializer also sets userId to 0L, so userId is non-null before onCreate reads
     * the account.
     */
    private Long cachedUserId = userId = 0L;
    UserProfile currentUser = null;
    Activity activity;
    int selectedPosition = 0;
    private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryCodes;
    private List<String> conditionOptions = new LinkedList<>(Arrays.asList("Not Specified",
            "New (Brand New)", "Refurbished", "Used - Excellent (Like New)", "Used - Good (Normal Wear)", "Used - Fair or Poor (As Is)",
            "Damaged or Not Working (For Parts)"));
    private SharedPreferences.Editor prefsEditor;
    private boolean bidsVisible = false;

    // Default map center, replaced by the offer's location once the map is ready.
    private LatLng defaultLocation = new LatLng(39.233956, -77.484703);
    /**
     * Same point as defaultLocation, in the Google Maps LatLng type; the Amazon and Google
     * branches each keep their own copy.
     */
    private com.google.android.gms.maps.model.LatLng defaultLocation2 = new com.google.android.gms.maps.model.LatLng(39.233956, -77.484703);
    /**
     * Zoom used for the first camera move and for the my-location button. Google maps on most
     * categories also use it plus 2 as the minimum zoom, so 12 gives 14.
     */
    private int mapZoom = 12;

    // Sensor manager for the compass
    SensorManager sensorManager = null;

    ListView leftList;
    ListView listView2;
    Button buyButton;
    Button renewButton;
    Button addBillButton;
    List<UserProfile> participants = new ArrayList<>();

    /**
     * Built at field initialization with this activity, before onCreate has run, so the listener
     * must not touch views when it is constructed.
     */
    private AdapterView.OnItemClickListener participantItemClickListener = new ParticipantItemClickListener(this);

    private AdapterView.OnItemClickListener bottomItemClickListener = new BottomItemClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fail early if the offer is null
        if (currentOffer == null) {
            // Nothing else can be shown without an offer; every later step dereferences
            // currentOffer.
            Log.e("Rou", "currentOffer is null! Exiting!");
            // disableActionButtons and onDestroy run before setContentView, so no layout views
            // exist yet at this point.
            disableActionButtons();
            onDestroy();
            finish();
            return;
        }

        // Setup views, etc.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_single_place);
        setProgressBarIndeterminateVisibility(false);
        setLoading(false);

        activity = this;

        if (ContextCompat.checkSelfPermission (
                this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            // 221 is the request code the permission result will carry back. Location updates
            // start only on the granted branch, so a fresh grant does not start them here.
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
        // Account fields are copied into local fields once. Later edits to the saved account are
        // not seen until the activity is recreated.
        currentUser = ServoUtils.loadAccount(prefs);
        // cityText takes the account's name field as it stands.
        cityText = currentUser.getName();
        memberPhone = currentUser.getPhone();
        userName = currentUser.getCreatorName();
        userId = currentUser.getKey().getId();
        // This replaces the 0L from the field initializer with the account's channel value.
        cachedUserId = currentUser.getChannel();

        buyButton = (Button) findViewById(R.id.deleteOfferButton);
        renewButton = (Button) findViewById(R.id.renewButton);
        addBillButton = (Button) findViewById(R.id.addBillButton);
        // The offer's creator sees owner controls, such as renew, delete and add bill; everyone
        // else loses those buttons below.
        if(userId.equals(currentOffer.getCreator())) {
            ((Button) findViewById(R.id.addParticipantButton)).setVisibility(View.GONE);
            // Time since the offer's date, in whatever unit ServoUtils.currentTimestamp and
            // getDate share.
            long timeElapsed = ServoUtils.currentTimestamp() - currentOffer.getDate();

            // Old enough offers may be renewed
            if(timeElapsed >= 4000000L
                    && currentOffer.getCategory() != 500) {
                renewButton.setVisibility(View.VISIBLE);
            }
            if(currentOffer.getIsRetailer() != null && currentOffer.getIsRetailer()) {
            }
            // A sold offer never shows renew, even when it is old enough.
            if(currentOffer.getIsSold() != null && currentOffer.getIsSold()) {
                renewButton.setVisibility(View.GONE);
            }
            if(currentOffer.getCategory() == 600) {
                renewButton.setText("Renew Group / Event");
            }
        } else {
            buyButton.setVisibility(View.GONE);
            addBillButton.setVisibility(View.GONE);
        }

        categoryNames = new ArrayList<>();
        categoryCodes = new ArrayList<>();
        // Categories always start from group 5. Offers in 500 and 600 also append groups 6 and 7,
        // so the lists are the concatenation of those groups.
        ServoUtils.fillCategories(categoryNames, categoryCodes, 5, false);
        // getCategory() is unboxed here and in the later == 500 and == 600 checks, so a null
        // category throws. Only the map code guards against null.
        if(currentOffer.getCategory() == 500) {
            ServoUtils.fillCategories(categoryNames, categoryCodes, 6, false);
        }
        if(currentOffer.getCategory() == 600) {
            ServoUtils.fillCategories(categoryNames, categoryCodes, 7, false);
        }
        if(currentOffer.getCategory() == 500) {
            buyButton.setEnabled(false);
        }
        // An owner's saved offer with no description opens the details editor straight away. A key
        // id of 0 or less counts as not yet saved.
        if (userId.equals(currentOffer.getCreator()) && ServoUtils.isNullOrEmpty(currentOffer.getDescription())
                && currentOffer.getKey() != null && currentOffer.getKey().getId() > 0) {
            offerDetailsClicked(addBillButton);
        }

        leftList = (ListView) findViewById(R.id.ParticipantsList);
        listView2 = (ListView) findViewById(R.id.RecommendationsList);
        // Static reference to this activity's list; it keeps the view reachable after the activity
        // ends unless something else clears it.
        MyApplication.messageList = listView2;
        leftList.setScrollContainer(false);

        leftList.setOnItemClickListener(participantItemClickListener);

        listView2.setOnItemClickListener(bottomItemClickListener);

        titleView = (TextView) findViewById(R.id.PlacesNameLabel);

        titleView2 = (TextView) findViewById(R.id.StatusLabel);

        subtitleView = (TextView) findViewById(R.id.ParticipantsListLabel);

        priceView = (TextView) findViewById(R.id.RecommendationListLabel);

        // Needs the label and list views looked up just above; moving these calls earlier would
        // find them null.
        refreshDetails();
        refreshParticipants();

        if(MyApplication.bitmapList != null)
            MyApplication.bitmapList.clear();

        final LinearLayout topLayout = (LinearLayout) findViewById(R.id.elel0);

        MyApplication.leftLayout = topLayout;
        MyApplication.rightLayout = (LinearLayout) findViewById(R.id.elel2);

        // Map fragment sizes are set here only after the first layout, because measured widths are
        // 0 before it.
        ViewTreeObserver vto = topLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final ViewTreeObserver vto = topLayout.getViewTreeObserver();
                    try {
                        // Removing the listener first makes this run once. Without it every
                        // relayout would reload images and resize the maps again.
                        vto.removeOnGlobalLayoutListener(this);
                    } catch (NoSuchMethodError e) {
                        // Older platforms only have the deprecated remove method, so the missing
                        // newer one is caught here.
                        vto.removeGlobalOnLayoutListener(this);
                    }

                    Log.i("Rou", "onGlobalLayout: "+topLayout.getWidth());
                    loadImages();

                    try {

                        if(googleMapFragment != null) {

                            ViewGroup.LayoutParams x2 = googleMapFragment.getView().getLayoutParams();
                            Log.i("Rou", "Map size: " + x2.width + " " + x2.height + " " + googleMapFragment.getView().getMeasuredWidth());
                            int width = googleMapFragment.getView().getMeasuredWidth();

                            x2.width = width;
                            // The map is made slightly taller than wide. For example, a 1000 px
                            // width gives a 1100 px height.
                            x2.height = (int) (width * 1.1);
                            // Widths of 10 px or less are treated as not yet measured and left
                            // alone.
                            if(width > 10) {
                                googleMapFragment.getView().setLayoutParams(x2);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        // When only the Google map is in use, this returns before the Amazon
                        // resize.
                        if(amazonMapFragment == null)
                            return;

                        ViewGroup.LayoutParams y2 = amazonMapFragment.getView().getLayoutParams();
                        Log.i("Rou", "Map Amazon size: " + y2.width + " " + y2.height + " " + amazonMapFragment.getView().getMeasuredWidth());
                        int width = amazonMapFragment.getView().getMeasuredWidth();

                        y2.width = width;
                        y2.height = (int) (width * 1.1);
                        if(width > 10) {
                            amazonMapFragment.getView().setLayoutParams(y2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        ActionBar action = getSupportActionBar();

        // getSupportActionBar() returns null under a theme without an action bar, and this line
        // would then throw.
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
            sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            // Rate 0 is SENSOR_DELAY_FASTEST. Both the accelerometer and the magnetic field sensor
            // feed sensorListener, and a missing sensor ends up in the catch.
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 0);
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Throwable catch covers both map branches, so a map failure is reported and the rest
        // of onCreate still runs.
        try {

            // If amazon map is available
            if(isMapsAvailable()) {

                // Hide google map UI
                findViewById(R.id.map).setVisibility(View.GONE);

                Log.i("Rou", "Amazon maps exists!");
                // Load the map asynchronously
                amazonMapFragment = (com.amazon.geo.mapsv2.MapFragment)
                        getFragmentManager().findFragmentById(R.id.mapAmazon);

                // Callback runs later on the main thread, after onCreate has returned.
                amazonMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(com.amazon.geo.mapsv2.AmazonMap mapObject) {

                        Log.i("Rou", "Amazon maps onMapReady: "+(mapObject != null));

                        amazonMap = mapObject;

                        // Events (category 600) keep the map object but skip all setup here.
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
                                    // Every camera move and map tap calls checkForUpdates.
                                    checkForUpdates();
                                }
                            }
                            class OnMapClickListener implements com.amazon.geo.mapsv2.AmazonMap.OnMapClickListener {

                                @Override
                                public void onMapClick(com.amazon.geo.mapsv2.model.LatLng latLng) {
                                    checkForUpdates();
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
                                    // The my-location dot shows only for viewers who are not the
                                    // creator, and not when the creator is unknown.
                                    amazonMap.setMyLocationEnabled(currentOffer.getCreator() != null && !currentOffer.getCreator().equals(userId));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The offer's stored coordinates replace the default center before the
                            // camera moves.
                            defaultLocation = new LatLng(currentOffer.getLatitude(), currentOffer.getLongitude());
                            amazonMap.moveCamera(com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(defaultLocation, mapZoom));

                            // Category 209 gets a tracked marker that can be refreshed. All other
                            // categories get a 2 km circle around the offer instead.
                            if(currentOffer.getCategory() != null && currentOffer.getCategory() == 209) {

                                class InfoWindowAdapter implements com.amazon.geo.mapsv2.AmazonMap.InfoWindowAdapter {

                                    @Override
                                    public View getInfoWindow(com.amazon.geo.mapsv2.model.Marker arg0) {
                                        // Returning null keeps the default window frame and uses
                                        // getInfoContents for the body.
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(com.amazon.geo.mapsv2.model.Marker marker) {

                                        LinearLayout info = new LinearLayout(activity);
                                        info.setOrientation(LinearLayout.VERTICAL);

                                        TextView title = new TextView(activity);
                                        title.setTextColor(Color.BLACK);
                                        title.setGravity(Gravity.CENTER);
                                        // Marker titles carry HTML font and bold tags plus a <br>
                                        // line, so they are parsed rather than shown raw.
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

                                        // Reloads the participant list so the creator's latest
                                        // position and review date are used.
                                        refreshParticipants();

                                        String lastTime = "";
                                        for (int i = 0; i < participants.size(); i++) {

                                            // Only the participant whose key id equals the offer's
                                            // creator is used; the loop stops at the first match.
                                            if (currentOffer.getCreator() == null || !currentOffer.getCreator().equals(participants.get(i).getKey().getId())) {
                                                continue;
                                            }

                                            lastTime += "";
                                            lastTime += "<br>Last updated: " + (participants.get(i).getDateLeftReview() != null && participants.get(i).getDateLeftReview() != 0 ?
                                                    ServoUtils.timeAgo(participants.get(i).getDateLeftReview(), true) : "N/A");

                                            // A latitude of 0 or null is treated as no known
                                            // position. The marker then stays at its previous
                                            // location, and a toast explains why.
                                            if(participants.get(i).getLatitude() != null && participants.get(i).getLatitude() != 0) {
                                                defaultLocation = new LatLng(participants.get(i).getLatitude(), participants.get(i).getLongitude());
                                            } else {
                                                Toast.makeText(activity, "Location of this deliverer could not be determined.", Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        }
                                        marker.setPosition(defaultLocation);
                                        marker.setTitle("<font color=" + highlightColor2 + "><b>" + currentOffer.getName() + "</b></font>" + lastTime);
                                        // Hiding then showing the window forces it to redraw with
                                        // the new title and position.
                                        marker.hideInfoWindow();
                                        marker.showInfoWindow();
                                        return;
                                    }
                                }

                                amazonMap.setInfoWindowAdapter(new InfoWindowAdapter());
                                amazonMap.setOnInfoWindowClickListener(new InfoWindowClickListener());

                                // Add marker

                                String lastTime = "";
                                // Last-updated text uses the offer's own update date at first and
                                // switches to the creator-participant's review date after a
                                // refresh. A date of 0 or null shows "N/A".
                                lastTime += "<br>Last updated: " + (currentOffer.getDateLastUpdated() != null && currentOffer.getDateLastUpdated() != 0 ?
                                        ServoUtils.timeAgo(currentOffer.getDateLastUpdated(), true) : "N/A");

                                com.amazon.geo.mapsv2.model.MarkerOptions markerOptions = new com.amazon.geo.mapsv2.model.MarkerOptions().
                                        position(defaultLocation).
                                        title("<font color=" + highlightColor2 + "><b>" +
                                                currentOffer.getName() + "</b></font>" + lastTime).
                                        icon(com.amazon.geo.mapsv2.model.BitmapDescriptorFactory.defaultMarker(180.0f)).
                                        snippet("Click here to refresh the position of this " + (MyApplication.currentQuery.equals("Rides Offeria") ? "driver" : "deliverer")).
                                        visible(true);

                                com.amazon.geo.mapsv2.model.Marker marker = amazonMap.addMarker(markerOptions);
                                // The title is set again and the info window opened, so the marker
                                // appears with its window already showing.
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

                                    // Returning true replaces the default jump to the user's
                                    // location with a return to the offer or tracked point.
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

                // The status is only logged or toasted; the Google map is loaded whatever it is.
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

                        WorkaroundMapFragment workaroundFragment = (WorkaroundMapFragment)
                                getSupportFragmentManager().findFragmentById(R.id.map);

                        // Touching the map stops the enclosing ScrollView from taking the gesture,
                        // so panning the map does not scroll the page.
                        workaroundFragment.setTouchListener(new WorkaroundMapFragment.OnTouchListener() {
                            @Override
                            public void onTouch() {
                                scrollView.requestDisallowInterceptTouchEvent(true);
                            }
                        });

                        // The touch handling above is installed even for events; only the map
                        // content is skipped.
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
                            // For categories other than 209 and 600, the minimum zoom is 14, so
                            // users cannot zoom out past the area circle's scale. A null category
                            // skips this.
                            googleMap.setMinZoomPreference(mapZoom + 2);
                        }


                        if (ContextCompat.checkSelfPermission (
                                activity, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION }, 221);
                        }
                        else {
                            // This setter requires the permission checked just above; it is only
                            // reached when the permission is granted.
                            googleMap.setMyLocationEnabled(currentOffer.getCreator() != null && !currentOffer.getCreator().equals(userId));
                        }

                        defaultLocation2 = new com.google.android.gms.maps.model.LatLng(currentOffer.getLatitude(), currentOffer.getLongitude());

                        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(defaultLocation2, mapZoom));

                        if(currentOffer.getCategory() != null && currentOffer.getCategory() == 209) {

                            com.google.android.gms.maps.GoogleMap.InfoWindowAdapter infoAdapter = new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {

                                @Override
                                public View getInfoWindow(com.google.android.gms.maps.model.Marker arg0) {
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
                                            defaultLocation2 = new com.google.android.gms.maps.model.LatLng(participants.get(i).getLatitude(), participants.get(i).getLongitude());
                                        } else {
                                            Toast.makeText(activity, "Location of this deliverer could not be determined.", Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    }
                                    marker.setPosition(defaultLocation2);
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
                            markerOptions.position(defaultLocation2);
                            markerOptions.title("<font color=" + highlightColor2 + "><b>" + currentOffer.getName() + "</b></font>" + lastTime);
                            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(180.0f));
                            markerOptions.snippet("Click here to refresh the position of this " + (MyApplication.currentQuery.equals("Rides Offeria") ? "driver" : "deliverer"));
                            markerOptions.visible(true);

                            com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(markerOptions);
                            marker.setTitle("<font color=" + highlightColor2 + "><b>" + currentOffer.getName() + "</b></font>" + lastTime);
                            marker.hideInfoWindow();
                            marker.showInfoWindow();

                        }
                        else {

                            // Instantiates a new CircleOptions object and defines the center and radius
                            com.google.android.gms.maps.model.CircleOptions circleOptions2 = new com.google.android.gms.maps.model.CircleOptions();
                            circleOptions2.center(defaultLocation2);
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
                                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(defaultLocation2, mapZoom));
                                return true; // takes precedence over the default behavior
                            }
                        });
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(activity, "Map failed to initialize.", Toast.LENGTH_SHORT).show();
            // The report puts the exception text and stack trace in an email to a fixed address.
            sendEmail("Crash detected: " + e.toString() + " \n" + Arrays.toString(e.getStackTrace()), "crash-reports@example.com");
        }

        // Resets shared application counters and flags when this screen opens.
        MyApplication.errorCount = 0;
        MyApplication.retryCount = 0;
        // Unsaved offers without a key leave lastNotifiedId unchanged.
        if(currentOffer.getKey() != null)
            MyApplication.lastNotifiedId = currentOffer.getKey().getId();
        MyApplication.loading = false;
        updateFab();

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        initFab();
        fab.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The button follows the finger. A touch counts as a tap only with no move events,
                // or when total movement stays under 10 px.
                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        displayDensity = view.getX() - event.getRawX();
                        touchOffsetY = view.getY() - event.getRawY();
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        lastTouchAction = MotionEvent.ACTION_DOWN;

                        // The label bitmap is redrawn with the pressed flag on touch down and with
                        // it off on release, to show press feedback.
                        fab.setImageBitmap(createLabelBitmap(isAdBidOrBuy() ? "Buy" : "Bid", 120.0f, fab.getWidth(), fab.getHeight(), Color.WHITE, true));
                        Log.i("Rou", "fab 0 has dimensions: " + fab.getWidth() + ", " + fab.getHeight());

                        break;

                    case MotionEvent.ACTION_MOVE:

                        view.setY(event.getRawY() + touchOffsetY);
                        view.setX(event.getRawX() + displayDensity);

                        lastTouchAction = MotionEvent.ACTION_MOVE;
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.i("Rou", "ACTION_UP=" + MotionEvent.ACTION_UP + ", ACTION_DOWN=" + MotionEvent.ACTION_DOWN + ", lastAction=" + lastTouchAction);
                        if (lastTouchAction == MotionEvent.ACTION_DOWN ||
                                Math.abs(event.getRawX() - touchDownX) + Math.abs(event.getRawY() - touchDownY) < 10) {
                            addBidClicked(view);
                        }

                        fab.setImageBitmap(createLabelBitmap(isAdBidOrBuy() ? "Buy" : "Bid", 120.0f, fab.getWidth(), fab.getHeight(), Color.WHITE, false));
                        break;

                    default:
                        // Cancel and other actions are not consumed, and the label stays in its
                        // pressed state.
                        return false;
                }

                return true;
            }
        });

        // For events the bid button becomes Join or Unjoin depending on isSellerLoaded().
        if(currentOffer.getCategory() == 600) {
            ((Button) findViewById(R.id.bidButton)).setText(isSellerLoaded() ? "Unjoin" : "  Join  ");
        }

        if(currentOffer.getCategory() == 500) {
            ((Button) findViewById(R.id.bidButton)).setVisibility(View.GONE);
        }

        // Runs after the event text is set, so "Buy" overrides Join or Unjoin when both apply.
        if(isAdBidOrBuy()) {
            ((Button) findViewById(R.id.bidButton)).setText("Buy");
        }

        RippleView rippleView1 = (RippleView) findViewById(R.id.rect1);
        rippleView1.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override public void onComplete(RippleView rippleView) {
                Log.d("Sample", "Ripple completed"); // This code is executed once the ripple animation is completed.
                // Contacts the first participant only; an empty list shows a generic error toast.
                if(participants != null && participants.size() > 0) {
                    contactParticipant(participants.get(0));
                } else {
                    Toast.makeText(activity, "Oops!  Something went wrong.  Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        });

        RippleView rippleView2 = (RippleView) findViewById(R.id.rect2);
        rippleView2.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override public void onComplete(RippleView rippleView) {
                Log.d("Sample", "Ripple completed"); // This code is executed once the ripple animation is completed.
                addBidClicked(rippleView);
            }
        });
    }


}
