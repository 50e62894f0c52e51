/*
 * Walks the reports home through a report's life under Robolectric. Two reports are created for
 * the signed-in user, one is marked synced and saved, and the home is rebuilt so its list sees
 * both. The test checks that the first tab lists only the unsynced report and that a tap starts
 * the edit screen with its id. It checks that the second tab lists only the synced one. It then
 * checks that a confirmed long press removes the report and its sections and shows the empty view.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentTabHost;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.model.db.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reports home: its Active Report and Synced Report tabs list the signed-in user's reports; a
 * tap opens one, a long press deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsHomeTest {

    @Test
    public void listsOpensAndDeletesReports() throws Exception {
        TestReports.signIn();
        ReportsFragmentActivity home = Robolectric.buildActivity(ReportsFragmentActivity.class).setup().get();
        Report active = TestReports.createReport(home, "Harbor");
        Report synced = TestReports.createReport(home, "Quarry");
        synced.synced = true;
        synced.save();

        // Rebuilt because the first instance was set up before either report existed; the fresh
        // screen loads its list with both.
        home = Robolectric.buildActivity(ReportsFragmentActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // One row although two reports exist: the synced report is kept off the first tab.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(active, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(EditSectionFragmentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((long) active.getId(), open.getLongExtra("reportIdToView", 0));

        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        // Tab switches commit the fragment change through the main looper; idling it puts the new
        // tab's list in place before it is looked up again.
        ShadowLooper.idleMainLooper();
        list = (ListView) home.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(synced, list.getAdapter().getItem(0));

        tabs.setCurrentTab(0);
        ShadowLooper.idleMainLooper();
        list = (ListView) home.findViewById(android.R.id.list);
        assertFalse(active.sections().isEmpty());
        // The listener is called directly for row 0 with a null view; the dialog it raises is
        // confirmed next.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After confirming, load finds nothing for the deleted id and the report's sections come
        // back empty, so the sections went with it.
        assertNull(Report.load(Report.class, active.getId()));
        assertTrue(active.sections().isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.realtabcontent).findViewById(R.id.emptySection).getVisibility());
    }
}
