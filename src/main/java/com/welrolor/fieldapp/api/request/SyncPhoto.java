/*
 * Describes one photo sent with a section: its category, inclusion flag, id, location, bearing and
 * caption, with the photo data held as a String.
 */
package com.welrolor.fieldapp.api.request;

import java.io.Serializable;

public class SyncPhoto implements Serializable {
	private static final long serialVersionUID = -8259030725706478424L;
	public int categoryId;
	public boolean includeInSection;
	public String photoId;
	public String photoData;
	public double latitude;
	public double longitude;
	public float bearing;
	public String caption;
}
