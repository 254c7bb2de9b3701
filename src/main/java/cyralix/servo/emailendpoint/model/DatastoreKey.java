package cyralix.servo.emailendpoint.model;

import e.c.c.a.c.h_2;
import e.c.c.a.d.m;

/**
 * Model of a datastore key; the parent field makes it recursive, so a key can carry its whole
 * ancestor chain.
 */
public final class DatastoreKey extends e.c.c.a.c.b  {
  @m
  private String appId;

  @m
  private Boolean complete;

  /**
   * Marked so the 64-bit id travels as a JSON string rather than a number.
   */
  @h_2
  @m
  private Long id;

  @m
  private String kind;

  @m
  private String name;

  @m
  private String namespace;

  @m
  private DatastoreKey parent;

  @Override
  public DatastoreKey clone() {
    return (DatastoreKey) super.clone();
  }

  @Override
  public DatastoreKey e(String fieldName, Object value) {
    return (DatastoreKey) super.e(fieldName, value);
  }

}
