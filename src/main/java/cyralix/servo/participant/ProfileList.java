package cyralix.servo.participant;

import e.c.c.a.d.g_2;
import e.c.c.a.d.m;

import java.util.List;

/**
 * One page of profiles; nextPageToken is null on the last page and is passed back to fetch the
 * following page.
 */
public final class ProfileList extends e.c.c.a.c.b {

    @m
    private List<UserProfile> items;


    @m
    private String nextPageToken;

    public List<UserProfile> getItems() {
        return items;
    }

    // Registers the item type with the JSON data helper before any list is parsed.
    static {
        // This runs once when the class loads, before getItems can return anything parsed.
        g_2.j(UserProfile.class);
    }

    @Override
    public ProfileList e(String fieldName, Object value){
        // Returns ProfileList so chained calls keep the concrete type.
        return (ProfileList) super.e(fieldName, value);}

    @Override
    public ProfileList clone() {
        return (ProfileList) super.clone();
    }

}
