/*
 * Declares the client calls to the report server: login, account creation, downloads of templates,
 * photo categories, languages and search options, report structure, report search, creating and
 * syncing reports. Every method takes the server base URL as its first argument. All except login
 * and createAccount also take a User.
 */
package com.welrolor.fieldapp.api;

import com.welrolor.fieldapp.api.request.CreateAccountRequest;
import com.welrolor.fieldapp.api.request.CreateReportRequest;
import com.welrolor.fieldapp.api.request.SyncReportRequest;
import com.welrolor.fieldapp.api.response.BaseResponse;
import com.welrolor.fieldapp.api.response.Language;
import com.welrolor.fieldapp.api.response.LoginResponse;
import com.welrolor.fieldapp.api.response.PhotoCategory;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
import com.welrolor.fieldapp.api.response.ReportStructureResponse;
import com.welrolor.fieldapp.api.response.SearchOption;
import com.welrolor.fieldapp.api.response.Template;
import com.welrolor.fieldapp.model.User;

import java.util.List;

public interface EDRApi {
	
	LoginResponse login(String baseUrl,String username, String password);
	
	BaseResponse createAccount(final String baseUrl, final CreateAccountRequest createAccountRequest) ;
	
	List<Template> downloadTemplates(final String baseUrl,final User user) ;
	
	List<PhotoCategory> downloadPhotoCategories(final String baseUrl,final User user);

	ReportStructureResponse fetchReportStructure(String baseUrl, User user);

	/**
	 * Retrieves the list of languages available for this user.
	 */
	List<Language> downloadLanguages(String baseUrl, User user);

	/**
	 * Sends a report's changes as a SyncReportRequest and returns the server's generic
	 * BaseResponse.
	 */
	BaseResponse syncReport(String baseUrl, User user, SyncReportRequest syncReportRequest);
	
	List<SearchOption> downloadSearchOptions(final String baseUrl,final User user);

	List<ReportSearchResult> searchReports(final String baseUrl,final User user);

	/**
	 * Like syncReport, it returns the generic BaseResponse rather than a report-specific type.
	 */
	BaseResponse createNewReport(String baseUrl, User user,CreateReportRequest createReportRequest);

}
