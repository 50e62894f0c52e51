/*
 * Names one chosen default-language entry by its id, with optional text.
 */
package com.welrolor.fieldapp.api.request;

import java.io.Serializable;

public class SyncDefaultLanguage implements Serializable {
	private static final long serialVersionUID = 4811789425436150187L;
	public int defaultLanguageId;
	public String defaultLanguageText;
	
	/**
	 * Sets only the id; defaultLanguageText stays null until it is assigned separately.
	 */
	public SyncDefaultLanguage(int mLanguageId) {
		defaultLanguageId = mLanguageId;
	}
}
