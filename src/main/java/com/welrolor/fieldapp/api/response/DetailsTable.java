/*
 * Declares no fields beyond its version id, so its instances carry no data.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class DetailsTable implements Serializable {
	private static final long serialVersionUID = 8927692800323372317L;
}
