/*
 * Fetches a site's report structure from the API on a background thread, then stores it on the UI
 * thread and opens a screen for it. Storing first looks for an existing report for the same user
 * and site; if there is one, it reuses that id and writes nothing. Otherwise the make* builders
 * create unsaved model objects linked by object references. All of them are then saved in one
 * ActiveAndroid transaction, parents before children, so each child row can store its parent's id.
 * The builders and saveDetails share table cells and dictionary data through instance lists, not
 * return values.
 */
package com.welrolor.fieldapp.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.activity.EditSectionFragmentActivity;
import com.welrolor.fieldapp.activity.NewReportFragmentActivity;
import com.welrolor.fieldapp.activity.ReportsFragmentActivity;
import com.welrolor.fieldapp.activity.SplashScreenActivity;
import com.welrolor.fieldapp.activity.ViewReportActivity;
import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.api.response.BaseResponse;
import com.welrolor.fieldapp.api.response.DetailTables;
import com.welrolor.fieldapp.api.response.DictionaryDataOptions;
import com.welrolor.fieldapp.api.response.ReportOption;
import com.welrolor.fieldapp.api.response.ReportSection;
import com.welrolor.fieldapp.api.response.ReportStructureResponse;
import com.welrolor.fieldapp.api.response.TableCells;
import com.welrolor.fieldapp.model.db.Assessment;
import com.welrolor.fieldapp.model.db.DBDictionaryData;
import com.welrolor.fieldapp.model.db.DBDictionaryDataOptions;
import com.welrolor.fieldapp.model.db.Details;
import com.welrolor.fieldapp.model.db.Instruction;
import com.welrolor.fieldapp.model.db.Option;
import com.welrolor.fieldapp.model.db.Recommendation;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;
import com.welrolor.fieldapp.model.db.TabelCell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FetchReportStructureTask extends
		NonCancelableAsyncTask<ReportStructureResponse> {

	/**
	 * This is assigned in onPostExecute before saveToDatabase runs. makeReport and saveToDatabase
	 * read it, so they must not be called before that.
	 */
	private EDRApplication app;
	protected EDRApi api;
	private int siteId;
        private String propertyGUID;
        /**
         * The value is read once from the display metrics when the task is built.
         */
        int orientation;
        

	public FetchReportStructureTask(int siteId, EDRApi api,
			Context ctx, String propertyGUID, String message) {
		super(ctx, message);
		this.api = api;
		this.siteId = siteId;
                this.propertyGUID = propertyGUID;
                // getScreenOrientation reads this.ctx, which the super constructor has just set,
                // so this call must come after super.
                this.orientation = getScreenOrientation();
	}


	/**
	 * These are shared accumulators. tableCellsList holds the cells of the table being built,
	 * tableCellsLL gets one list per table that has cells, and dictionaryDataLL gets one list per
	 * cell that has dictionary entries. saveDetails walks all of them.
	 */
	private List<TabelCell> tableCellsList = new ArrayList<TabelCell>();
	private List<List<TabelCell>> tableCellsLL = new ArrayList<List<TabelCell>>();
	private List<List<DBDictionaryDataOptions>> dictionaryOptionsLL = new ArrayList<List<DBDictionaryDataOptions>>();
	private List<List<DBDictionaryData>> dictionaryDataLL = new ArrayList<List<DBDictionaryData>>();
	@Override
	protected ReportStructureResponse doInBackground(Void... params) {
		// This local variable shadows the app field, so the field is still null while this
		// background work runs.
		EDRApplication app = (EDRApplication) ctx.getApplicationContext();
		String baseurl = app.getApplicationConfigItem("base.url.release.v2");
		String urlBase = baseurl + "/report/%s/structure";

		// For siteId 42, the URL becomes the configured base followed by "/report/42/structure".
		String url = String.format(urlBase, siteId);
		ReportStructureResponse resp = api.fetchReportStructure(url,
				app.getCurrentUser());
		// The GUID given to the constructor is copied into the response metadata, so makeReport
		// stores it on the new Report.
		if(resp!=null && resp.reportMeta != null){
                    resp.reportMeta.propertyGUID = propertyGUID;
                }

		return resp;
	}
/**
 * This swallows any exception, including the NullPointerException when progressDialog is already
 * null. That makes a second call harmless.
 */
private void closeProgressDialog(){
    try {
        if (progressDialog.isShowing()) {  
             progressDialog.dismiss();  
         }  
        progressDialog = null;  
    } catch (Exception e) {  
    }
}
	@Override
	protected void onPostExecute(ReportStructureResponse result) {
		// A null or unsuccessful result skips all storing and only shows a toast.
		if (result != null && result.isSuccessful()) {
                        app = (EDRApplication) ctx.getApplicationContext();
                        // close the new report screen immediately
                        if(NewReportFragmentActivity.LS=="LANGUAGE") {
                                NewReportFragmentActivity.newReportFrag.finish();
                                NewReportFragmentActivity.LS="";
                        }
                        // This runs the database work on the UI thread. It returns the row id of
                        // either the existing report or the newly saved one.
                        final Long	reportIdFromDB = saveToDatabase(result);
                        // Both branches pass the same row id under "reportIdToView". Only the
                        // target activity differs.
                        if(SplashScreenActivity.deviceType){
                            closeProgressDialog();
                            // When the task was started from the reports screen, the search flags
                            // are cleared on the instance returned by the static accessor, not on
                            // ctx itself.
                            if(ctx instanceof ReportsFragmentActivity){
                                ReportsFragmentActivity context = ReportsFragmentActivity.getInstanceofReportsFragmentActivity();
                                context.chooseSearch = false;
                                context.selectSearch = false; 
                            }
                            Intent intent = new Intent(ctx, EditSectionFragmentActivity.class);
                            intent.putExtra("reportIdToView", reportIdFromDB);
                            ctx.startActivity(intent);
                        }else{
			// Open fetched report activity
			Intent intent;
			app = (EDRApplication) ctx.getApplicationContext();
                        intent = new Intent(ctx, ViewReportActivity.class);
                        intent.putExtra("reportIdToView", reportIdFromDB);
                        closeProgressDialog();
			
			ctx.startActivity(intent);
                    }
		} else {
                        closeProgressDialog();
                        // makeToastErrorMessage also handles a null result, which is why this
                        // branch can pass result unchecked.
                        final Toast toast =  Toast.makeText(ctx, makeToastErrorMessage(result), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
    /**
     * Nothing is written until every object has been built. Inside the transaction, save order
     * follows the foreign keys: report, sections, details with their cells and dictionary data,
     * options, instructions, assessments, recommendations. If any save throws,
     * setTransactionSuccessful is never reached, endTransaction rolls everything back, and the
     * exception propagates.
     */
    private Long saveToDatabase(ReportStructureResponse result) {
			Long	reportIdFromDB;
		
		// The lookup uses the site id from the response, not the one given to the constructor,
		// together with the current user's name. It finds the report because makeReport stores
		// that same user name.
		Report reportBySiteId = Report.getReportBySiteId(
				app.getCurrentUser().userName, result.reportMeta.siteId);
		if (reportBySiteId != null) {
			reportIdFromDB =  reportBySiteId.getId();
		} else {
			Report report = makeReport(result);
			List<Assessment> assessments = new ArrayList<Assessment>();
			List<Recommendation> recommendations = new ArrayList<Recommendation>();
			// The assessment and recommendation option lists are iterated directly, so the
			// response must supply both, even if empty.
			for (com.welrolor.fieldapp.api.response.Assessment asmt : result.reportMeta.assessmentOptions) {
				Assessment a = new Assessment();
				a.report = report;
				a.text = asmt.text;
				a.value = asmt.value;
				assessments.add(a);
			}
			for (com.welrolor.fieldapp.api.response.Recommendation rec : result.reportMeta.recommendationOptions) {
				Recommendation r = new Recommendation();
				r.report = report;
				r.text = rec.text;
				r.value = rec.value;
				recommendations.add(r);
			}

			List<Section> sections = new ArrayList<Section>();
			List<List<Option>> options = new ArrayList<List<Option>>();
			List<List<Details>> detailsList = new ArrayList<List<Details>>();
			List<List<Instruction>> instructionsList = new ArrayList<List<Instruction>>();
			// The shared lists are reset here so they hold only this response's cells and
			// dictionary data when saveDetails runs.
			tableCellsLL = new ArrayList<List<TabelCell>>();
			dictionaryOptionsLL = new ArrayList<List<DBDictionaryDataOptions>>();
			dictionaryDataLL = new ArrayList<List<DBDictionaryData>>();
			// Each section gets its own options, instructions and details lists, so the outer
			// lists stay parallel to sections.
			for (ReportSection reportSection : result.reportStructure.sections) {
				Section section = makeSection(reportSection);
				section.report = report;
				sections.add(section);
				List<Option> sectionOptions = makeOptions(reportSection, section);
				options.add(sectionOptions);
                List<Instruction> instructions = makeInstructions(reportSection, section);
								instructionsList.add(instructions);

								List<Details> details = makeDetails(reportSection, section);
				detailsList.add(details);
				 // This clears the current-table list after each section. makeTableCells also
				 // starts a fresh list for each table.
				 tableCellsList = new ArrayList<TabelCell>();
			}

			ActiveAndroid.beginTransaction();
			try {
				report.save();
				saveSections(sections);
				saveDetails(detailsList);
				saveOptions(options);
												saveInstructions(instructionsList);
				saveAssessments(assessments);
				saveRecommendations(recommendations);
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
			// After report.save() inside the committed transaction, getId returns the new row id.
			reportIdFromDB = report.getId();
		}

		return reportIdFromDB;
	}
		private void saveAssessments(List<Assessment> assessments) {
			for (Assessment assessment : assessments) {
				assessment.save();
			}
		}

		private void saveRecommendations(List<Recommendation> recommendations) {
			for (Recommendation recommendation : recommendations) {
				recommendation.save();
			}
		}

		/**
		 * This flattens the per-section lists. An empty inner list saves nothing.
		 */
		private void saveOptions(List<List<Option>> options) {
			Iterator<List<Option>> iterator = options.iterator();
			while (iterator.hasNext()) {
				for (Option option : iterator.next()) {
					option.save();
				}
			}
		}

	private void saveInstructions(List<List<Instruction>> instructions) {
		Iterator<List<Instruction>> iterator = instructions.iterator();
		while (iterator.hasNext()) {
			for (Instruction instruction : iterator.next()) {
				instruction.save();
			}
		}
	}

		/**
		 * Details rows are saved first because cells store their table's id. Cells come before
		 * dictionary data because each entry stores its cell's id.
		 */
		private void saveDetails(List<List<Details>> inDetails) {
			Iterator<List<Details>> iterator = inDetails.iterator();
			while (iterator.hasNext()) {
				for (Details detail : iterator.next()) {
					detail.save();
				}
			}

			// The null and size checks make an empty accumulator a no-op. Lists are only ever
			// added when non-empty.
			if (tableCellsLL != null && tableCellsLL.size() > 0) {
				for (List<TabelCell> tableCellsLists : tableCellsLL) {

					if (tableCellsLists != null && tableCellsLists.size() > 0) {
						for (TabelCell tabelCell : tableCellsLists) {
							tabelCell.save();
						}
					}
				}
			}
			if (dictionaryDataLL != null && dictionaryDataLL.size() > 0) {
				for (List<DBDictionaryData> dictionaryDataList : dictionaryDataLL) {
					if (dictionaryDataList != null && dictionaryDataList.size() > 0) {
						for (DBDictionaryData dictionaryData : dictionaryDataList) {
							dictionaryData.save();
						}
					}
				}
			}
			// dictionaryOptionsLL is cleared in saveToDatabase, so this loop saves only entries
			// added to it during the current build.
			if (dictionaryOptionsLL != null && dictionaryOptionsLL.size() > 0) {
				for (List<DBDictionaryDataOptions>  dictionaryOptionsList : dictionaryOptionsLL) {
					if (dictionaryOptionsList != null && dictionaryOptionsList.size() > 0) {
						for (DBDictionaryDataOptions dictionaryOption : dictionaryOptionsList) {
							dictionaryOption.save();
						}
					}
				}
			}

			}

		private void saveSections(List<Section> sections) {
			for (Section section : sections) {
				section.save();
			}
		}

		/**
		 * This returns an empty list when the section has no defaultLanguage or no options, so the
		 * caller can add it without checks.
		 */
		private List<Option> makeOptions(ReportSection reportSection, Section section) {
			List<Option> options = new ArrayList<Option>();
			if (reportSection.defaultLanguage != null && reportSection.defaultLanguage.options != null) {
				for (ReportOption opt : reportSection.defaultLanguage.options) {
					Option option = new Option();
					option.defaultLanguageId = opt.defaultLanguageId;
					option.includedOnSetup = opt.includedOnSetup;
					option.keyword = opt.keyword;
					option.text = opt.text;
					option.section = section;
					options.add(option);
				}
			}
			return options;
		}

		/**
		 * Each table's cells are pushed into the shared tableCellsLL by makeTableCells, not
		 * returned here. Tables must therefore be saved through saveDetails to persist their
		 * cells.
		 */
		private List<Details> makeDetails(ReportSection reportSection, Section section) {
			List<Details> details = new ArrayList<Details>();
			if (reportSection.detailTables != null) {
				for (DetailTables responseTable : reportSection.detailTables) {
					Details detailTable = new Details();
					detailTable.section = section;
					detailTable.tableId = responseTable.tableId;
					detailTable.tableHeader = responseTable.tableHeader;
					detailTable.tableFooter = responseTable.tableFooter;
					detailTable.idField = responseTable.idField;
					detailTable.orderField = responseTable.orderField;
					detailTable.hasDictionary = responseTable.hasDictionary;
					detailTable.multipleEntries = responseTable.multipleEntries;
					detailTable.layoutStyle = responseTable.layoutStyle;
					detailTable.orderIndex = responseTable.orderIndex;
					detailTable.readOnly = responseTable.readOnly;
					makeTableCells(responseTable,detailTable);
					details.add(detailTable);
				}
			}
			return details;
		}
		/**
		 * A table with a null cell list adds nothing. A table with an empty list builds an empty
		 * tableCellsList that is not added. For example, tables with 3 and 0 cells add a single
		 * list of 3 to tableCellsLL.
		 */
		private void makeTableCells(DetailTables responseTable,Details detailTable) {
			if (responseTable.tableCells != null) {
				  tableCellsList = new ArrayList<TabelCell>();
				for (com.welrolor.fieldapp.api.response.TableCells responseCell : responseTable.tableCells) {
					TabelCell cell = new TabelCell();
					cell.details = detailTable;
					cell.label = responseCell.label;
					cell.dataField = responseCell.dataField;
					cell.colSpan = responseCell.colSpan;
					cell.row = responseCell.row;
					cell.col = responseCell.col;
					cell.width = responseCell.width;
					cell.align = responseCell.align;
					cell.textboxWidth = responseCell.textboxWidth;
					cell.textboxRows = responseCell.textboxRows;
					cell.selectRows = responseCell.selectRows;
					// Dictionary entries are built before the cell is listed. They reference the
					// cell object, which gets its id when saveDetails saves it.
					makeTableCellDictionaryData(responseCell,cell);
					tableCellsList.add(cell);
				}
				if (tableCellsList != null && tableCellsList.size() > 0) {
					tableCellsLL.add(tableCellsList);
				}
			}
		}

		/**
		 * This adds one list to dictionaryDataLL for each cell whose dictionary data is non-null
		 * and non-empty. Cells without entries contribute nothing.
		 */
		private void makeTableCellDictionaryData(TableCells responseCell, TabelCell cell) {
			if (responseCell.dictionaryData != null) {
				List<DBDictionaryData> dictionaryDataList = new ArrayList<DBDictionaryData>();
				for (DictionaryDataOptions dictionaryOptions : responseCell.dictionaryData) {
					DBDictionaryData dictionary = new DBDictionaryData();
					dictionary.tableCell = cell;
					dictionary.text = dictionaryOptions.text;
					dictionary.value = dictionaryOptions.value;
					dictionaryDataList.add(dictionary);
				}
				if (dictionaryDataList.size() > 0) {
					dictionaryDataLL.add(dictionaryDataList);
				}
			}
		}
		/**
		 * Instructions are read from the same ReportOption type as options, but only the language
		 * id, setup flag and text are copied. The keyword is not.
		 */
		private List<Instruction> makeInstructions(ReportSection reportSection, Section section) {
            List<Instruction> instructions = new ArrayList<Instruction>();
            if (reportSection.defaultLanguage != null && reportSection.defaultLanguage.instructions != null) {
                for (ReportOption opt : reportSection.defaultLanguage.instructions) {
                	Instruction instruction = new Instruction();
                	instruction.defaultLanguageId = opt.defaultLanguageId;
                	instruction.includedOnSetup = opt.includedOnSetup;
                	instruction.text = opt.text;
                	instruction.section = section;
                	instructions.add(instruction);
                }
            }
            return instructions;
        }

		/**
		 * Only server fields are copied. comments and selectedAssessment stay null and dirty stays
		 * false, and the caller sets report.
		 */
		private Section makeSection(ReportSection reportSection) {
			Section section = new Section();
			section.container = reportSection.container;
			section.depth = reportSection.depth;
			section.hasChildren = reportSection.hasChildren;
			section.hasNarrative = reportSection.hasNarrative;
			section.hasPhotos = reportSection.hasPhotos;
			section.hasAssessments = reportSection.hasAssessments;
			section.hasRecommendations = reportSection.hasRecommendations;
			section.parentSectionId = reportSection.parentSectionId;
			section.readOnly = reportSection.readOnly;
			section.reportOrder = reportSection.reportOrder;
			section.sectionId = reportSection.sectionId;
			section.sectionName = reportSection.sectionName;
			return section;
		}

	/**
	 * This reads the app field, so it must run after onPostExecute assigns it. The response's
	 * siteInfo must be non-null because every address field is read from it.
	 */
	private Report makeReport(ReportStructureResponse result) {
		Report report = new Report();
		report.languageLibraryId = result.reportMeta.languageLibraryId;
		report.projectId = result.reportMeta.projectId;
		report.projectName = result.reportMeta.siteInfo.projectName;
		report.projectNumber = result.reportMeta.siteInfo.projectNumber;
		report.reportStatusId = result.reportMeta.reportStatusId;
		report.siteAddress = result.reportMeta.siteInfo.siteAddress;
		report.siteCity = result.reportMeta.siteInfo.siteCity;
		report.siteCountry = result.reportMeta.siteInfo.siteCountry;
		report.siteCounty = result.reportMeta.siteInfo.siteCounty;
		report.siteId = result.reportMeta.siteId;
		report.siteLatitude = result.reportMeta.siteInfo.siteLatitude;
		report.siteLongitude = result.reportMeta.siteInfo.siteLongitude;
		report.siteName = result.reportMeta.siteInfo.siteName;
		report.siteState = result.reportMeta.siteInfo.siteState;
		report.siteType = result.reportMeta.siteType;
		report.siteZip = result.reportMeta.siteInfo.siteZip;
		report.templateId = result.reportMeta.templateId;
		report.templateName = result.reportMeta.templateName;
		report.userName = app.getCurrentUser().userName;
                report.propertyGUID = result.reportMeta.propertyGUID;
		return report;
	}

	/**
	 * A null result gives a fixed text. Appends data on a second line only when it is non-empty.
	 * For example, message "Not found" with data "site 42" gives "Not found\nsite 42".
	 */
	private String makeToastErrorMessage(BaseResponse result) {
		String msg;
		if (result == null) {
			msg = "Synchronization Error";
		} else if (!TextUtils.isEmpty(result.data)) {
			msg = result.message + "\n" + result.data;
		} else {
			msg = result.message;
		}
		return msg;
	}

            /**
             * This compares the display's pixel width and height. Equal sides give 0, a narrower
             * width gives ORIENTATION_PORTRAIT and a wider one gives ORIENTATION_LANDSCAPE. For
             * example, 1080 by 1920 is portrait.
             */
            public int getScreenOrientation() {
            int orientation;

                // Derive the orientation from the display dimensions.
                DisplayMetrics dm = new DisplayMetrics();
                        ((WindowManager) this.ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                if (width == height) {
                        orientation = 0;   //Square screen
                } else {  
                    if (width < height) {
                        orientation = Configuration.ORIENTATION_PORTRAIT;  //Portrait
                    } else { 
                         orientation = Configuration.ORIENTATION_LANDSCAPE;  //Landscape
                    }
                    
                }
                return orientation;
              
            }
}
