/*
 * A photo category, identified by categoryId and labelled by categoryName.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class PhotoCategory implements Serializable {
	private static final long serialVersionUID = 801388159399063510L;
	public int categoryId;
	public String categoryName;
}
