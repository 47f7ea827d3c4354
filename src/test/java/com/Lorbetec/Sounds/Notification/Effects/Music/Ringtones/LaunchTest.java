/*
 * Checks the first screen as a launch shows it, and that leaving early does not lose the list. The
 * first test builds the activity directly and checks the title, the empty track name and the idle
 * controls before anything settles. It then hands the activity to the host and compares each list
 * row with the title and description arrays. The second test stops a first activity before it
 * settles, relaunches through the host and expects five rows.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTitleControlsAndOneRowPerTrack() throws Exception {
        AppHost host = new AppHost();
        host.startDevice();
        // Built through Robolectric, not host.launch, so the checks below see the screen before
        // the host settles anything.
        Audio531245 activity = Robolectric.buildActivity(Audio531245.class).setup().get();
        // Before the list arrives: nothing playing.
        assertEquals("Notification Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());

        // Given to the host so that settle and row() act on this activity.
        host.activity = activity;
        host.settle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio531245_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio531245_track_descriptions);
        // One adapter row per title. Descriptions are indexed by the same i, so both arrays must
        // be equally long.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = host.row(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText());
            assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText());
        }
    }

    @Test
    public void leavingBeforeAnythingSettlesAndComingBackShowsTheList() throws Exception {
        AppHost host = new AppHost();
        host.startDevice();
        // Paused and stopped right after setup, before any settle, so work the launch started is
        // still pending when the screen is left.
        Robolectric.buildActivity(Audio531245.class).setup().pause().stop();
        host.settle();
        Audio531245 activity = host.launch();
        // The relaunched screen must still show all five rows.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
