/*
 * Describes a pass search query: an optional keyword, a centre point, a bounding box given by
 * top-left and bottom-right corners, template-type and ordering flags, agency and account ids, and
 * paging. Callers build it with chained setters, each returning this, and it crosses process
 * boundaries through a Parcel. The package-private Parcel constructor, reached through CREATOR,
 * must read in the exact order writeToParcel writes. Nullable numbers use serializable writes so
 * that unset values stay null after the round trip.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public final class PMSearchRequest extends BaseRequest implements Parcelable {

    private String mKeyword;
    /**
     * Boxed so that an unset coordinate stays null rather than 0.0, which is itself a valid
     * coordinate.
     */
    private Double mLatitude;
    private Double mLongitude;
    private Double mTopLeftLatitude;
    private Double mTopLeftLongitude;
    private Double mBottomRightLatitude;
    private Double mBottomRightLongitude;
    private boolean mOrderingEnabled;
    private boolean mHasLoyaltyTemplate;
    private boolean mHasCouponTemplate;
    private boolean mHasGiftTemplate;
    private String mAgencyId;
    private Integer mPage;
    private Integer mPageSize;
    private String mAccountId;

    public PMSearchRequest() {
    }

    /**
     * Reads fifteen values in write order: the keyword, six nullable Doubles, four flag bytes, the
     * agency id, two nullable Integers and the account id.
     */
    PMSearchRequest(Parcel in) {
        this.mKeyword = in.readString();
        this.mLatitude = (Double) in.readSerializable();
        this.mLongitude = (Double) in.readSerializable();
        this.mTopLeftLatitude = (Double) in.readSerializable();
        this.mTopLeftLongitude = (Double) in.readSerializable();
        this.mBottomRightLatitude = (Double) in.readSerializable();
        this.mBottomRightLongitude = (Double) in.readSerializable();
        // Any nonzero byte reads as true, and writeToParcel only emits 1 or 0.
        this.mOrderingEnabled = in.readByte() != 0;
        this.mHasLoyaltyTemplate = in.readByte() != 0;
        this.mHasCouponTemplate = in.readByte() != 0;
        this.mHasGiftTemplate = in.readByte() != 0;
        this.mAgencyId = in.readString();
        this.mPage = (Integer) in.readSerializable();
        this.mPageSize = (Integer) in.readSerializable();
        this.mAccountId = in.readString();
    }

    public static final Creator<PMSearchRequest> CREATOR = new PMSearchRequestCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mKeyword);
        // writeSerializable accepts null, so a request built as new
        // PMSearchRequest().setKeyword("coffee") writes null for every coordinate and reads them
        // all back as null.
        dest.writeSerializable(this.mLatitude);
        dest.writeSerializable(this.mLongitude);
        dest.writeSerializable(this.mTopLeftLatitude);
        dest.writeSerializable(this.mTopLeftLongitude);
        dest.writeSerializable(this.mBottomRightLatitude);
        dest.writeSerializable(this.mBottomRightLongitude);
        dest.writeByte(this.mOrderingEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mHasLoyaltyTemplate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mHasCouponTemplate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mHasGiftTemplate ? (byte) 1 : (byte) 0);
        dest.writeString(this.mAgencyId);
        dest.writeSerializable(this.mPage);
        dest.writeSerializable(this.mPageSize);
        dest.writeString(this.mAccountId);
    }

    public String getKeyword() {
        return mKeyword;
    }

    public PMSearchRequest setKeyword(String keyword) {
        this.mKeyword = keyword;
        return this;
    }

    public Double getLatitude() {
        return mLatitude;
    }
    
    /**
     * Takes a primitive, so once a coordinate is set it cannot be returned to null through this
     * setter; build a fresh request instead.
     */
    public PMSearchRequest setLatitude(double latitude) {
        this.mLatitude = latitude;
        return this;
    }

    public Double getLongitude() {
        return mLongitude;
    }
    
    public PMSearchRequest setLongitude(double longitude) {
        this.mLongitude = longitude;
        return this;
    }

    public Double getTopLeftLatitude() {
        return mTopLeftLatitude;
    }

    /**
     * The box corners are independent fields, and nothing here checks that top-left actually lies
     * north-west of bottom-right or that all four corners are set together.
     */
    public PMSearchRequest setTopLeftLatitude(double topLeftLatitude) {
        this.mTopLeftLatitude = topLeftLatitude;
        return this;
    }

    public Double getTopLeftLongitude() {
        return mTopLeftLongitude;
    }

    public PMSearchRequest setTopLeftLongitude(double topLeftLongitude) {
        this.mTopLeftLongitude = topLeftLongitude;
        return this;
    }

    public Double getBottomRightLatitude() {
        return mBottomRightLatitude;
    }

    public PMSearchRequest setBottomRightLatitude(double bottomRightLatitude) {
        this.mBottomRightLatitude = bottomRightLatitude;
        return this;
    }

    public Double getBottomRightLongitude() {
        return mBottomRightLongitude;
    }

    public PMSearchRequest setBottomRightLongitude(double bottomRightLongitude) {
        this.mBottomRightLongitude = bottomRightLongitude;
        return this;
    }

    public boolean isOrderingEnabled() {
        return mOrderingEnabled;
    }

    public PMSearchRequest setOrderingEnabled(boolean orderingEnabled) {
        this.mOrderingEnabled = orderingEnabled;
        return this;
    }

    /**
     * The flags default to false and are always sent, whether or not they were set, unlike the
     * nullable numbers.
     */
    public boolean hasLoyaltyTemplate() {
        return mHasLoyaltyTemplate;
    }

    public PMSearchRequest setHasLoyaltyTemplate(boolean hasLoyaltyTemplate) {
        mHasLoyaltyTemplate = hasLoyaltyTemplate;
        return this;
    }

    public boolean hasCouponTemplate() {
        return mHasCouponTemplate;
    }

    public PMSearchRequest setHasCouponTemplate(boolean hasCouponTemplate) {
        mHasCouponTemplate = hasCouponTemplate;
        return this;
    }

    public boolean hasGiftTemplate() {
        return mHasGiftTemplate;
    }

    public PMSearchRequest setHasGiftTemplate(boolean hasGiftTemplate) {
        mHasGiftTemplate = hasGiftTemplate;
        return this;
    }

    public String getAgencyId() {
        return mAgencyId;
    }
    
    /**
     * The agency and account ids are plain strings written with writeString, which carries null
     * through the round trip.
     */
    public PMSearchRequest setAgencyId(String agencyId) {
        mAgencyId = agencyId;
        return this;
    }

    public String getAccountId() {
        return mAccountId;
    }
    
    public PMSearchRequest setAccountId(String accountId) {
        mAccountId = accountId;
        return this;
    }
    
    public Integer getPage() {
        return mPage;
    }
    
    /**
     * Like the coordinate setters, this takes a primitive, so an unset page stays null until it is
     * called and cannot be cleared afterwards.
     */
    public PMSearchRequest setPage(int page) {
        mPage = page;
        return this;
    }
    
    public Integer getPageSize() {
        return mPageSize;
    }
    
    public PMSearchRequest setPageSize(int pageSize) {
        mPageSize = pageSize;
        return this;
    }
    
    
}
