/*
 * Shows the signed-in account's profile and registers it with the account service. onCreate fills
 * the name, gender and birthday views from the JSON in UserInfoTask.userInfoJson and the email
 * view from the launching intent, and starts ImageDownloadTask for the picture. It then builds a
 * UserProfile from those values, stored filter preferences, the push token and the phone number,
 * and sends it through AccountApi on a background task. A reply is saved with
 * ServoUtils.saveAccount, announced with a toast, and enables button1. Leaving the screen, by
 * button or by back key, replaces the running MainActivity with a new one.
 */
package cyralix.servo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cyralix.ridesofferia.R;
import cyralix.sliding_drawer.MainActivity;
import cyralix.servo.accountendpoint.AccountApi;
import cyralix.servo.participant.UserProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HomeActivity extends androidx.appcompat.app.AppCompatActivity{
    /**
     * Filled in onCreate from the intent and the JSON. Any value absent from the JSON stays null
     * and goes into the profile as null.
     */
    String email, userName, pictureUrl, gender, birthday;
    /**
     * The same "UserAccount" file FilterActivity saves to; read here for the stored keyword and
     * topic subscription.
     */
    private SharedPreferences prefs;

    ImageView photoView;
    TextView nameView, emailView, genderView, birthdayView;
    private Activity activity;

    /**
     * The view argument is not used, so onBackPressed can pass null. startTime is set 50 ms ahead
     * of now and notifications are enabled before MainActivity is restarted.
     */
    public void backButtonClicked(View view) {
        MyApplication.startTime = ServoUtils.currentTimeMillisPrecise() + 50L;
        MyApplication.notificationsEnabled = true;

        // A failure finishing the current MainActivity, such as a null currentActivity, is printed
        // and the restart still proceeds.
        try {
            MainActivity.lastPromptTime = ServoUtils.currentTimeMillisPrecise();
            MainActivity.currentActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent screenActivityIntent = new Intent(this, MainActivity.class);
        this.startActivity(screenActivityIntent);
        super.onBackPressed();
        finish();
    }

    @Override
    public void onBackPressed() {
        backButtonClicked(null);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        activity = this;

        photoView=(ImageView)findViewById(R.id.imageView1);
        nameView=(TextView)findViewById(R.id.textViewNameValue);
        emailView=(TextView)findViewById(R.id.textViewEmailValue);
        genderView=(TextView)findViewById(R.id.textViewGenderValue);
        birthdayView=(TextView)findViewById(R.id.textViewBirthdayValue);

        prefs = getSharedPreferences("UserAccount", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Intent i=getIntent();
        email=i.getStringExtra("email_id");
        emailView.setText(email);
        try  {
            System.out.println("On Home Page***"+UserInfoTask.userInfoJson);
            // Each view is set only when its key is present. If the JSON fails to parse, all of
            // them are skipped, leaving userName and pictureUrl null for the profile below.
            org.json.JSONObject userInfo = new org.json.JSONObject(UserInfoTask.userInfoJson);

            if (userInfo.has("picture"))  {
                pictureUrl = userInfo.getString("picture");
                // The download runs in the background; its onPostExecute puts the result, possibly
                // null, into photoView.
                new  ImageDownloadTask().execute(pictureUrl);
            }
            if (userInfo.has("name"))  {
                userName = userInfo.getString("name");
                nameView.setText(userName);
            }
            if (userInfo.has("gender"))  {
                gender = userInfo.getString("gender");
                genderView.setText(gender);
            }
            if (userInfo.has("birthday"))  {
                birthday = userInfo.getString("birthday");
                birthdayView.setText(birthday);
            }
        }  catch (org.json.JSONException t)  {
            t.printStackTrace();
        }

        // Registration needs an email, since it becomes the profile name; without one only a
        // failure toast is shown.
        if (email != null && !email.isEmpty()) {
            final UserProfile profile = new UserProfile();
            profile.setName(email);
            profile.setCreatorName(userName);
            profile.setImageUrl(pictureUrl);
            profile.setSearchKeyword(prefs.getString("description_filter", ""));
            profile.setSubscribedToKeyword(prefs.getBoolean("subscribed_to_topic", false));
            profile.setRegId(ServoUtils.getPushToken(activity));
            profile.setPlatform(ServoUtils.getClientId());
            profile.setPin("VeRiFiEd-NOSMS");

            TelephonyManager tMgr =(TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNo = "";
            try {
                // Reading is attempted when any one of the three permissions is granted.
                // Non-digits are then stripped, so "+1 555-0100" becomes "15550100". Errors are
                // printed and do not stop registration.
                if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission( Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)  {
                    phoneNo = tMgr.getLine1Number();
                    phoneNo = phoneNo.replaceAll("[^0-9]", "");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            profile.setPhone(phoneNo);
            profile.setDate(ServoUtils.currentTimestamp());

            // The insert runs off the main thread. Any error is logged and the task returns null,
            // so onPostExecute does nothing and button1 keeps its state.
            new AsyncTask<UserProfile, Void, UserProfile>() {
                @Override
                protected UserProfile doInBackground(UserProfile... params) {
                    UserProfile inputObject = params[0];

                    UserProfile initializedObject = null;

                    // Builds a new client for each call from the Android HTTP transport, a Jackson
                    // JSON factory and ApiTransport.create(). ApiInitializer.configure then
                    // adjusts the builder before the application name is set and the client is
                    // built.
                    AccountApi.AccountApiBuilder builder
                            = new AccountApi.AccountApiBuilder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                            new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
                    ApiInitializer.configure(builder);

                    builder.setApplicationName(getString(R.string.app_name));

                    AccountApi api = builder.build();

                    System.out.println("Adding a Google account Async: ");

                    try {
                        initializedObject = api.insertAccount(inputObject).execute();
                    } catch (Throwable e) {
                        Log.e("Rou", e.getMessage(), e);
                    }

                    return initializedObject;
                }

                @Override
                protected void onPostExecute(UserProfile initializedObject) {
                    // Only a reply from the server is saved, toasted and used to enable button1. A
                    // failed insert leaves the screen with no message.
                    if (initializedObject != null) {
                        System.out.println("Received an account response: " + initializedObject.getKey().getId
                                ());

                        ServoUtils.saveAccount(prefs, initializedObject);

                        Toast.makeText(activity, "You're now signed in!", Toast.LENGTH_LONG).show();

                        ((Button)findViewById(R.id.button1)).setEnabled(true);
                    }
                }
            }.execute(profile);
        }  else {
            Toast.makeText(activity, "Failed to retrieve your Google account.", Toast.LENGTH_LONG).show();
        }

        final androidx.appcompat.app.ActionBar ab = getSupportActionBar();

        // Up navigation is turned off, so the screen is left through onBackPressed, which goes to
        // backButtonClicked.
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ColorDrawable colorDrawable
                = new ColorDrawable(Color.parseColor("#07BAAD"));

        ab.setBackgroundDrawable(colorDrawable);

        ab.setDisplayShowCustomEnabled(true);

        ab.setDisplayShowTitleEnabled(false);
        ab.setCustomView(LayoutInflater.from(this).inflate(R.layout.titleview, null));
    }

    /**
     * Downloads the picture off the main thread. Given several URLs, each is fetched but only the
     * last result is kept.
     */
    public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap map = null;
            for (String url : strings) {
                map = downloadImage(url);
            }
            return map;
        }

        /**
         * inSampleSize 1 decodes at full resolution, and DENSITY_NONE keeps the bitmap from being
         * scaled for screen density when drawn. Any failure returns null: when openStream gives
         * null, decodeStream returns null and the close call throws, which the catch absorbs.
         */
        private Bitmap downloadImage(String url) {
            Bitmap bit = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;

            try {
                InputStream inputStream = openStream(url);

                bit = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                bit.setDensity(Bitmap.DENSITY_NONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bit;
        }

        /**
         * Returns a stream only for an HTTP 200 reply. Any other code, or an exception such as a
         * non-HTTP URL failing the cast, yields null. The URL constructor and openConnection can
         * still throw IOException to the caller.
         */
        private InputStream openStream(String url) throws IOException {
            InputStream inputStream = null;
            URL imgUrl = new URL(url);
            URLConnection urlConnection = imgUrl.openConnection();

            try {
                HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();

                if (httpConnection.getResponseCode() == 200) {
                    inputStream = httpConnection.getInputStream();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return inputStream;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap clears the image view.
                photoView.setImageBitmap(bitmap);
        }
    }


}
