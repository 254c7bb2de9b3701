package cyralix.servo.deliverer;

import com.google.api.client.json.JsonString;

/**
 * Ticket model: one stored image (an offer photo or a profile picture), as a base64 PNG in image,
 * or, for pictures of external offers, a marked URL in imageUrl.
 */
public final class Ticket extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private Key key;

    @JsonString
    @com.google.api.client.util.Key
    private Long creator;

    @JsonString
    @com.google.api.client.util.Key
    private Long date;

    /**
     * image and imageUrl are separate fields, and nothing here stops both from being set.
     */
    @com.google.api.client.util.Key
    private String image;

    @com.google.api.client.util.Key
    private String imageUrl;

    public Key getKey() {
        return key;
    }

    public Ticket setKey(Key key) {
        this.key = key;
        return this;
    }

    public Ticket setCreator(Long creator) {
        this.creator = creator;
        return this;
    }

    public Ticket setDate(Long date) {
        this.date = date;
        return this;
    }

    public String getImage() {
        return image;
    }

    public Ticket setImage(String image) {
        this.image = image;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Ticket setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }
}
