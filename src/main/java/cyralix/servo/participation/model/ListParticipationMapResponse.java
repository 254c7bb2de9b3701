package cyralix.servo.participation.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for ListParticipationMapResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the participationmapendpoint.
 * </p>
 *
 */
public final class ListParticipationMapResponse extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<ParticipationMap> items;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String nextPageToken;

  /**
   * @return value or {@code null} for none
   */
  public List<ParticipationMap> getItems() {
    // Null when the response JSON lacks items, so callers should check before iterating rather
    // than expect an empty list.
    return items;
  }

  /**
   * Returns this type so dynamic field setting can be chained.
   */
  @Override
  public ListParticipationMapResponse set(String fieldName, Object value) {
    return (ListParticipationMapResponse) super.set(fieldName, value);
  }

  /**
   * Cast is needed because the parent clone returns the base data type.
   */
  @Override
  public ListParticipationMapResponse clone() {
    return (ListParticipationMapResponse) super.clone();
  }

}
