/*
 * Holds every section of a report structure in one list rather than in nested lists.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;
import java.util.List;

public class ReportStructure implements Serializable {
	private static final long serialVersionUID = -1109860440197124825L;
	public List<ReportSection> sections;
}
