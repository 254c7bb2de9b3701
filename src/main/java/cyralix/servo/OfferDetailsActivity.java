package cyralix.servo;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.ads.AdLayout;
import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.MapFragment;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.Marker;

import cyralix.ridesofferia.R;
import cyralix.servo.deliverer.Ticket;
import cyralix.servo.location.model.GeoLocation;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.servo.participation.model.ParticipationMap;
import cyralix.sliding_drawer.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OfferDetailsActivity  extends AppCompatActivity {
    public static final int UNIT_TYPE_LABOR = 420;

    public static Offer currentOffer;
    private static boolean calculatorVisible2;
    public static MainActivity2 mainActivity;
    static androidx.appcompat.app.i_2 calculatorDialog;
    private static List<String> timeUnits = Arrays.asList("", "/ min", "/ hr", "/ day", "/ night", "/ week", "/ month", "/ times used", "other");
    private static List<String> serviceUnits = Arrays.asList("/ service", "/ session", "/ hr", "/ day", "/ week", "/ month", "/ mile", "/ ft", "/ yard", "/ sqft", "/ lb", "/ item","other");
	public static Map<String, Integer> messageCounts = new HashMap<>();
	public static String highlightColor = "#177171";
	public static String highlightColor2 = "#002244";
    private static boolean mapsReady = false;

    float touchLastY;
    int touchMode;
    int activePointerId;
    TextView nameView;
    TextView descriptionView;
    TextView addressView;
    TextView priceView;
    SharedPreferences prefs;
    float[] accelerometerValues;
    private SharedPreferences.Editor prefsEditor;
    float[] magneticValues;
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
    com.android.vending.billing.a.d_2 mHelper;
    private AdLayout adLayout;
	private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryCodes;
    private com.amazon.geo.mapsv2.AmazonMap amazonMap;
    private com.amazon.geo.mapsv2.MapFragment amazonMapFragment;
	private com.google.android.gms.maps.c_2 googleMap;
	private com.google.android.gms.maps.g_2 googleMapFragment;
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
    ListView listView;
    float touchStartX;
    ListView listView2;
    float touchStartY;
    float touchLastX;
    Dialog dialog = null;
    private boolean calculatorVisible = false;
	List<UserProfile> participants = new ArrayList<>();
	List<Ticket> photos = new ArrayList<>();
	private List<com.google.android.gms.maps.model.e_2> googleMapMarkers = null;
    private List<com.amazon.geo.mapsv2.model.Marker> amazonMapMarkers = null;
	private LocationProvider locationProvider = LocationProvider.getInstance();
    String cityText = "";
    String userName = "";
    private String memberPhone = "";
	Long userId;
    private Long cachedUserId = userId = 0L;
    UserProfile currentUser = null;
    String imagePath = "";
    int rotationTotal = 0;
    boolean imageRotated = false;
    int mode = 0;
    private List<String> conditionOptions = new LinkedList<>(Arrays.asList("Not Specified", "New (Brand New)", "Refurbished", "Used - Excellent (Like New)", "Used - Good (Normal Wear)", "Used - Fair or Poor (As Is)", "Damaged or Not Working (For Parts)"));
    private LatLng defaultLocation = new LatLng(39.233956, -77.484703);
    private com.google.android.gms.maps.model.LatLng defaultLocation2 = new com.google.android.gms.maps.model.LatLng(39.233956, -77.484703);
	private int mapZoom = 12;
    private com.google.android.gms.maps.model.e_2 selectedGoogleMarker = null;
    private Marker selectedAmazonMarker = null;
    long lastTouchTime = 0L;
    float rotationAngle = 0.0F;
    float startRotationAngle = 0.0F;
    float scale = 1.0F;
    float startScale = 1.0F;
    SensorManager sensorManager = null;
    boolean hasSensorData = false;
    boolean hasShownImages = false;
    float lastAngle = 0.0F;

    /**
     * Turns phone roll into a frame of the photo series, giving a tilt-to-animate view of the
     * offer's images.
     */
    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.values == null || event.sensor == null) {
                return;
            }
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = event.values;
            }
            if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values;
            }
            // Orientation needs both an accelerometer and a magnetic reading; until each sensor
            // has reported once, nothing is drawn.
            if (accelerometerValues == null || magneticValues == null) {
                return;
            }
            float[] rotationMatrix = new float[9];
            float[] inclinationMatrix = new float[9];
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues);

            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Orientation contains: azimuth, pitch and roll
            float azimuth = orientation[0];
            float pitch = orientation[1];
            float roll = orientation[2];
            // Roll in whole degrees, which selects the frame below.
            int intValue = (int) (roll * 180 / Math.PI);

            ImageView IV3D = (ImageView) findViewById(R.id.IV3D);

            // The tilt animation needs at least five photos; below that the 3D view stays hidden.
            if (!hasShownImages && photos != null && photos.size() >= 5) {
                if (!hasSensorData) {
                    // Reallocates the frame array only when the photo count changed, so frames
                    // line up one to one with photos.
                    if (animationFrames == null || animationFrames.length != photos.size()) {
                        animationFrames = new Bitmap[photos.size()];
                    }
                    for (int i = 0; i < photos.size(); i++) {
                        if (photos.get(i).getImageUrl() != null && !photos.get(i).getImageUrl().isEmpty()) {
                            animationFrames[i] = MyApplication.urlBitmapCache.get(photos.get(i).getImageUrl());
                        } else {
                            // Photos without a URL are looked up by their negated key id in the
                            // bitmap cache.
                            animationFrames[i] = MyApplication.bitmapCache.get(photos.get(i).getKey().getId() * -1L);
                        }

                        // Any frame not yet cached hides the view and retries on the next sensor
                        // event, since hasSensorData is still false.
                        if (animationFrames[i] == null) {
                            IV3D.setVisibility(View.GONE);
                            return;
                        }
                        // Frames whose heights differ by more than 2 pixels would jump when
                        // swapped, so the animation is given up for good.
                        if (i > 0 && Math.abs(animationFrames[0].getHeight() - animationFrames[i].getHeight()) > 2) {
                            IV3D.setVisibility(View.GONE);
                            Log.w("Rou", "Image heights not equal!");
                            hasShownImages = true;
                            return;
                        }
                        IV3D.setImageBitmap(animationFrames[0]);
                    }
                    // Tapping the animation leaves it for the plain image list and stops it from
                    // showing again.
                    IV3D.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IV3D.setVisibility(View.GONE);
                            listView2.setVisibility(View.VISIBLE);
                            priceView.setText(photos.size() + " image(s):");
                            priceView.setGravity(Gravity.LEFT);
                            hasShownImages = true;
                            ServoUtils.setListViewHeight(MyApplication.messageList);
                        }
                    });
                }
                hasSensorData = true;
                IV3D.setVisibility(View.VISIBLE);
                // The hint switches between bold and plain each half second of the clock, which
                // makes it blink as sensor events arrive.
                String leadIn = ((ServoUtils.currentTimeMillisPrecise() % 1000L > 500L) ? ("<b>" + "Tilt your phone to the sides \nto animate the photo!" + "</b>") : "Tilt your phone to the sides \nto animate the photo!").replace("\n", "<br>");
                priceView.setText(Html.fromHtml(leadIn));
                priceView.setGravity(Gravity.CENTER);
                listView2.setVisibility(View.GONE);

                // With n photos the ±25° tilt range is cut into 2(n-2)+1 bands; e.g. n=5 gives
                // 50/7 ≈ 7.14° per band. Only odd band indexes pick a frame, so frames 1..n-2 fill
                // the middle and the two ends take frames 0 and n-1.
                float difference = 50f / (((photos.size() - 2) * 2) + 1);
                // Shifts roll from -25..25 to 0..50 before dividing, so the index counts bands
                // from the left edge; e.g. roll 0 with 7.14° bands gives index 3, frame 3/2+1 = 2.
                int index = (int) ((intValue + 25) / difference);
                // Ignores tilts smaller than one band since the last shown frame, so sensor jitter
                // does not flicker the image.
                if (Math.abs((float) intValue - lastAngle) < difference) {
                    return;
                }

                lastAngle = (float) intValue;
                Bitmap frame;
                if (intValue <= -25) {
                    frame = animationFrames[0];
                } else if (intValue > 25) {
                    frame = animationFrames[photos.size() - 1];
                } else {
                    // Even bands act as dead zones between frames and leave the current frame
                    // shown.
                    if (index % 2 != 1) {
                        return;
                    }
                    frame = animationFrames[(index / 2) + 1];
                }
                IV3D.setImageBitmap(frame);
            } else {
                IV3D.setVisibility(View.GONE);
            }
        }
    };
	private boolean bidsVisible = false;
    Handler handler = new Handler();
    private AdapterView.OnItemClickListener firstListClickListener = new FirstListClickListener(this);
    private AdapterView.OnItemClickListener secondListClickListener = new SecondListClickListener(this);
    TextWatcher textWatcher = null;
    ImageView[] imageViews = new ImageView[5];
    List<View> imageLayouts = new ArrayList<>();
    boolean addingOffer = false;

    /**
     * Distance and last-update lines appear only when the device location is known; a null or zero
     * update time shows "N/A".
     */
    private String getParticipantDescriptionHtml(UserProfile profile) {
        GeoLocation location = new GeoLocation();
        location.setLatitude(profile.getLatitude());
        location.setLongitude(profile.getLongitude());
        String details = locationProvider.getCurrentLocation() == null ? ""
                : "<br>" + getDistanceText(location) + "<br>Last updated: "
                + (profile.getLastUpdated() != null && profile.getLastUpdated().longValue() != 0L ? ServoUtils.formatDate(profile.getLastUpdated().longValue(), true) : "N/A");
        return "<font color=" + highlightColor2 + "><b>" + profile.getName() + "</b></font>" + details;
    }

    /**
     * Returns an empty label for a null offer, a null unit, or a unit index past the end of the
     * list for the offer's type.
     */
    public static String getUnitLabel(Offer offer) {
        if (offer == null) {
            return "";
        }
        List<String> appropriateUnits = getUnitsForType(offer.getCategory());
        return offer.getPriceUnit() != null && offer.getPriceUnit() < appropriateUnits.size() ? appropriateUnits.get(offer.getPriceUnit()) : "";
	}

    /**
     * Labor offers use time units; every other type uses service units, so the same price unit
     * index means different things per type.
     */
    static List<String> getUnitsForType(int type) {
        return type == UNIT_TYPE_LABOR ? timeUnits : serviceUnits;
    }

	private String getOfferUrl() {
        // An external URL, when present, wins over the offer page built from the key id.
        return !ServoUtils.isNullOrEmpty(currentOffer.getTicketMasterUrl()) ? currentOffer.getTicketMasterUrl() : "https://offers.example/offer.html?id=" + currentOffer.getKey().getId();
	}

    private void returnToMain() {
    	((MainActivity) MainActivity.currentActivity).signInOrOutFromMenu();
    	finish();
    }

    /**
     * Rebuilds exactly five image slots in the dialog; imageViews and imageLayouts must stay
     * index-aligned for resetImageSlots and rotateImages.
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

    private boolean isAmazonOffer() {
		return currentOffer.getTicketMasterUrl() != null && currentOffer.getTicketMasterUrl().contains("amazon.com");
	}

    private boolean hasPositiveCount() {
        return currentOffer.getEbayItemId() != null && currentOffer.getEbayItemId() > 0L;
    }

    private boolean hasMultipleRatings() {
		return currentOffer.getRatingCount() != null && currentOffer.getRatingCount() > 1L;
	}

    /**
 	 * Returns true if the user needs to be prompted
 	 * in order to complete the transaction.
 	 */
 	private boolean needsReviewPrompt() {
		// Multiple ratings always need a review. Otherwise only a positive firm price outside
		// status 1xx and category 421 can need one, and then only when the first participant has a
		// bank token or the status is 2xx.
		boolean needsReview = false;
 		if (hasMultipleRatings()) {
 			needsReview = true;
 		} else if (currentOffer.getAmount() != null && currentOffer.getAmount() > 0.0F &&
                 currentOffer.getPriceIsFirm() != null && currentOffer.getPriceIsFirm() &&
 				!isStatus1xx()
 				&& currentOffer.getCategory().intValue() != 421) {
			 // Does this user have its banking info?
			 if (!((participants != null && participants.size()>0 && participants.get(0) != null && !ServoUtils.isNullOrEmpty(participants.get(0).getPlaidBankAccountToken()))) &&
					 !isStatus2xx()) {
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

    public static boolean isKindleDevice() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		return manufacturer.toLowerCase().contains("amazon") &&
				(model.toLowerCase().contains("kindle") || model.toLowerCase().startsWith("kf"));
	}

    /**
     * A null or zero id or an empty name both count as having no account.
     */
    final boolean hasNoAccount() {
        return userId == null || userId.equals(0L)
                || ServoUtils.isNullOrEmpty(userName);
    }

	private boolean isLinkSynergyOffer() {
		return currentOffer.getTicketMasterUrl() != null && currentOffer.getTicketMasterUrl().contains("linksynergy.com");
	}

    /**
     * True when any external or marketplace marker is present on the offer.
     */
    final boolean isAffiliateOffer() {
		return hasPositiveCount() || isTicketmasterOffer() || isLinkSynergyOffer() || isWalmartOffer() || isAmazonOffer() || isJcPenneyOffer();
    }

	private boolean isTicketmasterOffer() {
		return currentOffer.getTicketMasterUrl() != null && currentOffer.getTicketMasterUrl().contains("ticketmaster.");
	}

    private boolean isWalmartOffer() {
        return currentOffer.getTicketMasterUrl() != null && currentOffer.getTicketMasterUrl().contains("walmart.com");
    }

    private void joinGroup() {
    	// The first participant is the message recipient below, so an empty list stops the join
    	// before anything is recorded.
    	if (participants == null || participants.size() == 0) {
    		Toast.makeText(activity, "The participants information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	// Record a row in ParticipationMap to add a new participant to
		// the event/group:
    	ParticipationMap participation = new ParticipationMap();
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
        // Reloads the account from preferences so the sender matches the stored user.
        currentUser = ServoUtils.loadAccount(prefs);
        // Let the offer's creator know about the new participant:
        MessageSender.sendMessage(msg,
                "",
				currentUser,
                participants.get(0),
                currentOffer.getKey().getId());
	}

    private void checkForUpdates() {
        // Caps zoom two levels above the default, except for categories 209 and 600, which may
        // zoom in further.
        float threshold = mapZoom + 2;
        if (amazonMap != null && amazonMap.getCameraPosition().zoom > threshold && currentOffer.getCategory() != null && currentOffer.getCategory().intValue() != 209 && currentOffer.getCategory().intValue() != 600) {
            amazonMap.stopAnimation();
            amazonMap.animateCamera(CameraUpdateFactory.zoomTo(threshold), 1, null);
        }
    }

    private void resetImageSlots() {
        // Clears the picked bitmaps too, so bitmapList and the visible slots start empty together.
        MyApplication.bitmapList.clear();

        // Slot 0 shows the add-image placeholder with no delete button; the other slots stay
        // hidden until filled.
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
		// Asks for camera and storage together under request code 220, the same code takePhoto
		// uses.
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request permission if it hasn't been granted
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 220);
		} else {
			resetImageSlots();
     	 Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
     	 intent.setType("image/*");
     	 try {
     	 // Result code 104 marks a gallery pick; a missing picker app is caught so the activity
     	 // keeps running.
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
			File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// Opens the pictures folder for reading and writing by every user before it is checked
			// or created.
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
	// A second-resolution timestamp names the file, so two shots within the same second share a
	// path.
	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

	imagePath = picturesFolder.getPath() + File.separator + "servo_" + timeStamp + ".jpg";
	Log.i("Rou", "Saving image: " + imagePath);

	File file2 = new File(imagePath);
	Uri outputFileUri = Uri.fromFile(file2);

	Intent cameraIntent = new Intent(this, CustomCameraSeriesActivity.class);
	cameraIntent.putExtra("imageUri", outputFileUri);
    currentOffer.getCategory().intValue();
    // Allows at most three photos in total, e.g. one existing photo leaves two; creators are
    // limited to one per run.
    int maxAllowedPhotos = photos != null ? 3 - photos.size() : 3;
    cameraIntent.putExtra("maxAllowedPhotos",  isCreator ? 1 : maxAllowedPhotos);
	resetImageSlots();
	// With no bitmap the camera series starts under result code 100; with a bitmap it is written
	// to the path as a full-quality PNG and no activity starts.
	if (bitmap == null) {
		startActivityForResult(cameraIntent, 100);
	} else {
		try {
			FileOutputStream out = new FileOutputStream(file2);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		} else {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 220);
		}
	}

    /**
     * Only categories below 500 can need a review, and only from a participant. A non-creator
     * needs one when selected and not yet reviewed; the creator needs one while any selected
     * participant lacks a review.
     */
    final boolean reviewIsNeededByMe() {
        if (participants == null) {
            return false;
        }
        if (currentOffer.getCategory().intValue() < 500 && isUserParticipant()) {
            UserProfile myAccount = getParticipant(userId);
            if (!userId.equals(currentOffer.getCreator())) {
                Log.i("Rou", "reviewIsNeededByMe myAccount.getDateLeftReview()=" + myAccount.getDateLeftReview());
                if (myAccount.getSelected() && (myAccount.getDateLeftReview() == null || myAccount.getDateLeftReview().longValue() == 0L)) {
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
        double deltaY1 = y1 - y2;
        double deltaX1 = x1 - x2;
        float angle1 = (float) Math.atan2(deltaY1, deltaX1);
        double deltaY2 = y3 - y4;
        double deltaX2 = x3 - x4;
        float angle2 = (float) Math.atan2(deltaY2, deltaX2);
        // Scale grows by the ratio of the second segment's length to the first; e.g. fingers
        // moving from 100 px to 150 px apart add 0.5 to startScale. A zero-length first segment
        // yields NaN and counts as no change.
        float ratio = (float) Math.sqrt((Math.pow(deltaY2, 2.0) + Math.pow(deltaX2, 2.0)) / (Math.pow(deltaY1, 2.0) + Math.pow(deltaX1, 2.0)));
        float scaleRatio = Double.isNaN(ratio) ? 1.0F : ratio;
        scale = startScale + scaleRatio - 1.0F;
        // Folds the difference into -180..180 so a small twist across the ±180° atan2 seam gives a
        // small angle, e.g. 350° becomes -10°.
        float angle = (float) Math.toDegrees(angle1 - angle2) % 360.0F;
        if (angle < -180.0F) {
            angle += 360.0F;
        }
        return angle > 180.0F ? angle - 360.0F : angle;
    }

    /**
     * Each call rotates the current bitmaps again and adds to rotationTotal, so turns accumulate;
     * views must have at least as many entries as bitmapList.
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
            showImage(views[i], rotated);
        }
    }

    /**
     * True when the bounds' diagonal, from southwest to northeast corner, is shorter than the
     * given meters.
     */
    private boolean isWithinDistance(LatLngBounds bounds, int positiveDistanceMeters) {
        float[] result = new float[1];
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        Location.distanceBetween(sw.latitude, sw.longitude, ne.latitude, ne.longitude, result);
        return result[0] < positiveDistanceMeters;
    }

    private boolean isWithinDistanceGms(com.google.android.gms.maps.model.LatLngBounds bounds, int positiveDistanceMeters) {
        float[] result = new float[1];
        com.google.android.gms.maps.model.LatLng sw = bounds.b;
        com.google.android.gms.maps.model.LatLng ne = bounds.e;
        Location.distanceBetween(sw.b, sw.e, ne.b, ne.e, result);
        return result[0] < positiveDistanceMeters;
    }

    final void saveOtherPerson(UserProfile profile) {
		MainActivity2.selectedAccount = profile;
        MyApplication.remoteConfigs.put(profile.getPhone(), profile);
        prefsEditor.putString("another_persons_name", profile.getName());
        prefsEditor.putLong("another_persons_account", profile.getKey().getId());
        // commit writes synchronously, so the saved person is on disk before this returns.
        prefsEditor.commit();
	}

    private void applyTint(androidx.appcompat.widget.k_2 button, boolean isEnabled) {
        // Every state gets the same color, so enabled buttons are tinted red and disabled ones
        // black whatever their state.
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

        if (!isEnabled) {
            colorList = new int[] {
                    Color.BLACK,
                    Color.BLACK,
                    Color.BLACK,
                    Color.BLACK
            };
        }

        ColorStateList colorStateList = new ColorStateList(stateList, colorList);
        button.setSupportBackgroundTintList(colorStateList);
    }

}
