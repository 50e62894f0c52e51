package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * ActiveAndroid row for a photo attached to a Section. It stores the URI, caption, location,
 * bearing, an optional category, an include-in-section flag and a dirty flag that dirtyPhotos
 * filters on.
 */
@Table(name = "Photos")
public class Photo extends Model {

    @Column(name = "PhotoUri", notNull = true)
    public String photoUri;

    @Column(name = "Section", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Section section;

    @Column(name = "Caption")
    public String caption;

    @Column(name = "Longitude")
    public double longitude;

    @Column(name = "Latitude")
    public double latitude;

    @Column(name = "Bearing")
    public float bearing;

    @Column(name = "Dirty")
    public boolean dirty;

    @Column(name = "IncludeInSection")
    public boolean includeInSection = false;

    @Column(name = "PhotoCategory")
    public DBPhotoCategory photoCategory;

    public Photo() {
        super();
    }

    /**
     * Returns the photos of the given section id whose dirty flag is set, or an empty list when
     * none match. The literal dirty=1 works because ActiveAndroid stores booleans as 1 or 0.
     */
    public static List<Photo> dirtyPhotos(long sectionId) {
        return new Select().from(Photo.class).where("Section=? and dirty=1", sectionId).execute();
    }
}
