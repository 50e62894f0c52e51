package com.welrolor.fieldapp.model;

import java.io.Serializable;

/**
 * Serializable in-memory photo for a section, holding its caption, bearing, location, stored URI
 * and the id of its saved database row, if any.
 */
public class TransientPhoto implements Serializable {
    private static final long serialVersionUID = 2911531449795722679L;
    public String caption;
    public float bearing;
    public double latitude;
    public double longitude;
    public String storedPhotoUri;
    public boolean includeInSection = false;
    public long savedPhotoId;
    public int categoryId;

    /**
     * Matches on an identical storedPhotoUri, or else on an identical non-zero savedPhotoId, so an
     * unsaved photo (id 0) matches only by URI.
     */
    @Override
    public boolean equals(Object obj) {
        TransientPhoto forComparing = (TransientPhoto) obj;
        return (storedPhotoUri.equals(forComparing.storedPhotoUri) || (savedPhotoId != 0 && savedPhotoId == forComparing.savedPhotoId));
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
