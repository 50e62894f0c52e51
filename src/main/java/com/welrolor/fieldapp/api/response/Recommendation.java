/*
 * One recommendation option as a value with its text; ReportMetaData lists these as
 * recommendationOptions.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class Recommendation implements Serializable {
	private static final long serialVersionUID = 8927692800323372317L;
	public String value;
	public String text;
}
