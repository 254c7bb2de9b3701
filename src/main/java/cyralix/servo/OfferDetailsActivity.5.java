package cyralix.servo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.geo.mapsv2.model.LatLng;

import cyralix.sliding_drawer.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class OfferDetailsActivity extends AppCompatActivity {
    ListView leftList;
    ListView listView2;
    TextView titleView2, subtitleView, priceView;
    SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    float displayDensity, displayScale;
    Activity activity;
    private AdLayout adLayout;
    private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryCodes;
    public static String highlightColor2 = "#002244";
    Dialog dialog = null;
    private boolean bidsVisible = false;
    List<cyralix.servo.participant.UserProfile> participants = new ArrayList<>();
    private List<com.google.android.gms.maps.model.e_2> mapOverlays = null;
    private LocationTracker locationProvider = LocationTracker.getInstance();

    String cityText = "", userName = "";
    private String memberPhone = "";
    Long userId = 0L;
    private Long cachedUserId = 0L;

    cyralix.servo.participant.UserProfile currentUser = null;

    int selectedPosition = 0;
    boolean isRotated = false;

    private List<String> conditionOptions = new LinkedList<>(Arrays.asList(
            "Not Specified", "New (Brand New)", "Refurbished", "Used - Excellent (Like New)", "Used - Good (Normal Wear)", "Used - Fair or Poor (As Is)", "Damaged or Not Working (For Parts)"));
    private LatLng defaultLocation = new LatLng(39.233956, -77.484703);
    private int mapZoom = 12;
    public static cyralix.servo.offer2.Offer currentOffer;

    public void loadAd() {
        if (!MyApplication.adsEnabled) {
            return;
        }
        AdTargetingOptions options = new AdTargetingOptions();
        adLayout.loadAd(options);
    }

    protected boolean isOfferSaved() {
        if (hasNoAccount()) { return false; }
        if (currentOffer == null) { return false; }
        currentUser = ServoUtils.loadAccount(prefs);

        return currentOffer.getKey() != null && currentUser.getSavedOfferIds() != null && currentUser.getSavedOfferIds().contains("," + currentOffer.getKey().getId());
    }

    public void showRideRequestDialog() {
        if (currentOffer.getUnavailable() != null && currentOffer.getUnavailable()) {
            Toast.makeText(activity, "Sorry!  This driver is currently unavailable.", Toast.LENGTH_LONG).show();
            return;
        }
        final Dialog dialog2 = new AppCompatDialog(this.activity);
        dialog2.setContentView(cyralix.ridesofferia.R.layout.delivery_dialog);
        dialog2.setTitle(MyApplication.currentQuery.equals("Rides Offeria") ? "Request A Ride" : "Request A Delivery");
        WindowManager.LayoutParams wmlp = dialog2.getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        TextView title = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.title);
        MainActivity.centerTitle(title);
        TextView titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textView1);
        titleTextView.setText(Html.fromHtml("<font color = "+ this.highlightColor2 + "><b>" + currentOffer.getTitle() + "</b></font><br>By: " + currentOffer.getCreatorName()));
        titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textView2);
        titleTextView.setText(Html.fromHtml("<font color = #177171>Pick up location (automatically populated):</font>"));
        View linearLayout = dialog2.findViewById(cyralix.ridesofferia.R.id.creatorLinearLayout);
        linearLayout.setVisibility(View.GONE);

        String address = ServoUtils.getFullAddress(activity.getApplicationContext(), locationProvider.getCurrentLocation().getLatitude().floatValue(), locationProvider.getCurrentLocation().getLongitude().floatValue());
        EditText editText = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.pickupAddressEditText);
        editText.setText(address);

        final EditText descriptionEdit = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.description);
        titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textView13);
        titleTextView.setText("How much are you offering to pay for this delivery?  You can negotiate the price.");
        titleTextView.setVisibility(View.VISIBLE);
        if (MyApplication.currentQuery.equals("Rides Offeria"))
            ((TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textView13)).setText("How much are you offering to pay for this ride?  You can negotiate the price with the driver.");

        descriptionEdit.setText("");
        descriptionEdit.setHint("Enter the destination and the delivery description, weight, size, etc. here");
        if (MyApplication.currentQuery.equals("Rides Offeria"))
            descriptionEdit.setHint("Enter your destination here");

        final EditText feeEdit = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.billTotalAmount);
        feeEdit.setVisibility(View.VISIBLE);
        feeEdit.setHint("Fee (optional)");

        Button updateButton = (Button) dialog2.findViewById(cyralix.ridesofferia.R.id.update);
        updateButton.setText("Send");
        Button cancelButton = (Button) dialog2.findViewById(cyralix.ridesofferia.R.id.cancel);

        final Button viewOnlineButton = (Button) dialog2.findViewById(cyralix.ridesofferia.R.id.button1);
        viewOnlineButton.setVisibility(View.GONE);

        dialog2.show();

        viewOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OfferDetailsActivity.class);
                currentOffer = currentOffer;

                startActivity(intent);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText pickup = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.pickupAddressEditText);
                String addressText = pickup.getText().toString().trim();
                if (addressText.length() < 5) {
                    Toast.makeText(activity, "Pickup address is invalid!", Toast.LENGTH_LONG).show();
                    return;
                }

                String description = descriptionEdit.getText().toString().trim();
                if (description.length() < 5) {
                    Toast.makeText(activity, "Destination is invalid!", Toast.LENGTH_LONG).show();
                    return;
                }
                float fee = 0;
                try {
                    String feeText = feeEdit.getText().toString();
                    fee = NumberParser.parse(feeText);
                }
                catch (Exception e) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: " + e.toString());
                }
                if (fee != 0 && fee < 1) {
                    Toast.makeText(activity, "Offer amount must be greater or equal to $1.00.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (currentOffer.getFirmPrice() != null && currentOffer.getFirmPrice() && fee < currentOffer.getPrice()) {
                    Toast.makeText(activity, "This driver has requested the offer amount to be greater than or equal to $" + String.format("%.2f", currentOffer.getPrice()) + ".", Toast.LENGTH_LONG).show();
                    return;
                }
                if (participants == null || participants.size() == 0) {
                    Toast.makeText(activity, "The driver information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();
                    return;
                }

                new AlertDialog.Builder(activity)
                        .setTitle("Info")
                        .setMessage("Your request has been sent to the driver.  If he/she is available and interested, he/she will contact you.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

                cyralix.servo.participation.model.ParticipationMap p = new cyralix.servo.participation.model.ParticipationMap();
                p.setParticipantId(userId);
                p.setModifiedBy(userId);
                p.setAcceptedTime(0L);
                p.setOfferId(currentOffer.getKey().getId());
                p.setBidAmount(fee);
                p.setPaidAmount(0F);
                p.setActive(true);
                p.setAccepted(false);

                ServoUtils.addParticipation(p);

                cyralix.servo.location.model.GeoLocation location = new cyralix.servo.location.model.GeoLocation();
                location.setLatitude(currentOffer.getLatitude());
                location.setLongitude(currentOffer.getLongitude());
                String distance = "";
                if (locationProvider.getLastKnownLocation() == null)
                    distance = "Distance information unavailable";
                else
                    distance = getDistanceText(location);

                // The phone number is only shared when the user allows it and has one
                boolean validPhone = false;
                if (currentUser.getSharePhone() != null && currentUser.getSharePhone() && currentUser.getPhone() != null && !currentUser.getPhone().isEmpty())
                    validPhone = true;
                String longLat = locationProvider.getCurrentLocation().getLatitude() + "," + locationProvider.getCurrentLocation().getLongitude();
                String mapStr = "geo:" + longLat + "?z=" + mapZoom + "&q=" + longLat + "(Pickup Location)";
                Log.i("Rou", mapStr);

                String body = "This <font color = #177171><b><i>" + MyApplication.currentQuery + "</i></b></font> member: " + userName + " (" + cityText + (validPhone? ", Phone: " + memberPhone : "") + ") has requested a pick-up" + (fee > 0 ? " for $" + String.format("%.2f", fee) : "") + ".  \nDestination: \n\n" +  description +"\n\nPick up location: " + addressText + "\n\n" + distance + "\n\nIf you are interested, please contact them to arrange a ride or delivery.  You can also directly reply to this email.  (OfferiaID:" + currentOffer.getKey().getId() + ")\n";
                sendEmail(body, currentOffer.getCreatorEmail());

                String messageBody = "Hi, I requested a pick-up regarding your " + MyApplication.currentQuery + " offer: " + currentOffer.getTitle() + (fee > 0 ? " for $" + String.format("%.2f", fee) : "") + ".  " + (validPhone ? "(Phone: <a href=\"tel:" + memberPhone + "\">" + memberPhone + "</a>)" + "  " : "") + "<br>Destination: <br>" + description + "<br>Pick up location: <br><a href=\"" + mapStr + "\">" + addressText + "</a><br>" + distance;
                currentUser = ServoUtils.loadAccount(prefs);
                MessageSender.sendMessageWithLink(messageBody, "", currentUser, participants.get(0), currentOffer.getKey().getId(), mapStr);

                dialog2.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                descriptionEdit.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
                dialog2.dismiss();
            }
        });
    }

    public void addBidClicked(final View view) {
        if (hasNoAccount()) {
            showMessage("");
            return;
        }

        if (currentOffer.getSold() != null && currentOffer.getSold()) {
            showAlert(getString(cyralix.ridesofferia.R.string.warning), "This item is marked as sold!  You cannot place a bid on it or buy it anymore.");
            return;
        }

        if (currentOffer.getUnavailable() != null && currentOffer.getUnavailable()) {
            showAlert(getString(cyralix.ridesofferia.R.string.warning), "This person is currently unavailable!  So you cannot place a bid.");
            return;
        }

        if (participants == null || participants.size() == 0) {
            showAlert(getString(cyralix.ridesofferia.R.string.warning), "Failed to retrieve offer participants.");
            return;
        }

        if (isBidType() && isSellerLoaded() && findParticipantById(userId).getBidAccepted() && !hasMultipleRatings()) {
            showAlert(getString(cyralix.ridesofferia.R.string.warning), "You cannot change your bid once it is accepted.");
            return;
        }

        if (currentOffer.getCategory() == 600 && participants.size() >= 20) {
            showAlert("Sorry!", "You cannot join this group or event anymore because it has reached its maximum capaciity of 20 participants.");
            return;
        }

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
            if (!isSellerLoaded()) {
                if (!ServoUtils.isNullOrEmpty(currentOffer.getPassword())) {
                    final Dialog dialog2 = new AppCompatDialog(activity);
                    dialog2.setContentView(cyralix.ridesofferia.R.layout.custom_dialog);
                    dialog2.setTitle("Private Group or Event");
                    TextView title = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.title);
                    MainActivity.centerTitle(title);

                    TextView titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textView1);
                    titleTextView.setText("This group or event is password protected.  Please ask its password from its creator and enter below.");
                    titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textView2);
                    titleTextView.setVisibility(View.GONE);
                    titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textView3);
                    titleTextView.setVisibility(View.GONE);

                    final EditText editText = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.description);
                    editText.setVisibility(View.VISIBLE);
                    editText.setText("");
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

                    EditText editText2 = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.totalAmount);
                    editText2.setVisibility(View.GONE);
                    editText2 = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.paidAmount);
                    editText2.setVisibility(View.GONE);

                    Button updateButton = (Button) dialog2.findViewById(cyralix.ridesofferia.R.id.update);
                    updateButton.setText("Join");
                    Button cancelButton = (Button) dialog2.findViewById(cyralix.ridesofferia.R.id.cancel);

                    dialog2.show();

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
                            dialog2.dismiss();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            clearInput(editText);
                            dialog2.dismiss();
                        }
                    });
                }
                else
                    joinGroup();
            }
            else {
                ServoUtils.removeParticipation(findParticipantById(userId).getParticipationId());
                refreshParticipants();
                Toast.makeText(activity, "You've left this group or event.", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (currentOffer.getCategory() == 209) {
            showRideRequestDialog();
            return;
        }

        final Dialog dialog2 = new AppCompatDialog(view.getContext());
        dialog2.setContentView(cyralix.ridesofferia.R.layout.bid_dialog);
        dialog2.setTitle("Place a Bid");
        dialog2.setCancelable(false);

        TextView title = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.title);
        MainActivity.centerTitle(title);

        TextView titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textViewWarning);
        titleTextView.setText("");
        dialog2.findViewById(cyralix.ridesofferia.R.id.imageView1).setVisibility(View.GONE);
        titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textView1);
        titleTextView.setVisibility(View.GONE);

        final EditText bidDescription = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.description);
        bidDescription.setText(cityText);
        bidDescription.setVisibility(View.GONE);
        bidDescription.setEnabled(false);
        titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textViewName);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText("Bidding as:");

        final EditText notesEdit = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.notes);
        notesEdit.setText(userName);
        notesEdit.setVisibility(View.VISIBLE);
        notesEdit.setEnabled(false);

        titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textViewPhone);
        titleTextView.setVisibility(View.GONE);
        final EditText phoneEdit = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.phone);
        phoneEdit.setVisibility(View.GONE);

        final EditText totalEdit = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.totalAmount);

        titleTextView = (TextView) dialog2.findViewById(cyralix.ridesofferia.R.id.textView3);
        titleTextView.setVisibility(View.GONE);
        EditText editText = (EditText) dialog2.findViewById(cyralix.ridesofferia.R.id.paidAmount);
        editText.setVisibility(View.GONE);
        final EditText paidEdit = editText;

        Button updateButton = (Button) dialog2.findViewById(cyralix.ridesofferia.R.id.update);
        Button cancelButton = (Button) dialog2.findViewById(cyralix.ridesofferia.R.id.cancel);

        dialog2.show();

        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearInput(bidDescription);

                String email = bidDescription.getText().toString().trim().toLowerCase();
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

                if (totalAmount < 1 && !categoryNames.get(categoryCodes.indexOf(currentOffer.getCategory())).equals("Free Items")) {
                    Toast.makeText(OfferDetailsActivity.this, "Bid amount must be greater or equal to $1.00!", Toast.LENGTH_LONG).show();
                    return;
                }
                if (totalAmount >= 100000) {
                    Toast.makeText(OfferDetailsActivity.this, "Bid amount too large!", Toast.LENGTH_LONG).show();
                    return;
                }

                if (currentOffer.getFirmPrice() != null && currentOffer.getPrice() != null && currentOffer.getFirmPrice() && totalAmount < currentOffer.getPrice()) {
                    Toast.makeText(OfferDetailsActivity.this, "The price is firm!  Please raise your bid.", Toast.LENGTH_LONG).show();
                    return;
                }

                float paidAmount = 0;
                try {
                    String paidAmountText = paidEdit.getText().toString();
                    paidAmount = NumberParser.parse(paidAmountText);
                }
                catch (Exception e) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: " + e.toString());
                }
                if (categoryNames.get(categoryCodes.indexOf(currentOffer.getCategory())).equals("Free Items"))
                    paidAmount = 0f;

                if (participants == null || participants.size() == 0) {
                    Toast.makeText(activity, "The participants information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();
                    return;
                }

                cyralix.servo.participation.model.ParticipationMap p = new cyralix.servo.participation.model.ParticipationMap();
                p.setParticipantId(userId);
                p.setModifiedBy(userId);
                p.setAcceptedTime(0L);
                p.setOfferId(currentOffer.getKey().getId());
                p.setBidAmount(totalAmount);
                p.setPaidAmount(paidAmount);
                p.setActive(true);
                p.setAccepted(false);

                ServoUtils.addParticipation(p);
                refreshParticipants();
                Toast.makeText(OfferDetailsActivity.this, "Your bid has been placed!  You may need to refresh the participants' list.", Toast.LENGTH_LONG).show();
                String bidCommitMessage = "Hi " + participants.get(0).getName() + ", I placed a bid on the offer: " + currentOffer.getTitle() + " which you created with the bid amount: $" + String.format("%.2f", totalAmount);
                MessageSender.sendMessage(bidCommitMessage, "", currentUser, participants.get(0), currentOffer.getKey().getId());

                dialog2.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                clearInput(bidDescription);
                dialog2.dismiss();
            }
        });
    }

    boolean isStatus2xx() { return currentOffer.getCategory() >= 200 && currentOffer.getCategory() < 300; }
    boolean isStatus1xx() { return currentOffer.getCategory() >= 100 && currentOffer.getCategory() < 200; }

    void refreshParticipants() {
        if (currentOffer.getKey() == null)
            return;
        if (isAffiliateOffer())
            return;
        Button button = (Button) findViewById(cyralix.ridesofferia.R.id.button1);
        button.setEnabled(false);

        new LoadOffersTask().execute(currentOffer);
    }

}
