package cyralix.servo.participation.model;

import e.c.c.a.c.h_2;
import e.c.c.a.d.m;

/**
 * Model definition for ParticipationKey.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the participationmapendpoint.
 * </p>
 *
 */
public final class ParticipationKey extends e.c.c.a.c.b {

  /**
   * The value may be {@code null}.
   */
  @m
  private String appId;

  /**
   * The value may be {@code null}.
   */
  @m
  private Boolean complete;

  /**
   * The value may be {@code null}.
   */
  @m
  @h_2
  private java.lang.Long id;

  /**
   * The value may be {@code null}.
   */
  @m
  private String kind;

  /**
   * The value may be {@code null}.
   */
  @m
  private String name;

  /**
   * The value may be {@code null}.
   */
  @m
  private String namespace;

  /**
   * The value may be {@code null}.
   */
  @m
  private ParticipationKey parent;

  /**
   * Keeps the concrete type when an arbitrary JSON field is set by name.
   */
  @Override
  public ParticipationKey e(String fieldName, Object value) {
    return (ParticipationKey) super.e(fieldName, value);
  }

  /**
   * Cast narrows the parent's clone result to this key type.
   */
  @Override
  public ParticipationKey clone() {
    return (ParticipationKey) super.clone();
  }

}
