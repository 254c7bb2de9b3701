package cyralix.servo.payment.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for Payment.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the paymentApi.
 * </p>
 *
 */
public final class Payment extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer amount;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String customerEmail;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long customerId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String customerName;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String description;

  /**
   * The value may be {@code null}.
   */
  @Key
  private PaymentKey key;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer originalAmount;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String payeeEmail;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long payeeId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String payeeName;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String status;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String tokenId;

  /**
   * Amounts are Integer, so no fractional units can be expressed; setters return this for
   * chaining.
   */
  public Payment setAmount(Integer amount) {
    this.amount = amount;
    return this;
  }

  public Payment setCustomerEmail(String customerEmail) {
    this.customerEmail = customerEmail;
    return this;
  }

  /**
   * Ids marked with @JsonString are 64-bit values.
   */
  public Payment setCustomerId(java.lang.Long customerId) {
    this.customerId = customerId;
    return this;
  }

  public Payment setCustomerName(String customerName) {
    this.customerName = customerName;
    return this;
  }

  public Payment setDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * Kept apart from amount so both the original and the charged values are sent.
   */
  public Payment setOriginalAmount(Integer originalAmount) {
    this.originalAmount = originalAmount;
    return this;
  }

  public Payment setPayeeEmail(String payeeEmail) {
    this.payeeEmail = payeeEmail;
    return this;
  }

  public Payment setPayeeId(java.lang.Long payeeId) {
    this.payeeId = payeeId;
    return this;
  }

  public Payment setPayeeName(String payeeName) {
    this.payeeName = payeeName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getStatus() {
    // Filled from the server's reply; null on a locally built Payment.
    return status;
  }

  /**
   * Sent with the payment body to the process_payment request.
   */
  public Payment setTokenId(String tokenId) {
    this.tokenId = tokenId;
    return this;
  }

  /**
   * Keeps the concrete type when a field is set by name.
   */
  @Override
  public Payment set(String fieldName, Object value) {
    return (Payment) super.set(fieldName, value);
  }

  /**
   * Cast narrows the parent's clone result.
   */
  @Override
  public Payment clone() {
    return (Payment) super.clone();
  }

}
