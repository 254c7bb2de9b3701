package cyralix.servo.participation.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for ParticipationKey.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the participationmapendpoint.
 * </p>
 *
 */
public final class ParticipationKey extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String appId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean complete;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long id;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String kind;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String namespace;

  /**
   * The value may be {@code null}.
   */
  @Key
  private ParticipationKey parent;

  /**
   * Keeps the concrete type when an arbitrary JSON field is set by name.
   */
  @Override
  public ParticipationKey set(String fieldName, Object value) {
    return (ParticipationKey) super.set(fieldName, value);
  }

  /**
   * Cast narrows the parent's clone result to this key type.
   */
  @Override
  public ParticipationKey clone() {
    return (ParticipationKey) super.clone();
  }

}
