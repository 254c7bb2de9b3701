package cyralix.servo.participation.model;

import e.c.c.a.d.m;

import java.util.List;

/**
 * Model definition for ListParticipationMapResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the participationmapendpoint.
 * </p>
 *
 */
public final class ListParticipationMapResponse extends e.c.c.a.c.b {

  /**
   * The value may be {@code null}.
   */
  @m
  private List<ParticipationMap> items;

  /**
   * The value may be {@code null}.
   */
  @m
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
  public ListParticipationMapResponse e(String fieldName, Object value) {
    return (ListParticipationMapResponse) super.e(fieldName, value);
  }

  /**
   * Cast is needed because the parent clone returns the base data type.
   */
  @Override
  public ListParticipationMapResponse clone() {
    return (ListParticipationMapResponse) super.clone();
  }

}
