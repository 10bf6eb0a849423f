/*
 * Shows a row of up to five tab buttons inflated from a layout and appended to a parent, with
 * three visible at first. setStrings decides how many tabs show and their labels, and keeps the
 * LinearLayout weight sum equal to that count so visible tabs share the width. A click highlights
 * the pressed tab, records its index and notifies an OnTabClickListener, while setSelectedIndex
 * changes the highlight from code without notifying.
 */
package com.zennerex.BonAppetit.component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zennerex.BonAppetit.R;

public class TabBar implements View.OnClickListener {
    private LinearLayout rootView;
    private Button[] tabButtons;
    /**
     * Index i here matches tabButtons[i], so a clicked view's id maps back to its tab index.
     */
    private int[] buttonsId;
    /**
     * -1 means no tab is selected.
     */
    private int selectedIndex = -1;
    private OnTabClickListener listener;

    public TabBar(LayoutInflater inflater, ViewGroup parent) {
        rootView = (LinearLayout)inflater.inflate(R.layout.tab_bar_layout, null, false);
        parent.addView(rootView);

        buttonsId = new int[]{
            R.id.tab_button1,
            R.id.tab_button2,
            R.id.tab_button3,
            R.id.tab_button4,
            R.id.tab_button5,
        };
        tabButtons = new Button[buttonsId.length];
        for (int i = 0; i < buttonsId.length; ++i) {
            tabButtons[i] = (Button)rootView.findViewById(buttonsId[i]);
            tabButtons[i].setOnClickListener(this);
            // Only the first three start visible, matching the weight sum of 3 set below.
            if (i >= 3) {
                tabButtons[i].setVisibility(View.GONE);
            }
        }

        rootView.setWeightSum(3);
    }

    public void setStrings(String[] strings) {
        for (int i = 0; i < tabButtons.length; ++i) {
            if (i < strings.length) {
                tabButtons[i].setVisibility(View.VISIBLE);
                tabButtons[i].setText(strings[i]);
            } else {
                tabButtons[i].setVisibility(View.GONE);
            }
        }
        // E.g. four strings show tabs 0 to 3, hide tab 4 and set the weight sum to 4; strings
        // beyond the fifth are ignored.
        rootView.setWeightSum(Math.min(strings.length, 5));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (Button b : tabButtons) {
            // Compares view ids, so only the clicked button gets the active background.
            b.setBackgroundResource((b.getId() == id) ? R.drawable.tab_button_active_states : R.drawable.tab_button_states);
        }

        for (int i = 0; i < buttonsId.length; ++i) {
            if (buttonsId[i] == id) {
                // Set before the listener runs, so getSelectedIndex inside the callback already
                // returns the new tab.
                selectedIndex = i;
                if (listener != null) {
                    listener.onTabClick(this, i);
                }
                break;
            }
        }
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Does not call the listener; an index outside 0 to 4 leaves every tab inactive with the
     * selection at -1, and passing the current index changes nothing.
     */
    public void setSelectedIndex(int newIndex) {
        if (selectedIndex != newIndex) {
            selectedIndex = -1;
            for (int i = 0; i < tabButtons.length; ++i) {
                Button b = tabButtons[i];
                b.setBackgroundResource((i == newIndex) ? R.drawable.tab_button_active_states : R.drawable.tab_button_states);
                if (i == newIndex) {
                    selectedIndex = i;
                }
            }
        }
    }

    public void setVisible(boolean value) {
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        rootView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    public View getView() {
        return rootView;
    }

    public interface OnTabClickListener {
        public abstract void onTabClick(TabBar sender, int select);
    }
}
