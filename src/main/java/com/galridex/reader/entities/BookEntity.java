/*
 * Holds the data for one catalog item as a mutable, serializable bean that only stores values.
 * Callers fill it through setters or by writing the public fields directly, and read it back
 * through the matching getters. Nothing here validates, parses or derives one field from another.
 * Prices, ratings, sizes and some counts stay as text, and the JSON fields are stored unparsed, so
 * any arithmetic or decoding happens in the code that reads them. Because it implements
 * Serializable, serializing an instance also writes everything it references, including the
 * variant list.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class BookEntity implements Serializable {
    /**
     * Fixed at 1, so Java serialization still accepts a stream written by a version of the class
     * with a different field set. Field initializers do not run during deserialization, so a field
     * absent from such a stream reads back as false, 0 or null. For example, isAllowOffLine would
     * come back false rather than true, and bookType would be null rather than the empty string.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept as an opaque string, and no other field is derived from it. Updating it leaves title,
     * price and every other field unchanged, and changing those fields does not update it.
     */
    private String bookJsonObject;
    /**
     * These fields are public as well as having getters and setters, so other code may write them
     * directly. The setters only assign, so both routes give the same result.
     */
    public String title;
    public String description;
    public String bookId;
    /**
     * Starts as an empty string, so getBookType returns a non-null value unless setBookType is
     * given null. Every other String field in the class starts as null.
     */
    private String bookType = "";
    public String subject;
    public String author;
    public String publisher;
    /**
     * discount, mrp, price and priceWithoutTax are all text, and none is computed from the others.
     * A caller that changes price must update discount or priceWithoutTax itself if they have to
     * stay consistent.
     */
    public String discount;
    public String mrp;
    public String price;
    public String priceWithoutTax;
    /**
     * rating is a String while totalRatings is an int, so the rating must be parsed before any
     * numeric use. The two are set independently.
     */
    private String rating;
    private int totalRatings;
    private String webUrlId;
    private String category;
    private String courseCreditLabel;
    private String bookIdExist;
    private String donloadStatus;
    /**
     * A stored flag that is not computed from validity or validityType; it changes only through
     * setExpired.
     */
    private boolean expired;
    private boolean allowReview;
    private int videoDuration;
    private String thumbnailUrl;
    private String videoUrl;
    private String validity;
    private String validityType;
    private int userCount;
    private int courseProgress;
    private int liveClassCount;
    private int discussionCount;
    private int liveTestCount;
    /**
     * Both arrays are held as unparsed text and returned exactly as set.
     */
    private String courseTocItemsJsonArray;
    private String sampleSectionJsonArray;
    private String productType;
    /**
     * isAllowOffLine, availableForMarket, showValidity and availableOnAndroid default to true.
     * Every other boolean in the class starts false, so these four read true on a new instance
     * until a setter clears them.
     */
    private boolean isAllowOffLine = true;
    private boolean availableForMarket = true;
    private boolean showValidity = true;
    private boolean availableOnAndroid = true;
    private boolean pricingPlanAdded;
    private boolean hidePackageRibbon = false;
    private boolean singleClickCheckout;
    private String displayLanguage;
    private boolean allowSubscription = false;
    private String sizeInMb;
    /**
     * freeTrial and trialDays are independent, since neither setter touches the other field.
     * freeTrial can be false while trialDays is 7, or true while trialDays is 0.
     */
    private boolean freeTrial = false;
    private int trialDays = 0;
    private boolean isSample = false;
    private boolean isCertificate = false;
    private String setupFee;
    private boolean hasPhysicalGoods = false;
    /**
     * Null until setProductVariants is called, not an empty list, so callers must check for null
     * before iterating.
     */
    private ArrayList<ProductVariant> productVariants;
    /**
     * Not kept in step with productVariants. Storing a non-empty list does not set this flag, and
     * setting the flag true does not create a list.
     */
    private boolean productVariant;
    private String courseType;
    /**
     * Held as text like sizeInMb, unlike the int counts declared above it.
     */
    private String totalQuestionCount;
    /**
     * Explicitly 0, the same as the int default. The setters for this and the other int counts
     * store any value, including negatives, without checks.
     */
    private int courseCountInPackage = 0;

    /**
     * Leaves every field at its declared default, so an instance only carries meaningful data
     * after the caller has set the fields it needs.
     */
    public BookEntity() {
    }

    public String getAuthor() {
        return author;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookIdExist() {
        return bookIdExist;
    }

    public String getBookJsonObject() {
        return bookJsonObject;
    }

    /**
     * Returns the empty-string default until setBookType is called.
     */
    public String getBookType() {
        return bookType;
    }

    public String getCategory() {
        return category;
    }

    public int getCourseCountInPackage() {
        return courseCountInPackage;
    }

    public String getCourseCreditLabel() {
        return courseCreditLabel;
    }

    public int getCourseProgress() {
        return courseProgress;
    }

    public String getCourseTocItemsJsonArray() {
        return courseTocItemsJsonArray;
    }

    public String getCourseType() {
        return courseType;
    }

    public String getDescription() {
        return description;
    }

    public String getDiscount() {
        return discount;
    }

    public int getDiscussionCount() {
        return discussionCount;
    }

    public String getDisplayLanguage() {
        return displayLanguage;
    }

    public String getDonloadStatus() {
        return donloadStatus;
    }

    public int getLiveClassCount() {
        return liveClassCount;
    }

    public int getLiveTestCount() {
        return liveTestCount;
    }

    public String getMrp() {
        return mrp;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceWithoutTax() {
        return priceWithoutTax;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing elements through the
     * result changes this entity.
     */
    public ArrayList<ProductVariant> getProductVariants() {
        return productVariants;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getRating() {
        return rating;
    }

    public String getSampleSectionJsonArray() {
        return sampleSectionJsonArray;
    }

    public String getSetupFee() {
        return setupFee;
    }

    public String getSizeInMb() {
        return sizeInMb;
    }

    public String getSubject() {
        return subject;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public int getTotalRatings() {
        return totalRatings;
    }

    public int getTrialDays() {
        return trialDays;
    }

    public int getUserCount() {
        return userCount;
    }

    public String getValidity() {
        return validity;
    }

    public String getValidityType() {
        return validityType;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    /**
     * Reads the isAllowOffLine field; the matching setter is setIsAllowOffLine, not
     * setAllowOffLine.
     */
    public boolean isAllowOffLine() {
        return isAllowOffLine;
    }

    public boolean isAllowReview() {
        return allowReview;
    }

    public boolean isAllowSubscription() {
        return allowSubscription;
    }

    public boolean isAvailableForMarket() {
        return availableForMarket;
    }

    public boolean isAvailableOnAndroid() {
        return availableOnAndroid;
    }

    /**
     * Reads the isCertificate field, but the matching setter is setCertificate. isSample pairs
     * with setIsSample, so the setter names do not follow one pattern.
     */
    public boolean isCertificate() {
        return isCertificate;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isFreeTrial() {
        return freeTrial;
    }

    public boolean isHasPhysicalGoods() {
        return hasPhysicalGoods;
    }

    public boolean isHidePackageRibbon() {
        return hidePackageRibbon;
    }

    public boolean isPricingPlanAdded() {
        return pricingPlanAdded;
    }

    public boolean isProductVariant() {
        return productVariant;
    }

    public boolean isSample() {
        return isSample;
    }

    public boolean isShowValidity() {
        return showValidity;
    }

    public boolean isSingleClickCheckout() {
        return singleClickCheckout;
    }

    public void setAllowReview(boolean allowReview) {
        this.allowReview = allowReview;
    }

    public void setAllowSubscription(boolean allowSubscription) {
        this.allowSubscription = allowSubscription;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAvailableForMarket(boolean availableForMarket) {
        this.availableForMarket = availableForMarket;
    }

    public void setAvailableOnAndroid(boolean availableOnAndroid) {
        this.availableOnAndroid = availableOnAndroid;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookIdExist(String bookIdExist) {
        this.bookIdExist = bookIdExist;
    }

    public void setBookJsonObject(String bookJsonObject) {
        this.bookJsonObject = bookJsonObject;
    }

    /**
     * Accepts null, which replaces the empty-string default.
     */
    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCertificate(boolean certificate) {
        isCertificate = certificate;
    }

    public void setCourseCountInPackage(int courseCountInPackage) {
        this.courseCountInPackage = courseCountInPackage;
    }

    public void setCourseCreditLabel(String courseCreditLabel) {
        this.courseCreditLabel = courseCreditLabel;
    }

    public void setCourseProgress(int courseProgress) {
        this.courseProgress = courseProgress;
    }

    public void setCourseTocItemsJsonArray(String courseTocItemsJsonArray) {
        this.courseTocItemsJsonArray = courseTocItemsJsonArray;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setDiscussionCount(int discussionCount) {
        this.discussionCount = discussionCount;
    }

    public void setDisplayLanguage(String displayLanguage) {
        this.displayLanguage = displayLanguage;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setFreeTrial(boolean freeTrial) {
        this.freeTrial = freeTrial;
    }

    public void setHasPhysicalGoods(boolean hasPhysicalGoods) {
        this.hasPhysicalGoods = hasPhysicalGoods;
    }

    public void setHidePackageRibbon(boolean hidePackageRibbon) {
        this.hidePackageRibbon = hidePackageRibbon;
    }

    public void setIsAllowOffLine(boolean isAllowOffLine) {
        this.isAllowOffLine = isAllowOffLine;
    }

    public void setIsSample(boolean isSample) {
        this.isSample = isSample;
    }

    public void setLiveClassCount(int liveClassCount) {
        this.liveClassCount = liveClassCount;
    }

    public void setLiveTestCount(int liveTestCount) {
        this.liveTestCount = liveTestCount;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceWithoutTax(String priceWithoutTax) {
        this.priceWithoutTax = priceWithoutTax;
    }

    public void setPricingPlanAdded(boolean pricingPlanAdded) {
        this.pricingPlanAdded = pricingPlanAdded;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setProductVariant(boolean productVariant) {
        this.productVariant = productVariant;
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show up
     * through getProductVariants.
     */
    public void setProductVariants(ArrayList<ProductVariant> productVariants) {
        this.productVariants = productVariants;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setSampleSectionJsonArray(String sampleSectionJsonArray) {
        this.sampleSectionJsonArray = sampleSectionJsonArray;
    }

    public void setSetupFee(String setupFee) {
        this.setupFee = setupFee;
    }

    public void setShowValidity(boolean showValidity) {
        this.showValidity = showValidity;
    }

    public void setSingleClickCheckout(boolean singleClickCheckout) {
        this.singleClickCheckout = singleClickCheckout;
    }

    public void setSizeInMb(String sizeInMb) {
        this.sizeInMb = sizeInMb;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public void setTotalRatings(int totalRatings) {
        this.totalRatings = totalRatings;
    }

    public void setTrialDays(int trialDays) {
        this.trialDays = trialDays;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public void setValidityType(String validityType) {
        this.validityType = validityType;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

}
