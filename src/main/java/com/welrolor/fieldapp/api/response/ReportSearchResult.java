/*
 * One site returned by a report search, with project and site identifiers, address parts,
 * coordinates and a property GUID.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class ReportSearchResult implements Serializable {
	private static final long serialVersionUID = 4698644151775887845L;
	public String projectNumber;
	public String projectName;
	public String siteName;
	public int siteId;
	public String address;
	public String city;
	public String county;
	public String state;
	public String zip;
	public String country;
	public String shortName;
	public double latitude;
	public double longitude;
	public String propertyGUID;
	/**
	 * Every new instance starts as true, so the flag is false only where something explicitly
	 * clears it.
	 */
	public boolean isEDROrder = true;
}
