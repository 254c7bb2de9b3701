package cyralix.servo.deliverer;

import com.google.api.client.json.JsonString;

/**
 * Datastore key of a ticket; only its id is read or written here.
 */
public final class Key extends com.google.api.client.json.GenericJson {

    @JsonString
    @com.google.api.client.util.Key
    private Long id;

    public Long getId() {
        return id;
    }

    public Key setId(Long id) {
        this.id = id;
        return this;
    }
}
