/*
 * Root of the sections sent in SyncReportRequest, held in a single list with no nesting.
 */
package com.welrolor.fieldapp.api.request;

import java.io.Serializable;
import java.util.List;

public class SyncReportStructure implements Serializable {
	private static final long serialVersionUID = -8725872776557418647L;
	public List<SyncReportSection> sections;
}
