/*
 * Maps a key object to and from JSON through GenericJson; it has no accessors, so its fields are
 * filled by parsing or by set with a field name.
 */
package cyralix.servo.emailendpoint.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class DatastoreKey extends com.google.api.client.json.GenericJson  {
  @Key
  private String appId;

  @Key
  private Boolean complete;

  @JsonString
  @Key
  private Long id;

  @Key
  private String kind;

  @Key
  private String name;

  @Key
  private String namespace;

  /**
   * Typed as the same class, so keys nest recursively as JSON objects.
   */
  @Key
  private DatastoreKey parent;

  @Override
  public DatastoreKey clone() {
    return (DatastoreKey) super.clone();
  }

  @Override
  public DatastoreKey set(String fieldName, Object value) {
    return (DatastoreKey) super.set(fieldName, value);
  }

}
