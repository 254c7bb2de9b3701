/*
 * Maps an offer's key object to JSON; only id has an accessor, so the other fields are filled by
 * parsing or set by name.
 */
package cyralix.servo.offer2;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class OfferKey extends com.google.api.client.json.GenericJson  {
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

  @Key
  private OfferKey parent;

  public Long getId() {
    return id;
  }

  @Override
  public OfferKey clone() {
    return (OfferKey) super.clone();
  }

  @Override
  public OfferKey set(String fieldName, Object value) {
    return (OfferKey) super.set(fieldName, value);
  }

}
