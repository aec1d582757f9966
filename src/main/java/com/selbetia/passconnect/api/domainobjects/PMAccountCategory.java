/*
 * Models a category in a tree: an id, an optional parent id, a name and child categories, which
 * can be parceled as a whole and sorted by name. writeToParcel and readFromParcel keep the order
 * id, parent, name, children. The children go through this same CREATOR, so nested levels are
 * written and rebuilt recursively. A null parent is written as -1 and read back as null.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This domain object represents a category that can be associated with a PassConnect Account.
 */
public final class PMAccountCategory implements Parcelable, Comparable<PMAccountCategory>
{



    // CONSTANTS ********************************************************************************
    //
    private final static int PARENT_CATEGORY_INVALID = -1;


    // PRIVATE MEMBER VARIABLES *****************************************************************
    //
    private int mAccountCategoryTypeId;
    /**
     * Boxed so that a top-level category can hold null; -1 is reserved as its parcel marker, so a
     * parent id of -1 is read back as null.
     */
    private Integer mParentAccountCategoryTypeId;
    private String mName;
    private PMAccountCategory[] mSubcategories;


    // CONSTRUCTORS *****************************************************************************
    //
    public PMAccountCategory() { }

    public PMAccountCategory(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Stores the array reference as given, so later changes to that array show through
     * getSubcategories.
     */
    public PMAccountCategory(int id, Integer parentId, String name, PMAccountCategory[] subcategories)
    {
        mAccountCategoryTypeId = id;
        mParentAccountCategoryTypeId = parentId;
        mName = name;
        mSubcategories = subcategories;
    }


    // INHERITED METHODS ************************************************************************
    //
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mAccountCategoryTypeId);
        dest.writeInt(mParentAccountCategoryTypeId == null ? PARENT_CATEGORY_INVALID : mParentAccountCategoryTypeId);
        dest.writeString(mName);
        // Passes the caller's flags on to each child's writeToParcel; a null array is written as a
        // -1 length and read back as null by createTypedArray.
        dest.writeTypedArray(mSubcategories, flags);
    }

    private void readFromParcel(Parcel in)
    {
        mAccountCategoryTypeId = in.readInt();

        int parentTypeId = in.readInt();
        if (parentTypeId == PARENT_CATEGORY_INVALID)
        {
            mParentAccountCategoryTypeId = null;
        }
        else
        {
            mParentAccountCategoryTypeId = parentTypeId;
        }

        mName = in.readString();
        mSubcategories = in.createTypedArray(CREATOR);
    }


    // CREATOR **********************************************************************************
    //
    public static final Creator<PMAccountCategory> CREATOR = new Creator<PMAccountCategory>()
    {
        @Override
        public PMAccountCategory createFromParcel(Parcel in)
        {
            return new PMAccountCategory(in);
        }

        @Override
        public PMAccountCategory[] newArray(int size)
        {
            return new PMAccountCategory[size];
        }
    };


    // GETTERS **********************************************************************************
    //
    public int getId()
    {
        return mAccountCategoryTypeId;
    }

    public Integer getParentId()
    {
        return mParentAccountCategoryTypeId;
    }

    public String getName()
    {
        return mName;
    }

    public PMAccountCategory[] getSubcategories()
    {

        return mSubcategories;
    }

    public void setSubcategories(PMAccountCategory[] categories)
    {
        mSubcategories = categories;
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive, so "Zoo" sorts before "bar";
     * both categories need non-null names.
     */
    @Override
    public int compareTo(PMAccountCategory another)
    {
        return this.getName().compareTo(another.getName());
    }
}
