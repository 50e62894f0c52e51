/*
 * Common result envelope that LoginResponse and ReportStructureResponse extend; a code of 0 marks
 * success.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class BaseResponse implements Serializable {
	private static final long serialVersionUID = 2790494749163357644L;
	public int code;
	public String status;
	public String data;
	public String message;
	
	/**
	 * Delegates with code 0 and message "OK", so a new instance reports success.
	 */
	public BaseResponse() {
		this(0,"OK");
	}
	
	public BaseResponse(int resultCode, String serverMsg) {
		code = resultCode;
		message = serverMsg;
	}
	
	/**
	 * Treats only code 0 as success; any other code, negative ones included, is a failure.
	 */
	public boolean isSuccessful() {
		return (code == 0);
	}
}
