/*
 * Carries one section's content for a sync: chosen default-language entries, comments, assessment,
 * recommendations as plain strings, photos and detail-table rows.
 */
package com.welrolor.fieldapp.api.request;

import java.io.Serializable;
import java.util.List;

public class SyncReportSection implements Serializable {
	private static final long serialVersionUID = -1978822868724984998L;
	public int sectionId;
	public List<SyncDefaultLanguage> selectedDefaultLanguages;
	public String comments;
	public String assessment;
	public List<String> recommendations;
	public List<SyncPhoto> photos;
	public List<SyncDetailTables> detailTables;
}
