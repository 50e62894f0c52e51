/*
 * A section's default-language entries, split into an instructions list and an options list, both
 * of ReportOption.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;
import java.util.List;

public class ReportDefaultLanguage implements Serializable {
	private static final long serialVersionUID = 2748997988674000349L;
	public List<ReportOption> instructions;
	public List<ReportOption> options;
}
