package com.welrolor.fieldapp.activity;

/** One entry of a multi-select list; so far only named by SpinnerListener. */
public class KeyPairBoolData {
}
