/*
 * Carries one offer as JSON. The GenericJson mapper matches each @Key field to a JSON property of
 * the same name when InsertRequest or UpdateRequest sends an offer, and when replies are parsed
 * into an Offer or into OfferList items. Setters return this so calls can be chained, as in new
 * Offer().setName(n).setAmount(a). Accessors are uneven: some fields have only a getter, some only
 * a setter and some neither. Those fields are reached through set and get by name or filled by
 * parsing.
 */
package cyralix.servo.offer2;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Offer extends com.google.api.client.json.GenericJson {
    @Key
    private Float amount;

    @Key
    private Integer category;

    @Key
    private Integer condition;

    @JsonString
    @Key
    private Long creator;

    @Key
    private String creatorEmail;

    @Key
    private String creatorName;

    @JsonString
    @Key
    private Long date;

    @Key
    private String description;

    @JsonString
    @Key
    private Long ebayItemId;

    @Key
    private String ebaySmallImage;

    @Key
    private String externalCategory;

    @Key
    private Boolean hasPhoto;

    /**
     * Readable through getAddress, but there is no setter; callers can fill it only with
     * set("address", value).
     */
    @Key
    private String address;

    @Key
    private Float highestAmount;

    @Key
    private String password;


    @Key
    private Boolean isSold;

    @Key
    private Boolean isUnavailable;

    @Key
    private Float latitude;

    @Key
    private Float longitude;

    @Key
    private Float lowestAmount;

    @Key
    private String name;

    @Key
    private Integer numBids;

    /**
     * Has a setter and no getter; its value is read back with get("pleaseRenew").
     */
    @Key
    private Boolean pleaseRenew;

    @Key
    private Boolean priceIsFirm;

    @Key
    private Integer priceUnit;

    @Key
    private String ticketMasterId;

    @Key
    private String ticketMasterUrl;

    /**
     * Has no accessor at all; like isIndexed, searchText and hidePublicly below, it is reached
     * only by name through set and get or by parsing.
     */
    @Key
    private Integer categoryGrandiose;

    /**
     * Has a getter but no setter, so an offer built locally carries no key until one is parsed
     * into it or set by name.
     */
    @Key
    private OfferKey key;

    @Key
    private Boolean isRetailer;

    @Key
    private Boolean isIndexed;

    @Key
    private Boolean isUnlisted;

    /**
     * numViews, dateCreation and dateLastUpdated have getters only, so they are filled from parsed
     * JSON or set by name.
     */
    @Key
    private Integer numViews;

    @Key
    private String searchText;

    @Key
    private Boolean hidePublicly;

    @JsonString
    @Key
    private Long parentChannel;

    @JsonString
    @Key
    private Long dateCreation;

    @JsonString
    @Key
    private Long dateLastUpdated;

    @Key
    private String conditionDescription;

    /**
     * Has a setter and no getter, like isUnlisted.
     */
    @Key
    private Boolean deleteRequested;


    public String getEbaySmallImage() {
        return ebaySmallImage;
    }


    /**
     * Setters assign the field directly with no checks; passing null sets the field to null, which
     * leaves it out of the serialized JSON.
     */
    public Offer setNumBids(Integer numBids) {
        this.numBids = numBids;
        return this;
    }


    public String getExternalCategory() {
        return externalCategory;
    }

    public Offer setParentChannel(Long parentChannel) {
        this.parentChannel = parentChannel;
        return this;
    }

    public Boolean getHasPhoto() {
        return hasPhoto;
    }

    public Offer setPassword(String password) {
        this.password = password;
        return this;
    }

    public Float getHighestAmount() {
        return highestAmount;
    }

    public Offer setPleaseRenew(Boolean pleaseRenew) {
        this.pleaseRenew = pleaseRenew;
        return this;
    }

    public Boolean getIsRetailer() {
        return isRetailer;
    }

    public Offer setPriceIsFirm(Boolean priceIsFirm) {
        this.priceIsFirm = priceIsFirm;
        return this;
    }

    public Boolean getIsSold() {
        return isSold;
    }

    public Offer setPriceUnit(Integer priceUnit) {
        this.priceUnit = priceUnit;
        return this;
    }

    public Boolean getIsUnavailable() {
        return isUnavailable;
    }

    public Offer setTicketMasterId(String ticketMasterId) {
        this.ticketMasterId = ticketMasterId;
        return this;
    }

    public Offer setTicketMasterUrl(String ticketMasterUrl) {
        this.ticketMasterUrl = ticketMasterUrl;
        return this;
    }

    /**
     * Returns null when the parsed JSON had no key, so check it before calling getKey().getId().
     * That Long matches the type OfferClient.delete takes.
     */
    public OfferKey getKey() {
        return key;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public Float getLowestAmount() {
        return lowestAmount;
    }

    public String getName() {
        return name;
    }

    public Integer getNumBids() {
        return numBids;
    }

    public Integer getNumViews() {
        return numViews;
    }

    public Long getParentChannel() {
        return parentChannel;
    }

    public String getPassword() {
        return password;
    }

    public Boolean getPriceIsFirm() {
        return priceIsFirm;
    }

    public Integer getPriceUnit() {
        return priceUnit;
    }

    public String getTicketMasterId() {
        return ticketMasterId;
    }

    public String getTicketMasterUrl() {
        return ticketMasterUrl;
    }

    @Override
    public Offer set(String fieldName, Object value) {
        return (Offer) super.set(fieldName, value);
    }

    public Offer setAmount(Float amount) {
        this.amount = amount;
        return this;
    }

    public Offer setCategory(Integer category) {
        this.category = category;
        return this;
    }

    public Offer setCondition(Integer condition) {
        this.condition = condition;
        return this;
    }

    public Offer setCreator(Long creator) {
        this.creator = creator;
        return this;
    }

    public Offer setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
        return this;
    }

    public Offer setCreatorName(String creatorName) {
        this.creatorName = creatorName;
        return this;
    }

    public Offer setDate(Long date) {
        this.date = date;
        return this;
    }

    public Offer setDescription(String description) {
        this.description = description;
        return this;
    }

    public Offer setEbayItemId(Long ebayItemId) {
        this.ebayItemId = ebayItemId;
        return this;
    }

    public Offer setEbaySmallImage(String ebaySmallImage) {
        this.ebaySmallImage = ebaySmallImage;
        return this;
    }

    /**
     * Narrowing the cast lets callers use the copy as an Offer without casting.
     */
    @Override
    public Offer clone() {
        return (Offer) super.clone();
    }

    public Offer setExternalCategory(String externalCategory) {
        this.externalCategory = externalCategory;
        return this;
    }

    public Offer setHasPhoto(Boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public Float getAmount() {
        return amount;
    }

    public Offer setHighestAmount(Float highestAmount) {
        this.highestAmount = highestAmount;
        return this;
    }

    public Integer getCategory() {
        return category;
    }

    public Offer setIsSold(Boolean isSold) {
        this.isSold = isSold;
        return this;
    }

    public Integer getCondition() {
        return condition;
    }

    public Offer setIsUnavailable(Boolean isUnavailable) {
        this.isUnavailable = isUnavailable;
        return this;
    }

    public Offer setIsUnlisted(Boolean isUnlisted) {
        this.isUnlisted = isUnlisted;
        return this;
    }

    public Long getCreator() {
        return creator;
    }

    public Offer setLatitude(Float latitude) {
        this.latitude = latitude;
        return this;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public Offer setLongitude(Float longitude) {
        this.longitude = longitude;
        return this;
    }

    public Long getDate() {
        return date;
    }

    public Offer setLowestAmount(Float lowestAmount) {
        this.lowestAmount = lowestAmount;
        return this;
    }

    public Long getDateLastUpdated() {
        return dateLastUpdated;
    }

    public Offer setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Long getEbayItemId() {
        return ebayItemId;
    }

    public Long getDateCreation() {
        return dateCreation;
    }

    public String getConditionDescription() {
        return conditionDescription;
    }

    public Offer setConditionDescription(String conditionDescription) {
        this.conditionDescription = conditionDescription;
        return this;
    }

    public Offer setDeleteRequested(Boolean deleteRequested) {
        this.deleteRequested = deleteRequested;
        return this;
    }

}
