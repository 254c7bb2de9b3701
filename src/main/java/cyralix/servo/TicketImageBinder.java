/*
 * Binds SimpleAdapter rows for the view ids it is given. Text gets HTML rendering and a highlight
 * between nbsp markers, rows get a background colour, and image views are handled by the type of
 * their data. Long ids go through loadTicketImage, which checks MyApplication.bitmapCache, shows a
 * placeholder and tags the view. A negative id starts TicketImageTask for ticket -id, and a
 * non-negative id starts OfferImageTask for that offer's first ticket. Results are cached under
 * the signed id, and the view tag stops a recycled row from taking a stale image. Item loads block
 * the caller on a static latch until the background fetch counts it down.
 */
package cyralix.servo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.api.client.extensions.android.http.AndroidHttp;

import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.ticket.TicketEndpoint;
import cyralix.servo.deliverer.Ticket;
import cyralix.servo.deliverer.TicketList;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

class TicketImageBinder implements SimpleAdapter.ViewBinder {

    /**
     * Shared by every item load and replaced on each one; tasks hold their own reference, so
     * replacing it does not affect a latch already handed out.
     */
    static CountDownLatch doneSignal;
    /**
     * Views whose id is not in this set make setViewValue return false, which leaves them to
     * SimpleAdapter's default binding.
     */
    Set<Integer> viewIds;

    /**
     * Duplicate ids collapse in the set, so passing the same id twice simply handles fewer views.
     */
    TicketImageBinder(int id1, int id2, int id3) {
        viewIds = new HashSet<>();
        viewIds.add(id1);
        viewIds.add(id2);
        viewIds.add(id3);
    }

    TicketImageBinder(Set<Integer> ids) {
        // The caller's set is stored as is, so later changes the caller makes to it change which
        // views this binder handles.
        viewIds = ids;
    }

    /**
     * Negative ids are ticket ids and non-negative ids are offer ids; profile ids get the person
     * placeholder before the sign is checked.
     */
    private static int pickPlaceholder(Long ticketId) {
        if (MyApplication.profileTicketIds.contains(ticketId)) {
            return R.drawable.person_small;
        }
        // Non-negative ids get the delivery icon whether or not they are in sentIds; only
        // negative, non-profile ids fall through to the camera.
        if (ticketId >= 0) {
            if (!MyApplication.sentIds.contains(ticketId))
                return R.drawable.ic_delivery_offeria;
            else
                return R.drawable.ic_delivery_offeria;
        }
        return R.drawable.camera;
    }

    /**
     * Used while a load is in flight: profile ids keep the person icon, and every other id gets
     * the faded camera whatever its sign.
     */
    private static int pickFadedPlaceholder(Long ticketId) {
        if (MyApplication.profileTicketIds.contains(ticketId)) {
            return R.drawable.person_small;
        }
        return R.drawable.camera_faded;
    }

    private static void showCachedOrPlaceholder(ImageView view, Long ticketId, boolean doubleCheck) {
        // With doubleCheck the view must already carry a tag, which loadTicketImage sets; if the
        // tag is now a different id, the row was rebound and is left alone.
        if (view == null || (doubleCheck && !view.getTag().equals(ticketId))) {
            return;
        }
        // The tasks store null for ids whose fetch found no image, so a present key with a null
        // value still falls to the placeholder.
        Bitmap cachedBitmap = MyApplication.bitmapCache.get(ticketId);
        if (cachedBitmap == null) {
            // Still not loaded. Show the right placeholder.
            view.setImageResource(pickPlaceholder(ticketId));
        } else {
            view.setImageBitmap(cachedBitmap);
        }
    }

    /**
     * A key that is present in bitmapCache, even with a null value, stops any refetch, so a fetch
     * that found no image is not retried. Example: id -42 fetches ticket 42, and id 7 lists offer
     * 7's first ticket.
     */
    public static void loadTicketImage(ImageView view, Long ticketId, boolean isItem) {

        if (MyApplication.bitmapCache.containsKey(ticketId)) {
            // Cached.
            showCachedOrPlaceholder(view, ticketId, false);
            return;
        }
        if (view != null) {
            view.setImageResource(pickFadedPlaceholder(ticketId));
            // The tag records which id this view is waiting for; async results compare against it
            // before drawing.
            view.setTag(ticketId);
        }

        // Offer rows already in requestedImageIds are not fetched again; item loads and profile ids
        // always re-fetch.
        if (!isItem && !MyApplication.profileTicketIds.contains(ticketId)
                && MyApplication.requestedImageIds.contains(ticketId)) {
            // Already loading.
            Log.i("Rou", "Duplicate offer ticket request ignored");
            return;
        }
        // Only OfferImageTask removes its id from this set again; ticket ids stay marked.
        MyApplication.requestedImageIds.add(ticketId);

        if (isItem) {
            // The latch is static, so a second item load replaces the latch an earlier waiter may
            // still hold. Each task counts down only the latch it is given.
            doneSignal = new CountDownLatch(1);
        }

        // Negation turns the signed key into the server's ticket id, for example -42 becomes 42.
        if (ticketId < 0) {
            // Get the image from the ticket table.
            new TicketImageTask(view, isItem ? doneSignal : null).execute(ticketId * -1);
        } else {
            // Get the image of the offer's first ticket.
            new OfferImageTask(view, isItem ? doneSignal : null).execute(ticketId);
        }

        // The caller's thread waits until doInBackground counts down. OfferImageTask fills the
        // cache before counting down, so an offer bitmap is already cached once await returns.
        if (isItem) {
            // Block until the image task has finished.
            try {
                Log.i("Rou", "UI doneSignal.getCount()=" + doneSignal.getCount());
                Log.i("Rou", "UI Thread.getId() = " + Thread.currentThread().getId());
                doneSignal.await();
                // A null view makes this return at once, so a null view with isItem true only
                // waits.
                showCachedOrPlaceholder(view, ticketId, true);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadListingImage(ImageView view, String url, boolean isItem) {
        // A URL mapped to null skips this branch, gets the faded placeholder below, and is not
        // reloaded because its key already exists.
        if (MyApplication.urlBitmapCache.containsKey(url) &&
                MyApplication.urlBitmapCache.get(url) != null) {
            // Cached.
            if (view != null) {
                view.setImageBitmap(MyApplication.urlBitmapCache.get(url));
            }
            return;
        }
        if (view != null) {
            // URLs containing EBAYPICTURE get camera icons, and all others, including a null URL,
            // get the person icon.
            int fadedPlaceholder = url != null && url.contains("EBAYPICTURE") ?
                    R.drawable.camera_faded : R.drawable.person_small;
            view.setImageResource(fadedPlaceholder);
        }
        if (!MyApplication.urlBitmapCache.containsKey(url)) {
            int placeholder = url != null && url.contains("EBAYPICTURE") ?
                    R.drawable.camera : R.drawable.person_small;
            new ServoUtils.ImageLoader(view, placeholder).execute(url);
        }
    }

    boolean isClientErrorStatus(Offer offer) {
        // True for categories 300 to 499; for example 300 passes and 500 does not.
        return offer.getCategory() >= 300 && offer.getCategory() < 500;
    }

    boolean isSuccessStatus(Offer offer) {
        // True for categories 100 to 299, so it never overlaps the 300 to 499 range above.
        return offer.getCategory() >= 100 && offer.getCategory() < 300;
    }

    @Override
    public boolean setViewValue(View view, Object data, String stringRepresentation) {
        if (!viewIds.contains(view.getId())) {
            return false;
        }
        // Every handled view that is neither a TextView nor a LinearLayout is cast to ImageView
        // below, so viewIds must hold only these three kinds of view.
        if (view instanceof TextView) {
            // Html.fromHtml treats newlines as plain whitespace, so they become <br> to keep the
            // line breaks.
            stringRepresentation = stringRepresentation.replace("\n", "<br>");
            if (!stringRepresentation.contains("\u00a0")) {
                ((TextView) view).setText(Html.fromHtml(stringRepresentation));
                return true;
            }
            // Has some part marked with nbsp characters.
            Spannable spanText = new SpannableString(Html.fromHtml(stringRepresentation));

            // Clear all previous color spans.
            BackgroundColorSpan[] spans = spanText
                    .getSpans(0, spanText.length(), BackgroundColorSpan.class);
            // Leftover background spans are removed first so that only the nbsp-marked range ends
            // up highlighted.
            for (Object span : spans) {
                spanText.removeSpan(span);
            }

            // Get the span inside the nbsp characters and add the highlight background.
            int spanIndexStart = TextUtils.indexOf(spanText, "\u00a0");
            // Example: in a0bc0d (with 0 as nbsp) the start is 1 and the end is 4, so characters 1
            // to 4, markers included, are highlighted. With no second marker, the highlight runs
            // to the last character.
            int spanIndexEnd = TextUtils.indexOf(spanText, "\u00a0", spanIndexStart + 1);
            if (spanIndexEnd < 0) {
                spanIndexEnd = spanText.length() - 1;
            }
            if (spanIndexStart >= 0 && spanIndexEnd >= 0) {
                spanText.setSpan(new BackgroundColorSpan(0xFF07BAAD), spanIndexStart,
                        spanIndexEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ((TextView) view).setText(spanText);
            return true;
        }
        if (view instanceof LinearLayout) {
            // Highlight the row when the value is true.
            boolean shouldHighlight = data != null &&
                    data.getClass().getSimpleName().equals("Boolean") && (Boolean) data;
            view.setBackgroundColor(shouldHighlight ? Color.parseColor("#eaf7ff") : 0xFFFFFFFF);
            return true;
        }
        // Lastly, images.
        ImageView imageView = (ImageView) view;
        if (data != null && data.getClass().getSimpleName().equals("Bitmap")) {
            imageView.setImageBitmap((Bitmap) data);
            return true;
        }
        if (data != null && data.getClass().getSimpleName().equals("Boolean")) {
            // A false Boolean hides the image and a true one shows it.
            imageView.setVisibility(!(Boolean) data ? View.GONE : View.VISIBLE);
            return true;
        }
        // Any class whose name contains cyralix is cast to Offer, so the only such type passed
        // here may be Offer.
        if (data != null && data.getClass().getName().contains("cyralix")) {
            Offer offer = (Offer) data;
            if (offer == null)
                return true;
            int resId;

            // Example: category 350 with isSold true shows the sold badge; category 200 with only
            // isSold true hides the badge.
            if (isClientErrorStatus(offer) && offer.getIsSold() != null && offer.getIsSold()) {
                resId = R.drawable.sold;
            } else if (isSuccessStatus(offer) && offer.getIsUnavailable() != null &&
                    offer.getIsUnavailable()) {
                resId = R.drawable.unavailable;
            } else {
                // Neither sold nor unavailable: hide the badge.
                imageView.setVisibility(View.GONE);
                return true;
            }
            imageView.setImageResource(resId);
            // Visibility is set explicitly because a recycled row may have been hidden by an
            // earlier binding.
            imageView.setVisibility(View.VISIBLE);
            return true;
        }
        if (data != null && data.getClass().getSimpleName().equals("Float")) {
            // Square when positive, otherwise 3:4.
            ViewGroup.LayoutParams l = imageView.getLayoutParams();
            // Example with height 201: a positive value gives width 201, and otherwise 201*3/4 =
            // 150 in integer arithmetic.
            l.width = ((Float) data > 0) ? l.height : l.height * 3 / 4;
            imageView.setLayoutParams(l);
            return true;
        }
        if (data != null && data.getClass().getSimpleName().equals("Integer")) {
            imageView.setImageResource((Integer) data);
            return true;
        }
        if (data != null && data.getClass().getSimpleName().equals("Long")) {
            // Not an item load, so this never blocks and the image arrives later through the view
            // tag check.
            loadTicketImage(imageView, (Long) data, false);
            return true;
        }
        if (data != null && data.getClass().getSimpleName().equals("String")) {
            // This must be the image url.
            loadListingImage(imageView, (String) data, false);
            return true;
        }

        // Null data or an unlisted type falls back to SimpleAdapter's default binding.
        return false;
    }

    /**
     * Fetches one ticket by its positive id. The field ticketId holds that positive id, while
     * cache, tag and profile lookups use its negation, the signed key.
     */
    static class TicketImageTask extends AsyncTask<Long, Void, Ticket> {

        Long ticketId;
        ImageView imageView;
        CountDownLatch done;

        public TicketImageTask(ImageView view, CountDownLatch done) {
            imageView = view;
            this.done = done;
        }

        @Override
        protected Ticket doInBackground(Long... params) {
            Log.i("Rou", "doInBackground Thread.getId() = " + Thread.currentThread().getId());

            ticketId = params[0];
            Ticket result = null;
            TicketEndpoint.Builder builder = new TicketEndpoint.Builder(
                    AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), null);
            ApiInitializer.configure(builder);
            builder.setApplicationName(MyApplication.appName);
            TicketEndpoint service = builder.build();
            try {
                result = service.get(ticketId).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The count-down happens right after the fetch and before onPostExecute, so a waiting
            // item load resumes before this task's cache write.
            if (done != null) {
                done.countDown();
                Log.i("Rou", "doInBackground doneSignal.getCount()=" + done.getCount());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Ticket result) {
            // A missing or empty image caches null, which stops loadTicketImage from fetching this
            // id again.
            if (result != null && result.getImage() != null && !result.getImage().isEmpty()) {
                byte[] decodedString = Base64.decode(result.getImage(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                bitmap.setDensity(Bitmap.DENSITY_NONE); // avoid density-based scaling of bitmap
                Log.i("Rou", "Received ticket response ticketId: " + ticketId);
                // Profile (person) tickets keep their original size; others are scaled to the
                // width of pageLayout.
                if (!MyApplication.profileTicketIds.contains(ticketId * -1)) {
                    double scale = 1;
                    LinearLayout layout = MyApplication.pageLayout;
                    // Scale fits the bitmap to pageLayout's width; for example, layout 1080 and
                    // bitmap 540 give 2.0.
                    scale = ((double) layout.getWidth()) * 1 / bitmap.getWidth();
                    Log.i("Rou", "bitmapW=" + bitmap.getWidth() + " elelW="
                            + layout.getWidth() + " scale=" + scale);
                    // Catches a layout that is not measured yet: width 0 gives scale 0, which is
                    // reset to 1 to keep the original size.
                    if (scale < 0.01) {
                        scale = 1;
                    }
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                            (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale),
                            true);
                    // A row recycled for another id since the request keeps its new image.
                    if (Long.valueOf(ticketId * -1).equals(imageView.getTag())) imageView.setImageBitmap(scaledBitmap);
                    // Only the ticket matching openOfferId grows the list height, by bitmap
                    // height plus 30 minus photoRowHeight.
                    if (MyApplication.openOfferId.equals(MyApplication.ticketOfferIds.get(ticketId * -1))) {
                        int availableHeight = scaledBitmap.getHeight() + 30 - MyApplication.photoRowHeight;
                        MyApplication.photoListHeight += availableHeight;

                        ListView photoList = MyApplication.photoList;
                        // This is already called from the main UI thread.
                        if (photoList != null) {
                            ViewGroup.LayoutParams lp = photoList.getLayoutParams();
                            lp.height = MyApplication.photoListHeight;
                            photoList.setLayoutParams(lp);
                        }
                    }
                    Log.i("Rou", "Final bitmap height for ticketId " + ticketId + " = " + scaledBitmap.getHeight());
                    Log.i("Rou", "Final listview height=" + MyApplication.photoListHeight);
                    // Profile tickets cache the unscaled bitmap in the branch below; all others
                    // cache the scaled one.
                    MyApplication.bitmapCache.put(ticketId * -1, scaledBitmap);
                } else {
                    Log.i("Rou", "It's a person ticket");
                    MyApplication.bitmapCache.put(ticketId * -1, bitmap);
                    if (Long.valueOf(ticketId * -1).equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                }

            } else {
                Log.w("Rou", "Received a null ticket");
                MyApplication.bitmapCache.put(ticketId * -1, null);
            }
        }

    }

    /**
     * Lists at most one ticket of the offer and caches that ticket's decoded image under the
     * non-negative offer id. Unlike TicketImageTask, it writes the cache in doInBackground, so the
     * result is visible before the latch is released.
     */
    static class OfferImageTask extends AsyncTask<Long, Void, TicketList> {

        Long offerId;
        ImageView imageView;
        CountDownLatch done;

        public OfferImageTask(ImageView view, CountDownLatch done) {
            imageView = view;
            this.done = done;
        }

        @Override
        protected TicketList doInBackground(Long... params) {
            Log.i("Rou", "doInBackground Thread.getId() = " + Thread.currentThread().getId());

            offerId = params[0];
            TicketList result = null;
            TicketEndpoint.Builder builder = new TicketEndpoint.Builder(
                    AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), null);
            ApiInitializer.configure(builder);
            builder.setApplicationName(MyApplication.appName);
            TicketEndpoint service = builder.build();
            try {
                // The offerId and limit query parameters restrict the list to the first ticket of
                // this offer.
                result = service.list().set("offerId", offerId).set("limit", 1).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A failed call, a null list or an empty list all cache null, so the offer is not
            // fetched again.
            if (result != null && result.getItems() != null && result.getItems().size() >= 1) {
                Ticket firstTicket = result.getItems().get(0);

                if (firstTicket.getImage() != null && !firstTicket.getImage().isEmpty()) {
                    byte[] decodedString = Base64.decode(firstTicket.getImage(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    bitmap.setDensity(Bitmap.DENSITY_NONE); // avoid density-based scaling of bitmap
                    MyApplication.bitmapCache.put(offerId, bitmap);
                } else {
                    MyApplication.bitmapCache.put(offerId, null);
                }
            } else {
                MyApplication.bitmapCache.put(offerId, null);
            }
            Log.i("Rou", "offer image downloaded");
            // Counting down after the cache write lets a blocked item load read the new bitmap as
            // soon as it resumes.
            if (done != null) {
                done.countDown();
                Log.i("Rou", "doInBackground doneSignal.getCount()=" + done.getCount());
            }
            return result;
        }

        @Override
        protected void onPostExecute(TicketList unused1) {
            // Clears the in-flight mark; later loads stop at the cache key that is now present.
            MyApplication.requestedImageIds.remove(offerId);
            // The row still showing this offer gets its image.
            showCachedOrPlaceholder(imageView, offerId, true);
        }

    }

}
