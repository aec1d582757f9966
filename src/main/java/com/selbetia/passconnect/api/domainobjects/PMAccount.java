package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.PMFieldNamingStrategy;
import com.selbetia.passconnect.api.PMTypeAdapterFactory;
import com.selbetia.toolkit.utils.iM3ParcelHelper;

/**
 * This domain object represents a PassConnect Account.
 */
public class PMAccount implements Parcelable
{



    // PRIVATE MEMBER VARIABLES *****************************************************************
    //
    /**
     * The string identifier of the account.
     */
    private String mAccountId;

    /**
     * The name of the account.
     */
    private String mAccountName;

    /**
     * The first line of the account's address.
     */
    private String mAddressLine1;

    /**
     * Optional secondary address line.
     */
    private String mAddressLine2;

    /**
     * The account's city.
     */
    private String mCity;

    /**
     * The account's state.
     */
    private String mState;

    /**
     * The postal code of the account's address.
     */
    private String mPostalCode;

    /**
     * The country of the account.
     */
    private String mCountry;

    /**
     * The phone number of the account.
     */
    private String mPhone;

    /**
     * The website of the account.
     */
    private String mWebsite;

    /**
     * The URL for the account's brand image.
     */
    private String mBrandImageUrl;

    /**
     * The default beacon message.
     */
    private String mDefaultBeaconMessage;

    /**
     * The latitude of the account's address.
     */
    private float mLatitude;

    /**
     * The longitude of the account's address.
     */
    private float mLongitude;

    /**
     * The category IDs this account is associated with.
     */
    private int[] mCategories;

    /**
     * This value will be true if the account has enabled ordering.
     */
    private boolean mOrderingEnabled;

    /**
     * This value will be true if the account has enabled menus.
     */
    private boolean mMenuEnabled;

    /**
     * This value will be true if the account has enabled open hours.
     */
    private boolean mOpenHoursEnabled;

    /**
     * The pass templates associated with this account.
     */
    private PMSearchPassTemplate[] mTemplates;

    /**
     * The locations associated with this account.
     */
    private PMSearchPassTemplateRelevantLocation[] mRelevantLocations;


    // CONSTRUCTORS *****************************************************************************
    //
    public PMAccount() { }

    /**
     * Reads fields in the same order writeToParcel writes them. A change on one side must be
     * mirrored on the other, or every later field is misread.
     */
    protected PMAccount(Parcel in)
    {
        mAccountId = in.readString();
        mAccountName = in.readString();
        mAddressLine1 = in.readString();
        mAddressLine2 = in.readString();
        mCity = in.readString();
        mState = in.readString();
        mPostalCode = in.readString();
        mCountry = in.readString();
        mPhone = in.readString();
        mWebsite = in.readString();
        mBrandImageUrl = in.readString();
        mDefaultBeaconMessage = in.readString();
        mLatitude = in.readFloat();
        mLongitude = in.readFloat();
        // Arrays written as null with writeIntArray or writeTypedArray come back as null from the
        // matching create call, not as empty arrays.
        mCategories = in.createIntArray();
        // These three calls pair one to one, in order, with the three in writeToParcel.
        mOrderingEnabled = iM3ParcelHelper.readBoolean(in);
        mMenuEnabled = iM3ParcelHelper.readBoolean(in);
        mOpenHoursEnabled = iM3ParcelHelper.readBoolean(in);
        mTemplates = in.createTypedArray(PMSearchPassTemplate.CREATOR);
        mRelevantLocations = in.createTypedArray(PMSearchPassTemplateRelevantLocation.CREATOR);
    }



    // PARCELABLE *******************************************************************************
    //
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mAccountId);
        dest.writeString(mAccountName);
        dest.writeString(mAddressLine1);
        dest.writeString(mAddressLine2);
        dest.writeString(mCity);
        dest.writeString(mState);
        dest.writeString(mPostalCode);
        dest.writeString(mCountry);
        dest.writeString(mPhone);
        dest.writeString(mWebsite);
        dest.writeString(mBrandImageUrl);
        dest.writeString(mDefaultBeaconMessage);
        dest.writeFloat(mLatitude);
        dest.writeFloat(mLongitude);
        dest.writeIntArray(mCategories);
        iM3ParcelHelper.write(dest, mOrderingEnabled);
        iM3ParcelHelper.write(dest, mMenuEnabled);
        iM3ParcelHelper.write(dest, mOpenHoursEnabled);
        // Template and location elements are written with flags 0, whatever flags were passed in.
        dest.writeTypedArray(mTemplates, 0);
        dest.writeTypedArray(mRelevantLocations, 0);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    // CREATOR **********************************************************************************
    //
    public static final Creator<PMAccount> CREATOR = new Creator<PMAccount>()
    {
        @Override
        public PMAccount createFromParcel(Parcel in)
        {
            return new PMAccount(in);
        }

        @Override
        public PMAccount[] newArray(int size)
        {
            return new PMAccount[size];
        }
    };


    // PUBLIC METHODS ***************************************************************************
    //
    public static PMAccount fromJson(String json)
    {
        // Never returns null. Null input (which Gson parses to null) and malformed JSON
        // (JsonSyntaxException) both yield a new PMAccount with null strings, zero coordinates and
        // false flags. Other Gson exceptions, such as JsonIOException, are not caught and
        // propagate.
        PMAccount result;
        try
        {
            result = getGson().fromJson(json, PMAccount.class);
            if (result != null)
                return result;
        }
        catch (JsonSyntaxException x)
        {
            // Ignore - If we have bad json then just fall through and return a new object.
        }

        // Just return a new default object.
        return new PMAccount();
    }


    // PROTECTED METHODS ************************************************************************
    //
    protected static Gson getGson()
    {
        // Builds a new Gson on every call, configured the same way as BaseRequest.toJson, so JSON
        // field names map the same way in both directions.
        return new GsonBuilder()
                .registerTypeAdapterFactory(new PMTypeAdapterFactory())
                .setFieldNamingStrategy(new PMFieldNamingStrategy())
                .create();
    }


    // GETTERS **********************************************************************************
    //
    public String getAccountId()
    {
        return mAccountId;
    }

    public String getAccountName()
    {
        return mAccountName;
    }

    public String getAddressLine1()
    {
        return mAddressLine1;
    }

    public String getAddressLine2()
    {
        return mAddressLine2;
    }

    public String getCity()
    {
        return mCity;
    }

    public String getState()
    {
        return mState;
    }

    public String getPostalCode()
    {
        return mPostalCode;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public String getPhone()
    {
        return mPhone;
    }

    public String getWebsite()
    {
        return mWebsite;
    }

    public String getBrandImageUrl()
    {
        return mBrandImageUrl;
    }

    public String getDefaultBeaconMessage()
    {
        return mDefaultBeaconMessage;
    }

    public float getLatitude()
    {
        return mLatitude;
    }

    public float getLongitude()
    {
        return mLongitude;
    }

    /**
     * Returns the internal array itself, so changes a caller makes to it change this account. The
     * same holds for the other array getters.
     */
    public int[] getCategories()
    {
        return mCategories;
    }

    public boolean isOrderingEnabled()
    {
        return mOrderingEnabled;
    }

    public boolean isMenuEnabled()
    {
        return mMenuEnabled;
    }

    public boolean isOpenHoursEnabled()
    {
        return mOpenHoursEnabled;
    }

    public PMSearchPassTemplate[] getTemplates()
    {
        return mTemplates;
    }

    public PMSearchPassTemplateRelevantLocation[] getRelevantLocations()
    {
        return mRelevantLocations;
    }



}
