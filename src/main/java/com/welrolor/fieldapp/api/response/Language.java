/*
 * One language library entry, identified by libraryId and tied to a site type, with a name and
 * ownerCid.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class Language implements Serializable {
	private static final long serialVersionUID = 2482217357648228674L;
	public String siteType;
	public String name;
	public int libraryId;
	public int ownerCid;
	
}
