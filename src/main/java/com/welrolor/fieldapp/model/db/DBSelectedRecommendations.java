package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid row recording one recommendation text chosen for a Section. Its cascading foreign
 * key removes the row along with its section.
 */
@Table(name = "DBSelectedRecommendations")
public class DBSelectedRecommendations extends Model {

    @Column(name = "Section", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Section section;

    @Column(name = "Text", notNull = true)
    public String text;

    public DBSelectedRecommendations() {
        super();
    }

    /**
     * Returns the bare text, so the row prints as its recommendation.
     */
    @Override
    public String toString() {

        return text;
    }
}
