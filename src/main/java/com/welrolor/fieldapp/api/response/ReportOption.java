/*
 * One default-language entry, identified by defaultLanguageId, with a keyword, text and an
 * includedOnSetup flag.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class ReportOption implements Serializable {
	private static final long serialVersionUID = 6727692800323372317L;
	public int defaultLanguageId;
	public String keyword;
	public String text;
	public boolean includedOnSetup;
}
