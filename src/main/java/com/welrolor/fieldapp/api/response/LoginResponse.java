/*
 * Login result that adds company and account ids and names to BaseResponse; the constructor sets
 * only the code and message.
 */
package com.welrolor.fieldapp.api.response;

public class LoginResponse extends BaseResponse {
	private static final long serialVersionUID = -37620490372395368L;
	
	public int companyId;
	public int accountId;
	public String companyName;
	public String firstName;
	public String lastName;
	
	public LoginResponse(int resultCode, String serverMsg) {
		super(resultCode, serverMsg);
	}
}
