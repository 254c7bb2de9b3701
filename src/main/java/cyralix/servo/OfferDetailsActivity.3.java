package cyralix.servo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import cyralix.ridesofferia.R;
import cyralix.servo.location.model.GeoLocation;
import cyralix.servo.offer.OfferClient;
import cyralix.servo.offer2.Offer;
import cyralix.servo.deliverer.Ticket;
import cyralix.servo.participant.UserProfile;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class OfferDetailsActivity extends AppCompatActivity
    {
    public static String highlightColor = "#177171";
    public static String highlightColor2 = "#002244";

    public static Offer currentOffer;

    TextView titleView;
    TextView titleView2;
    TextView priceView;
    SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    int imageIndex;
    int paddingPx;
    int maxRetries;
    Dialog dialog = null;
    public static MainActivity2 mainActivity;
    Activity activity;
    List<UserProfile> participants = new ArrayList<>();

    List<Ticket> photos = new ArrayList<>();
    private LocationProvider locationProvider = LocationProvider.getInstance();
    private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryCodes;
    Long userId;
    int selectedPosition = 0;
    private List<String> conditionOptions = new LinkedList<>(Arrays.asList("Not Specified", "New (Brand New)", "Refurbished", "Used - Excellent (Like New)", "Used - Good (Normal Wear)", "Used - Fair or Poor (As Is)", "Damaged or Not Working (For Parts)"));

    float distanceValue = 0.0f;

    private void confirmDelete(final String message)
    {
        if (!this.userId.equals(OfferDetailsActivity.currentOffer.getCreatorId()))
        {
            Log.i("Rou", "Only the offer creator can delete the offer!");
            return;
        }

        if (OfferDetailsActivity.currentOffer.getType() == 500)

        {
            this.showAlert("Sorry!", "Stores cannot be deleted.  Please contact our customer service.");
            return;
        }

        if (this.participants == null)
        {
            Toast.makeText(this, "Failed to fetch participants.  Please try again later.", Toast.LENGTH_LONG).show();
            return;
        }

        if (OfferDetailsActivity.currentOffer.getType() == 600 || this.participants.size() <= 1)
        {
            final AlertDialog.Builder alertBuild = new AlertDialog.Builder(this.activity).setTitle(R.string.warning).setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if ((OfferDetailsActivity.currentOffer.getHasPhotos() != null && OfferDetailsActivity.currentOffer.getHasPhotos()) || (OfferDetailsActivity.this.photos != null && OfferDetailsActivity.this.photos.size() > 0)) {
                            OfferDetailsActivity.this.showAlert("Error!", "Please remove the photo(s) first.");
                            OfferDetailsActivity.currentOffer.setDeleteRequested(Boolean.TRUE);
                            OfferDetailsActivity.currentOffer.setPublished(Boolean.FALSE);
                            ServoUtils.updateOffer(OfferDetailsActivity.currentOffer);
                            return;
                        }
                        OfferDetailsActivity.this.disableActionButtons();
                        OfferDetailsActivity.this.setProgressBarIndeterminateVisibility(true);
                        OfferDetailsActivity.this.setLoading(true);
                        new AsyncTask<Long, Void, Void>() {
                            @Override
                            protected Void doInBackground(final Long... params) {
                                final Long offerId = params[0];
                                final OfferClient.Builder offerBuilder = new OfferClient.Builder(e.c.c.a.a.a.b.a.a(), new e.c.c.a.c.j.a(), ApiTransport.getInitializer());
                                ApiInitializer.configure(offerBuilder);
                                offerBuilder.setRootUrl(MyApplication.currentQuery);
                                final OfferClient apiService = offerBuilder.build();
                                Log.i("Rou", "Removing offer Async: " + offerId);
                                try {
                                    apiService.delete(offerId).execute();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(final Void p1) {
                                if (OfferDetailsActivity.currentOffer.getType() == 600) {
                                    Toast.makeText(OfferDetailsActivity.this, "Group / event deleted!", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(OfferDetailsActivity.this, "Offer deleted!", Toast.LENGTH_LONG).show();
                                }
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
            if (this.isBidType() || this.isStatus2xx() || this.isStatus1xx()) {
                alertBuild.setNeutralButton((this.isBidType() ? "Mark SOLD" : "Mark UNAVAILABLE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (OfferDetailsActivity.this.isBidType()) {
                            OfferDetailsActivity.currentOffer.setSold(Boolean.TRUE);
                        } else {
                            OfferDetailsActivity.currentOffer.setUnavailable(Boolean.TRUE);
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
            if (OfferDetailsActivity.currentOffer.getType() == 600) {
                this.showAlert("Sorry!", "Events cannot be deleted if there are any participants.");
                return;
            }
            final AlertDialog.Builder alertBuild = new AlertDialog.Builder(this.activity).setTitle(R.string.warning).setMessage("Offers cannot be deleted once there are any bids on them.  You can only mark them as SOLD or CLOSED.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                }).setNeutralButton((!this.isBidType()) ? "Mark UNAVAILABLE" : "Mark SOLD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (OfferDetailsActivity.this.isBidType()) {
                            OfferDetailsActivity.currentOffer.setSold(Boolean.TRUE);
                        } else {
                            OfferDetailsActivity.currentOffer.setUnavailable(Boolean.TRUE);
                        }
                        ServoUtils.updateOffer(OfferDetailsActivity.currentOffer);
                        OfferDetailsActivity.this.refreshDetails();
                        Toast.makeText(OfferDetailsActivity.this.activity, (OfferDetailsActivity.this.isBidType() ? "Offer marked as SOLD!" : "Offer marked as currently UNAVAILABLE!"), Toast.LENGTH_LONG).show();
                    }
                });
            alertBuild.show();
        }
    }

    private void refreshBidLayout()
    {
        final Button btn = (Button) this.findViewById(R.id.showHideBidsButton);
        final boolean b3 = this.findViewById(R.id.elel1).getVisibility() == View.VISIBLE;
        if (OfferDetailsActivity.currentOffer.getType() == 500 || this.isAffiliateOffer())
        {
            btn.setVisibility(View.GONE);
            return;
        }

        if (OfferDetailsActivity.currentOffer.getType() == 600)
        {
            btn.setText((b3 ? "Hide" : "Show") + " Participants' List");
            return;
        }

        if (OfferDetailsActivity.currentOffer.getType() < 500 && this.isSellerLoaded())
        {
            btn.setVisibility(View.VISIBLE);
        }

        btn.setText((b3 ? "Hide" : "Show") + " Bids");
        if (this.isReviewNeeded())
        {
            if (b3)
            {
                btn.setVisibility(View.GONE);
            }
            else
            {
                btn.setTextSize(2, 20.0f);
                if (Build.VERSION.SDK_INT >= 23)
                {
                    btn.setTextAppearance(android.R.style.TextAppearance_Large);
                }
                else
                {
                    btn.setTextAppearance(btn.getContext(), android.R.style.TextAppearance_Large);
                }

                btn.setText((!this.hasMultipleRatings()) ? "See Bids & Leave Review" : "See Orders & Leave Review");
            }

            return;
        }

        if (this.hasMultipleRatings())
        {
            if (!this.userId.equals(OfferDetailsActivity.currentOffer.getCreatorId()))
            {
                if (!this.isSellerLoaded())
                {
                    btn.setVisibility(View.GONE);
                    return;
                }

                btn.setVisibility(View.VISIBLE);
                if (this.isReviewNeeded())
                {
                    if (b3)
                    {
                        btn.setVisibility(View.GONE);
                        return;
                    }

                    btn.setText("Leave Review");
                    return;
                }
                else
                {
                    if (b3)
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
                btn.setText((b3 ? "Hide" : "Show") + " Buyers");
            }
        }
    }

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

    final void refreshDetails()
    {
        String statusStr = "Offer";
        String header5str = "";
        if (OfferDetailsActivity.currentOffer.getType() == 600)
        {
            statusStr = (!ServoUtils.isNullOrEmpty(OfferDetailsActivity.currentOffer.getAccessCode()) ? "Private " : "") + "Group or Event";
            if (this.hasLocation())
            {
                this.findViewById(R.id.showHideBidsButton).setVisibility(View.GONE);
            }
            else
            {
                this.findViewById(R.id.showHideBidsButton).setVisibility(View.VISIBLE);
            }
        }

        String availableStr = this.isStatus2xx() ? "CURRENTLY UNAVAILABLE" : "!!! SOLD !!!";
        if (this.isStatus1xx())
        {
            availableStr = "OFFER CLOSED";
        }

        if (OfferDetailsActivity.currentOffer.getType() == 209)
        {
            availableStr = "DRIVER IS UNAVAILABLE";
        }

        if ((this.isBidType() && OfferDetailsActivity.currentOffer.getSold() != null && OfferDetailsActivity.currentOffer.getSold()) || (this.isSaleType() && OfferDetailsActivity.currentOffer.getUnavailable() != null && OfferDetailsActivity.currentOffer.getUnavailable()))
        {
            header5str = "<b>" + availableStr + "</b>" + "<br>";
        }

        if (this.isReviewNeeded())
        {
            header5str = "<font color=\"#000000\"><b>* I need to leave a review</b></font><br>" + header5str;
        }
        else if (OfferDetailsActivity.currentOffer.getType() < 500 && this.isSellerLoaded() && !this.userId.equals(OfferDetailsActivity.currentOffer.getCreatorId()) && !this.findParticipantById(this.userId).getCancelled())
        {
            header5str = "<font color=\"#000000\"><b>* I am a bidder!</b></font><br>" + header5str;
        }

        if (this.isUserParticipating())
        {
            header5str = "<font color=\"#FFAEC9\"><b> \u2764 In My Wishlist \u2764 </b></font><br>" + header5str;
        }

        if (OfferDetailsActivity.currentOffer.getType() != 600 && this.priceView.getText().equals(this.getString(R.string.noRecommendations)) && this.userId.equals(OfferDetailsActivity.currentOffer.getCreatorId()))
        {
            header5str = ((OfferDetailsActivity.currentOffer.getType() == 209) ? "<font color=\"red\"><b>NOTE:</b> Please add a photo of your vehicle.</font><br>" : "<font color=\"red\"><b>NOTE:</b> Adding a photo can significantly increase the visibility of your offers.</font><br>") + header5str;
        }

        final GeoLocation listingLoc = new GeoLocation();
        listingLoc.setLatitude(OfferDetailsActivity.currentOffer.getLatitude());
        listingLoc.setLongitude(OfferDetailsActivity.currentOffer.getLongitude());
        int maxDistance = 2500;
        if (!this.userId.equals(OfferDetailsActivity.currentOffer.getCreatorId()) && this.participants != null && !this.participants.isEmpty() && this.participants.get(0).getMaxDistance() != null && this.participants.get(0).getMaxDistance() > 0)
        {
            maxDistance = this.participants.get(0).getMaxDistance();
        }

        if (this.locationProvider.getLocation() != null && OfferDetailsActivity.currentOffer.getLatitude() != null && ServoUtils.distanceMiles(listingLoc, this.locationProvider.getGeoLocation()) > maxDistance && OfferDetailsActivity.currentOffer.getType() != 600 && !this.isAffiliateOffer())
        {
            header5str = "<font color=\"red\"><b>NOTE:</b> This offer is too far from you!</font><br>" + header5str;
        }

        if (header5str.endsWith("<br>"))
        {
            header5str = header5str.substring(0, header5str.length() - 4);
        }

        String header6str = "<font color = " + OfferDetailsActivity.highlightColor + "><b>" + statusStr + ": <br></b></font>" + "<font color = " + OfferDetailsActivity.highlightColor2 + "><b>" + OfferDetailsActivity.currentOffer.getTitle() + "</b></font>";
        this.titleView2.setText(Html.fromHtml(header5str));
        final Spannable titleSpan = new SpannableString(this.titleView2.getText());
        final BackgroundColorSpan[] backgroundSpans = titleSpan.getSpans(0, titleSpan.length(), BackgroundColorSpan.class);
        for (final BackgroundColorSpan span : backgroundSpans)
        {
            titleSpan.removeSpan(span);
        }

        for (int indexOfSpan = TextUtils.indexOf(titleSpan, availableStr); indexOfSpan >= 0; indexOfSpan = TextUtils.indexOf(titleSpan, availableStr, indexOfSpan + availableStr.length()))
        {
            titleSpan.setSpan(new BackgroundColorSpan(-32985), indexOfSpan, indexOfSpan + availableStr.length(), 33);
        }

        for (int indexOfSpan = TextUtils.indexOf(titleSpan, " \u2764 In My Wishlist \u2764 "); indexOfSpan >= 0; indexOfSpan = TextUtils.indexOf(titleSpan, " \u2764 In My Wishlist \u2764 ", indexOfSpan + " \u2764 In My Wishlist \u2764 ".length()))
        {
            titleSpan.setSpan(new BackgroundColorSpan(-16270675), indexOfSpan, indexOfSpan + " \u2764 In My Wishlist \u2764 ".length(), 33);
        }

        if (!header5str.isEmpty())
        {
            this.titleView2.setVisibility(View.VISIBLE);
        }
        else
        {
            this.titleView2.setVisibility(View.GONE);
        }

        this.titleView2.setText(titleSpan);
        this.titleView.setText(Html.fromHtml(header6str));
        String descrStr = "<font color = " + OfferDetailsActivity.highlightColor + "><b>Description, Terms, Shipping:</b></font><br>";
        if (OfferDetailsActivity.currentOffer.getType() == 209)
        {
            descrStr = "<font color = " + OfferDetailsActivity.highlightColor + "><b>Description, Vehicle Make & Model:</b></font><br>";
        }
        else if (OfferDetailsActivity.currentOffer.getType() == 600)
        {
            descrStr = "<font color = " + OfferDetailsActivity.highlightColor + "><b>Description:</b></font><br>";
        }

        if (!ServoUtils.isNullOrEmpty(OfferDetailsActivity.currentOffer.getDescription()))
        {
            descrStr += OfferDetailsActivity.linkifyText(OfferDetailsActivity.currentOffer.getDescription().trim().replace("\n", " <br> ").replace("&lt;", "<").replace("&gt;", ">").replace("<ul>", "<br>").replace("</ul>", "").replace("<li>", "<br>").replace("</li>", ""));
        }
        else
        {
            descrStr += "N/A";
        }

        String priceStr = "";
        if (this.isBidType())
        {
            priceStr = priceStr + "<font color = " + OfferDetailsActivity.highlightColor + "><b>Condition: </b></font>" + this.conditionOptions.get((OfferDetailsActivity.currentOffer.getCondition() == null) ? 0 : OfferDetailsActivity.currentOffer.getCondition().intValue()) + "<br>";
        }

        if (OfferDetailsActivity.currentOffer.getType() < 500)
        {
            String priceLabel;
            if (OfferDetailsActivity.currentOffer.getFirmPrice() != null && OfferDetailsActivity.currentOffer.getFirmPrice())
            {
                priceLabel = "Firm Price: ";
            }
            else
            {
                priceLabel = "Price: ";
            }

            if (this.hasMultipleRatings())
            {
                priceLabel = "Price: ";
            }

            if (this.isStatus1xx())
            {
                priceLabel = "Budget: ";
            }

            if (OfferDetailsActivity.currentOffer.getType() == 421)
            {
                priceStr = priceStr + "<font color = " + OfferDetailsActivity.highlightColor + "><b>Price: </b></font>" + "Free!";
            }
            else if (OfferDetailsActivity.currentOffer.getPrice() != null && OfferDetailsActivity.currentOffer.getPrice() > 0.0f)
            {
                priceStr = priceStr + "<font color = " + OfferDetailsActivity.highlightColor + "><b>" + priceLabel + "</b></font>" + NumberFormat.getCurrencyInstance().format(OfferDetailsActivity.currentOffer.getPrice());
                if (this.isSaleType() || OfferDetailsActivity.currentOffer.getType() == 420)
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

        final String category = (this.categoryCodes.indexOf(OfferDetailsActivity.currentOffer.getType()) >= 0) ? this.categoryNames.get(this.categoryCodes.indexOf(OfferDetailsActivity.currentOffer.getType())) : ((OfferDetailsActivity.currentOffer.getType() == 100) ? "Seeking Services" : ((OfferDetailsActivity.currentOffer.getType() == 200) ? "Providing Services" : ((OfferDetailsActivity.currentOffer.getType() == 300) ? "Buying Goods" : ((OfferDetailsActivity.currentOffer.getType() == 400) ? "Selling Goods" : ((OfferDetailsActivity.currentOffer.getType() == 450 && !ServoUtils.isNullOrEmpty(OfferDetailsActivity.currentOffer.getCustomCategory())) ? OfferDetailsActivity.currentOffer.getCustomCategory() : "Unknown")))));
        priceStr = priceStr + "<font color = " + OfferDetailsActivity.highlightColor + "><b>Category: </b></font>" + category;
        OfferDetailsActivity.currentOffer.getAddress();
        final String address = ServoUtils.getAddressLine(this.getApplicationContext(), OfferDetailsActivity.currentOffer.getLatitude().floatValue(), OfferDetailsActivity.currentOffer.getLongitude().floatValue());
        priceStr = priceStr + "<br><font color = " + OfferDetailsActivity.highlightColor + "><b>Location: </b></font>" + address;
        priceStr = priceStr + "<br><font color = " + OfferDetailsActivity.highlightColor + "><b>Creation date: </b></font>" + ServoUtils.formatTimestamp(OfferDetailsActivity.currentOffer.getCreationDate(), true, false);
        priceStr = priceStr + "<br><a href=\"" + this.getOfferUrl() + "\">See it on the web.</a>";
        if (OfferDetailsActivity.currentOffer.getType() == 600)
        {
            priceStr = priceStr + "<br><font color = " + OfferDetailsActivity.highlightColor + "><b># participants: </b></font>" + ((this.participants == null) ? 0 : this.participants.size());
        }

        if (!this.isAffiliateOffer())
        {
            priceStr = priceStr + "<br><font color = " + OfferDetailsActivity.highlightColor + "><b># viewed: </b></font>" + ((OfferDetailsActivity.currentOffer.getViewCount() == null) ? 0 : OfferDetailsActivity.currentOffer.getViewCount());
        }

        String creatorStr = "";
        if (this.participants != null && this.participants.size() > 0)
        {
            for (int i = 0; i < this.participants.size(); ++i)
            {
                if (this.participants.get(i).getUserKey().getId().equals(OfferDetailsActivity.currentOffer.getCreatorId()))
                {
                    creatorStr = "<font color = " + OfferDetailsActivity.highlightColor + "><b>Creator: </b></font>";
                    this.findViewById(R.id.creatorLinearLayout).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.contactLinearLayout).setVisibility(View.VISIBLE);
                    ((TextView) this.findViewById(R.id.creatorName)).setText(this.participants.get(i).getName());
                    this.saveOtherPerson(this.participants.get(i));
                    final TextView ratingsText = (TextView) this.findViewById(R.id.numRatingsTextView);
                    ratingsText.setText(Html.fromHtml(((this.participants.get(i).getNumRatings() != null && !this.participants.get(i).getNumRatings().equals(0)) ? ("(" + this.participants.get(i).getNumRatings() + " ratings)") : "(No ratings)") + ("<br><font color = " + OfferDetailsActivity.highlightColor + ">" + "Click here to see her/his profile." + "" + "</font>")));
                    // A creator without ratings has no average to show
                    ServoUtils.showRating((RatingBar) this.findViewById(R.id.ratingBar1), (this.participants.get(i).getNumRatings() == null || this.participants.get(i).getNumRatings().intValue() == 0) ? 0 : this.participants.get(i).getRatingSum() / this.participants.get(i).getNumRatings().intValue());
                    final ImageView iv = (ImageView) this.findViewById(R.id.creatorImage);
                    ServoUtils.loadProfileImage(this.participants.get(i), iv);
                    if (OfferDetailsActivity.currentOffer.getCreatorId() == -1L || this.userId.equals(OfferDetailsActivity.currentOffer.getCreatorId()))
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
        if (this.needsReviewPrompt())
        {
            ((Button) this.findViewById(R.id.bidButton)).setText("Buy");
        }
    }

    }
