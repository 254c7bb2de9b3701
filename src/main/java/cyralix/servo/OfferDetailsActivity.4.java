package cyralix.servo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.amazon.device.ads.AdLayout;
import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.MapFragment;
import com.amazon.geo.mapsv2.model.BitmapDescriptorFactory;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import cyralix.ridesofferia.R;
import cyralix.servo.location.model.GeoLocation;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import java.util.ArrayList;
import java.util.List;

public class OfferDetailsActivity extends androidx.appcompat.app.e_2
{
    public static Offer currentOffer;
	TextView titleView2;

	SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	Activity activity;
    private AdLayout adLayout;
	List<UserProfile> participants = new ArrayList<>();

	private com.google.android.gms.maps.c_2 googleMap;
	private com.google.android.gms.maps.g_2 googleMapFragment;
	private com.google.android.gms.maps.model.e_2 selectedGoogleMarker = null;
	private List<com.google.android.gms.maps.model.e_2> googleMapMarkers = null;

	private AmazonMap amazonMap;
	private MapFragment amazonMapFragment;
	private Marker selectedAmazonMarker = null;
	private List<Marker> amazonMapMarkers = null;

	private LocationProvider locationProvider = LocationProvider.getInstance();
	String cityText = "";
	String userName = "";
	UserProfile currentUser = null;

	int selectedIndex = 0;

	private LatLng defaultLocation = new LatLng(39.233956, -77.484703);
	private com.google.android.gms.maps.model.LatLng defaultLocation2 = new com.google.android.gms.maps.model.LatLng(39.233956, -77.484703);
	private int mapZoom = 12;


    /**
     * Initializes the map display.
     */
    private void initMap()
    {
		try {
			final RadioGroup rg = (RadioGroup) findViewById(cyralix.ridesofferia.R.id.rg_views);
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

				// If the permission is missing it is only requested here, and my-location stays
				// off for this call. Request code 221 is shared with the Google branch.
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
							// The map type values 1 and 4 correspond to the normal and satellite
							// type constants.
							amazonMap.setMapType(1);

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
				// Participants are added to the bounds and get markers only when hasLocation() is
				// false. The user's own location is always included, so the bounds are never
				// empty.
				if (!hasLocation()) {
					for (int i = 0; i < participants.size(); i++) {
						builder.include(new LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue()));
					}
				}
				builder.include(new LatLng(locationProvider.getLocation().getLatitude(), locationProvider.getGeoLocation().getLongitude().floatValue()));
				LatLngBounds bounds = builder.build();

				try {
					// When everything fits within 1600, the camera centres at the fixed zoom.
					// Otherwise it fits the bounds with 100 pixels of padding, which avoids
					// over-zooming on a single point.
					if (isWithinDistance(bounds, 1600)) {
						this.amazonMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), mapZoom));
					} else {
						this.amazonMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100/*padding*/));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				this.amazonMap.setOnCameraChangeListener(new AmazonMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
					}
				});

				// Add a marker for each participant.
				this.amazonMapMarkers = new ArrayList<>();
				for (int i = 0; i < participants.size(); i++) {
					LatLng markerLocation = new LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue());

					Bitmap orig = BitmapFactory.decodeResource(getResources(), cyralix.ridesofferia.R.drawable.deliverer);
					// Scales the icon to 65 by 169 pixels without filtering. A new bitmap is
					// decoded for every participant.
					orig = Bitmap.createScaledBitmap(orig, 65, 169, false);

					MarkerOptions markerOptions = new MarkerOptions().position(markerLocation)
							.title(buildDetailsHtml(participants.get(i)))
							.icon(BitmapDescriptorFactory.defaultMarker(180.0F))
							.snippet("Click here to contact this participant")
							.icon(BitmapDescriptorFactory.fromBitmap(orig));
					if (!hasLocation()) {
						Marker m = this.amazonMap.addMarker(markerOptions);
						amazonMapMarkers.add(m);
					}
				}

				// For displaying a window when a marker is clicked.
				this.amazonMap.setInfoWindowAdapter(new AmazonMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker marker) {
						// Returning null keeps the default window frame, so only getInfoContents
						// supplies the content.
						return null;
					}

					@Override
					public View getInfoContents(Marker marker) {
						View v = LayoutInflater.from(activity).inflate(cyralix.ridesofferia.R.layout.info_window_layout, null);

						int index = indexOfAmazonMarker(marker);
						TextView titleView = (TextView) v.findViewById(R.id.title);
						titleView.setTextColor(Color.BLACK);
						if (index < participants.size()) {
							titleView.setText(Html.fromHtml(buildDetailsHtml(participants.get(index))));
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
						// Without an account, the user is offered the sign-in dialog instead of
						// contacting the participant.
						if (hasNoAccount()) {
							showMessage("");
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
						// Tracks one open info window at a time. A second click on the same marker
						// closes it. Returning true stops the map's default click handling.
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
				googleMap.d();
				googleMap.e().a(true);
				googleMap.e().e(true);
				googleMap.e().f(false);
				googleMap.e().h(true);
				googleMap.e().b(true);
				googleMap.e().d(false);
				googleMap.e().g(true);
				googleMap.o(false);

				if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 221);
				} else {
					googleMap.j(true);
				}

				// Radio buttons to control the map display.
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
						if (checkedId == R.id.rb_normal) {
							googleMap.h(1);

						} else if (checkedId == R.id.rb_satellite) {
							googleMap.h(4);
						}
					}
				});

				// Default location: the offer's, or the user's if there is no offer.
				defaultLocation2 = currentOffer != null ? new com.google.android.gms.maps.model.LatLng(currentOffer.getLatitude().floatValue(), currentOffer.getLongitude().floatValue()) :
						new com.google.android.gms.maps.model.LatLng(locationProvider.getLocation().getLatitude(), locationProvider.getGeoLocation().getLongitude().floatValue());

				// Calculate the bounds to include the user location and the participant locations.
				com.google.android.gms.maps.model.LatLngBounds.a builder = new com.google.android.gms.maps.model.LatLngBounds.a();
				if (!hasLocation()) {
					for (int i = 0; i < participants.size(); i++) {
						builder.b(new com.google.android.gms.maps.model.LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue()));
					}
				}
				builder.b(new com.google.android.gms.maps.model.LatLng(locationProvider.getLocation().getLatitude(), locationProvider.getGeoLocation().getLongitude().floatValue()));
				com.google.android.gms.maps.model.LatLngBounds bounds = builder.a();

				if (isWithinDistanceGms(bounds, 1600)) {
					this.googleMap.f(com.google.android.gms.maps.b.b(bounds.I(), mapZoom));
				} else {
					this.googleMap.f(com.google.android.gms.maps.b.a(bounds, 100/*padding*/));
				}

				this.googleMap.k(new com.google.android.gms.maps.c_2.b() {
					@Override
					public void i0(com.google.android.gms.maps.model.CameraPosition cameraPosition) {
					}
				});

				// Add a marker for each participant.
				this.googleMapMarkers = new ArrayList<>();
				for (int i = 0; i < participants.size(); i++) {
					com.google.android.gms.maps.model.LatLng markerLocation = new com.google.android.gms.maps.model.LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue());

					Bitmap orig = BitmapFactory.decodeResource(getResources(), cyralix.ridesofferia.R.drawable.deliverer);
					orig = Bitmap.createScaledBitmap(orig, 65, 169, false);

					com.google.android.gms.maps.model.f_2 markerOptions = new com.google.android.gms.maps.model.f_2();
					markerOptions.c0(markerLocation);
					markerOptions.e0(buildDetailsHtml(participants.get(i)));
					markerOptions.Y(com.google.android.gms.maps.model.b.a(180.0F));
					markerOptions.d0("Click here to contact this participant");
					markerOptions.Y(com.google.android.gms.maps.model.b.b(orig));
					if (!hasLocation()) {
						com.google.android.gms.maps.model.e_2 m = this.googleMap.b(markerOptions);
						googleMapMarkers.add(m);
					}
				}

				// For displaying a window when a marker is clicked.
				this.googleMap.g(new com.google.android.gms.maps.c_2.a() {
					@Override
					public View a(com.google.android.gms.maps.model.e_2 marker) {
						View v = LayoutInflater.from(activity).inflate(cyralix.ridesofferia.R.layout.info_window_layout, null);

						int index = indexOfGoogleMarker(marker);
						TextView t = (TextView) v.findViewById(R.id.title);
						t.setTextColor(Color.BLACK);
						if (index < participants.size()) {
							t.setText(Html.fromHtml(buildDetailsHtml(participants.get(index))));
							ServoUtils.loadProfileImage(participants.get(index), (ImageView) v.findViewById(cyralix.ridesofferia.R.id.eventParticipantImage));
						} else {
							Toast.makeText(activity, "Participant not found!  Please try again later.", Toast.LENGTH_LONG).show();
						}
						Button b = (Button) v.findViewById(R.id.snippet);
						b.setText(marker.b());
						return v;
					}

					@Override
					public View b(com.google.android.gms.maps.model.e_2 marker) {
						return null;
					}
				});

				// Contact the participant when the info window is clicked.
				this.googleMap.l(new com.google.android.gms.maps.c_2.c_3() {
					@Override
					public void a(com.google.android.gms.maps.model.e_2 marker) {
						if (hasNoAccount()) {
							showMessage("");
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

				this.googleMap.m(new com.google.android.gms.maps.c_2.d_2() {
					@Override
					public boolean a(com.google.android.gms.maps.model.e_2 marker) {
						if (selectedGoogleMarker != null) {
						// Close the currently-open marker info window.
							selectedGoogleMarker.d();

							// Check if click was on an open marker.  If so, just close it.
							if (selectedGoogleMarker.equals(marker)) {
								selectedGoogleMarker = null;
								return true;
							}
						}

						marker.g();
						selectedGoogleMarker = marker;

						return true;
					}
				});
			}

			// Size the map.
			ViewGroup.LayoutParams params = googleMapFragment.getView().getLayoutParams();
			Log.i("Rou", "Map size: " + params.width + " " + params.height + " " + googleMapFragment.getView().getMeasuredWidth());

			// Makes the height 1.2 times the map's measured width.
			params.width = googleMapFragment.getView().getMeasuredWidth();
			double ratio = 1.2;
			params.height = (int) (params.width * ratio);
			// Layout params are applied only when the width has been measured above 100. Before
			// layout the measured width is 0, so the size is left unchanged. Example: a width of
			// 500 gives a height of 600.
			if (params.width > 100) {
				googleMapFragment.getView().setLayoutParams(params);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}/*initMap()*/


	final void showMessage(String message)
	{
		if (message == null || message.isEmpty()) {
			// Category 600 is the group or event category, which gets its own sign-in wording.
			message = currentOffer.getCategory() == 600 ? "Please sign in to join this group or event.  Would you like to sign in now?" :
				"Please sign in to place a bid or buy an item.  Would you like to sign in now?";
		}

		new AlertDialog.Builder(activity).setTitle(cyralix.ridesofferia.R.string.warning).setMessage(message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Choosing yes leaves this screen through returnToMain; choosing no only
					// closes the dialog.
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
	private void loadOffer()
	{
		// Reloads the account from preferences first, so the toggle works on the saved wishlist
		// rather than a possibly stale copy.
		currentUser = ServoUtils.loadAccount(prefs);

		String msg = "Offer added to your wishlist.";
		// The wishlist is a string of ids, each preceded by a comma. Any existing copy is removed
		// before the id is appended, so an id is never stored twice.
		if (currentUser.getWishlist() == null || !currentUser.getWishlist().contains("," + currentOffer.getKey().getId())) {
			currentUser.setWishlist(currentUser.getWishlist().replace("," + currentOffer.getKey().getId(), ""));
			currentUser.setWishlist(currentUser.getWishlist() + "," + currentOffer.getKey().getId());
		} else {
			// Removing the id also changes any longer id that begins with the same digits, because
			// the match is a plain substring.
			currentUser.setWishlist(currentUser.getWishlist().replace("," + currentOffer.getKey().getId(), ""));
			msg = "Offer removed from your wishlist.";
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

		// Saves before prepareAccount and refreshDetails, so both of them see the updated
		// wishlist.
		ServoUtils.saveAccount(prefs, currentUser);
		ServoUtils.prepareAccount(currentUser, activity.getApplicationContext());
        refreshDetails();
	}


	public static Bitmap createLabelBitmap(String gText, float textSize, int pw, int ph, int color, boolean selected) {
		Bitmap bitmap = null;

		Paint paint;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The requested size is only a starting point; the loop below shrinks it until the text
		// fits.
		paint.setTextSize((textSize)); // text size may be shrunk below so the text fits the bitmap
		paint.setFakeBoldText(true);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		paint.setColor(color);
		paint.setTextAlign(Paint.Align.LEFT); // Set the alignment for the text.
		paint.ascent();

		bitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);

		// Shrinks one point at a time until the text width is at most 60% of the bitmap width, but
		// never below 10. Example: with pw = 100 the text must measure 60 pixels or less, unless
		// the size has already reached 10.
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
		// The radius is one pixel less than half the width, so the circle's anti-aliased edge
		// stays inside the bitmap. The centre uses integer division, so an odd size rounds down.
		canvas.drawCircle(pw / 2, ph / 2, pw / 2 - 1, circlePaint);
		// The baseline sits one third of the text height below the centre, which roughly centres
		// the glyphs vertically. Example: with ph = 100 and a bounds height of 30, the baseline is
		// at y = 60.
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
		// Calling this with a null id throws from the unboxing in the comparison with 0; an id of
		// 0 returns null.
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


	private String getDistanceText(GeoLocation otherLocation)
	{
		return formatDistance(otherLocation, locationProvider.getGeoLocation());
	}


	private boolean isTooFarAway(UserProfile otherUser)
	{
		String msg = "This offer is too far from you!";
		// With no user given, the first participant's contact distance sets the limit. An empty
		// participant list counts as too far without showing any alert.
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

		// A missing, zero or negative contact distance falls back to 2500.
		final int maxDistance = otherUser.getContactDistance() != null && otherUser.getContactDistance() > 0 ? otherUser.getContactDistance() : 2500;

		// Shows the warning only when both the user's and the offer's locations are known and the
		// offer is not in category 600. Distances are compared in miles.
		if (locationProvider.getLocation() != null && currentOffer.getLatitude() != null &&
			ServoUtils.distanceMiles(gl, this.locationProvider.getGeoLocation()) > maxDistance &&
			currentOffer.getCategory() != 600) {
			showAlert(getString(cyralix.ridesofferia.R.string.warning), msg);
			return true;
		}
		return false;
	}


	public static String formatDistance(GeoLocation gl1, GeoLocation gl2)
	{
		// Miles are chosen when the stored email string contains "US" (case-sensitive); every
		// other value gets kilometres. Example: 10.0 miles is shown as 16.1 kilometers.
		if (MyApplication.userEmail.contains("US")) {
			return String.format("%.1f", ServoUtils.distanceMiles(gl1, gl2)) + " miles from here";
		} else {
			return String.format("%.1f", (ServoUtils.distanceMiles(gl1, gl2) * 1.60934)) + " kilometers from here";
		}
	}


	/**
	 * Returns amazonMapMarkers.size() when the marker is not in the list. Callers treat any index
	 * at or past participants.size() as "not found".
	 */
	private int indexOfAmazonMarker(Marker marker)
	{
		int index = 0;
		// Relies on markers being added in the same order as the participants. That holds only
		// while every participant gets a marker, so the list indexes line up.
		while (index < this.amazonMapMarkers.size() && !this.amazonMapMarkers.get(index).equals(marker)) {
			index++;
		}
		return index;
	}


	/**
	 * Returns googleMapMarkers.size() when the marker is not found; callers compare the result
	 * against participants.size().
	 */
	private int indexOfGoogleMarker(com.google.android.gms.maps.model.e_2 marker)
	{
		int index = 0;
		while (index < this.googleMapMarkers.size() && !this.googleMapMarkers.get(index).equals(marker)) {
			index++;
		}
		return index;
	}


	public void clearInput(EditText tv)
	{
		tv.clearFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
	}


	/**
	 * Bid categories span 300 to 499 inclusive.
	 */
	boolean isBidType()
	{
		return currentOffer.getCategory() >= 300 && currentOffer.getCategory() < 500;
	}


	/**
	 * Sale categories span 100 to 299 inclusive, so they never overlap the bid range.
	 */
	boolean isSaleType()
	{
		return currentOffer.getCategory() >= 100 && currentOffer.getCategory() < 300;
	}
}
