/*
 * Report-level details returned with the structure: template, language library, status, site,
 * project and property identifiers, a SiteInfo description, and the assessment and recommendation
 * options offered.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;
import java.util.List;

public class ReportMetaData implements Serializable {
	private static final long serialVersionUID = 1785765120989125395L;
	public int templateId;
	public String templateName;
	public int languageLibraryId;
	public int reportStatusId;
	public int siteId;
	public String siteType;
	public int projectId;
	public String propertyGUID;
	public SiteInfo siteInfo;
	public List<Assessment> assessmentOptions;
	public List<Recommendation> recommendationOptions;
}
