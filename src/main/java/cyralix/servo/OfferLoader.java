package cyralix.servo;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.jackson2.JacksonFactory;

import cyralix.servo.offer.OfferClient;
import cyralix.servo.offer2.Offer;
import cyralix.servo.offer2.OfferList;

/**
 * Loads the shown offer again from the backend when the offer screen opens, so the screen shows
 * the offer as it stands now (sold, price, description...) and not as it was when the list that
 * opened it was searched. An offer without a key (not saved yet, or from another site) is left
 * as it is.
 */
class OfferLoader extends AsyncTask<Long, Void, Offer> {
    private final OfferDetailsActivity offerDetails;
    private final long accountId;

    OfferLoader(OfferDetailsActivity offerDetails) {
        this.offerDetails = offerDetails;
        // This is 0 when no account number is saved, and it is passed to the search as it is.
        accountId = offerDetails.prefs.getLong("account_number", 0);
        // The loader starts itself on construction. An offer without a key is never loaded.
        if (OfferDetailsActivity.currentOffer.getKey() != null) {
            execute(OfferDetailsActivity.currentOffer.getKey().getId());
        }
    }

    @Override
    protected Offer doInBackground(Long... ids) {
        try {
            OfferClient.Builder builder = new OfferClient.Builder(AndroidHttp.newCompatibleTransport(),
                    new JacksonFactory(), ApiTransport.create());
            ApiInitializer.configure(builder);
            builder.setApplicationName(MyApplication.appName);
            // A search for a shared OfferiaID answers that one offer, wherever it is.
            OfferClient.SearchRequest search = builder.build().search(0, 0, 0.0, 0.0, accountId, "", 0);
            search.setSharedOfferId(ids[0]);
            OfferList found = search.execute();
            // A null or empty item list gives null, so the shown offer stays as it is.
            return found.getItems() != null && !found.getItems().isEmpty() ? found.getItems().get(0) : null;
        } catch (Exception e) {
            Log.e("Rou", "The offer could not be loaded: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Offer offer) {
        // The loaded offer replaces the shown one only while the screen still shows that offer.
        if (offer != null && !offerDetails.isFinishing() && OfferDetailsActivity.currentOffer.getKey() != null
                && OfferDetailsActivity.currentOffer.getKey().getId().equals(offer.getKey().getId())) {
            // currentOffer is static, so the loaded offer replaces it for every reader, not only
            // this screen.
            OfferDetailsActivity.currentOffer = offer;
            offerDetails.refreshDetails();
        }
    }
}
