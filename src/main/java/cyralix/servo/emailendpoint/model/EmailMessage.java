/*
 * Describes an email as a JSON object. Callers fill it through chained setters, each returning
 * this, and the GenericJson mapper turns each @Key field into a JSON property of the same name.
 */
package cyralix.servo.emailendpoint.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class EmailMessage extends com.google.api.client.json.GenericJson {
  @Key
  private String body;

  @JsonString
  @Key
  private Long creator;

  @JsonString
  @Key
  private Long date;

  /**
   * No setter exists, so key is filled only by parsing or by set("key", value).
   */
  @Key
  private DatastoreKey key;

  @Key
  private String recipients;

  @Key
  private String replyToEmail;

  @Key
  private String sender;

  @Key
  private String subject;

  @Override
  public EmailMessage clone() {
    return (EmailMessage) super.clone();
  }

  @Override
  public EmailMessage set(String fieldName, Object value) {
    return (EmailMessage) super.set(fieldName, value);
  }

  public EmailMessage setBody(String body) {
    this.body = body;
    return this;
  }

  public EmailMessage setCreator(Long creator) {
    this.creator = creator;
    return this;
  }

  public EmailMessage setDate(Long date) {
    this.date = date;
    return this;
  }

  public EmailMessage setRecipients(String recipients) {
    this.recipients = recipients;
    return this;
  }

  public EmailMessage setReplyToEmail(String replyToEmail) {
    this.replyToEmail = replyToEmail;
    return this;
  }

  public EmailMessage setSender(String sender) {
    this.sender = sender;
    return this;
  }

  public EmailMessage setSubject(String subject) {
    this.subject = subject;
    return this;
  }

}
