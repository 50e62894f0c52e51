/*
 * ActiveAndroid model for one row of the "Sections" table. Each row belongs to a Report and is
 * deleted with it. Options, instructions, photos, details and selected recommendations point back
 * to it through their "Section" column, and the list methods fetch them by this row's id. Sections
 * form a tree through sectionId and parentSectionId within one report. The Dirty flag lets
 * dirtySections pick out the rows of a report that are marked changed.
 */
package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Sections")
public class Section extends Model {

	/**
	 * With CASCADE, deleting the owning Report row also deletes its sections at the database
	 * level.
	 */
	@Column(name = "Report", onDelete = Column.ForeignKeyAction.CASCADE, notNull = true)
	public Report report;

	@Column(name = "ReportOrder", notNull = true)
	public int reportOrder;

	/**
	 * This id comes from the server response, so it is unique only within one report and is not
	 * the row id returned by getId().
	 */
	@Column(name = "SectionId", notNull = true)
	public int sectionId;

	/**
	 * This holds the sectionId of the parent section in the same report, not a row id.
	 */
	@Column(name = "ParentSectionId", notNull = true)
	public int parentSectionId;

	@Column(name = "Depth", notNull = true)
	public int depth;

	@Column(name = "SectionName", notNull = true)
	public String sectionName;

	@Column(name = "Comments")
	public String comments;

	@Column(name = "HasAssessments", notNull = true)
	public boolean hasAssessments;

	@Column(name = "HasRecommendations", notNull = true)
	public boolean hasRecommendations;

	@Column(name = "HasPhotos", notNull = true)
	public boolean hasPhotos;

	@Column(name = "HasChildren", notNull = true)
	public boolean hasChildren;

	@Column(name = "HasNarrative", notNull = true)
	public boolean hasNarrative;

	@Column(name = "ReadOnly", notNull = true)
	public boolean readOnly;

	@Column(name = "Container", notNull = true)
	public boolean container;

        /**
         * This column allows null, unlike the flags above. dirtySections selects rows where it is
         * stored as 1.
         */
        @Column(name = "Dirty")
        public boolean dirty;
        
        @Column(name = "selectedAssessment", notNull = false)
	public String selectedAssessment;
        
        

	/**
	 * getMany selects Option rows whose "Section" column holds this section's row id, so the
	 * section must already be saved for the list to be non-empty.
	 */
	public List<Option> options() {
		return getMany(Option.class, "Section");
	}

	public List<Instruction> instructions() {
		return getMany(Instruction.class, "Section");
	}

	public List<Photo> photos() {
		return getMany(Photo.class, "Section");
	}

	public List<Details> details() {
		return getMany(Details.class, "Section");
	}
	
	public List<DBSelectedRecommendations> selectedRecommendationsList() {
		return getMany(DBSelectedRecommendations.class, "Section");
	
	}

	/**
	 * Matches ParentSectionId against this section's sectionId, which is the server id rather than
	 * the row id, within this section's report.
	 */
	public List<Section> getChildren() {
		// report must be set. A section whose report is null throws here before any query runs.
		return new Select().from(Section.class)
				.where("Report=? and ParentSectionId=?", report.getId(), sectionId).execute();
	}

        /**
         * reportId is the Report row id. Column names in SQLite ignore case, so "dirty" matches
         * the Dirty column.
         */
        public static List<Section> dirtySections(long reportId) {
            return new Select()
                                        .from(Section.class)
                                        .where("Report=? and dirty=1", reportId)
                                        .execute();
        }
}
