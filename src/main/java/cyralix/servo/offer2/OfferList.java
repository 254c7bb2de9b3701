/*
 * Receives the parsed reply of a search; nextPageToken has no getter and is read with
 * get("nextPageToken").
 */
package cyralix.servo.offer2;

import com.google.api.client.util.Key;

import java.util.List;

public final class OfferList extends com.google.api.client.json.GenericJson  {
  @Key
  private List<Offer> items;

  @Key
  private String nextPageToken;

  @Override
  public OfferList clone() {
    return (OfferList) super.clone();
  }

  /**
   * Null rather than empty when the reply lacks items.
   */
  public List<Offer> getItems() {
    return items;
  }

  @Override
  public OfferList set(String fieldName, Object value) {
    return (OfferList) super.set(fieldName, value);
  }

}
