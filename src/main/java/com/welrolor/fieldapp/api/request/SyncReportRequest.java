/*
 * Top-level payload for syncing a report. It identifies the company, account, site, property and
 * template, records device, OS and app details along with the sync time, and nests the section
 * content in reportStructure.
 */
package com.welrolor.fieldapp.api.request;

import java.io.Serializable;

public class SyncReportRequest implements Serializable {
	private static final long serialVersionUID = 75997978592748424L;
	public int companyId;
	public int accountId;
	public int siteId;
	public String propertyGUID;
	public int templateId;
	public String siteType;
	public int languageLibraryId;
	public String syncTime;
	public String deviceType;
	public String osVersion;
	public String appVersion;
	public SyncReportStructure reportStructure;
}
