/*
 * One report template with an id, name, short name and report type; the same templateId name
 * appears in the report requests.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class Template implements Serializable {
	private static final long serialVersionUID = -7618176315317209018L;
	public int templateId;
	public String templateName;
	public String shortName;
	public String reportType;
}
