/*
 * Bundles the company, account, template and language ids with the site details needed to create a
 * report; the site details reuse the response type SiteInfo.
 */
package com.welrolor.fieldapp.api.request;

import com.welrolor.fieldapp.api.response.SiteInfo;

import java.io.Serializable;

public class CreateReportRequest implements Serializable {
	private static final long serialVersionUID = 75997978592748424L;
	public int companyId;
	public int accountId;
	public int templateId;
	public SiteInfo siteInfo;
	public String siteType;
	public int languageLibraryId;
}
