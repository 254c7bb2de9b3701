/*
 * Filter screen for searching listings. onCreate builds the comparison, category and condition
 * spinners, sets every filter field to the resetFilters defaults, overrides them with values
 * stored in the "UserAccount" preferences, and shows them through populateViews. On search,
 * searchButtonClicked reads the views back into the same fields and pulls any offer ID out of the
 * keyword text. It then validates keyword length, radius and zip code, saves the fields and
 * replaces the running MainActivity with a new one. resetFilters, populateViews, saveFilters and
 * the search handler all share these fields, so each must run after onCreate has created
 * categoryCodes and prefs.
 */
package cyralix.servo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import cyralix.ridesofferia.R;
import cyralix.sliding_drawer.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FilterActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Self-reference set in onCreate and used where an Activity or Context is needed, as in
     * hideKeyboard and the category adapter; it is null before onCreate runs.
     */
    private FilterActivity activity;

    /**
     * Search radius in the unit returned by getDistanceUnit; searchButtonClicked accepts only
     * values from 1 to getMaxRadius().
     */
    private int milesRadius = 0;
    private String zipcode = "";
    private String description = "";
    private String notes = "";
    private String amount = "";
    private boolean onlyMyActivity = false, subscribedToTopic = false, onlyWithPhotos = false;
    /**
     * Holds '>', '=' or '<', the first character of the chosen comparison item, and is stored as a
     * one-character string.
     */
    private char comparison = '>';
    /**
     * A category code from categoryCodes, not a spinner position; onCreate sets it to 209 after
     * loading preferences.
     */
    private int category = 0;
    /**
     * Position in the condition spinner: 0 for "Any", 1 for "New".
     */
    private int condition = 0;

    /**
     * Parallel to the category labels built in onCreate: index i holds the code for label i. A
     * spinner position becomes a code with get, and a code becomes a position with indexOf.
     */
    private ArrayList<Integer> categoryCodes;

    /**
     * Fetched once when the class loads and shared by all instances; getRadiusLimit passes it to
     * MainActivity.hasValidLocation.
     */
    private static LocationProvider locationSource = LocationProvider.getInstance();
    /**
     * After onCreate this points at the "UserAccount" preferences, which saveFilters writes and
     * HomeActivity reads for the keyword and topic subscription.
     */
    private SharedPreferences prefs;

    /**
     * Uses a substring test, so any country code containing "US" yields miles and every other code
     * yields kilometres.
     */
    public static String getDistanceUnit() {
        if (MyApplication.countryCode.contains("US")) {
            return "miles";
        } else {
            return "km";
        }
    }

    /**
     * Colours by substring: labels containing "Providing" turn green, "Seeking" blue, "All
     * Categories" purple, and all others black. For example, "Selling Goods" matches none of these
     * substrings, so it stays black.
     */
    private static void colorizeCategory(TextView textView) {
        String text = textView.getText().toString();


        textView.setTextColor(text.contains("Providing") ? Color.rgb(0, 110, 0)
                : (text.contains("Seeking") ? Color.rgb(0, 0, 180)
                : (text.contains("All Categories") ? Color.rgb(135, 0, 135) : Color.BLACK)));

        // Bold goes only to the four exact group labels, so "Selling Goods" is bold though black.
        // Both branches set the typeface because dropdown rows are recycled, and a row reused for
        // a plain category must lose an earlier bold.
        if (text.equals("Providing Services") || text.equals("Seeking Services")
                || text.equals("Selling Goods") || text.equals("All Categories")) {
            textView.setTypeface(null, Typeface.BOLD);
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Dropdown rows come from R.layout.spinner_row and are coloured by colorizeCategory. The
     * closed spinner uses the layout passed to the constructor and is coloured separately by the
     * selection listener in onCreate.
     */
    public static ArrayAdapter<String> createCategoryAdapter(Context context, final ArrayList<String> stringsArray) {
        return new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, stringsArray) {

            // areAllItemsEnabled returns false, while isEnabled returns true for every position,
            // so each row stays selectable.
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list supplies one and inflates a new row only
                // when convertView is null.
                View row = convertView;
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.spinner_row, null);
                }
                TextView textView = (TextView) row.findViewById(R.id.spinnerTarget);

                // Text is read by position from the captured stringsArray, the same list the
                // adapter was built on.
                textView.setText(stringsArray.get(position));

                colorizeCategory(textView);

                return row;
            }
        };
    }

    /**
     * Returns 50 when MainActivity reports a valid location from locationSource, and 250
     * otherwise. resetFilters uses this as the default radius, while the search check uses
     * getMaxRadius instead.
     */
    static int getRadiusLimit(Activity activity) {
        return (MainActivity.hasValidLocation(activity, locationSource) ? 50
                : getMaxRadius());
    }

    /**
     * Upper bound for both the seek bar and the radius accepted by searchButtonClicked.
     */
    public static int getMaxRadius() {
        return 250;
    }

    /**
     * Yields an empty string instead of null when the field has no text, so callers can call
     * String methods on the result.
     */
    private String getFieldText(int id) {
        if (((EditText) findViewById(id)).getText() != null) {
            return ((EditText) findViewById(id)).getText().toString();
        } else {
            return "";
        }
    }

    public void hideKeyboard(EditText edittext) {
        edittext.clearFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
    }

    /**
     * Posts hideKeyboard to run 300 ms later on the field's own message queue instead of hiding
     * the keyboard at once.
     */
    public void hideKeyboardDelayed(final EditText edittext) {
        edittext.postDelayed(new Runnable() {
            public void run() {
                hideKeyboard(edittext);
            }
        }, 300L);
    }

    /**
     * Restores defaults in the fields only, without touching views or preferences; callers follow
     * with populateViews and, in clear_filters, saveFilters. The radius default depends on
     * location: 50 with a valid location, else 250. Clearing MyApplication.searchedOfferId keeps
     * an earlier offer-ID search from carrying over.
     */
    void resetFilters() {
        milesRadius = getRadiusLimit(activity);

        zipcode = "";
        description = "";
        notes = "";
        amount = "";
        onlyMyActivity = false;
        subscribedToTopic = false;
        onlyWithPhotos = false;
        comparison = '>';
        category = 0;
        // The category default is 209; populateViews turns it into a spinner position through
        // categoryCodes.indexOf.
        category = 209;
        condition = 0;

        MyApplication.searchedOfferId = 0;
    }

    /**
     * Writes every filter field under its key and commits synchronously, so the values are stored
     * before searchButtonClicked restarts MainActivity. It also writes fixed values, false for
     * only_another_persons_activity, 0 for the parent channel id and empty channel name and
     * message, so each save resets those keys.
     */
    void saveFilters() {
        // Store the values in the preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("number_of_miles", milesRadius);
        editor.putString("default_zipcode", zipcode);
        editor.putString("description_filter", description);
        editor.putString("notes_filter", notes);
        editor.putString("amount_filter", amount);
        // The comparison is stored as a one-character string; onCreate reads it back with
        // charAt(0).
        editor.putString("compare_filter", String.valueOf(comparison));
        editor.putBoolean("only_my_activity", onlyMyActivity);
        editor.putBoolean("only_another_persons_activity", false);
        editor.putBoolean("subscribed_to_topic", subscribedToTopic);
        editor.putBoolean("only_with_photos", onlyWithPhotos);
        editor.putInt("category_filter", category);
        editor.putInt("condition_filter", condition);

        editor.putLong("parent_channel_id", 0);
        editor.putString("parent_channel_name", "");
        editor.putString("message_msg", "");

        editor.commit();
    }

    /**
     * Copies the fields into the views and installs listeners. It reads categoryCodes, so it must
     * run only after onCreate has built that list.
     */
    public void populateViews() {
        TextView textView = (TextView) findViewById(R.id.textView1);
        // The label's unit follows the same "US" test as getDistanceUnit.
        textView.setText(MyApplication.countryCode.contains("US") ? "Within X miles radius: " : "Within X km radius");

        final EditText daysInput = (EditText) findViewById(R.id.editDays);
        daysInput.setText(Integer.toString(milesRadius));

        hideKeyboardDelayed(daysInput);

        // Pressing the keyboard's search action in the radius field runs the same handler as the
        // search button.
        daysInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonClicked(v);
                    return true;
                }
                return false;
            }
        });

        AppCompatSeekBar seekBar = (AppCompatSeekBar) findViewById(R.id.seekBar);
        // SeekBar.setMin exists only from API 26, so on older devices the call throws; the catch
        // leaves the platform's default minimum.
        try {
            seekBar.setMin(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        seekBar.setMax(getMaxRadius());
        // A radius above 250 is clamped by the bar itself, while the text field keeps the
        // unclamped value set above.
        seekBar.setProgress(milesRadius);

        // Only the bar updates the field. Typing in the field does not move the bar, and
        // searchButtonClicked reads the field, not the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                daysInput.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((EditText) findViewById(R.id.editZipcode)).setText(zipcode);

        EditText description_view = (EditText) findViewById(R.id.editDescription);
        description_view.setText(description);

        description_view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonClicked(v);
                    return true;
                }
                return false;
            }
        });

        ((EditText) findViewById(R.id.editNotes)).setText(notes);

        // Maps each comparison character to its spinner position, the reverse of the charAt(0)
        // read in searchButtonClicked. A stored character other than these three leaves the
        // spinner on its current selection.
        switch (comparison) {
            case '>':
                ((Spinner) findViewById(R.id.spinner1)).setSelection(0);
                break;
            case '=':
                ((Spinner) findViewById(R.id.spinner1)).setSelection(1);
                break;
            case '<':
                ((Spinner) findViewById(R.id.spinner1)).setSelection(2);
                break;
        }

        ((Spinner) findViewById(R.id.spinner2)).setSelection(categoryCodes.indexOf(Integer.valueOf(this.category)));
        ((Spinner) findViewById(R.id.spinner2)).setEnabled(false);

        // The condition row is hidden, though its spinner is still set from condition and read
        // back on search.
        findViewById(R.id.conditionLL).setVisibility(View.GONE);
        ((Spinner) findViewById(R.id.spinnerCondition)).setSelection(this.condition);

        ((EditText) findViewById(R.id.editAmount)).setText(amount);
        ((CheckBox) findViewById(R.id.onlyVerified)).setChecked(onlyMyActivity);
        ((CheckBox) findViewById(R.id.subscribeToTopic)).setChecked(subscribedToTopic);
        ((CheckBox) findViewById(R.id.onlyWithPhotos)).setChecked(onlyWithPhotos);
    }

    /**
     * The order matters: resetFilters changes only the fields, populateViews pushes them into the
     * views, and saveFilters persists them, so the screen and the stored preferences end up
     * matching.
     */
    public void clear_filters(View view) {
        resetFilters();
        populateViews();
        saveFilters();
    }

    /**
     * Only shows an informational dialog; its button has an empty listener, so pressing it just
     * dismisses the dialog.
     */
    public void helpClicked(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());
        adb.setTitle("Information");
        adb.setMessage("To search for a specific offer, you can copy and paste here the entire text that was shared with you that has the 'OfferiaID:' in it.\nSearches are case-insensitive.  Use \" marks for exact match.");
        adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        adb.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);

        activity = this;

        // Spinner element
        final Spinner spinner = (Spinner) findViewById(R.id.spinner1);

        // Items come from R.array.comparisons. populateViews and searchButtonClicked both rely on
        // these items starting with '>', '=' and '<', in that order.
        ArrayAdapter<CharSequence> comparisons_adapter = ArrayAdapter.createFromResource(this,
                R.array.comparisons, android.R.layout.simple_spinner_item);
        comparisons_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(comparisons_adapter);

        // This activity-private preference file is replaced by the "UserAccount" file before any
        // read or write.
        prefs = getPreferences(Context.MODE_PRIVATE);

        ArrayList<String> categoriesList = new ArrayList<String>();

        categoryCodes = new ArrayList<Integer>();

        ServoUtils.fillCategories(categoriesList, categoryCodes, 7, false);

        // Each group entry appended after fillCategories pairs its label with its code at the same
        // index: "All Categories" 0, "Selling Goods" 400, "Providing Services" 200, "Seeking
        // Services" 100.
        categoriesList.add("All Categories");
        categoryCodes.add(0);

        categoriesList.add("Selling Goods");
        categoryCodes.add(400);

        categoriesList.add("Providing Services");
        categoryCodes.add(200);

        categoriesList.add("Seeking Services");
        categoryCodes.add(100);

        // Spinner element
        final Spinner spinnerCategory = (Spinner) findViewById(R.id.spinner2);

        ArrayAdapter<String> categories_adapter = createCategoryAdapter(
                activity, categoriesList);

        categories_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(categories_adapter);
        // Recolours the closed spinner's view after each selection, because getDropDownView does
        // not build that view. Any error, such as a selected view that is not a TextView, is
        // printed and ignored.
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                try   {
                    TextView categorySelection = (TextView) spinnerCategory.getSelectedView();
                    colorizeCategory(categorySelection);
                }   catch (Throwable ex)  {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Position 0 is "Any" and position 1 is "New"; the condition field stores that position
        // directly.
        List<String> condition_list = new LinkedList<String>(Arrays.asList("Any",
                "New"));

        final Spinner spinnerCondition = (Spinner) findViewById(R.id.spinnerCondition);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, condition_list);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerCondition.setAdapter(dataAdapter);

        // Defaults are set first so that each preference read below falls back to them. On a first
        // run with nothing stored, the screen shows the reset defaults, such as a radius of 50
        // when a location is available.
        resetFilters();
        prefs = getSharedPreferences("UserAccount", Context.MODE_PRIVATE);

        milesRadius = prefs.getInt("number_of_miles", milesRadius);
        zipcode = prefs.getString("default_zipcode", zipcode);
        description = prefs.getString("description_filter", description);
        notes = prefs.getString("notes_filter", notes);
        comparison = prefs.getString("compare_filter", String.valueOf(comparison)).charAt(0);
        amount = prefs.getString("amount_filter", amount);
        onlyMyActivity = prefs.getBoolean("only_my_activity", onlyMyActivity);
        subscribedToTopic = prefs.getBoolean("subscribed_to_topic", subscribedToTopic);
        onlyWithPhotos = prefs.getBoolean("only_with_photos", onlyWithPhotos);

        category = prefs.getInt("category_filter", category);
        condition = prefs.getInt("condition_filter", condition);

        // Whatever category was stored, 209 is what populateViews selects, and it then disables
        // the category spinner. The selected position therefore stays at indexOf(209), and
        // searches read back that code.
        category = 209;

        populateViews();

        final androidx.appcompat.app.ActionBar ab = getSupportActionBar();

        // Shows the up arrow; onOptionsItemSelected closes the screen for it.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ColorDrawable colorDrawable
                = new ColorDrawable(Color.parseColor("#07BAAD"));

        ab.setBackgroundDrawable(colorDrawable);

        ab.setDisplayShowCustomEnabled(true);

        ab.setDisplayShowTitleEnabled(false);
        ab.setCustomView(LayoutInflater.from(this).inflate(R.layout.titleview, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes the screen without saving the filters.
        finish();
        return true;
    }

    /**
     * Reads all the views into the fields first, then validates. A failed check shows a dialog and
     * returns, leaving the fields changed in memory but nothing saved.
     */
    public void searchButtonClicked(View view) {
        try {
            // Any text that is not an integer, including an empty field, throws
            // NumberFormatException here.
            milesRadius = Integer.parseInt(getFieldText(R.id.editDays));
        } catch (Exception ex) {
            Log.e("PARSE INT", "Exception thrown: " + ex.toString());
            // An unreadable radius is refused by the check below, not replaced by the old one.
            milesRadius = 0;
        }
        zipcode = getFieldText(R.id.editZipcode);
        description = getFieldText(R.id.editDescription);
        notes = getFieldText(R.id.editNotes);
        amount = getFieldText(R.id.editAmount);
        onlyMyActivity = ((CheckBox) findViewById(R.id.onlyVerified)).isChecked();
        subscribedToTopic = ((CheckBox) findViewById(R.id.subscribeToTopic)).isChecked();
        onlyWithPhotos = ((CheckBox) findViewById(R.id.onlyWithPhotos)).isChecked();
        comparison = ((Spinner) findViewById(R.id.spinner1)).getSelectedItem().toString().charAt(0);
        // Converts the spinner position to a code through the parallel categoryCodes list.
        category = categoryCodes.get(((Spinner) findViewById(R.id.spinner2)).getSelectedItemPosition());
        condition = (int) ((Spinner) findViewById(R.id.spinnerCondition)).getSelectedItemPosition();

        // The marker "OfferiaID:" is followed by a 16-character ID, and index + 10 skips the
        // 10-character marker. For example, "see OfferiaID:1234567890123456" gives index 4, so the
        // substring runs from 14 to 30. A shorter tail throws IndexOutOfBoundsException and
        // non-digits throw NumberFormatException; both are printed.
        int offeriaIdIdx = description.indexOf("OfferiaID:");
        if (offeriaIdIdx >= 0) {
            try {
                MyApplication.searchedOfferId = Long.parseLong(description.substring(offeriaIdIdx + 10, offeriaIdIdx + 26));
            } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
            // The keyword is cleared whether or not the ID parsed, so a pasted shared text of any
            // length passes the 30-character check below.
            description = "";
        }

        // Checks run in this order: keyword length, radius at least 1, radius at most
        // getMaxRadius, then zip code. The first failure shows its dialog and stops.
        if (description.length() > 30) {
            AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());
            adb.setTitle(getString(R.string.warning));
            adb.setMessage("Keywords cannot be longer than 30 characters.");
            adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            adb.show();
            return;
        }

        if (milesRadius < 1) {
            AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());
            adb.setTitle(getString(R.string.warning));
            adb.setMessage("Distance radius should be at least 1 mile.");
            adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            adb.show();
            return;
        }

        // Uses the fixed 250 from getMaxRadius, not the location-dependent getRadiusLimit, so 250
        // is accepted even with a valid location.
        int radiusLimit = getMaxRadius();

        if (milesRadius > radiusLimit) {
            AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());
            adb.setTitle(getString(R.string.warning));
            adb.setMessage("Distance radius should be smaller than or equal to " + radiusLimit + " " + getDistanceUnit() + ".");
            adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            adb.show();
            return;
        }

        // Only the length is tested: an empty zip code or any five characters passes.
        if (!zipcode.isEmpty() && zipcode.length() != 5) {
            AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());
            adb.setTitle(getString(R.string.warning));
            adb.setMessage("Invalid default zip code.  Zip code must be 5 digits.");
            adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            adb.show();
            return;
        }

        // Saving only after every check has passed means a rejected search never overwrites the
        // stored filters.
        saveFilters();
        hideKeyboardDelayed((EditText) findViewById(R.id.editDays));

        // Static application state is written before MainActivity is restarted, so the new
        // instance starts with startTime and these flags as set here.
        MyApplication.startTime = ServoUtils.currentTimeMillisPrecise();
        MyApplication.activityStarted = true;

        MyApplication.syncPending = false;
        MyApplication.firstRun = false;
        MyApplication.serviceBound = false;
        MyApplication.notificationsEnabled = false;

        // The running MainActivity is finished and a new one started. A failure here, for example
        // a null currentActivity, is printed and the restart still goes ahead.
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

}
