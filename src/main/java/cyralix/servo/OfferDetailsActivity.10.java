package cyralix.servo;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import com.amazon.geo.mapsv2.AmazonMap;
import com.android.vending.billing.util.IabHelper;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.GoogleMap;

import cyralix.ridesofferia.R;
import cyralix.servo.offer.OfferClient;
import cyralix.servo.offer2.Offer;
import cyralix.servo.ticket.TicketEndpoint;
import cyralix.servo.deliverer.Ticket;
import cyralix.servo.deliverer.TicketList;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class OfferDetailsActivity extends AppCompatActivity
{
	Dialog					dialog					= null;
	public static Offer	currentOffer;

	TextView				titleView;
	TextView				priceView;

	private boolean			bidsVisible				= false;

	List<UserProfile>		users					= new ArrayList<>();
	List<Ticket>	photos					= new ArrayList<>();

	String					cityText				= "";
	String					userName				= "";
	Long					userId;
	String					imagePath				= "";
	ListView				listView2;

	int						retryCount				= 0;
	int						loadingCount			= 0;

	Button					buyButton;
	Button					renewButton;
	Button					addBillButton;

	SensorManager			sensorManager			= null;

	private SharedPreferences.Editor prefsEditor;

	private static boolean		calculatorVisible		= false;

	static AppCompatDialog		calculatorDialog;

	Activity					activity;

	private AmazonMap	amazonMap;

	private GoogleMap	googleMap;

	private boolean				isAnimating			= false;

	float						displayScale;

	IabHelper			billingHelper;

	Handler						h					= new Handler ();

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Returning false leaves the menu hidden while no offer is loaded; every menu handler
		// below relies on currentOffer being set.
		if (currentOffer == null)
			return false;
		getMenuInflater ().inflate (R.menu.activity_pool_details, menu);
		super.onCreateOptionsMenu (menu);
		menu.findItem (R.id.menuShowCalculator).setChecked (calculatorVisible);
		// The wishlist state is taken from participation each time the menu is built, so the
		// checkbox and icon follow the server state, not the last toggle.
		bidsVisible = isUserParticipating ();
		refreshDetails ();
		menu.findItem (R.id.menuWishlist).setChecked (bidsVisible);
		menu.findItem (R.id.menuWishlist).setIcon (bidsVisible ? R.drawable.wishlist_white_full
				: R.drawable.wishlist_white);
		// calculatorVisible is static, so the calculator panel keeps its state across instances of
		// this activity.
		if (!calculatorVisible)
			((LinearLayout) findViewById (R.id.calculatorLayout)).setVisibility (View.GONE);
		else
			((LinearLayout) findViewById (R.id.calculatorLayout)).setVisibility (View.VISIBLE);

		return true;
	}

	@Override
	public void onDestroy ()
	{
		if (billingHelper != null)
			billingHelper.dispose ();
		billingHelper = null;
		// Cached images and the shared message list are cleared on destroy so a later instance
		// starts empty.
		clearCachedImages (null);
		MyApplication.messageList = null;
		try
		{
			super.onDestroy ();
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
		}
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent (intent);
		setIntent (intent);
		// Only a "hard_start" intent resets the screen: it scrolls to the top, drops cached images
		// and messages, and recreates the activity with no transition animation.
		if (intent.getBooleanExtra ("hard_start", false))
		{
			((ScrollView) findViewById (R.id.scrollView1)).scrollTo (0, 0);
			clearCachedImages (null);
			MyApplication.messageList = null;
			activity.recreate ();
			overridePendingTransition (0, 0);
		}
	}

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
			
			case R.id.menuShareOffer:
				if (currentOffer == null) return true;
				
				Intent i = new Intent (android.content.Intent.ACTION_SEND);
				i.setType ("text/plain");
				
				// Category 600 is worded as a group or event in both the body and the subject
				// below.
				String shareBody = "Hi, I'd like to share this " + (currentOffer.getCategory () != null && currentOffer.getCategory () == 600
																 ? "group or event"
																 : "offer") + ": " + currentOffer.getName ()
								   + " on "
								   + MyApplication.currentQuery + " with you.  ";
				// Without a key or creator the share text falls back to the offer URL; otherwise
				// it carries the OfferiaID so the receiver can paste it into the app's search box.
				if ((currentOffer.getKey () == null) || (currentOffer.getCreator () == null))
				{
					shareBody +=  "\n\n" + getOfferUrl ();
				}
				else
					shareBody += "Please select this exact whole message and paste it in the search box in the " +
								 MyApplication.currentQuery + " app. (OfferiaID:" +
								 currentOffer.getKey ().getId () + ") \n\n" +
								 "https://offers-web.example/offeria.html?id=" + currentOffer.getKey ().getId () +
								 "\n\nYou can download " + MyApplication.currentQuery +
								 " from here: \n\n" +
								 "https://play.google.com/store/apps/details?id=" + getPackageName ();

				i.putExtra (Intent.EXTRA_SUBJECT, currentOffer.getCategory () != null && currentOffer.getCategory () == 600
												  ? "Invitation to Join a Group or Event"
												  : "Shared Item On " + MyApplication.currentQuery);
				i.putExtra (Intent.EXTRA_TEXT, shareBody);
				startActivity (Intent.createChooser (i, "Share via:"));
				break;

			case R.id.menuClipboard:
				if (currentOffer == null) return true;

				// The clipboard gets the URL when the offer has no key, and the "OfferiaID:<id>"
				// form otherwise.
				String itemAsClip = (currentOffer.getKey () == null ? getOfferUrl ()
									  : "OfferiaID:" + currentOffer.getKey ().getId ());
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService (CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText ("Offeria offer", itemAsClip);
				clipboardManager.setPrimaryClip (clipData);
				Toast.makeText (activity, "Offer copied to clipboard.", Toast.LENGTH_LONG).show ();
				break;

			case R.id.menuReportOffer:
				// External offers are excluded because the report e-mail below reads
				// currentOffer.getKey().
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
						// The reason is trimmed before the 20-character minimum is checked, so
						// padding with spaces does not count.
						if (comment.length () < 20)
						{
							Toast.makeText (activity, "Minimum 20 characters reporting reason required.", Toast.LENGTH_LONG).show ();
							return;
						}
						Toast.makeText (OfferDetailsActivity.this, "Thanks!  The offer has been reported for further review.", Toast.LENGTH_LONG).show ();

						sendEmail ("This member: " + userName + " " + String.valueOf (userId) + " " + cityText + " has reported this offer: " + currentOffer.getName ()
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
					showMessage ("Please sign in first.  Would you like to sign in now?");
					break;
				}
				// The item's checked state is flipped here and saved by saveOffer(); without an
				// account nothing is changed.
				if (item.isChecked ())
				{
					item.setChecked (false);
					item.setIcon (R.drawable.wishlist_white);
					bidsVisible = false;
				}
				else
				{
					item.setChecked (true);
					item.setIcon (R.drawable.wishlist_white_full);
					bidsVisible = true;
				}

				saveOffer ();
				break;
			}

			case R.id.menuFacebookShare:

				ShareLinkContent.Builder shareLinkBuilder = new ShareLinkContent.Builder ();
				shareLinkBuilder.s (currentOffer.getName ());
				shareLinkBuilder.h (Uri.parse (getOfferUrl ()));
				ShareLinkContent shareLinkContent = shareLinkBuilder.build ();
				ShareDialog.show (activity, shareLinkContent);
				break;


		}

		// Every handled case falls through to the superclass after its break.
		return super.onOptionsItemSelected (item);
	}

	@Override
	public void onPause ()
	{
		// Turning off my-location needs the fine-location permission; without it the permission is
		// requested (code 221) instead, and traffic is turned off either way.
		if (amazonMap != null)
		{
			if (d.h.e.a.a (activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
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
			if (d.h.e.a.a (activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions (activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 221);
			}
			else
				googleMap.j (false);
			googleMap.o (false);
		}

		// The superclass is paused before the app-wide pause counter is updated, mirroring
		// onResume, which calls super first.
		super.onPause ();
		MyApplication.activityPaused2 ();
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		MyApplication.activityResumed2 ();
		// Both sensors use the fastest rate and are unregistered in onStop(); a failure is only
		// logged, so the screen still opens on devices without these sensors.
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
		isAnimating = false;
		// Polls every 10 ms until onStop() sets the flag
		final Runnable r = new Runnable ()
		{
			public void run ()
			{
				checkForUpdates ();
				ServoUtils.setListViewHeight (MyApplication.messageList);
				if (!isAnimating)
					h.postDelayed (this, 10);
			}
		};

		h.postDelayed (r, 10);
	}

	protected void onStop ()
	{
		Log.i ("Rou", "OfferDetailsActivity onStop() called");
		try
		{
			// Unregistering may throw if onResume() never registered; the error is logged so the
			// rest of onStop() still runs.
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
		// Setting the flag last stops the polling runnable from reposting itself on its next run.
		isAnimating = true;
	}

	public void refreshParticipantsClicked (View v)
	{
		refreshParticipants ();
	}

	public void renewOfferClicked (View v)
	{
		currentOffer.setPleaseRenew (true);
		ServoUtils.updateOffer (currentOffer);
		// The local date is set after the update is sent, so the request carries the renew flag
		// and the screen shows the new date.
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
			// The scroll position is saved before the layout expands and is restored after it, so
			// the view does not jump.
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
					// After the fade-out the listener is removed and translation and alpha are
					// reset, so the next fade-in starts from a normal state.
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
		// Preferences are committed synchronously before MainActivity restarts, so it reads the
		// new filters.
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

	private class RecommendationsTask extends AsyncTask<Offer, Void, TicketList>
	{
		private RecommendationsTask ()
		{
			Logger.getLogger (RecommendationsTask.class.getName ());
		}

		@Override
		protected TicketList doInBackground (Offer... offers)
		{
			TicketList ticketList = null;

			// The request builder is built fresh for each task run, with its root URL taken from
			// MyApplication.currentQuery.
			TicketEndpoint.ApiRequestBuilder build = new TicketEndpoint.ApiRequestBuilder (e.c.c.a.a.a.b.a.a (),
					new e.c.c.a.c.j.a (),null);
			ApiInitializer.configure (build);
			build.setRootUrl (MyApplication.currentQuery);
			TicketEndpoint service = build.build ();
			try
			{

				// Needs currentOffer to have a key; a missing key throws here, and the catch turns
				// that into a null result.
				ticketList = service.listIds (currentOffer.getKey ().getId ()).j ();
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
			buyButton.setEnabled (true);
			renewButton.setEnabled (true);
			// External offers return before the counter changes, which matches onPreExecute, where
			// they also skip the increment.
			if (isAffiliateOffer ())
				return;
			// loadingCount pairs with the increment in onPreExecute; the progress indicator and
			// the add-bill button change only when every pending load has finished.
			loadingCount--;
			if (loadingCount == 0)
			{
				setProgressBarIndeterminateVisibility (false);
				setLoading (false);
				addBillButton.setEnabled (true);

			}
			// A null result means the request failed (doInBackground returns null on any
			// exception); the list is emptied and shrunk to one divider height so no stale rows
			// remain.
			if (result == null)
			{
				priceView.setText (R.string.failedToRetrieveRecommendations);
				priceView.setVisibility (View.VISIBLE);
				listView2.setAdapter (null);

				ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) listView2.getLayoutParams ();
				params.height = listView2.getDividerHeight ();
				listView2.setLayoutParams (params);
				return;
			}

			// photos takes the server list as is before the participants and details are redrawn
			// from it.
			photos = result.getItems ();
			
			showParticipants ();
			refreshDetails ();
		}

		@Override
		protected void onPreExecute ()
		{			
			if (isAffiliateOffer ())
				return;
			priceView.setVisibility (View.INVISIBLE);
			priceView.setText (R.string.retrievingRecommendations);
			setProgressBarIndeterminateVisibility (true);
			setLoading (true);
			((Button) findViewById (R.id.addParticipantButton)).setEnabled (true);
			addBillButton.setEnabled (false);
			loadingCount++;
		}
	}

	public void useCalculator (View v)
	{		
		// A new dialog is built only when none is showing; otherwise the open dialog is reused and
		// its result is refreshed.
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
			// Input that cannot be parsed is logged and shown as 0.00.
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
		// An index past the end of the bitmap list gives an empty string instead of an exception.
		if (index >= MyApplication.bitmapList.size ())
			return "";
		
		myBitmap = (Bitmap) MyApplication.bitmapList.get (index);
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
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
			
			OfferClient.Builder helloBuild = new OfferClient.Builder (e.c.c.a.a.a.b.a.a (), new e.c.c.a.c.j.a (), ApiTransport.getRequestInitializer ());
			ApiInitializer.configure (helloBuild);
			helloBuild.setRootUrl (MyApplication.currentQuery);
			OfferClient helloService = helloBuild.build ();
			Offer insertedOffer = null;

			Log.i ("Rou", "Adding an offer Async: " + offer);

			try
			{
				insertedOffer = helloService.insert (offer).j ();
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
				return;
			}
			// The returned offer replaces the static currentOffer, so later calls see the key the
			// insert produced.
			currentOffer = insertedOffer;
			if (addingOffer)
			{
				addingOffer = false;
				loadOffer ();
			}
		}
	}

	protected void saveOffer ()
	{
		if (currentOffer == null)
			return;
		
		// While an insert is in flight, further saves are dropped instead of queued, so a quick
		// second toggle does not start a second insert.
		if (addingOffer)
			return;
		
		// External offers have no key yet and are inserted before saving
		if (isAffiliateOffer () && currentOffer.getKey () == null)
		{
			addingOffer = true;
			new AddOfferTask ().execute (currentOffer);
			return;
		}
		loadOffer ();
	}

	/**
	 * Set only by saveOffer() and cleared only in AddOfferTask.onPostExecute after a non-null
	 * result; if the insert returns null, the flag stays true and later saves return early.
	 */
	boolean addingOffer = false;
}
