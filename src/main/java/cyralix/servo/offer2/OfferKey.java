package cyralix.servo.offer2;

import e.c.c.a.c.h_2;
import e.c.c.a.d.m;

/**
 * Key of a stored offer; only the id has a getter, and parent lets a key nest its ancestors.
 */
public final class OfferKey extends e.c.c.a.c.b  {
  @m
  private String appId;

  @m
  private Boolean complete;

  /**
   * The 64-bit id goes over the wire as a JSON string to keep full precision.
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
  private OfferKey parent;

  public Long getId() {
    return id;
  }

  @Override
  public OfferKey clone() {
    return (OfferKey) super.clone();
  }

  @Override
  public OfferKey e(String fieldName, Object value) {
    return (OfferKey) super.e(fieldName, value);
  }

}
