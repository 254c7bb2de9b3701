package cyralix.servo.offer2;

import e.c.c.a.c.h_2;
import e.c.c.a.d.m;

/**
 * Offer model used both as request body and as response; every field is optional and may be null.
 */
public final class Offer extends e.c.c.a.c.b {
    @m
    private Float amount;

    @m
    private Integer category;

    @m
    private Integer condition;

    /**
     * Long fields marked this way are sent as JSON strings, so values beyond the range of a JSON
     * double stay exact.
     */
    @h_2
    @m
    private Long creator;

    @m
    private String creatorEmail;

    @m
    private String creatorName;

    @h_2
    @m
    private Long date;

    @m
    private String description;

    @h_2
    @m
    private Long ebayItemId;

    @m
    private String ebaySmallImage;

    @m
    private String externalCategory;

    @m
    private Boolean hasPhoto;

    @m
    private String address;

    @m
    private Float highestAmount;

    /**
     * Sent and received like every other annotated field, so any value set here is part of the
     * serialized offer.
     */
    @m
    private String password;


    @m
    private Boolean isSold;

    @m
    private Boolean isUnavailable;

    /**
     * Float coordinates keep about seven significant digits, while SearchRequest takes Double, so
     * values narrow when copied from a search into an offer.
     */
    @m
    private Float latitude;

    @m
    private Float longitude;

    @m
    private Float lowestAmount;

    @m
    private String name;

    @m
    private Integer numBids;

    @m
    private Boolean pleaseRenew;

    @m
    private Boolean priceIsFirm;

    @m
    private Integer priceUnit;

    @m
    private String ticketMasterId;

    @m
    private String ticketMasterUrl;

    @m
    private Integer categoryGrandiose;

    @m
    private OfferKey key;

    @m
    private Boolean isRetailer;

    @m
    private Boolean isIndexed;

    @m
    private Boolean isUnlisted;

    @m
    private Integer numViews;

    @m
    private String searchText;

    @m
    private Boolean hidePublicly;

    /**
     * The parent channel id is a 64-bit value, so it also travels as a string.
     */
    @h_2
    @m
    private Long parentChannel;

    /**
     * Creation and last-update times have no setters here; they are only read from responses.
     */
    @h_2
    @m
    private Long dateCreation;

    @h_2
    @m
    private Long dateLastUpdated;


    public String getEbaySmallImage() {
        return ebaySmallImage;
    }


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
    public Offer e(String fieldName, Object value) {
        // Sets any field by its JSON name, including ones without a setter, and returns this
        // offer.
        return (Offer) super.e(fieldName, value);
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

    @Override
    public Offer clone() {
        // Cast is needed because the parent clone returns the base type.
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

}
