package cyralix.servo.payment.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for PaymentKey.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the paymentApi.
 * </p>
 *
 */
public final class PaymentKey extends com.google.api.client.json.GenericJson {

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
  private PaymentKey parent;

  /**
   * Keeps the concrete type when a field is set by name.
   */
  @Override
  public PaymentKey set(String fieldName, Object value) {
    return (PaymentKey) super.set(fieldName, value);
  }

  /**
   * Cast narrows the parent's clone result.
   */
  @Override
  public PaymentKey clone() {
    return (PaymentKey) super.clone();
  }

}
