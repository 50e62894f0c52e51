package com.welrolor.fieldapp.activity;

/** Shows and hides a progress indicator; so far DetailsFragment only declares a field of this type. */
public class ProgressBarHandler {
}
