/*
 * Tests that ColumnGridLayoutManager adds a column on a wide landscape display and keeps its base
 * columns in portrait, using Robolectric qualifiers for the display size. It also tests that
 * CustomCheckboxPreference turns off single-line mode on its title when bound.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Attaches a grid of 3 base columns to a window as wide as the display and lays it out.
     */
    private final RecyclerView recyclerView = new RecyclerView(context);

    private int laidOutSpanCount() {
        // The manager is set only on the first call, so a second layout reuses it and must derive
        // its span count from the base 3 again, not from the 4 it already adapted to.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new ColumnGridLayoutManager(context, 3));
        }
        context.getSystemService(WindowManager.class).addView(recyclerView, new WindowManager.LayoutParams());
        // Idling the main looper runs the pending measure and layout passes that follow the
        // attach.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
    public void gridAdaptsItsColumnsOnAWideDisplay() {
        assertEquals(4, laidOutSpanCount());
        // attached again, it still adapts from its 3 base columns
        context.getSystemService(WindowManager.class).removeView(recyclerView);
        assertEquals(4, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1600dp-port-mdpi")
    public void gridKeepsItsColumnsInPortrait() {
        assertEquals(3, laidOutSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleIsNotSingleLine() {
        LinearLayout item = new LinearLayout(context);
        TextView title = new TextView(context);
        // The title carries android.R.id.title, the id the preference's binding is expected to
        // find.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);

        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.isSingleLine());
    }
}
