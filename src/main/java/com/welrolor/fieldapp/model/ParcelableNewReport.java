/*
 * Carries the settings for a new report between Android components as a Parcelable: template, site
 * type, language library, company, account, project and site details with coordinates.
 * writeToParcel flattens the public fields into a Parcel, and CREATOR rebuilds an instance through
 * the Parcel constructor, which reads the fields back in the same order.
 */
package com.welrolor.fieldapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableNewReport implements Parcelable {
    public int templateId;
    public String siteType;
    public int languageLibraryId;
    public int companyId;
    public int accountId;
    public String projectName;
    public String projectNumber;
    public String siteName;
    public String siteAddress;
    public String siteCity;
    public String siteState;
    public String siteCounty;
    public String siteZip;
    public String siteCountry;
    public double siteLatitude;
    public double siteLongitude;
    public String propertyGUID;

    public ParcelableNewReport() {}

    /**
     * Used by CREATOR. The parcel must have been written by writeToParcel, because values are read
     * by position with no field tags.
     */
    public ParcelableNewReport(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads each field in exactly the order writeToParcel writes it. Adding, removing or
     * reordering a field on only one side shifts every later value; for example, swapping
     * companyId and accountId here would silently exchange the two.
     */
    private void readFromParcel(Parcel in) {
        templateId = in.readInt();
        siteType = in.readString();
        languageLibraryId = in.readInt();
        companyId = in.readInt();
        accountId = in.readInt();
        projectName = in.readString();
        projectNumber = in.readString();
        siteName = in.readString();
        siteAddress = in.readString();
        siteCity = in.readString();
        siteState = in.readString();
        siteCounty = in.readString();
        siteZip = in.readString();
        siteCountry = in.readString();
        siteLatitude = in.readDouble();
        siteLongitude = in.readDouble();
        propertyGUID = in.readString();
    }

    /**
     * This write order is the parcel layout, with ints, strings and doubles interleaved as listed,
     * and flags are ignored. A null string written with writeString comes back as null from
     * readString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(templateId);
        dest.writeString(siteType);
        dest.writeInt(languageLibraryId);
        dest.writeInt(companyId);
        dest.writeInt(accountId);
        dest.writeString(projectName);
        dest.writeString(projectNumber);
        dest.writeString(siteName);
        dest.writeString(siteAddress);
        dest.writeString(siteCity);
        dest.writeString(siteState);
        dest.writeString(siteCounty);
        dest.writeString(siteZip);
        dest.writeString(siteCountry);
        dest.writeDouble(siteLatitude);
        dest.writeDouble(siteLongitude);
        dest.writeString(propertyGUID);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this creator by the field name CREATOR when it unparcels this type. newArray
     * only allocates an array of nulls.
     */
    public static final Parcelable.Creator<ParcelableNewReport> CREATOR = new Parcelable.Creator<ParcelableNewReport>() {
        @Override
        public ParcelableNewReport createFromParcel(Parcel in) {
            return new ParcelableNewReport(in);
        }

        @Override
        public ParcelableNewReport[] newArray(int size) {
            return new ParcelableNewReport[size];
        }
    };
}
