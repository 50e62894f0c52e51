/*
 * Describes a site by project number and name, site name, address parts and coordinates;
 * CreateReportRequest sends it and ReportMetaData returns it.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class SiteInfo implements Serializable {
	private static final long serialVersionUID = -3291834175433139498L;
	public String projectNumber;
	public String projectName;
	public String siteName;
	public String siteAddress;
    public double siteLatitude;
    public double siteLongitude;
	public String siteCity;
	public String siteCounty;
	public String siteState;
	public String siteZip;
	public String siteCountry;
}
