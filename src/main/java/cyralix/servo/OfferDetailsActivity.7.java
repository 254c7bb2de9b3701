package cyralix.servo;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.maps.model.LatLng;

import cyralix.ridesofferia.R;
import cyralix.servo.ticket.TicketEndpoint;
import cyralix.sliding_drawer.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class OfferDetailsActivity extends AppCompatActivity  {
	
	public static cyralix.servo.offer2.Offer currentOffer;
    
	TextView titleView;
	TextView priceView;
	
	List<cyralix.servo.deliverer.Ticket> photos = new ArrayList<cyralix.servo.deliverer.Ticket>();
	private LocationProvider locationProvider = LocationProvider.getInstance();
	Long userId;
	private Long cachedUserId = userId = 0L;
	private boolean bidsVisible = false;
    SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    String imagePath = "";
    int rotation = 0;
    boolean isRotated = false;
    int loadingCount = 0;
	private List<String> conditionOptions = new LinkedList<String>(Arrays.asList(
			"Not Specified", 
			"New (Brand New)", 
			"Refurbished", 
			"Used - Excellent (Like New)", 
			"Used - Good (Normal Wear)", 
			"Used - Fair or Poor (As Is)", 
			"Damaged or Not Working (For Parts)"));
	private ArrayList<String> categoryNames;
	private ArrayList<Integer> categoryCodes;
	float pitch = 0, distance = 0, zoom = 1, baseZoom = 1;
	private LatLng defaultLocation = new LatLng(39.233956, -77.484703);
	

	TextWatcher descriptionWatcher = null;
	ImageView[] imageViews = new ImageView[5];	
	List<View> imageFrames = new ArrayList<View>();
	Button buyButton, renewButton, addBillButton;
	Activity _activity;

	Dialog _dialog=null;  // popup
    ListView _listView2;
    ListView _leftList;
    private AdLayout adLayout;
    
	Bitmap bitmapRight;
	private Bitmap bitmapCenter;
	int cursorIndex, imageIndex;
	float _scale;
	int _padding;

	/**
	 * Draws bitmapRight into a reused overlay bitmap, rotated by -(pitch + distance) degrees
	 * around (panX, panY), scaled by zoom and moved by (dx, dy). The steps run in order: rotate
	 * about the pan point, shift that point to the origin so the scale is applied about it, then
	 * shift back plus the drag offset. Does nothing until bitmapRight is set.
	 */
	public void drawRotatedPhoto(int panX, int panY, int dx, int dy) {
		if(bitmapRight==null) return;
		Matrix matrix = new Matrix();
		float m = -pitch - distance;
		matrix.postRotate(m, panX, panY);
		matrix.postTranslate(-panX, -panY);
		matrix.postScale(zoom, zoom);
		matrix.postTranslate(dx+panX, dy+panY);

		ImageView imageView = (ImageView) _activity.findViewById(R.id.imageViewFloat);
		
		int imageWidth = imageView.getWidth();
		int imageHeight = imageView.getHeight();
		
		try {
			// The overlay is sized from the view the first time only. If imageViewFloat later
			// changes size, the old bitmap is still used.
			if(bitmapCenter==null) {
				bitmapCenter = Bitmap.createBitmap( imageWidth, imageHeight, Bitmap.Config.ARGB_8888 );
			}
			// Clears the reused bitmap so the previous frame does not show through the translucent
			// background.
			bitmapCenter.eraseColor(0);  // sometimes leftover image exists
			Canvas canvas = new Canvas(bitmapCenter);
			
			int mAlpha = 200;
			// Alpha 200 of 255 gives a dark backdrop that is about 78% opaque behind the photo.
			canvas.drawColor( Color.argb(mAlpha, 0, 0, 0) );
			canvas.drawBitmap(bitmapRight,  matrix, null);
			
			imageView.setImageBitmap(bitmapCenter);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		catch (Throwable e) {Log.e("Rou", "Exception thrown: "+e.toString());}
		
	}

	/**
	 * Opens the full-screen edit dialog for currentOffer. Only the offer's creator may open it,
	 * and a second dialog is not opened while one is already showing. Category 600 shows the
	 * password field and event wording. Categories 500 and above hide the price and drop the
	 * 20-character minimum for the description.
	 */
	public void offerDetailsClicked(View view) {
		// userId is set to 0 at construction, so this call does not fail on null unless something
		// else resets userId.
		if(!userId.equals(currentOffer.getCreator())) {
			showAlert(getString(R.string.warning), "Only the creator of the offer can add service details.");
			return;
		}
		if(_dialog!=null && _dialog.isShowing())  return;
		
		_dialog = new AppCompatDialog(view.getContext());
		_dialog.setContentView(R.layout.bill_entry);
		_dialog.setTitle("Offer Details");
		if(currentOffer.getCategory() == 600) _dialog.setTitle("Event Details");
		TextView dialogTitle = (TextView) _dialog.findViewById(R.id.title);
		MainActivity.centerTitle(dialogTitle);
        
    	// Clears any photo chosen in an earlier dialog so it is not uploaded with this one.
    	imagePath = "";
    	
    	_dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		_dialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
				
		final EditText titleEdit = (EditText) _dialog.findViewById(R.id.titleEdit);
		titleEdit.setText(currentOffer.getName());
		titleEdit.addTextChangedListener(new TextWatcher() {  // notify when input is invalid
		    @Override
		    public void afterTextChanged(Editable arg0) { }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) { }
			
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    	// The bounds 3 and 50 must match the title check in the Save handler.
		    	if(s.length() < 3 || s.length() > 50) {
		    		titleEdit.getBackground().mutate().setColorFilter(getResources().getColor(android.R.color.holo_red_light), 
		    				PorterDuff.Mode.SRC_ATOP);
		    	} else {
		    		titleEdit.getBackground().mutate().setColorFilter(Color.BLACK, 
		    				PorterDuff.Mode.SRC_ATOP);
		    	}
		    }
		});

		final androidx.appcompat.widget.k_2 descriptionEdit = (androidx.appcompat.widget.k_2) _dialog.findViewById(R.id.description);;
		descriptionEdit.setText(currentOffer.getDescription());
		if(currentOffer.getCategory()==209) descriptionEdit.setHint("Description and terms, vehicle make & model");
		
		// The starting tint uses the same rule as descriptionWatcher, so a short description
		// loaded from the offer is flagged before any edit.
		if(descriptionEdit.getText().length() < 20 && currentOffer.getCategory() < 500) {
			applyTint(descriptionEdit, true);
		} else applyTint(descriptionEdit, false);
		
		// For example, category 500 allows 200 characters and every other category allows 2000.
		// The Save handler checks against this same value.
		final int maxLength = currentOffer.getCategory() == 500? 200 : 2000;  // shorter limit for category 500
		descriptionWatcher = new TextWatcher() {  // notify when input is invalid
		    @Override
		    public void afterTextChanged(Editable arg0) { }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) { }
			
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
		    	if((currentOffer.getCategory() < 500 && s.length() < 20) || s.length() > maxLength) 
		    		applyTint(descriptionEdit, true);
		    	else applyTint(descriptionEdit, false);
		    }
		};
		descriptionEdit.addTextChangedListener(descriptionWatcher);

		final EditText passwordEdit = (EditText) _dialog.findViewById(R.id.passwordEdit);
		if(currentOffer.getCategory() == 600) {
			_dialog.findViewById(R.id.passwordInputLayout).setVisibility(View.VISIBLE);
			passwordEdit.setVisibility(View.VISIBLE);
			passwordEdit.setText(currentOffer.getPassword());
		}
		
		final EditText amountEdit = (EditText) _dialog.findViewById(R.id.billTotalAmount);
		// A null or zero amount leaves the field empty. Anything else shows two decimals, for
		// example 12.5 becomes "12.50".
		if(currentOffer.getAmount()!=null && currentOffer.getAmount() > 0) amountEdit.setText(String.format("%.2f", currentOffer.getAmount()));

		Button update = (Button) _dialog.findViewById(R.id.update);
		update.setText("Save");
			
		Button cancel = (Button) _dialog.findViewById(R.id.cancel);
		Button addNewPhoto = (Button) _dialog.findViewById(R.id.addNewPhoto);
		Button addExistingPhoto = (Button) _dialog.findViewById(R.id.addExistingPhoto);
		rotation = 0; isRotated = false;
		ImageButton buttonRotateLeft = (ImageButton) _dialog.findViewById(R.id.rotateLeftPhotoButton);
		ImageButton buttonRotateRight = (ImageButton) _dialog.findViewById(R.id.rotateRightPhotoButton);
		setupImageViews();
		
		final Switch soldSwitch = (Switch) _dialog.findViewById(R.id.soldSwitch);
		if(isBidType()) {
			((LinearLayout)_dialog.findViewById(R.id.conditionLinearLayout)).setVisibility(View.VISIBLE);
			// A null isSold counts as false. The switch only becomes visible once the offer is
			// already sold.
			soldSwitch.setChecked(currentOffer.getIsSold()==null? false : currentOffer.getIsSold());
			if(currentOffer.getIsSold()!=null && currentOffer.getIsSold())
				soldSwitch.setVisibility(View.VISIBLE);
		}
		if(isStatus2xx()) {
			soldSwitch.setText("I am unavailable now.");
			soldSwitch.setChecked(currentOffer.getIsUnavailable()==null? false : currentOffer.getIsUnavailable());
			if(!ServoUtils.isNullOrEmpty(descriptionEdit.getText().toString()))
				soldSwitch.setVisibility(View.VISIBLE);
		}
		
		final Switch channelSwitch = (Switch) _dialog.findViewById(R.id.channelSwitch);
		if(currentOffer.getCategory() < 500 && cachedUserId!=null && cachedUserId > 0) {
			channelSwitch.setVisibility(View.VISIBLE);
			channelSwitch.setChecked(hasMultipleRatings());
		}
		
		Switch retailerSwitch = (Switch) _dialog.findViewById(R.id.retailerSwitch);
		if(currentOffer.getCategory() >= 500) {
			LinearLayout priceLayout = (LinearLayout) _dialog.findViewById(R.id.priceLinearLayout); 
			priceLayout.setVisibility(View.GONE);
		}
		
		final Spinner modeSpinner = (Spinner) _dialog.findViewById(R.id.unitSpinner);
		if(isSaleType())
			modeSpinner.setVisibility(View.VISIBLE);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getUnitsForType(currentOffer.getCategory()));
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(dataAdapter);
		// Null index values select the first item of the spinner.
		modeSpinner.setSelection(currentOffer.getPriceUnit()==null? 0 : currentOffer.getPriceUnit());
		
		final CheckBox firmCheckBox = (CheckBox) _dialog.findViewById(R.id.isFirmCheckBox);
		firmCheckBox.setChecked(currentOffer.getPriceIsFirm()==null? false : currentOffer.getPriceIsFirm());
      	if(currentOffer.getCategory() < 500 && !hasMultipleRatings() && !isStatus1xx()) {
      		firmCheckBox.setVisibility(View.VISIBLE);
      	}
		
		final Spinner conditionSpinner = (Spinner) _dialog.findViewById(R.id.conditionSpinner);
	    ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, conditionOptions);
	    dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    conditionSpinner.setAdapter(dataAdapter2);
	    conditionSpinner.setSelection(currentOffer.getCondition()==null? 0 : currentOffer.getCondition());
		if(currentOffer.getCategory() == 420) {
			LinearLayout conditionLayout = (LinearLayout) _dialog.findViewById(R.id.conditionLinearLayout);
			conditionLayout.setVisibility(View.GONE);
			modeSpinner.setVisibility(View.VISIBLE);				
		}

		final Spinner categorySpinner = (Spinner) _dialog.findViewById(R.id.categorySpinner);
		dataAdapter2 = FilterActivity.createCategoryAdapter(_activity, categoryNames);
		dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(dataAdapter2);
		int category = currentOffer.getCategory();
		// indexOf returns -1 if the category is not among categoryCodes. The spinner is disabled,
		// so the category cannot be changed here.
		categorySpinner.setSelection(categoryCodes.indexOf(category));
		categorySpinner.setEnabled(false);
		_dialog.show();
		
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Save handler validates all fields first and returns early with an alert on
				// the first bad one. It then writes the values into currentOffer, saves it, and
				// uploads each visible photo as its own ticket.
				final String detail = descriptionEdit.getText().toString().trim();
				final String passw = passwordEdit.getText().toString().trim();
				final String titleD = titleEdit.getText().toString().trim();
				int category = categoryCodes.get(categorySpinner.getSelectedItemPosition());				
				// Affiliate offers are always saved as category 450, whatever the spinner shows.
				if(isAffiliateOffer()) category = 450;
				float totalAmount = 0;
				try {
					// A parse failure leaves totalAmount at 0. Zero passes the general price check
					// but fails the store-item check below.
					totalAmount = NumberParser.parseFloat(amountEdit.getText().toString());
				}
				catch(Exception e) {Log.e("Convert numbers", "Exception thrown: "+e.toString());}
				
				// Store items must have a price above 0 and below 1000. This check runs before the
				// broader check of 0 to under 100000.
				if(!currentOffer.getCategory().equals(500) && hasMultipleRatings() && !isStatus1xx() && 
						(totalAmount <= 0 || totalAmount >= 1000)) {
					showAlert("Invalid Input!", "Store items' purchase price cannot be zero or negative or larger than $1,000.  Please try again.");
					return;
				}
				if(totalAmount < 0 || totalAmount >= 100000) {
					showAlert("Invalid Input!", "Target price cannot be negative or larger than $100,000.  Please try again.");
					return;
				}

				if(titleD.length() < 3 || titleD.length() > 50) {
					showAlert("Invalid Input!", "Title must be between 3 and 50 characters.  Please try again.");
					return;
				}
				// `category` here is the value that will be saved, which may be 450, while
				// maxLength was fixed from the offer's category when the dialog opened.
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
				
				if(ServoUtils.isInappropriate(titleD) || ServoUtils.isInappropriate(detail)) {
					Toast.makeText(_activity, "Sorry, your offer contains banned words!", 
							Toast.LENGTH_LONG).show();
					return;
				}
				
				// An empty password is allowed. A password that is given must be 6 to 30
				// characters long.
				if(category==600 && !ServoUtils.isNullOrEmpty(passw) && 
						(passw.length() < 6 ||passw.length() > 30)) {
					showAlert("Invalid Input!", "Password must be at least 6 characters and no more than 30.  Please try again.");
					return;
				}
				
				currentOffer.setName(titleD);
				currentOffer.setDescription(detail);
				currentOffer.setCategory(category);
				currentOffer.setAmount(totalAmount);
				currentOffer.setCondition(conditionSpinner.getSelectedItemPosition());
				currentOffer.setPriceUnit(modeSpinner.getSelectedItemPosition());
				if(isStatus2xx())
					currentOffer.setIsUnavailable(soldSwitch.isChecked());			
				else currentOffer.setIsSold(soldSwitch.isChecked());				
				// The parent channel is set to the cached user id only when the channel switch is
				// on and that id is positive. Otherwise it is 0, and category 500 always gets 0.
				currentOffer.setParentChannel((!currentOffer.getCategory().equals(500) && cachedUserId!=null && 
						cachedUserId>0 && channelSwitch.isChecked())? cachedUserId : 0);
				currentOffer.setPriceIsFirm(firmCheckBox.isChecked());
				currentOffer.setPleaseRenew(false);
				currentOffer.setPassword(passw);
				
				Log.e("Rou", "hasPhoto or not? "+currentOffer.getHasPhoto());
				// The offer is saved before the image loop. An image error or the image limit only
				// stops the uploads, not this update.
				ServoUtils.updateOffer(currentOffer);
				if(currentOffer.getIsSold()!=null && currentOffer.getIsSold()==true) 
					renewButton.setVisibility(View.GONE);
				
				refreshDetails();
				
				// The loop assumes imageFrames has at least as many entries as bitmapList. Hidden
				// frames are skipped.
				for(int i=0; i<MyApplication.bitmapList.size(); i++) {
					if(imageFrames.get(i).getVisibility()==View.GONE) continue;
					final String iStr = getImageBase64(i);
					Log.i("Rou", "imageStr.length()=" + iStr.length());

					// getImageBase64 returns "-1" when it fails to load an image. An empty string
					// means there is no image in that slot, and the dialog closes without
					// uploading the remaining slots.
					if(iStr.equals("-1")) {
						Toast.makeText(OfferDetailsActivity.this, "An error occurred loading the image.", 
								Toast.LENGTH_LONG).show();
						clearInput(descriptionEdit);
						_dialog.dismiss();
						return;
					}
					// At most 5 photos per offer, or 1 for category 500. The limit is checked
					// against photos already stored, not against the images in this batch.
					int limit = 5;
					if(currentOffer.getCategory()==500)  limit = 1;
					if(photos!=null &&  !iStr.isEmpty() && photos.size() >= limit) {
						Toast.makeText(OfferDetailsActivity.this, "There are too many images.  Maximum is " + limit + " photos per offer.", 
								Toast.LENGTH_LONG).show();
						clearInput(descriptionEdit); 
						_dialog.dismiss();
						return;
					}
					if(iStr.isEmpty()) {
						Toast.makeText(OfferDetailsActivity.this, "Description added or updated!  You may need to refresh page.", 
								Toast.LENGTH_LONG).show();
						clearInput(descriptionEdit); _dialog.dismiss(); 
						return;
					}
					if( i==0 ) {
					    Toast.makeText(OfferDetailsActivity.this, "Uploading image(s)....  Please wait.", Toast.LENGTH_LONG).show();
					}
	
					// add ticket
					final cyralix.servo.deliverer.Ticket ticket = new cyralix.servo.deliverer.Ticket();
					ticket.setCreator(userId);
					ticket.setDate(ServoUtils.currentTimestamp());
					ticket.setImage(iStr);
					
					setProgressBarIndeterminateVisibility(true);
					setLoading(true);
					// Each upload raises loadingCount by one. The progress indicator only stops
					// when the last running upload has finished.
					loadingCount++;
					buyButton.setEnabled(false);
					renewButton.setEnabled(false);
					// addBillButton is not turned back on in onPostExecute.
					addBillButton.setEnabled(false);
	
					new AsyncTask<cyralix.servo.deliverer.Ticket, Void, cyralix.servo.deliverer.Ticket>() {
						@Override
						protected cyralix.servo.deliverer.Ticket doInBackground(cyralix.servo.deliverer.Ticket... params) {
							final cyralix.servo.deliverer.Ticket ticket = params[0];
							TicketEndpoint.Builder builder = new TicketEndpoint.Builder(e.c.c.a.a.a.b.a.a(), 
									new e.c.c.a.c.j.a(), EndpointCredential.getInstance());
							EndpointUtils.initialize(builder);
							builder.setRootUrl(MyApplication.currentQuery);
							final TicketEndpoint endpoint = builder.build();

							Log.i("Rou", "Adding a ticket Async: "); 
							cyralix.servo.deliverer.Ticket result = null;
							try {
								// A failed create is only printed, and null is returned, so
								// onPostExecute skips refreshing the images.
								result = endpoint.create(currentOffer.getKey().getId(), ticket).execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return result;
						}
						
						@Override
						protected void onPostExecute(cyralix.servo.deliverer.Ticket result) {
							buyButton.setEnabled(true);
							renewButton.setEnabled(true);
							
							loadingCount--;
							if(loadingCount==0) {
								setProgressBarIndeterminateVisibility(false);
								setLoading(false);
							}

							if (result != null) {
								imagePath = "";
								Log.i("Rou", "Received a ticket response: "+ result.getKey());
								
								// On success, the cached images for this offer are cleared and the
								// images are reloaded so the new photo appears.
								clearCachedImages(result.getKey().getId());
								MyApplication.bitmapCache.remove(currentOffer.getKey().getId());
								loadImages();
							}
						}

					}.execute(ticket);
				}
				clearInput(descriptionEdit); 
				_dialog.dismiss(); 
			}  // click listener
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearInput(descriptionEdit); 
				imagePath = "";
				_dialog.dismiss();
			}  
		});
		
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
}
