/*
 * A search parameter id paired with its name; the only constructor requires both, and there is no
 * no-argument constructor.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class SearchOption implements Serializable {
	private static final long serialVersionUID = 8221864971456495780L;
	public int paramId;
	public String paramName;
	
	public SearchOption(int id, String name) {
		paramId = id;
		paramName = name;
	}
}
