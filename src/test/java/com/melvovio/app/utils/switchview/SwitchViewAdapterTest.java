/*
 * Checks SwitchViewAdapter, whose subclasses override onSwitchChanged. getView binds each
 * SwitchObject (key, title, checked) into a cell with a text, a switchView and a loadingIndicator.
 * Binding the initial state must not call onSwitchChanged, but a toggle must. showLoading hides
 * the switch, shows the indicator and disables the cell, and hideLoading undoes all three. The
 * second test shows that a toggled state is kept by the adapter, so a cell bound again shows it.
 */
package com.melvovio.app.utils.switchview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.aventri.scc73mobileapp8199.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchViewAdapterTest {

    @Test
    public void cellsShowTheirSwitchesAndReportToggles() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> toggles = new ArrayList<>();
        SwitchViewAdapter adapter = new SwitchViewAdapter(activity, Arrays.asList(
                new SwitchViewAdapter.SwitchObject("push", "Push messages", true),
                new SwitchViewAdapter.SwitchObject("email", "Email", false))) {
            @Override
            protected void onSwitchChanged(View view, String key, boolean isChecked) {
                toggles.add(key + "=" + isChecked);
                // Called from the callback, as a caller would while a change is being saved.
                showLoading(view);
            }
        };
        ListView list = new ListView(activity);

        // A null convertView makes each position get its own new cell.
        View push = adapter.getView(0, null, list);
        View email = adapter.getView(1, null, list);
        assertEquals("Push messages", ((TextView) push.findViewById(R.id.text)).getText().toString());
        assertTrue(((SwitchCompat) push.findViewById(R.id.switchView)).isChecked());
        assertFalse(((SwitchCompat) email.findViewById(R.id.switchView)).isChecked());
        // Showing the initial checked states fired no callback.
        assertTrue(toggles.isEmpty());

        ((SwitchCompat) email.findViewById(R.id.switchView)).setChecked(true);
        assertEquals(Arrays.asList("email=true"), toggles);
        assertEquals(View.VISIBLE, email.findViewById(R.id.loadingIndicator).getVisibility());
        assertEquals(View.GONE, email.findViewById(R.id.switchView).getVisibility());
        // The cell is disabled while loading, so it takes no second toggle.
        assertFalse(email.isEnabled());

        adapter.hideLoading(email);
        assertEquals(View.GONE, email.findViewById(R.id.loadingIndicator).getVisibility());
        assertEquals(View.VISIBLE, email.findViewById(R.id.switchView).getVisibility());
        assertTrue(email.isEnabled());
    }

    @Test
    public void aToggledSwitchKeepsItsStateWhenItsCellIsBoundAgain() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SwitchViewAdapter adapter = new SwitchViewAdapter(activity, Arrays.asList(
                new SwitchViewAdapter.SwitchObject("email", "Email", false))) {
            // An empty callback, because only the kept state is checked.
            @Override
            protected void onSwitchChanged(View view, String key, boolean isChecked) {
            }
        };
        ListView list = new ListView(activity);

        ((SwitchCompat) adapter.getView(0, null, list).findViewById(R.id.switchView)).setChecked(true);
        // A new cell, since convertView is null, so the checked state can only come from what the
        // adapter stored when the switch was toggled.
        assertTrue(((SwitchCompat) adapter.getView(0, null, list).findViewById(R.id.switchView)).isChecked());
    }
}
