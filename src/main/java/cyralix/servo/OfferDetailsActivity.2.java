package cyralix.servo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil;

import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.servo.deliverer.Ticket;
import cyralix.sliding_drawer.MainActivity;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfferDetailsActivity extends AppCompatActivity {
    private SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;

    public static Map<String, Integer> messageCounts = new HashMap<>();
    Activity activity;

    TextView priceView;
    ListView listView2;

    List<UserProfile> participants = new ArrayList<>();
    List<Ticket> photos = new ArrayList<>();
    String cityText = "",  userName = "";

    static public Offer currentOffer = null;
    Long userId;
    UserProfile currentUser = null;

    int selectedIndex = 0, loadingCount = 0;

    float displayDensity, displayScale;

    Dialog dialog = null;

    private boolean bidsVisible = false;

    private LocationProvider locationProvider = LocationProvider.getInstance();
    private LatLng defaultLocation = new LatLng(39.233956, -77.484703);

    final void setScaledBitmap(final ImageView tempImageView, final Bitmap tempBitmap) {
        if ((tempBitmap != null) && (tempImageView != null)) {
            tempImageView.setImageBitmap(tempBitmap);
            ViewTreeObserver vto = tempImageView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            tempImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (java.lang.NoSuchMethodError ex) {
                            tempImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        double theWidth = ((LinearLayout)dialog.findViewById(R.id.elel1)).getWidth();
                        double scale = 1.0 * theWidth / tempBitmap.getWidth();

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, (int)(tempBitmap.getWidth() * scale), (int)(tempBitmap.getHeight() * scale), true);
                        tempImageView.setImageBitmap(scaledBitmap);
                    }
                });
            }
        } else {
            Log.e("Rou", "Bitmap is null.");
        }
    }

    private boolean isMapsAvailable() {
        return AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(this) == 0;
    }

    private void refreshFollowButton() {
        currentUser = ServoUtils.loadAccount(prefs);
        final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButton);
        if ((currentUser.getSubscribedPeople() != null) && (currentUser.getSubscribedPeople().contains("," + currentOffer.getCreator()))) {
            toggleButton.setChecked(true);
            toggleButton.setText("Unfollow");
            toggleButton.setBackgroundResource(R.drawable.border_following);
            toggleButton.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            toggleButton.setChecked(false);
            toggleButton.setText("Follow");
            toggleButton.setBackgroundResource(R.drawable.border);
            toggleButton.setTextColor(Color.parseColor("#07BAAD"));
        }
    }

    final void contactParticipant(final UserProfile participant) {
        // Category 600 is a group or event
        if (hasNoAccount()) {
            showMessage("Please sign in to contact other Offeria members.  Would you like to sign in now?");
            return;
        } else if (userName.isEmpty()) {
            showAlert(getString(R.string.warning), "Please set your profile name in order to contact other Offeria members.");
            return;
        } else if (((currentOffer.getCategory() == 600) & !isSellerLoaded()) && !participant.getKey().getId().equals(currentOffer.getCreator())) {
            showAlert(getString(R.string.warning), "Please join the group or event first to contact the other participants.");
            return;
        } else {
            if (!MainActivity.ensureLocation(activity, locationProvider, (currentOffer.getCategory() == 600))) {
                return;
            }
            if (isTooFarAway(participant)) {
                return;
            }
            // Show options below
        }

        if (participant.getSendSms() && (!ServoUtils.isNullOrEmpty(participant.getPhoneNumber()))) {
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("Contact Participant").setMessage("How would you like to contact " + participant.getCreatorName() + "?").create();
            LayoutInflater factory = getLayoutInflater();
            View view2 = factory.inflate(R.layout.alert_dialog, null);
            Button btn2 = (Button) view2.findViewById(R.id.button1);
            btn2.setText("Via Email");
            if ((currentUser.getRegId() != null) && (!currentUser.getRegId().isEmpty()) && (participant.getRegId() != null) && (!participant.getRegId().isEmpty())) {
                btn2.setText("Via Instant Message");
            }
            btn2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMessageDialog(participant);
                    alertDialog.dismiss();
                }
            });

            Button btn3 = (Button) view2.findViewById(R.id.button2);
            btn3.setText("Via SMS");
            btn3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", participant.getPhoneNumber());
                    String preMessage = (currentOffer.getCreator().equals(participant.getKey().getId()) ? "Hi, regarding your " + (currentOffer.getCategory() == 600 ? "group or event" : "offer") + " on " + MyApplication.currentQuery + ": " + currentOffer.getName() + " " : "Hi " + participant.getCreatorName() + ", ");
                    smsIntent.putExtra("sms_body", preMessage);
                    try {
                        startActivity(smsIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(activity, "There are no SMS clients installed.", Toast.LENGTH_LONG).show();
                    }
                    alertDialog.dismiss();
                }
            });

            Button btn4 = (Button) view2.findViewById(R.id.button3);
            btn4.setText("Call Them");
            btn4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String uri = "tel:" + participant.getPhoneNumber();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(activity, "There are no phone clients installed.", Toast.LENGTH_LONG).show();
                    }
                    alertDialog.dismiss();
                }
            });

            Button btn5 = (Button) view2.findViewById(R.id.button4);
            btn5.setText("Cancel");
            btn5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(view2);
            alertDialog.show();
        } else {
            showMessageDialog(participant);
        }

        return;
    }

    private void showParticipants() {
        if ((photos == null) || (photos.size() < 1)) {
            photos = null;
            priceView.setText(R.string.noRecommendations);
            priceView.setVisibility(View.VISIBLE);
            currentOffer.setHasPhoto(false);
            listView2.setAdapter(null);

            ViewGroup.LayoutParams params = listView2.getLayoutParams();
            params.height = listView2.getDividerHeight();
            listView2.setLayoutParams(params);
            return;
        }

        currentOffer.setHasPhoto(true);

        if ((currentOffer.getKey() != null) && (MyApplication.bitmapCache.get(currentOffer.getKey().getId()) == null)) {
            MyApplication.bitmapCache.remove(currentOffer.getKey().getId());
            MyApplication.messageIds.remove(currentOffer.getKey().getId());
        }

        ScrollView scrollView1 = (ScrollView)findViewById(R.id.scrollView1);
        scrollView1.setEnabled(false);
        priceView.setText(photos.size() + " image(s):");
        priceView.setVisibility(View.VISIBLE);

        listView2.setFocusable(false);
        ListAdapter listAdapter = buildTicketAdapter(photos);
        listView2.setAdapter(listAdapter);

        //Calculate and set the height of Listview
        int iWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView2.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View rowView = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            rowView = listAdapter.getView(i, rowView, listView2);
            if ( i == 0)
                rowView.setLayoutParams (new ViewGroup.LayoutParams(iWidthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));

            rowView.measure(iWidthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += rowView.getMeasuredHeight();
            if (MyApplication.bitmapCache.containsKey(photos.get(i).getKey().getId() * -1) == false) {
                MyApplication.retryCount = rowView.getMeasuredHeight();
            }
        }
        ViewGroup.LayoutParams params = listView2.getLayoutParams();
        totalHeight += (listView2.getDividerHeight() * (listAdapter.getCount() + 1));
        params.height = totalHeight;
        MyApplication.errorCount = params.height;
        Log.i("Rou", "Initial totalHeight=" + totalHeight);
        Log.i("Rou", "DividerHeight()=" + listView2.getDividerHeight());
        listView2.setLayoutParams(params);
        scrollView1.setEnabled(true);
    }

    public static String linkifyText(String inputText) {
        final List<String> theReplacements = new ArrayList<String>();
        inputText = linkifyUrls(inputText, theReplacements);

        Pattern pattern = Pattern.compile("OfferiaID:([0-9]{16})");
        while (true) {
            Matcher m = pattern.matcher(inputText);
            if (m.find()) {
                String offeriaId = m.group();
                String numbersOffId = offeriaId.replaceAll("[^\\d]", "");
                Log.i("Rou", "Converted offeriaId: " + offeriaId + " --> " + numbersOffId);
                String linkText = "https://offers.example/offeria.html?id=" + numbersOffId;
                inputText = inputText.replaceAll(offeriaId, "LINKURLTAG" + theReplacements.size() + " ");
                theReplacements.add("<a href=\"" + linkText + "\">" + offeriaId + "</a>");
            } else {
                break;
            }
        }

        pattern = Pattern.compile("(?<![0-9:])\\(?([0-9]{3})\\)?[-.\\s]*([0-9]{3})[-.\\s]*([0-9]{4})(?!</a>)");
        while (true) {
            Matcher m = pattern.matcher(inputText);
            if (m.find()) {
                String phone = m.group();
                String numbers = phone.replaceAll("[^\\d]", "");
                Log.i("Rou", "Converted phone: " + phone + " --> " + numbers);
                inputText = inputText.replaceAll("(?<![0-9:])" + phone.replace("(", "\\(").replace(")", "\\)") + "(?!</a>)", "<a href=\"tel:" + numbers + "\">" + phone + "</a>");
            } else {
                break;
            }
        }

        for (int i = 0; i < theReplacements.size(); i++) {
            inputText = inputText.replace("LINKURLTAG" + i, theReplacements.get(i));
        }

        return inputText;
    }

    private static String linkifyUrls(String inputText, List<String> theReplacements) {
        String[] words = (inputText).split("\\s+");
        String modifiedText = "";
        String temp = "";
        URL theUrl = null;
        for (String word : words) {
            temp = word.toLowerCase();
            temp = temp.replace("(", "");
            temp = temp.replace(")", "");
            try {
                if (temp.substring(temp.length() - 1).equals(".")) {
                    temp = temp.substring(0, temp.length() - 1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                String extra = "";
                if ((!temp.isEmpty()) && temp.startsWith("www")) {
                    extra = "http://";
                } else if ((!temp.isEmpty()) && temp.contains(".com") && (!temp.contains("http")) && (!temp.contains("@"))) {
                    extra = "http://www.";
                }
                theUrl = new URL(extra + temp);
                modifiedText += ("LINKURLTAG" + theReplacements.size() + " ");
                theReplacements.add("<a href=\"" + theUrl + "\">" + word + "</a>");
                Log.i("Rou", "Converted url: <a href=\"" + theUrl + "\">" + word + "</a> ");
            } catch (Exception ex) {
                if (ServoUtils.isValidEmail(temp)) {
                    modifiedText += ("LINKURLTAG" + theReplacements.size() + " ");
                    theReplacements.add("<a href=\"mailto:" + temp + "\">" + word + "</a>");
                    Log.i("Rou", "Converted email: " + word + " ");
                } else {
                    modifiedText += word + " ";
                }
            }
        }

        return modifiedText;
    }

    final void showMessageDialog(final UserProfile participant) {
        if (cityText.equals(participant.getName())) {
            Toast.makeText(activity, "You cannot message yourself!", Toast.LENGTH_LONG).show();
            return;
        }
        dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.message_entry);
        if (currentOffer.getCreator().equals(participant.getKey().getId()) && (currentOffer.getCategory() != 600)) {
            dialog.setTitle("Message Offer Creator");
        } else {
            dialog.setTitle("Message Participant");
        }
        dialog.setCancelable(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
        MainActivity.centerTitle(tvTitle);

        final CheckBox burstCheckBox = (CheckBox) dialog.findViewById(R.id.isBurstMessageCheckBox);
        if (isSellerLoaded() && (currentOffer.getCategory() == 600) && (participants.size() > 2)) {
            burstCheckBox.setVisibility(View.VISIBLE);
        }

        if ((currentUser.getRegId() != null) && (!currentUser.getRegId().isEmpty()) && (participant.getRegId() != null) && (!participant.getRegId().isEmpty())) {
            ((TextView) dialog.findViewById(R.id.textView2)).setText("Please enter your instant message below to " + participant.getCreatorName() + ".");
        } else {
            ((TextView) dialog.findViewById(R.id.textView2)).setText("Please enter your message below to " + participant.getCreatorName() + ".");
        }
        ((TextView) dialog.findViewById(R.id.textView2)).setVisibility(View.VISIBLE);

        final NoMenuEditText input = (NoMenuEditText) dialog.findViewById(R.id.description);
        input.setText("");
        input.setHint("");
        input.setLongClickable(false);
        input.setTextIsSelectable(false);

        Button sendButton = (Button) dialog.findViewById(R.id.update);
        sendButton.setText("Send");
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

        dialog.show();

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String theMessage = input.getText().toString().trim();
                if (theMessage.length() < 1) {
                    Toast.makeText(OfferDetailsActivity.this, "Message too short!", Toast.LENGTH_LONG).show();
                    return;
                }
                String whichOffer = "your offer";
                if (currentOffer.getCreator().equals(participant.getKey().getId()) && (currentOffer.getCategory() != 600)) {
                    whichOffer = "your offer";
                } else if (!currentOffer.getCreator().equals(participant.getKey().getId()) && (currentOffer.getCategory() != 600)) {
                    whichOffer = "your bid on their offer";
                } else {
                    whichOffer = "the group or event";
                }

                String strippedMessage = theMessage.replaceAll("[^A-Za-z0-9]","").toLowerCase();
                if (strippedMessage.length() >= 20) {
                    if (messageCounts.containsKey(strippedMessage)) {
                        messageCounts.put(strippedMessage, messageCounts.get(strippedMessage) + 1);
                    } else {
                        messageCounts.put(strippedMessage, 1);
                    }
                }
                if ((messageCounts.get(strippedMessage) != null) && (messageCounts.get(strippedMessage) >= 3)) {
                    Toast.makeText(OfferDetailsActivity.this, "Sorry!  You cannot send the same message multiple times.", Toast.LENGTH_LONG).show();
                    clearInput(input);
                    dialog.dismiss();
                    return;
                }

                int peopleCount = (burstCheckBox.isChecked() ? participants.size() - 1 : 0);
                Log.i("Rou", "Sending message to " + peopleCount + " people.");

                for (int i = 0; i <= peopleCount; i++) {
                    UserProfile recipient = participant;
                    if (peopleCount > 0) {
                        recipient = participants.get(i);
                    }
                    if (cityText.equals(recipient.getName())) { // Don't send message to ourself
                        continue;
                    }
                    Log.i("Rou", "Sending message to: " + recipient.getName());

                    if (!whichOffer.isEmpty() && (peopleCount == 0)) {
                        String encodedUserName = TextUtils.htmlEncode(String.valueOf(userName));
                        sendEmail("Hello there, \n\nThis <font color = #177171><b><i>" + MyApplication.currentQuery + "</i></b></font> member: <b>" + encodedUserName + "</b> has sent you the message below regarding " + whichOffer + ": <a href=\"https://offers.example/offeria.html?id=" + currentOffer.getKey().getId() + "\">" + TextUtils.htmlEncode(String.valueOf(currentOffer.getName())) + "</a>.  " + (currentOffer.getCategory() == 600 ? "" : "Please respond to them as soon as possible and please do not provide your address and/or phone number until they give you theirs first.  \nPlease remember:  Safety first!  Always meet in crowded public places and <i>NEVER</i> provide your bank information or accept any checks.  ") + "(OfferiaID:" + currentOffer.getKey().getId() + ")  \n\n" + encodedUserName + "'s message:  <strong>" + TextUtils.htmlEncode(theMessage) + "</strong>\n", recipient.getName());
                    }
                    MessageSender.sendMessage(theMessage, "", currentUser, recipient, currentOffer.getKey().getId());
                }

                Toast.makeText(OfferDetailsActivity.this, "Message sent!", Toast.LENGTH_LONG).show();
                clearInput(input);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearInput(input);
                dialog.dismiss();
            }
        });
    }

    private boolean hasLocation() {
        return (!isSellerLoaded()) && (currentOffer.getPassword() != null) && (!currentOffer.getPassword().isEmpty());
    }

    private ListAdapter buildTicketAdapter(List<Ticket> photos2) {
        List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
        for (Ticket tempTicket : photos2) {
            Map<String, Object> hm = new HashMap<String, Object>();
            if ((tempTicket.getImageUrl() != null) && (!tempTicket.getImageUrl().isEmpty())) {
                hm.put("productImage", (Object)tempTicket.getImageUrl());
            } else if ((tempTicket.getImage() == null) || (tempTicket.getImage().isEmpty())) {
                hm.put("productImage", (Object)(tempTicket.getKey().getId() * -1));
                MyApplication.receiptTimestamps.put(tempTicket.getKey().getId() * -1, currentOffer.getKey().getId());
            } else {
                byte theArray[] = Base64.decode(tempTicket.getImage(), 0);
                Bitmap tempBitmap = BitmapFactory.decodeByteArray(theArray, 0, theArray.length);
                tempBitmap.setDensity(0);
                double theWidth = ((LinearLayout)findViewById(R.id.elel0)).getWidth();
                double scale = 1.0 * theWidth / tempBitmap.getWidth();
                if (scale < 0.01) {
                    scale = 1.0;
                }
                tempBitmap = Bitmap.createScaledBitmap(tempBitmap, (int)(tempBitmap.getWidth() * scale), (int)(tempBitmap.getHeight() * scale), true);
                hm.put("productImage", (Object)tempBitmap);
            }
            hm.put("ticketTitle", (Object)currentOffer.getName());
            hm.put("ticketDetails", (Object)currentOffer.getDescription());
            aList.add(hm);
        }

        SimpleAdapter adapter2 = new SimpleAdapter(this, aList, R.layout.ticket_item, new String[] {"productImage", "ticketTitle", "ticketDetails"}, new int[] {R.id.offer_Image, R.id.offer_name, R.id.offer_description}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
                deleteButton.setVisibility(View.GONE);
                return view;
            }
        };
        adapter2.setViewBinder(new TicketImageBinder(R.id.offer_Image, R.id.offer_name, R.id.offer_description));

        return adapter2;
    }

    final void showAlert(final String title, final String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
