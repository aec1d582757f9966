/*
 * Holds a pass template returned by a search and moves it through a Parcel, including a nested
 * account and an array of field templates that parcel themselves. writeToParcel and the private
 * readFromParcel, called from the Parcel constructor, must keep the same field order and types. A
 * null type or expiration date is encoded as 0, and both directions share that sentinel. There are
 * no setters, so the no-argument constructor yields an object whose fields are all null.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

import java.util.Date;

public final class PMSearchPassTemplate implements Parcelable {
	
	private String mPassTemplateId;
	private String mParentPassTemplateId;
	private String mDescription;
	private PMTypes.PassType mPassTemplateTypeId;
	private String mStripImageUrl;
	private PMAccount mAccount;
	private Date mExpirationDateTime;
	private PMConsumerPassFieldTemplate[] mFieldTemplates;
	
	public PMSearchPassTemplate() {
		super();
	}
	
	public static final Creator<PMSearchPassTemplate> CREATOR = new PMSearchPassTemplateCreator();
	
	public PMSearchPassTemplate(Parcel in) {
        super();
        readFromParcel(in);
	}
	
	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(mPassTemplateId);
    	dest.writeString(mParentPassTemplateId);
    	dest.writeString(mDescription);
    	// A null type becomes id 0; on read, getById decides what 0 maps back to.
    	dest.writeInt(mPassTemplateTypeId==null ? 0 : mPassTemplateTypeId.getId());
    	dest.writeString(mStripImageUrl);
    	dest.writeParcelable(mAccount,flags);
    	// A null date is stored as 0, and the read side turns 0 back into null, so a date exactly
    	// at the epoch would also come back as null.
    	dest.writeLong(mExpirationDateTime==null ? 0 : mExpirationDateTime.getTime());
    	// On the read side, createTypedArray restores a null array as null.
    	dest.writeTypedArray(mFieldTemplates, 0);
    }
    
    private void readFromParcel(Parcel in) {
        mPassTemplateId = in.readString();
        mParentPassTemplateId = in.readString();
        mDescription = in.readString();
        mPassTemplateTypeId = PMTypes.PassType.getById(in.readInt());
        mStripImageUrl = in.readString();
        mAccount = in.readParcelable(PMAccount.class.getClassLoader());
        long time = in.readLong();
        if (time != 0) {
            mExpirationDateTime = new Date(time);
        }
        mFieldTemplates = in.createTypedArray(PMConsumerPassFieldTemplate.CREATOR);
    }
    
    public String getPassTemplateId() {
    	return mPassTemplateId;
    }    
    
    public String getParentPassTemplateId() {
    	return mParentPassTemplateId;
    }
    
    public String getDescription() {
    	return mDescription;
    }
       
    public PMTypes.PassType getPassTemplateType() {
    	return mPassTemplateTypeId;
    }
    
    public String getCurrentStripImageUrl() {
    	return mStripImageUrl;
    }
    
    public PMAccount getAccount() {
    	return mAccount;
    }
    
    public Date getExpirationDateTime() {
    	return mExpirationDateTime;
    }
    
    public PMConsumerPassFieldTemplate[] getFieldTemplates() {
    	return mFieldTemplates;
    }
}
