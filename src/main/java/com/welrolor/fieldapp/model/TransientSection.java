package com.welrolor.fieldapp.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable working copy of one report section. It holds the section's text and comments,
 * chosen options, photos, saved photo ids queued for deletion, selected assessment, selected
 * recommendations, table ids and per-language flags.
 */
public class TransientSection implements Serializable {
    private static final long serialVersionUID = 1082086708570102056L;
    public long id;
    public String text;
    public String comments;
    public List<TransientOption> options;
    public List<TransientPhoto> photos;
    public Set<Long> savedPhotosToDelete;
    public String selectedAssessment;
    public List<String> selectedRecommendations;
    public String othersText;
    public List<Integer> tableIdsList;
    public Map<Long, Boolean> languageOptions;

    public TransientSection() {}

    public TransientSection(long id) {
        this.id = id;
    }

    /**
     * Sections are equal whenever their ids match, whatever their content, so a list lookup finds
     * an entry by id alone.
     */
    @Override
    public boolean equals(Object obj) {
        TransientSection forComparing = (TransientSection) obj;
        return (id == forComparing.id);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
