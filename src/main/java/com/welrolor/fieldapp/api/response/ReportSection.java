/*
 * One section of a report structure. parentSectionId, depth and reportOrder place it among the
 * sections of ReportStructure's single list, and boolean flags mark which kinds of content it
 * accepts and whether it is read-only or a container.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;
import java.util.List;

public class ReportSection implements Serializable {
	private static final long serialVersionUID = -4752945520968906060L;
	public int sectionId;
	public String sectionName;
	public int parentSectionId;
	public int depth;
	public int reportOrder;
	public boolean hasNarrative;
	public boolean hasPhotos;
	public boolean hasAssessments;
	public boolean hasRecommendations;
	public boolean hasChildren;
	public boolean readOnly;
	public boolean container;
	public ReportDefaultLanguage defaultLanguage;
	public List<DetailTables> detailTables;
}
