package cyralix.servo;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.geo.mapsv2.AmazonMap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stripe.android.view.CardInputWidget;

import cyralix.ridesofferia.R;
import cyralix.servo.deliverer.Key;
import cyralix.servo.deliverer.Ticket;
import cyralix.servo.emailendpoint.model.EmailMessage;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.servo.participation.model.ParticipationMap;
import cyralix.sliding_drawer.MainActivity;
import java.util.ArrayList;
import java.util.List;

public class OfferDetailsActivity extends androidx.appcompat.app.AppCompatActivity {

    SharedPreferences prefs;
    private boolean pendingOffer = false;
    Dialog dialog = null;
    Button buyButton, renewButton;
    ListView leftList, listView2;
    TextView priceView, titleView2, subtitleView;
    Bitmap[] animationFrames;
    public static Offer currentOffer = null;
    Activity activity;
    List<UserProfile> participants = new ArrayList<>();
    List<Ticket> photos = new ArrayList<>();
    float displayScale;

    String cityText = "", userName = "";
    Long userId;
    private SharedPreferences.Editor prefsEditor;
    UserProfile currentUser = null;
    private AmazonMap amazonMap;
    private AdLayout adLayout;

    int selectedIndex=0;
    private AdapterView.OnItemClickListener bottomItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
            Log.i("Rou", "clicked on p2 index "+position+ " "+selectedIndex);
            selectedIndex = position;

            if (!needsReviewPrompt()) refreshParticipants();

        }
    };



    /**
     * Lets the user place an order when the seller has no linked bank account;
     * otherwise opens the credit card payment dialog
     */

    public void buyingAgreement (View v) {
        if (isTooFarAway(null)) return;


        // A seller with a linked bank token takes card payment through showPayDialog. Only sellers
        // without one reach the direct-order dialog below. This throws if the creator is not among
        // the loaded participants, since findParticipantById's result is used without a null
        // check.
        if (!ServoUtils.isNullOrEmpty(findParticipantById(currentOffer.getCreator()).getPlaidBankAccountToken())) {
            showPayDialog(currentOffer.getAmount(), findParticipantById(currentOffer.getCreator()));
            return;
        }

        // A null offer amount becomes 0, so the check below refuses it with the under-$1.00 toast
        // instead of failing.
        float totalAmount = currentOffer.getAmount() == null ? 0 : currentOffer.getAmount();

        Dialog dialog = new androidx.appcompat.app.AppCompatDialog(activity);
        dialog.setContentView(R.layout.credit_card_dialog);
        dialog.setTitle("Place An Order");

        MainActivity.centerTitle((TextView) dialog.findViewById(R.id.title));

        CardInputWidget card = (CardInputWidget) dialog.findViewById(R.id.card_input_widget);
        card.setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.textViewWarning)).setText("");

        ((TextView)dialog.findViewById(R.id.textView1)).setVisibility(View.GONE);
        final EditText editTextDescription = (EditText) dialog.findViewById(R.id.description);
        editTextDescription.setText(cityText);
        editTextDescription.setEnabled(false);
        editTextDescription.setVisibility(View.GONE);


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

        // This check runs after the dialog is filled but before dialog.show(), so a price under
        // $1.00 shows only the toast and the dialog is never displayed.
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
                clearInput(editTextDescription);
                final String description = editTextDescription.getText().toString().trim().toLowerCase();
                String notes = editTextNotes.getText().toString().trim();

                float amount = 0;
                try {
                    amount = NumberParser.toFloat(textTotal.getText().toString());
                } catch (Exception e) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: "+e.toString());
                }

                if (amount <=0){
                    Toast.makeText(activity, "Amount must be greater than $0.00!", Toast.LENGTH_LONG).show();

                    return;
                }
                // The order is addressed to participants.get(0) in sendComment below, so an empty
                // list has to stop the submit before any email or record is created.
                if (participants == null || participants.size() == 0){
                    Toast.makeText(activity, "The seller information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();

                    return;
                }

                // The edited shipping address is stored on the account and saved before the
                // messages are built, because the emails read it back from currentUser.
                currentUser.setShippingAddress(editTextShippingAddress.getText().toString());



                    ServoUtils.saveAccount(prefs, currentUser);
                    ServoUtils.prepareAccount(currentUser, activity.getApplicationContext());

                    String messageToTheSeller = "Hi "+currentOffer.getCreatorName()+", \n\n"+userName+" placed an order on your offer: "+currentOffer.getName()+" (OfferiaID:"+currentOffer.getKey().getId()+") with the amount: $"+String.format("%.2f", amount)+
                            " If you have set up your bank account information, they can directly pay you via credit card.";
                    messageToTheSeller = messageToTheSeller + (notes.isEmpty() ? "" : " \n\nSpecial notes: "+notes);
                    messageToTheSeller = messageToTheSeller + " \n\nShipping address: "+currentUser.getShippingAddress();


                    sendEmail(messageToTheSeller+" \n\n" +
                            "Please contact them directly as soon as possible with payment instructions.\n\n", currentOffer.getCreatorEmail());
                    // Passing cityText as the address sends the buyer's copy to that address. It
                    // is also used as the reply-to in sendEmail, so cityText is expected to hold
                    // the user's email.
                    sendEmail("Hi "+userName+", \n\nYou placed an order on the offer: "
                            +currentOffer.getName()+" (OfferiaID:"+currentOffer.getKey().getId()+
                            ") for $"+String.format("%.2f", amount)+".  The seller will be in contact with you soon with payment instructions."+(notes.isEmpty() ? "" : "\n\nSpecial notes: "+notes)+"\n\nShipping address: "+currentUser.getShippingAddress(), cityText);

                    MessageSender.sendComment(
                            messageToTheSeller
                            ,"",currentUser, participants.get(0), currentOffer.getKey().getId());


                    Toast.makeText(activity, "Your order has been forwarded to the seller.", Toast.LENGTH_LONG).show();

                    // The order is recorded as already paid in full, with no ticket. A review date
                    // of -1 marks it as not yet reviewed.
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

                    // The participant list is refreshed before the dialog is dismissed, so the new
                    // participation appears.
                    refreshParticipants();

                    dialog.dismiss();

            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearInput(editTextDescription);
                dialog.dismiss();
            }
        });

    }



    void loadImages() {
        // Both buttons stay disabled here. None of the branches below re-enable them, so that is
        // left to the called refresh steps or the tasks.
        buyButton.setEnabled(false);
        renewButton.setEnabled(false);

        if (isWalmartOffer() || isAmazonOffer() || isJcPenneyOffer()) {
            // The image URLs are stored space-separated in the password field
            String[] imgArray = currentOffer.getPassword().split(" ");

            // Each space-separated URL becomes one photo ticket. Every ticket shares key id 1001,
            // so clearCachedImages removes the same id-keyed cache entry for each of them. The
            // "EBAYPICTURE" prefix and the trailing space wrap the URL as the image loader
            // expects.
            for (int i=0; i<imgArray.length; i++) {
                Ticket ticket = new Ticket();
                Key key = new Key();
                key.setId(1001L);
                ticket.setKey(key);
                ticket.setImageUrl("EBAYPICTURE"+imgArray[i]+" ");
                Log.i("Rou", "ticket image url: "+ticket.getImageUrl());
                photos.add(ticket);
            }

            showParticipants();

            refreshDetails();

        } else{
            if (isLinkSynergyOffer()){
                Ticket ticket = new Ticket();
                Key key = new Key();
                key.setId(1001L);
                ticket.setKey(key);
                // The width parameter in the image URL is raised from 300 to 700 to fetch a larger
                // picture.
                ticket.setImageUrl("EBAYPICTURE"+currentOffer.getEbaySmallImage().replace("wid=300", "wid=700")+" ");
                Log.i("Rou", ticket.getImageUrl());
                photos.add(ticket);

                showParticipants();
                refreshDetails();


            }
            else if (isEbayOffer()) {
                String ebayUrl = "https://open.api.ebay.com/shopping?callname=GetSingleItem&responseencoding=JSON&appid=YOUR_EBAY_APP_ID&affiliate.trackingId=YOUR_AFFILIATE_TRACKING_ID&affiliate.networkId=9&siteid=0&version=967&ItemID="+currentOffer.getEbayItemId();
                new LoadPicturesTask().execute(ebayUrl);

            } else if (isTicketmasterOffer()){
                String tmUrl = "https://app.ticketmaster.com/discovery/v2/events.json?apikey=YOUR_TICKETMASTER_API_KEY&id="+currentOffer.getTicketMasterId();
                new LoadPicturesTask().execute(tmUrl);
            }
        }


        // Recommendations are requested only for an offer that has a stored key with a positive
        // id.
        if (currentOffer.getKey() != null && currentOffer.getKey().getId() > 0L) {
            new RecommendationsTask().execute(currentOffer);
        }
    }

    public boolean isSellerLoaded() {
        // The check uses userId, so it reports whether the current user is among the loaded
        // participants.
        return findParticipantById(userId)!=null;
    }

    public void deleteOfferClicked(View view) {

        // Category 600 is worded as a group or event. For other offers, the prompt depends on the
        // status range.
        if (currentOffer.getCategory() == 600)
            confirmDelete("Are you sure you'd like to delete this group or event?");
        else if (isStatus2xx()) confirmDelete("Are you sure you'd like to delete this offer?  You can mark it as UNAVAILABLE instead.  If you do so, no one would be able to bid on it.");
        else if (isStatus1xx()) confirmDelete("Are you sure you'd like to delete this offer?");
        else confirmDelete("Are you sure you'd like to delete this offer?  If this item was sold, please consider marking it as SOLD instead.  No one can bid on a sold item.");
    }






    /**
     * Sends a notification email to the given address, or to every participant if none is given
     */
    public void sendEmail(String message, String email) {
        // A non-empty email sends a single message. Otherwise every participant receives one, and
        // their getName() value is used as the address.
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


        // One try covers the whole loop, so a failure for one recipient skips all the recipients
        // after it.
        try {
            for (int i =0; i<subscribers.length; i++) {
                EmailSender emailSender = new EmailSender("mailer.account", MyApplication.currentQuery, "YOUR_EMAIL_PASSWORD");
                EmailMessage emailMsg = new EmailMessage();
                emailMsg.setSubject("Offeria Notification");
                emailMsg.setBody(message);
                emailMsg.setSender(MyApplication.currentQuery);
                emailMsg.setRecipients(subscribers[i].toLowerCase());
                emailMsg.setCreator(userId);
                // Replies go to cityText, the same value the buyer's copy in buyingAgreement is
                // sent to.
                emailMsg.setReplyToEmail(cityText);

                emailSender.sendEmail(emailMsg);
            }
        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
        }
    }


    public void followUnfollowClicked(View view) {
        if (hasNoAccount()) {
            showMessage("Please sign in to follow this person.  Would you like to sign in now?");
            refreshFollowButton();

            return;
        }
        currentUser = ServoUtils.loadAccount(prefs);

        // Followed creators are stored as ",id", unfollowed ones as ",-id"
        if (currentUser.getSubscribedPeople() != null && currentUser.getSubscribedPeople().contains(","+""+currentOffer.getCreator())){
            // Both forms are removed before one is appended, so each creator keeps at most one
            // entry. Unfollowing leaves a ",-id" marker and following leaves ",id".
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace(","+""+currentOffer.getCreator(),""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace(",-"+""+currentOffer.getCreator(),""));

            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople()+",-"+""+currentOffer.getCreator());

            Toast.makeText(activity, "You've unfollowed this person.", Toast.LENGTH_SHORT).show();
        } else{
            // If getSubscribedPeople() is null, this branch throws, because only the if-branch
            // checks for null.
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace(","+""+currentOffer.getCreator(),""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace(",-"+""+currentOffer.getCreator(),""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople()+","+""+currentOffer.getCreator());

            Toast.makeText(activity, "You're following this person now.", Toast.LENGTH_SHORT).show();
        }

        String[] subscribedIds = currentUser.getSubscribedPeople().split(",");

        int c = 0;
        for (String subscribedPerson : subscribedIds) {
            // Entries holding "-" are unfollow markers, and empty pieces come from the leading
            // comma. Neither is counted as a followed person.
            if (!ServoUtils.isNullOrEmpty(subscribedPerson) && !subscribedPerson.contains("-")) c++;
        }

        Toast.makeText(activity, "You're following "+c+" people.", Toast.LENGTH_SHORT).show();

        // The list is saved and prepareAccount is called while the ",-id" markers are still
        // present. After that, the markers are stripped and the list is saved again locally only.
        ServoUtils.saveAccount(prefs, currentUser);

        refreshFollowButton();

        ServoUtils.prepareAccount(currentUser, activity.getApplicationContext());


        subscribedIds = currentUser.getSubscribedPeople().split(",");

        String favoriteOffersStr = "";

        // Keep only the positive ids; the unfollow markers are dropped
        for (int i=0; i<subscribedIds.length; i++) {
            if (subscribedIds[i].isEmpty()) continue;
            long offerId;
            try {
                offerId = Long.parseLong(subscribedIds[i]);
            } catch (Exception e) {
                e.printStackTrace();
                offerId = 0;
            }

            if (offerId > 0) {
                favoriteOffersStr = favoriteOffersStr+ ","+offerId;
            }
        }

        currentUser.setSubscribedPeople(favoriteOffersStr);

        ServoUtils.saveAccount(prefs, currentUser);

        Log.i("Rou", "SubscribedPeople: "+currentUser.getSubscribedPeople());
    }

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
        final EditText editTextDescription = (EditText) dialog.findViewById(R.id.description);
        editTextDescription.setText(cityText);
        editTextDescription.setEnabled(false);
        editTextDescription.setVisibility(View.GONE);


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
        buttonSubmit.setOnClickListener(new CardPaymentListener(this, editTextDescription, editTextName, card, textTotal, editTextShippingAddress, editTextBillingAddress, salePrice, seller, dialog));

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearInput(editTextDescription);
                dialog.dismiss();
            }
        });
    }


    public void updateFab() {
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // The button is hidden for categories 500 and up, when hasPositiveCount() is true, for the
        // offer's own creator, and when no participants are loaded. An empty list is hidden
        // because the label and purchase both need a seller.
        if (currentOffer.getCategory() >= 500 || hasPositiveCount() || userId.equals(currentOffer.getCreator()) || participants == null || participants.size() <= 0) {
            fab.setVisibility(View.GONE);
            return;
        }

        fab.setVisibility(View.VISIBLE);
        fab.setEnabled(true);
        fab.bringToFront();

        // The label bitmap needs the button's measured size, so drawing waits for layout. The
        // listener removes itself so it runs once. The older remove method is the fallback where
        // the newer one is missing.
        fab.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (NoSuchMethodError nme) {
                            fab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // A width of 0 means there is nothing to draw into, so the label is
                        // skipped.
                        if (fab.getWidth() > 0) {

                            Log.i("Rou", "fab 1 has dimensions: "+fab.getWidth()+", "+fab.getHeight());

                            fab.setImageBitmap(createLabelBitmap(needsReviewPrompt() ? "Buy" : "Bid", 120, fab.getWidth(), fab.getHeight(), -1, false));
                        }
                    }
                });
    }

    public void setLoading(boolean activated) {
        ProgressBar myProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        if (myProgressBar == null) return;
        myProgressBar.setVisibility(activated ? View.VISIBLE: View.GONE);
    }

    public void clearCachedImages(Long offerToClearId) {
        // Cached message ids are always cleared, whichever cache branch runs below.
        if (MyApplication.messageIds != null ) MyApplication.messageIds.clear();

        // Bitmaps loaded by id are cached under the negated id
        if (offerToClearId != null) {
            // Given an id, only that offer's id-keyed bitmap is dropped, and it is not recycled.
            // Without an id, every photo's id-keyed and URL-keyed bitmaps are removed and
            // recycled.
            MyApplication.bitmapCache.remove(-1L * offerToClearId);
        }
        else if (photos!=null) {
            // The frames are cleared before recycling, since they may reference the bitmaps
            // recycled below.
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
        System.gc();
    }

    protected void setupAds(View view) {
        // Nothing is set up or loaded while ads are disabled.
        if (!MyApplication.adsEnabled) return;

        AdRegistration.enableLogging(true);
        AdRegistration.enableTesting(false);
        adLayout = (AdLayout) findViewById(R.id.adview);
        try {
            AdRegistration.setAppKey(MyApplication.amazonAppKey);
        } catch (Exception e) {
            Log.e("Amazon", "Exception thrown: "+e.toString());
            // If the app key cannot be set, no ad is requested.
            return;
        }

        loadAd();
    }

}
