/*
 * Builds a five-button tab strip from an inflated layout, adds it to the given parent and tracks
 * which tab is selected. Clicks and setSelectedIndex both update the shared index and then restyle
 * every button. Only the selected button shows its caption, the checked background and the smaller
 * top padding. A click also reports the new index to the listener; setSelectedIndex does not.
 */
package com.zennerex.BonAppetit.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

public class BottomBar {

    /**
     * Static, so the selection is shared by every BottomBar instance and outlives any one bar. -1
     * means no tab is selected, which leaves all buttons unchecked.
     */
    private static int selectedIndex = -1;

    private Button[] buttons;
    private String[] captions;
    private OnChangeListener changeListener;
    private LinearLayout rootLayout;
    private Context context;

    public interface OnChangeListener {
        void onChange(int selectedIndex);
    }

    public BottomBar(LayoutInflater inflater, ViewGroup root) {
        context = root.getContext();

        // Inflated with attachToRoot false so the parent's layout params are applied; the view is
        // then added explicitly on the next line.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.bottom_bar_layout,
                root, false);
        root.addView(rootLayout);

        buttons = new Button[]{
                (Button) rootLayout.findViewById(R.id.main_1),
                (Button) rootLayout.findViewById(R.id.main_2),
                (Button) rootLayout.findViewById(R.id.main_3),
                (Button) rootLayout.findViewById(R.id.main_4),
                (Button) rootLayout.findViewById(R.id.main_5),
        };
        // Captions are matched to buttons by position. A selected button whose index has no
        // caption keeps whatever text it already had.
        captions = context.getResources().getStringArray(R.array.bottom_bar_captions);

        // Styles the buttons before any click, using whatever index the static field already
        // holds.
        setButtonsStatus();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finds the clicked button by view id. If none matches, selectedIndex stays
                // unchanged and the listener is still called with it.
                for (int i = 0; i < buttons.length; ++i) {
                    if (view.getId() == buttons[i].getId()) {
                        selectedIndex = i;
                        break;
                    }
                }
                setButtonsStatus();

                if (changeListener != null)
                    changeListener.onChange(selectedIndex);
            }
        };

        for (View btn : buttons)
            btn.setOnClickListener(listener);
    }

    public View getView() {
        return rootLayout;
    }

    public void setOnChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Does not notify the change listener. An index outside 0..4 leaves every button unchecked.
     */
    public void setSelectedIndex(int newIndex) {
        selectedIndex = newIndex;
        setButtonsStatus();
    }

    private void setButtonsStatus() {
        for (int i = 0; i < buttons.length; ++i) {
            Button button = buttons[i];
            if (i == selectedIndex) {
                if (i < captions.length)
                    button.setText(captions[i]);
                button.setBackgroundResource(R.drawable.bottom_button_checked);
                setButtonPaddingTop(button, 2);
            } else {
                button.setText("");
                button.setBackgroundResource(R.drawable.bottom_button_unchecked);
                setButtonPaddingTop(button, 8);
            }
        }
    }

    /**
     * Replaces only the top padding, converting dp to pixels through Utils. The checked button
     * gets 2 dp, so its content sits higher than in unchecked buttons at 8 dp.
     */
    private void setButtonPaddingTop(Button button, int dp) {
        button.setPadding(button.getPaddingLeft(),
                Utils.DPtoPixels(context, dp),
                button.getPaddingRight(),
                button.getPaddingBottom());
    }

    public void setVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        // setVisibility is called only when the state changes. false maps to GONE, so a hidden bar
        // takes no space.
        if (visibility != rootLayout.getVisibility())
            rootLayout.setVisibility(visibility);
    }

}
