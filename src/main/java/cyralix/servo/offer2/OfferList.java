package cyralix.servo.offer2;

import e.c.c.a.d.m;

import java.util.List;

/**
 * One page of search results; nextPageToken is held here, but only items has a getter.
 */
public final class OfferList extends e.c.c.a.c.b  {
  @m
  private List<Offer> items;

  @m
  private String nextPageToken;

  @Override
  public OfferList clone() {
    return (OfferList) super.clone();
  }

  public List<Offer> getItems() {
    // Returns the list held by this object, which may be null if the response had no items.
    return items;
  }

  @Override
  public OfferList e(String fieldName, Object value) {
    return (OfferList) super.e(fieldName, value);
  }

}
