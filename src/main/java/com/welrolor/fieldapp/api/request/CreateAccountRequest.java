/*
 * Holds the input for creating an account in public fields; nothing is validated, so callers must
 * fill each field.
 */
package com.welrolor.fieldapp.api.request;

import java.io.Serializable;

public class CreateAccountRequest implements Serializable {
	private static final long serialVersionUID = 594347616243919527L;
	public long edrAccount;
	public String edrPassword;
	public String firstName;
	public String lastName;
	public String emailAddress;
}
