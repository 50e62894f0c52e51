/*
 * One assessment option, pairing a value with its text.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class Assessment implements Serializable {
	private static final long serialVersionUID = 1L;
	public String value;
	public String text;
}
