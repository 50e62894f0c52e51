package com.welrolor.fieldapp.model;

/**
 * Plain holder that pairs a recommendation id with its text and value.
 */
public class TransientRecommendation {
    public long id;
    public String text;
    public String value;

    public TransientRecommendation() {}

    public TransientRecommendation(long id) {
        this.id = id;
    }
}
