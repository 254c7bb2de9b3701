package cyralix.servo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import cyralix.ridesofferia.R;
import cyralix.servo.account.AccountApi;
import cyralix.servo.participant.ProfileList;
import cyralix.servo.participant.UserProfile;
import cyralix.servo.location.model.GeoLocation;
import cyralix.servo.offer2.Offer;
import cyralix.servo.deliverer.Key;
import cyralix.servo.deliverer.Ticket;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class OfferDetailsActivity extends AppCompatActivity {
    public static Offer currentOffer;

    TextView titleView;
    TextView titleView2;
    TextView subtitleView;
    SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    Button addBillButton;
    private com.google.android.gms.maps.g_2 googleMapFragment;

    Bitmap bitmapLeft;
    ListView leftList;
    ListView listView2;

    Dialog dialog=null;
    private boolean bidsVisible = false;

    List<UserProfile> participants = new ArrayList<UserProfile>();
    List<Ticket> photos = new ArrayList<Ticket>();
    private List<com.google.android.gms.maps.model.e_2> googleMapMarkers=null;
    private java.util.List<Marker> amazonMapMarkers=null;

    private LocationProvider locationProvider=LocationProvider.getInstance();

    String cityText="";
    String userName="";
    private String memberPhone ="";
    Long userId = 0L;
    private Long cachedUserId=0L;
    int sortOrder = 0, loadingCount=0;
    private List<String> conditionOptions = new LinkedList<String>(Arrays.asList(new String[] {"Not Specified", "New (Brand New)",
            "Refurbished", "Used - Excellent (Like New)", "Used - Good (Normal Wear)", "Used - Fair or Poor (As Is)",
            "Damaged or Not Working (For Parts)"}));

    private LatLng defaultLocation = new LatLng(39.233956,-77.484703);   // Default map center
    private com.google.android.gms.maps.model.LatLng defaultLocation2 = new com.google.android.gms.maps.model.LatLng(39.233956,-77.484703);

    private class LoadOffersTask extends AsyncTask<Offer, Void, ProfileList> {
        private LoadOffersTask() {
            Logger.getLogger(LoadOffersTask.class.getName());
        }

        private ListAdapter buildAdapter(List<UserProfile> locationResults) {
            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (UserProfile userProfile : locationResults) {
                Map<String, Object> map = new HashMap<String, Object>();
                // Get thumbnail, if present. Otherwise, use a default person icon.
                if (userProfile.getPictureId()!=null && userProfile.getPictureId()>0) {
                    // A stored picture id is put in negated so it can be told apart from a
                    // positive drawable resource id such as person_small. For example, id 42 is
                    // stored as -42, and the same negative value goes into pendingIds so it can be
                    // fetched.
                    map.put("offerIcon", userProfile.getPictureId()*(-1));
                } else if (userProfile.getPictureUrl() != null && !userProfile.getPictureUrl().isEmpty()) {
                    map.put("offerIcon", userProfile.getPictureUrl());
                } else {
                    map.put("offerIcon", R.drawable.person_small);
                }

                if (userProfile.getPictureId()!=null && userProfile.getPictureId()>0) {
                    MyApplication.pendingIds.add(userProfile.getPictureId()*(-1));
                }

                map.put("offerTitle", userProfile.getName()
                        + (currentOffer.getCreatorId().equals(userProfile.getUserKey().getId())?"<br><b><font color=\"#32CD32\">(CREATOR)</font></b>":"")
                        + (userProfile.getSelected()?"<br><b><font color=\"#FF00FF\">(SELECTED)</font></b>":""));

                // This is what will appear under the title.  Rating and bidding information, if applicable.
                String details = "Rating: "
                        + (userProfile.getRatingCount().intValue()>0?(String.format("%.1f", userProfile.getRatingTotal().floatValue()/userProfile.getRatingCount().intValue())+"/5.0 ("+userProfile.getRatingCount() +" ratings)"):"N/A")
                        + "<br>"
                        + (currentOffer.getCreatorId().equals(userProfile.getUserKey().getId())?"":"Bid amount: <b>$" + String.format("%.2f",userProfile.getBidAmount())+"</b> ("
                        + ServoUtils.formatTimestamp(userProfile.getBidTime()!=null?userProfile.getBidTime().longValue():ServoUtils.currentTimestamp(),true, false)+")<br>");
                GeoLocation location = new GeoLocation();
                location.setLatitude(userProfile.getLatitude());
                location.setLongitude(userProfile.getLongitude());
                // Distance is shown only when both the device location and the participant
                // latitude are known.
                String distance = locationProvider.getLastLocation()==null || userProfile.getLatitude()==null?"Distance information unavailable" : getDistanceText(location);
                String distanceText = "<font color=\"gray\">"+distance+"</font><br>";
                // Type 600 offers leave out the rating and bid block and show only distance and
                // phone.
                String offerDetails = (currentOffer.getType().intValue()==600?"":details) + distanceText;
                if (userProfile.getSharePhone()!=null && userProfile.getSharePhone() && userProfile.getPhone()!=null && !userProfile.getPhone().isEmpty()) {
                    offerDetails += "<font color=\"blue\">Phone number on file.</font>";
                }
                map.put("offerDetails", offerDetails);
                list.add(map);
            }

            SimpleAdapter sAdaper = new SimpleAdapter(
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
                        // row. A recycled row is never set back to VISIBLE, so a row that was
                        // hidden once stays hidden.
                        if ((currentOffer.getType().intValue() == 600 && (!userId.equals(currentOffer.getCreatorId()) || userId.equals(participants.get(position).getUserKey().getId()))) ||
                                (currentOffer.getType().intValue() != 600 && !userId.equals(participants.get(position).getUserKey().getId()))) {
                            delete_button.setVisibility(View.GONE);
                        }
                        delete_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                Log.i("Rou", "position=" + position);
                                // The checks run in order: a type 600 creator removes anyone;
                                // otherwise only your own row may be removed. The creator's own
                                // row on a non-600 offer asks to delete the whole offer, and a
                                // selected bid cannot be removed.
                                if (currentOffer.getType().intValue() == 600 && userId.equals(currentOffer.getCreatorId())) {
                                    new AlertDialog.Builder(view.getContext())
                                            .setTitle(R.string.warning)
                                            .setMessage("Are you sure you want to remove this participant from your group or event?")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The participant is read by position when the user
                                                    // confirms, not when the dialog opens. If the list
                                                    // is replaced in between, a different entry may be
                                                    // removed.
                                                    ServoUtils.removeParticipation(participants.get(position).getId());
                                                    refreshParticipants();
                                                    Toast.makeText(OfferDetailsActivity.this, "Participant has been removed.", Toast.LENGTH_LONG).show();
                                                }
                                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Do nothing.
                                                }
                                            }).show();
                                }else if (!userId.equals(participants.get(position).getUserKey().getId())) {
                                    showAlert(getString(R.string.warning), "Only the participant can remove herself or himself from the participants' list.");
                                } else if (userId.equals(currentOffer.getCreatorId())) {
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
                                                    ServoUtils.removeParticipation(participants.get(position).getId());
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
            sAdaper.setViewBinder(new TicketImageBinder(R.id.person_Image, R.id.offer_name, R.id.offer_description));
            return sAdaper;
        }


        @Override
        protected ProfileList doInBackground(Offer... params) {
            ProfileList searchResult = null;
            AccountApi.AccountRequestBuilder builder = new AccountApi.AccountRequestBuilder(e.c.c.a.a.a.b.a.a(), new e.c.c.a.c.j.a(), null);

            ApiInitializer.configure(builder);
            builder.setRootUrl(MyApplication.currentQuery);
            AccountApi api = builder.build();
            try {
                searchResult = api.listParticipations().set("offerId",1*currentOffer.getKey().getId()).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return searchResult;
        }

        @Override
        protected void onPostExecute(ProfileList locationResults) {
            findViewById(R.id.button1).setEnabled(true);
            // loadingCount is shared by the overlapping loads, and the progress indicator is
            // cleared only when the last one finishes. It must pair with the increment in
            // onPreExecute.
            loadingCount--;
            if (loadingCount==0) {
                setProgressBarIndeterminateVisibility(false);
                setLoading(false);
            }

            ListAdapter adapter = null;
            View listItem = null;
            // A null result means the request failed, while an empty result means there are no
            // participants. Either way the list is cleared and the method returns before the
            // height calculation.
            if (locationResults == null || locationResults.getItems() == null || locationResults.getItems().size() < 1) {
                Log.e("Rou", getString(R.string.noOffers));
                if (locationResults == null) {
                    subtitleView.setText(R.string.failedToRetrieveOffers);
                } else {
                    subtitleView.setText(R.string.noOffers);
                }
                leftList.setAdapter(adapter);
                addBillButton.setVisibility(View.GONE);
                return;
            } else {
                subtitleView.setText(R.string.offers);

                findViewById(R.id.showHideBidsButton).setEnabled(true);
            }

            // From here on participants must be the same list that the adapter is built from,
            // because getView and the delete handlers index into it by row position.
            participants = locationResults.getItems();
            Log.i("Rou", "Num received participants "+participants.size());

            // Orders participants by bid amount.
            class ParticipantComparator implements Comparator<UserProfile> {
                @Override
                public int compare(UserProfile o1, UserProfile o2) {
                    return o1.getBidAmount().compareTo(o2.getBidAmount());
                }
            }

            // Bid offers list the highest bid first and status 1xx offers the lowest first; other
            // types keep server order. The comparator throws if any participant has a null bid
            // amount.
            if (isBidType()) {
                 Collections.sort(participants, Collections.reverseOrder(new ParticipantComparator()));
            } else if (isStatus1xx()) {
                 Collections.sort(participants, new ParticipantComparator());
            }
            if ((isSaleType() || hasMultipleRatings()) && !userId.equals(currentOffer.getCreatorId())) {   // person is not the creator of the offer or service.
                // Walks backwards so that removing index i does not shift entries that have not
                // been checked yet. Afterwards a non-creator viewer sees only the creator and
                // their own entry.
                for (int i=participants.size()-1; i>=0; i--) {
                    if (!participants.get(i).getUserKey().getId().equals(currentOffer.getCreatorId()) && !participants.get(i).getUserKey().getId().equals(userId)) {
                        participants.remove(i);
                    }
                }
            }
            Log.i("Rou", "Num A received participants "+participants.size());

            // Each selected participant is moved to the front as it is found, so selected entries
            // end up at the top. Because removal and insertion happen at lower indexes, the entry
            // shifted into slot i is already checked, so no entry is skipped and none is visited
            // twice.
            for (int i=0; i<participants.size(); i++) {
                if (participants.get(i).getSelected()) {
                    UserProfile selectedParticipant = participants.get(i);
                    participants.remove(i);
                    participants.add(0, selectedParticipant);
                }
            }
            Log.i("Rou", "Num B received participants "+participants.size());
            // Runs after the selected-first pass, so the creator always ends at index 0 and the
            // selected participants sit right after. The break stops at the first match, so only
            // one creator entry is moved.
            for (int i=0; i<participants.size(); i++) {
                if (participants.get(i).getUserKey().getId().equals(currentOffer.getCreatorId())) {
                    UserProfile creator = participants.get(i);
                    participants.remove(i);
                    participants.add(0, creator);
                    break;
                }
            }
            Log.i("Rou", "Num C received participants "+participants.size());

            for (int i=0; i<participants.size(); i++) {
                MyApplication.remoteConfigs.put(participants.get(i).getProfileId(), participants.get(i));
            }

            adapter = buildAdapter(participants);

            leftList.setAdapter(adapter);

            refreshDetails();

            // refreshDetails runs again after initMap for type 600 offers. The contact area starts
            // hidden and is shown only when there is a real creator (not -1) and the viewer is
            // someone else.
            if (currentOffer.getType().intValue() == 600) {
                if (isSellerLoaded()) {
                    ((Button) findViewById(R.id.bidButton)).setText("Unjoin");
                } else {
                    ((Button) findViewById(R.id.bidButton)).setText("  Join  ");
                }

                findViewById(R.id.contactLinearLayout).setVisibility(View.GONE);
                initMap();
                refreshDetails();
                if (!currentOffer.getCreatorId().equals(-1L) && !userId.equals(currentOffer.getCreatorId())) {
                    // Show the contact options to everyone but the creator.
                    findViewById(R.id.contactLinearLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.contactLinearLayout).invalidate();
                }
            }

            // Calculate the total height of all items in the ListView
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(leftList.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;

            for (int i = 0; i < adapter.getCount(); i++) {
                // The same view is passed back as convertView so only one row view is inflated for
                // the whole measurement.
                listItem = adapter.getView(i, listItem, leftList);

                if (i == 0) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            //Change the height of the ListView
            ViewGroup.LayoutParams params = leftList.getLayoutParams();

            // There are count - 1 dividers between rows; the list is never empty here, so this is
            // never negative.
            totalHeight += (leftList.getDividerHeight() * (adapter.getCount() - 1));
            params.height = totalHeight;
            leftList.setLayoutParams(params);
        }

        @Override
        protected void onPreExecute() {
            subtitleView.setText(R.string.retrievingOffers);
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
            // A read timeout of 0 waits with no limit, so a stalled download blocks this task's
            // background thread. Only the connect step is limited to 5 seconds.
            conn.setReadTimeout(0);
            InputStream inputStream = null;
            try {
                // Only HTTPS URLs work, since a plain HTTP connection fails the cast. Any failure
                // or a status other than 200 returns null, which then makes the Scanner in
                // loadPictures throw and skips parsing.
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
                // The \A delimiter matches only at the start of input, so one next() call reads
                // the whole stream. An empty body gives "".
                Scanner s = new Scanner(is).useDelimiter("\\A");
                String getPicturesResp = s.hasNext() ? s.next() : "";
                Log.i("Rou", "GetPicturesResp: " + getPicturesResp);
                is.close();
                if (photos==null) {
                    photos = new ArrayList<Ticket>();
                }
                // The response format is chosen from the URL: eBay item JSON versus an event
                // listing whose images sit under _embedded.events[0].
                if (urlString.contains("ebay.com")) {
                    parseEbayPictures(getPicturesResp);
                } else {
                    parseEventPictures(getPicturesResp);
                }

            } catch (Throwable tr) {
                tr.printStackTrace();

            }

            // This always returns null; results are delivered through photos and currentOffer, and
            // onPostExecute ignores the bitmap.
            return null;
        }

        private void parseEbayPictures(String getPicturesResp) {
            boolean offerChanged = false;
            try {
                k.b.c_2 jsonResp = new k.b.c_2(getPicturesResp);
                k.b.a pictureUrls = jsonResp.g("Item").f("PictureURL");

                for (int i = 0; i < pictureUrls.j(); i++) {
                    try {
                    
                    // Only the first picture can replace the default placeholder image. Changing
                    // $_57. to $_55. in the URL switches to a different image variant of the same
                    // picture.
                    if (i==0 && currentOffer.getPictureUrl().contains("ebaystatic.com/pict/04040_0.jpg")) {
                        currentOffer.setPictureUrl(pictureUrls.g(0).replace("$_57.", "$_55."));
                        offerChanged = true;
                    }
                        Ticket picture = new Ticket();
                        Key p = new Key();
                        // Picture keys start at 1001 plus the index, for example the third picture
                        // gets 1003. This is the same scheme as event pictures, so ids from the
                        // two sources can collide if both are loaded.
                        p.setId(1001L + i);
                        picture.setKey(p);
                        String newEbayPictureId = "EBAYPICTURE" + pictureUrls.g(i);
                        picture.setName(newEbayPictureId);
                        Log.i("Rou", picture.getName());

                        photos.add(picture);

                    } catch (Exception e) {
                        Log.e("Rou", e.toString());
                        e.printStackTrace();
                    }
                }
                try {
                    currentOffer.setConditionDescription(jsonResp.g("Item").i("ConditionDescription"));
                } catch (k.b.b e) {
                    ;
                }
                try {
                    // Each successful parse puts another display name at the front of the options,
                    // so loading twice adds duplicates.
                    conditionOptions.add(0, jsonResp.g("Item").i("ConditionDisplayName"));
                } catch (k.b.b e) {
                    ;
                }
                try {
                    // Only the top-level category is kept, for example "Electronics:Phones"
                    // becomes "Electronics".
                    currentOffer.setCategory(jsonResp.g("Item").i("PrimaryCategoryName").split(":")[0]);
                } catch (k.b.b e) {
                    ;
                }
                // The offer is saved only when it passes the count, title and content checks. A
                // new offer with no key is created, and an existing one is updated only if its
                // picture changed.
                if (hasPositiveCount() && !ServoUtils.isNullOrEmpty(currentOffer.getTitle()) && !ServoUtils.isInappropriate(currentOffer.getDescription()) && !ServoUtils.isInappropriate(currentOffer.getDetails())) {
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
                k.b.c_2 jsonResp = new k.b.c_2(getPicturesResp);
                k.b.a pictureUrls = jsonResp.g("_embedded").f("events").e(0).f("images");

                for (int i = 0; i < pictureUrls.j(); i++) {
                    try {
                        int width = 0;
                        try {
                        width = Integer.parseInt(pictureUrls.e(i).i("width"));
                        } catch(Exception e1) {
                            e1.printStackTrace();
                            width = pictureUrls.e(i).e("width");
                        }
                        // Only images wider than 1000px are kept. The width may come as a string
                        // or as a number, so the numeric read is tried when string parsing fails.
                        if (width > 1000) {
                            Ticket picture = new Ticket();
                            Key p = new Key();
                            p.setId(1001L + i);
                            picture.setKey(p);
                            // Event pictures use the same EBAYPICTURE prefix, so they are shown
                            // the same way as eBay pictures.
                            String newEventPictureId = "EBAYPICTURE" + pictureUrls.e(i).i("url") + " ";
                            picture.setName(newEventPictureId);
                            Log.i("Rou", picture.getName());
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
            showParticipants();
            refreshDetails();
        }

    }

}
