/*
 * Holds one message addressed to a consumer, with header, body, creation and read times, related
 * pass references and an NPS flag. It is read-only apart from unparcelling: fields are filled only
 * by readFromParcel, which the Parcel constructor calls. Dates travel as epoch milliseconds, with
 * 0 standing for null, and the boolean travels as an int.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PMConsumerMessage implements Parcelable {

    // ************************************************************************
    // Members, Parcelable Fields
    // ************************************************************************

    private int mConsumerMessageId;
    private String mMessageHeader;
    private String mMessageBody;
    private Date mCreationDateTime;
    private Date mReadDateTime;
    private String mRelevantPassId;
    private String mRelevantPassTemplateId;
    private boolean mPerformNps;
    private int mRelevantPassTransactionId;

    // ************************************************************************
    // Parcelable Implementation
    // ************************************************************************

    public static final Parcelable.Creator<PMConsumerMessage> CREATOR = new Parcelable.Creator<PMConsumerMessage>() {
        public PMConsumerMessage createFromParcel(Parcel in) {
            return new PMConsumerMessage(in);
        }

        public PMConsumerMessage[] newArray(int size) {
            return new PMConsumerMessage[size];
        }
    };

    // ************************************************************************
    // Constructors
    // ************************************************************************

    public PMConsumerMessage() {
        super();
    }

    public PMConsumerMessage(Parcel in) {
        super();

        // All fields come from the parcel; the no-argument constructor leaves them at their
        // defaults.
        this.readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here must match readFromParcel field for field, or every later value is read
        // from the wrong place.
        dest.writeInt(mConsumerMessageId);
        dest.writeString(mMessageHeader);
        dest.writeString(mMessageBody);
        // A null date is written as 0 and readFromParcel leaves the field null on 0, so a Date at
        // exactly epoch zero also reads back as null.
        dest.writeLong(mCreationDateTime == null ? 0 : mCreationDateTime.getTime());
        dest.writeLong(mReadDateTime == null ? 0 : mReadDateTime.getTime());
        dest.writeString(mRelevantPassId);
        dest.writeString(mRelevantPassTemplateId);
        // true becomes 1 and false 0; the reader treats any nonzero int as true.
        dest.writeInt(mPerformNps ? 1 : 0);
        dest.writeInt(mRelevantPassTransactionId);
    }

    /**
     * Reads in exactly the order writeToParcel writes. On a 0 timestamp a date field is not
     * assigned, so it keeps any earlier value.
     */
    protected void readFromParcel(Parcel in) {
        mConsumerMessageId = in.readInt();
        mMessageHeader = in.readString();
        mMessageBody = in.readString();

        // One local holds each timestamp in turn; the second readLong overwrites it after the
        // first date is handled.
        long dt = in.readLong();
        if (dt != 0) {
            mCreationDateTime = new Date(dt);
        }

        dt = in.readLong();
        if (dt != 0) {
            mReadDateTime = new Date(dt);
        }

        mRelevantPassId = in.readString();
        mRelevantPassTemplateId = in.readString();
        // For example, 1 reads as true and 0 as false.
        mPerformNps = (in.readInt() != 0);
        mRelevantPassTransactionId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // ************************************************************************
    // Getters/Setters
    // ************************************************************************

    public int getConsumerMessageId() {
        return mConsumerMessageId;
    }

    public String getMessageHeader() {
        return mMessageHeader;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public Date getCreationDateTime() {
        return mCreationDateTime;
    }

    public Date getReadDateTime() {
        return mReadDateTime;
    }

    public String getRelevantPassId() {
        return mRelevantPassId;
    }

    public String getRelevantPassTemplateId() {
        return mRelevantPassTemplateId;
    }

    public boolean getPerformNps() {
        return mPerformNps;
    }

    public int getRelevantPassTransactionId() {
        return mRelevantPassTransactionId;
    }
}
