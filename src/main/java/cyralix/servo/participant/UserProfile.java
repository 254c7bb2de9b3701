/*
 * Holds one participant profile as a JSON-mapped record: each @Key field is read from and written
 * to the JSON key of the same name by the google-http-client JSON layer, and the Long fields
 * travel as JSON strings. Setters return this so calls can be chained, and set(String, Object) and
 * clone() narrow the inherited results to UserProfile. Fields without a typed accessor are reached
 * by name through set and the inherited get. The key field nests an EntityKey object inside the
 * same JSON.
 */
package cyralix.servo.participant;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class UserProfile extends com.google.api.client.json.GenericJson {
    /**
     * Marked with @JsonString like the other Long fields, so the id travels in a form JSON can hold
     * without losing precision for large values, unlike the float and integer fields.
     */
    @JsonString
    @Key
    private Long channel;

    /**
     * A field left null is omitted when the profile is serialized, and a key absent from parsed
     * JSON leaves its field null.
     */
    @Key
    private String aboutMe;
    @Key
    private String billingAddress;
    @Key
    private String billingName;
    @Key
    private String blockedPeople;
    @Key
    private String creatorName;
    @Key
    private String imageUrl;
    @Key
    private String name;
    @Key
    private String phone;
    @Key
    private String pin;
    @Key
    private String plaidAccountId;
    @Key
    private String plaidAccountName;
    @Key
    private String plaidBankAccountToken;
    @Key
    private String plaidInstitutionName;
    @Key
    private String plaidInstitutionType;
    @Key
    private String plaidPublicToken;
    @Key
    private String platform;
    @Key
    private String regId;
    @Key
    private String review;
    /**
     * searchKeyword has a setter but no getter, so reading it back goes through the inherited get
     * with the name searchKeyword.
     */
    @Key  private String routingNumber;  @Key  private String searchKeyword;
    @Key
    private String shippingAddress;
    /**
     * stripeAccountId and stripeCustomerId have neither a getter nor a setter here, so they are
     * reached only by name, as in set("stripeCustomerId", value).
     */
    @Key
    private String stripeAccountId;
    @Key
    private String stripeCustomerId;
    @Key
    private String subscribedChannels;
    @Key
    private String subscribedPeople;
    @Key
    private String wishlist;

    /**
     * These Long values share the @JsonString marking with channel, so they are handled the same way when
     * parsed and written.
     */
    @JsonString
    @Key
    private Long date, dateLastUpdate, dateLeftReview, datePlacedBid, imageTicket, participation;

    /**
     * These Boolean fields stay null until parsed or set, so null is distinct from false; unboxing
     * a null result in a condition throws NullPointerException.
     */
    @Key
    private Boolean isSpammer, removeAds, selected, sendSms, subscribedToKeyword;

    /**
     * dollarValue and paidAmount have getters but no setters. All five are single precision, so
     * 37.774929 keeps only about seven significant digits.
     */
    @Key
    private Float dollarValue, latitude, longitude, paidAmount, rating;

    /**
     * Unlike the Long fields, these Integers are written as plain JSON numbers rather than
     * strings.
     */
    @Key
    private Integer contactDistance, numRatings;

    /**
     * Serialized as a nested JSON object, and its parent field can nest further keys to whatever
     * depth the parsed data holds.
     */
    @Key
    private EntityKey key;

    /**
     * cumRatings has its own getter and setter, separate from rating and numRatings; nothing here
     * keeps the three in step, so an update must set each one.
     */
    @Key
    private Float cumRatings;

    /**
     * country has a setter but no getter.
     */
    @Key
    private String country;

    @Key
    private String bankAccount;

    /**
     * payPal has only a getter, so a value reaches it by parsing or by set("payPal", ...).
     */
    @Key
    private String payPal;

    /**
     * cancelled likewise has only getCancelled, and a response without that key leaves it null.
     */
    @Key
    private Boolean cancelled;

    public String getAboutMe() {
        return aboutMe;
    }

    /**
     * Each setter stores the argument as given, null included; a null then drops that key from the
     * next serialized output.
     */
    public UserProfile setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
        return this;
    }

    public UserProfile setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
        return this;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public UserProfile setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
        return this;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public UserProfile setBillingName(String billingName) {
        this.billingName = billingName;
        return this;
    }

    public String getBillingName() {
        return billingName;
    }

    public UserProfile setBlockedPeople(String blockedPeople) {
        this.blockedPeople = blockedPeople;
        return this;
    }

    public UserProfile setChannel(Long channel) {
        this.channel = channel;
        return this;
    }

    public String getBlockedPeople() {
        return blockedPeople;
    }

    /**
     * No range is checked, so negative distances are stored unchanged.
     */
    public UserProfile setContactDistance(Integer contactDistance) {
        this.contactDistance = contactDistance;
        return this;
    }

    public Long getChannel() {
        return channel;
    }

    public Integer getContactDistance() {
        return contactDistance;
    }

    public UserProfile setCountry(String country) {
        this.country = country;
        return this;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public UserProfile setCreatorName(String creatorName) {
        this.creatorName = creatorName;
        return this;
    }

    public Float getCumRatings() {
        return cumRatings;
    }

    public UserProfile setCumRatings(Float cumRatings) {
        this.cumRatings = cumRatings;
        return this;
    }

    public Long getDate() {
        return date;
    }

    public Long getDateLastUpdate() {
        return dateLastUpdate;
    }

    public Long getDateLeftReview() {
        return dateLeftReview;
    }

    /**
     * No setters exist for dateLastUpdate, dateLeftReview, datePlacedBid or participation, so
     * those can only be filled in by parsing or by set.
     */
    public UserProfile setDate(Long date) {
        this.date = date;
        return this;
    }

    public Long getDatePlacedBid() {
        return datePlacedBid;
    }

    public UserProfile setImageTicket(Long imageTicket) {
        this.imageTicket = imageTicket;
        return this;
    }

    public Float getDollarValue() {
        return dollarValue;
    }

    public UserProfile setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public Long getImageTicket() {
        return imageTicket;
    }

    /**
     * Stores the given EntityKey reference itself rather than a copy, so later changes to that key
     * object show up in this profile.
     */
    public UserProfile setKey(EntityKey key) {
        this.key = key;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public UserProfile setLatitude(Float latitude) {
        this.latitude = latitude;
        return this;
    }

    /**
     * No setter exists for isSpammer or selected, so these only get values from parsed data or set.
     */
    public Boolean getIsSpammer() {
        return isSpammer;
    }

    public UserProfile setLongitude(Float longitude) {
        this.longitude = longitude;
        return this;
    }

    public EntityKey getKey() {
        return key;
    }

    public UserProfile setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * numRatings is stored as given, with no link to rating or cumRatings.
     */
    public UserProfile setNumRatings(Integer numRatings) {
        this.numRatings = numRatings;
        return this;
    }

    public Float getLatitude() {
        return latitude;
    }

    public UserProfile setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public Float getLongitude() {
        return longitude;
    }

    public UserProfile setPin(String pin) {
        this.pin = pin;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserProfile setPlaidAccountId(String plaidAccountId) {
        this.plaidAccountId = plaidAccountId;
        return this;
    }

    public Integer getNumRatings() {
        return numRatings;
    }

    public UserProfile setPlaidAccountName(String plaidAccountName) {
        this.plaidAccountName = plaidAccountName;
        return this;
    }

    public Float getPaidAmount() {
        return paidAmount;
    }

    public UserProfile setPlaidBankAccountToken(String plaidBankAccountToken) {
        this.plaidBankAccountToken = plaidBankAccountToken;
        return this;
    }

    public Long getParticipation() {
        return participation;
    }

    public UserProfile setPlaidInstitutionName(String plaidInstitutionName) {
        this.plaidInstitutionName = plaidInstitutionName;
        return this;
    }

    public String getPayPal() {
        return payPal;
    }

    public UserProfile setPlaidInstitutionType(String plaidInstitutionType) {
        this.plaidInstitutionType = plaidInstitutionType;
        return this;
    }

    public UserProfile setPlaidPublicToken(String plaidPublicToken) {
        this.plaidPublicToken = plaidPublicToken;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public UserProfile setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getPin() {
        return pin;
    }

    /**
     * No bounds are applied, so a rating of 7.5f is kept unchanged.
     */
    public UserProfile setRating(Float rating) {
        this.rating = rating;
        return this;
    }

    public String getPlaidBankAccountToken() {
        return plaidBankAccountToken;
    }

    public UserProfile setRegId(String regId) {
        this.regId = regId;
        return this;
    }

    public String getPlaidInstitutionName() {
        return plaidInstitutionName;
    }

    public UserProfile setRemoveAds(Boolean removeAds) {
        this.removeAds = removeAds;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public UserProfile setRoutingNumber(String routingNumber) {
        this.routingNumber = routingNumber;
        return this;
    }

    public Float getRating() {
        return rating;
    }

    public UserProfile setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
        return this;
    }

    public String getRegId() {
        return regId;
    }

    public UserProfile setSendSms(Boolean sendSms) {
        this.sendSms = sendSms;
        return this;
    }

    public Boolean getRemoveAds() {
        return removeAds;
    }

    public UserProfile setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
        return this;
    }

    /**
     * review has a getter but no setter.
     */
    public String getReview() {
        return review;
    }

    public UserProfile setSubscribedChannels(String subscribedChannels) {
        this.subscribedChannels = subscribedChannels;
        return this;
    }

    public String getRoutingNumber() {
        return routingNumber;
    }

    public UserProfile setSubscribedPeople(String subscribedPeople) {
        this.subscribedPeople = subscribedPeople;
        return this;
    }

    public Boolean getSelected() {
        return selected;
    }

    public UserProfile setSubscribedToKeyword(Boolean subscribedToKeyword) {
        this.subscribedToKeyword = subscribedToKeyword;
        return this;
    }

    public Boolean getSendSms() {
        return sendSms;
    }

    public UserProfile setWishlist(String wishlist) {
        this.wishlist = wishlist;
        return this;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    public String getSubscribedChannels() {
        return subscribedChannels;
    }

    public String getSubscribedPeople() {
        return subscribedPeople;
    }

    public String getWishlist() {
        return wishlist;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    @Override
    public UserProfile set(String fieldName, Object value) {
        return (UserProfile) super.set(fieldName, value);
    }

    /**
     * The inherited clone builds a new instance of the same runtime class, so the cast back to
     * UserProfile holds.
     */
    @Override
    public UserProfile clone() {
        return (UserProfile) super.clone();
    }
}
