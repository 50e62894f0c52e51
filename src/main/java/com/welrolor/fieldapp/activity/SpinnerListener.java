/*
 * Callback that receives the list of KeyPairBoolData items chosen.
 */
package com.welrolor.fieldapp.activity;

import java.util.List;

public interface SpinnerListener {
    void onItemsSelected(List<KeyPairBoolData> items);
}
