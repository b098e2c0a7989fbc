/*
 * Abstract ArrayAdapter that shows each SwitchObject as a labelled switch cell and leaves the
 * reaction to a toggle to subclasses through onSwitchChanged. getView inflates a fresh cell on
 * every call, binds the label and checked state, and attaches a listener. That listener first
 * writes the new state back into the SwitchObject, then passes the cell view and key to
 * onSwitchChanged. showLoading and hideLoading swap the switch for a loading indicator and disable
 * or re-enable the cell. A subclass can call them with the view it received to block input while
 * it handles a change.
 */
package com.melvovio.app.utils.switchview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.aventri.scc73mobileapp8199.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SwitchViewAdapter extends ArrayAdapter<SwitchViewAdapter.SwitchObject> {

    private List<SwitchObject> items = new ArrayList<>();

    public SwitchViewAdapter(Context context, List<SwitchObject> values) {
        super(context, R.layout.cell_switchview, values);
        items = values;
    }

    public void showLoading(View view) {
        view.setEnabled(false);
        view.setClickable(false);
        view.findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
        view.findViewById(R.id.switchView).setVisibility(View.GONE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The recycled view passed in is ignored, so every call inflates a new cell.
        view = LayoutInflater.from(getContext()).inflate(R.layout.cell_switchview, null);
        Object item = getItem(position);
        if (item instanceof SwitchObject) {
            SwitchObject value = (SwitchObject) item;
            TextView textView = view.findViewById(R.id.text);
            textView.setText(value.getLabel());
            SwitchCompat switchEnable = view.findViewById(R.id.switchView);
            // The state is set before the listener is attached, so binding a cell does not call
            // onSwitchChanged.
            switchEnable.setChecked(value.checked);
            switchEnable.setOnCheckedChangeListener(new CheckChangedListener(view, value.getKey()) {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The model is updated before the subclass callback. A later rebind, such as
                    // after notifyDataSetChanged, then shows the toggled state.
                    value.checked = isChecked;
                    super.onCheckedChanged(buttonView, isChecked);
                }
            });
            return view;
        } else {
            // Reached only when getItem returns null. An empty view is returned so the list still
            // gets a row.
            return new View(getContext());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void hideLoading(View view) {
        view.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
        view.findViewById(R.id.switchView).setVisibility(View.VISIBLE);
        view.setEnabled(true);
        view.setClickable(true);
    }

    protected abstract void onSwitchChanged(View view, String key, boolean isChecked);

    protected class CheckChangedListener implements CompoundButton.OnCheckedChangeListener {
        private View view;
        private String key;

        public CheckChangedListener(View view, String key) {
            this.view = view;
            this.key = key;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // view is the whole cell, so the subclass can pass it to showLoading or hideLoading.
            onSwitchChanged(view, key, isChecked);
        }

    }

    /**
     * The checked value is read when a cell is bound and updated when its switch is toggled.
     */
    public static class SwitchObject {
        private String key, label;
        /**
         * Private, but the enclosing adapter reads and writes it directly, which a nested class
         * allows.
         */
        private boolean checked;

        public SwitchObject(String key, String label, boolean checked) {
            this.key = key;
            this.label = label;
            this.checked = checked;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }

}
