package cyralix.servo.emailendpoint.model;

import e.c.c.a.c.h_2;
import e.c.c.a.d.m;

/**
 * Email model sent to the email endpoint; setters return this so calls can be chained.
 */
public final class EmailMessage extends e.c.c.a.c.b {
  @m
  private String body;

  /**
   * Creator and date are carried as JSON strings so 64-bit values keep full precision.
   */
  @h_2
  @m
  private Long creator;

  @h_2
  @m
  private Long date;

  @m
  private DatastoreKey key;

  @m
  private String recipients;

  @m
  private String replyToEmail;

  @m
  private String sender;

  @m
  private String subject;

  @Override
  public EmailMessage clone() {
    return (EmailMessage) super.clone();
  }

  @Override
  public EmailMessage e(String fieldName, Object value) {
    return (EmailMessage) super.e(fieldName, value);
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
