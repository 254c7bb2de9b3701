package cyralix.servo.participation.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for ParticipationMap.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the participationmapendpoint.
 * </p>
 *
 */
public final class ParticipationMap extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long account;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long creator;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long date;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long dateLeftReview;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.lang.Float dollarValue;

  /**
   * The value may be {@code null}.
   */
  @Key
  private ParticipationKey key;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long offer;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.lang.Float paidAmount;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long pool;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.lang.Float rating;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String review;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean selected;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean sendSms;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private java.lang.Long ticket;

  /**
   * Numeric fields here marked with @JsonString carry 64-bit ids; every setter returns this so calls can
   * chain.
   */
  public ParticipationMap setAccount(java.lang.Long account) {
    this.account = account;
    return this;
  }

  public ParticipationMap setCreator(java.lang.Long creator) {
    this.creator = creator;
    return this;
  }

  /**
   * Null when the server sent no date.
   */
  public java.lang.Long getDate() {
    return date;
  }

  public ParticipationMap setDate(java.lang.Long date) {
    this.date = date;
    return this;
  }

  public ParticipationMap setDateLeftReview(java.lang.Long dateLeftReview) {
    this.dateLeftReview = dateLeftReview;
    return this;
  }

  /**
   * Float fields are 32-bit, so large or fine-grained money values can be rounded.
   */
  public ParticipationMap setDollarValue(java.lang.Float dollarValue) {
    this.dollarValue = dollarValue;
    return this;
  }

  public ParticipationMap setOffer(java.lang.Long offer) {
    this.offer = offer;
    return this;
  }

  public ParticipationMap setPaidAmount(java.lang.Float paidAmount) {
    this.paidAmount = paidAmount;
    return this;
  }

  /**
   * Null when the map has no rating yet, not zero.
   */
  public java.lang.Float getRating() {
    return rating;
  }

  public String getReview() {
    return review;
  }

  public ParticipationMap setPool(java.lang.Long pool) {
    this.pool = pool;
    return this;
  }

  public ParticipationMap setRating(java.lang.Float rating) {
    this.rating = rating;
    return this;
  }

  public ParticipationMap setReview(String review) {
    this.review = review;
    return this;
  }

  public ParticipationMap setSelected(Boolean selected) {
    this.selected = selected;
    return this;
  }

  public ParticipationMap setSendSms(Boolean sendSms) {
    this.sendSms = sendSms;
    return this;
  }

  public ParticipationMap setTicket(java.lang.Long ticket) {
    this.ticket = ticket;
    return this;
  }

  /**
   * Keeps the concrete type when a field is set by name.
   */
  @Override
  public ParticipationMap set(String fieldName, Object value) {
    return (ParticipationMap) super.set(fieldName, value);
  }

  /**
   * Cast narrows the parent's clone result.
   */
  @Override
  public ParticipationMap clone() {
    return (ParticipationMap) super.clone();
  }

}
