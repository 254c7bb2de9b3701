package cyralix.servo.participant;

import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * One page of profiles; nextPageToken is null on the last page and is passed back to fetch the
 * following page.
 */
public final class ProfileList extends com.google.api.client.json.GenericJson {

    @Key
    private List<UserProfile> items;


    @Key
    private String nextPageToken;

    public List<UserProfile> getItems() {
        return items;
    }

    // Registers the item type with the JSON data helper before any list is parsed.
    static {
        // This runs once when the class loads, before getItems can return anything parsed.
        Data.nullOf(UserProfile.class);
    }

    @Override
    public ProfileList set(String fieldName, Object value){
        // Returns ProfileList so chained calls keep the concrete type.
        return (ProfileList) super.set(fieldName, value);}

    @Override
    public ProfileList clone() {
        return (ProfileList) super.clone();
    }

}
