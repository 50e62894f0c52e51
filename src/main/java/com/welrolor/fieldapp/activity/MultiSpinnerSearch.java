package com.welrolor.fieldapp.activity;

/** A searchable multi-select spinner; so far DetailsFragment only declares a field of this type. */
public class MultiSpinnerSearch {
}
