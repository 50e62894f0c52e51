package com.welrolor.fieldapp.model;

import java.io.Serializable;

/**
 * In-memory, serializable copy of a section's answer option, whose equality is keyed on
 * defaultLanguageId rather than text.
 */
public class TransientOption implements Serializable {
    private static final long serialVersionUID = 2998658200466824403L;
    public String text;
    public boolean selected;
    public boolean includedOnSetup;
    public int defaultLanguageId;
    public String keyword;

    /**
     * Two options are equal only when they share the same defaultLanguageId and that id is
     * non-zero, so an option with id 0 never compares equal.
     */
    @Override
    public boolean equals(Object obj) {
        TransientOption forComparing = (TransientOption) obj;
        return defaultLanguageId != 0 && defaultLanguageId == forComparing.defaultLanguageId;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
