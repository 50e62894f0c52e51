/*
 * Response carrying report metadata and section structure along with the BaseResponse outcome.
 */
package com.welrolor.fieldapp.api.response;

public class ReportStructureResponse extends BaseResponse {
	private static final long serialVersionUID = -2916811232183141242L;
	public ReportMetaData reportMeta;
	public ReportStructure reportStructure;
	
	/**
	 * Keeps the base defaults of code 0 and message "OK", so the response reports success.
	 */
	public ReportStructureResponse() {
		super();
	}
	
	public ReportStructureResponse(int resultCode, String serverMsg) {
		super(resultCode, serverMsg);
	}
}
