/*
 * Builds the top bar placed first in its parent: a caption or image, an optional search field, and
 * left and right slots that each hold either a text Button or an ImageButton, plus a
 * pull-to-refresh view above the content. The add methods show one control in a slot and hide the
 * other, the clear methods hide both, and a left back button recorded by addBackButton is clicked
 * by onBackPressed. Pull-to-refresh state is a value from 0 to 1 kept in the content view's alpha,
 * or its visibility before Android 3.0. That value drives both the content view and the pull
 * view's top margin.
 */
package com.zennerex.BonAppetit.component;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.Pull2RefreshLayout;

public class TopBar {
    private Button leftButton;
    private Button rightButton;
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    private TextView textView;
    private ImageView imageView;
    private EditText searchEditText;
    private View searchEditBlock;
    private View searchClearButton;
    private View contentView;
    private Pull2RefreshLayout pullView;

    /**
     * Set only by addBackButton; any other change to the left slot clears it, so onBackPressed
     * acts only while the back button is the left control.
     */
    private Button backButton;

    private View mRootView;
    Context context;
    /**
     * Cached ObjectAnimator, reused by beginPull2Refresh and ended by endPull2Refresh.
     */
    private Object animatorObj;

    public TopBar(LayoutInflater inflater, ViewGroup parent) {
        context = parent.getContext();
        mRootView = inflater.inflate(R.layout.topbar_layout, null, false);
        leftButton = (Button)mRootView.findViewById(R.id.topbar_left_button);
        rightButton = (Button)mRootView.findViewById(R.id.topbar_right_button);
        leftImageButton = (ImageButton)mRootView.findViewById(R.id.topbar_left_imagebutton);
        rightImageButton = (ImageButton)mRootView.findViewById(R.id.topbar_right_imagebutton);
        textView = (TextView)mRootView.findViewById(R.id.topbar_caption);
        imageView = (ImageView)mRootView.findViewById(R.id.topbar_image);
        searchEditText = (EditText)mRootView.findViewById(R.id.topbar_search_edittext);
        searchEditBlock = mRootView.findViewById(R.id.topbar_search_block);
        searchEditBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchEditText.requestFocus()) {
                    Utils.showKeyboard(context, searchEditText);
                }
            }
        });
        searchClearButton = mRootView.findViewById(R.id.search_right_icon);
        contentView = mRootView.findViewById(R.id.topbar_content_frame);
        pullView = (Pull2RefreshLayout)mRootView.findViewById(R.id.pull2refresh_layout);
        // Starts with no caption, so the image shows instead.
        setCaption(null);

        clearButtons();

        parent.addView(mRootView, 0);
        // Set after addView because a view inflated without a root has no layout params until it
        // is added.
        mRootView.getLayoutParams().height = (int)parent.getResources().getDimension(R.dimen.topbar_height);
    }

    public View getView() {
        return mRootView;
    }

    /**
     * Resets the slot's text button to the default look, hides the image button in that slot and
     * returns the button for the caller to label and give a click listener.
     */
    public Button addButton(boolean left) {
        if (left) {
            backButton = null;
        }
        ImageButton ib = (left) ? leftImageButton : rightImageButton;
        ib.setVisibility(View.GONE);
        ib.setOnClickListener(null);
        Button b = (left) ? leftButton : rightButton;
        b.setBackgroundResource(R.drawable.topbar_button_states);
        setButtonEnabled(b, true);
        setButtonLeftPadding(b, 4);
        b.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        b.setVisibility(View.VISIBLE);
        b.setEnabled(true);
        return b;
    }

    public Button addDefaultButton(boolean left) {
        Button b = addButton(left);
        b.setBackgroundResource(R.drawable.topbar_button_default_states);
        b.setTextColor(0xFFFFFFFF);
        return b;
    }

    public Button addBackButton() {
        // addButton(true) clears backButton, so it must run before the assignment below.
        Button b = addButton(true);
        b.setText(" " + context.getResources().getText(R.string.topbar_back));
        setButtonLeftPadding(b, 8);
        b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_back, 0, 0, 0);

        backButton = b;
        return b;
    }

    /**
     * Hides the text button in the same slot and drops its listener, so only the image button
     * shows and responds.
     */
    public ImageButton addImageButton(boolean left) {
        if (left) {
            backButton = null;
        }
        Button b = (left) ? leftButton : rightButton;
        b.setVisibility(View.GONE);
        b.setOnClickListener(null);
        ImageButton ib = (left) ? leftImageButton : rightImageButton;
        ib.setVisibility(View.VISIBLE);
        ib.setEnabled(true);
        return ib;
    }

    public boolean isImageButtonExists(boolean left) {
        return (left) ? leftImageButton.getVisibility() == View.VISIBLE : rightImageButton.getVisibility() == View.VISIBLE;
    }

    public void hideImageButton(boolean left) {
        ImageButton b = (left) ? leftImageButton : rightImageButton;
        b.setVisibility(View.GONE);
        b.setOnClickListener(null);
    }

    /**
     * Switches the text style along with the enabled state, so a disabled button also looks
     * disabled.
     */
    public void setButtonEnabled(Button b, boolean value) {
        int resId = (value) ? R.style.TopBarButtonStyle : R.style.TopBarDisabledButtonStyle;
        b.setTextAppearance(context, resId);
        b.setEnabled(value);
    }

    public void clearButtons() {
        clearButton(true);
        clearButton(false);
    }

    /**
     * Clearing the left slot also drops the back button, so onBackPressed then returns false.
     */
    public void clearButton(boolean left) {
        if (left) {
            backButton = null;
            leftButton.setVisibility(View.GONE);
            leftButton.setOnClickListener(null);
            leftImageButton.setVisibility(View.GONE);
            leftImageButton.setOnClickListener(null);
        } else {
            rightButton.setVisibility(View.GONE);
            rightButton.setOnClickListener(null);
            rightImageButton.setVisibility(View.GONE);
            rightImageButton.setOnClickListener(null);
        }
    }

    public String getCaption() {
        return textView.getText().toString();
    }

    /**
     * A null or blank value hides the caption and shows the image; the old text stays in place, so
     * getCaption still returns it.
     */
    public void setCaption(String value) {
        boolean isSetText = (value != null && !value.trim().equals(""));
        if (isSetText) {
            textView.setText(value);
        }
        textView.setVisibility(isSetText ? View.VISIBLE : View.INVISIBLE);
        imageView.setVisibility(!isSetText ? View.VISIBLE : View.INVISIBLE);
    }

    public void setCaption(int stringId) {
        setCaption((String)context.getResources().getText(stringId));
    }

    public EditText addSearchInput() {
        return addSearchInput(R.string.search_hint);
    }

    /**
     * Replaces caption and image with the search block; the clear icon empties the field and hides
     * the keyboard unless setOnSearchClickListener replaces that handler.
     */
    public EditText addSearchInput(int hintId) {
        searchEditBlock.setVisibility(View.VISIBLE);
        searchEditText.setHint(hintId);
        searchClearButton.setOnClickListener(onSearchClearClick);
        imageView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        return searchEditText;
    }

    View.OnClickListener onSearchClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchEditText.setText("");
            Utils.hideKeyboard(context, searchEditText);
        }
    };

    public void setOnSearchClickListener(View.OnClickListener listener) {
        searchClearButton.setOnClickListener(listener);
    }

    /**
     * Afterwards the image shows and the caption stays hidden until setCaption is called again.
     */
    public void clearSearchInput() {
        searchEditBlock.setVisibility(View.GONE);
        searchEditText.setText("");
        searchClearButton.setOnClickListener(null);
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
    }

    public void clearAll() {
        clearButtons();
        clearSearchInput();
    }

    /**
     * Returns true when a back button was set and clicked, so the caller can skip its own back
     * handling.
     */
    public boolean onBackPressed() {
        boolean res = (backButton != null);
        if (res) {
            backButton.performClick();
        }
        return res;
    }

    /**
     * Animates the panel value toward 0 over 250 ms, hiding the content and lowering the pull
     * view.
     */
    public void beginPull2Refresh() {
        if (Utils.isAndroid3_0()) {
            // "Pull2RefreshPanel" is animated through getPull2RefreshPanel()/setPull2RefreshPanel()
            ObjectAnimator animator = (animatorObj == null) ?
                    ObjectAnimator.ofFloat(this, "Pull2RefreshPanel", 0f) : (ObjectAnimator) animatorObj;
            animatorObj = animator;
            animator.setDuration(250);
            animator.start();
        } else {
            setPull2RefreshPanel(0f);
        }
    }

    /**
     * Ends any running animation first, since end() jumps it to its final value 0, which would
     * otherwise overwrite the 1 set next.
     */
    public void endPull2Refresh() {
        if (Utils.isAndroid3_0() && animatorObj != null) {
            ((ObjectAnimator)animatorObj).end();
        }
        setPull2RefreshPanel(1f);
        pullView.setProgress(0f);
    }

    public void setPull2RefreshProgress(float value) {
        pullView.setProgress(value);
        // Hides the panel once a pull passes 0.3 while it is still more than half shown, e.g.
        // progress 0.4 with the panel at 1 sets it to 0; later calls skip this because the panel
        // then reads 0.
        if (value > 0.3 && getPull2RefreshPanel() > 0.5) {
            setPull2RefreshPanel(0f);
        }
    }

    /**
     * Value 1 shows the content with the pull view 90 dp above its place, and 0 hides the content
     * with the pull view at margin 0; e.g. 0.5 gives a top margin of -45 dp in pixels. Values
     * under 0.01 or over 0.99 snap to 0 or 1.
     */
    public void setPull2RefreshPanel(float value) {
        if (Utils.isAndroid3_0()) {
            contentView.setAlpha(value);
        } else {
            // Before 3.0 there is no alpha, so the content shows only above 0.5.
            contentView.setVisibility((value > 0.5) ? View.VISIBLE : View.INVISIBLE);
        }
        if (value < 0.01) {
            value = 0;
            contentView.setVisibility(View.INVISIBLE);
        } else if (value > 0.99) {
            value = 1;
            contentView.setVisibility(View.VISIBLE);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pullView.getLayoutParams();
        params.setMargins(params.leftMargin, Math.round(Utils.DPtoPixels(context, 0f - 90f * value)), params.rightMargin, params.bottomMargin);
        pullView.setLayoutParams(params);
    }

    public float getPull2RefreshPanel() {
        // Reads the state back from the content view, so before 3.0 it can only be 0 or 1.
        return (Utils.isAndroid3_0()) ? contentView.getAlpha() : (contentView.getVisibility() == View.VISIBLE) ? 1f : 0f;
    }

    private void setButtonLeftPadding(Button b, int dp) {
        // Converts dp to pixels and keeps the other three paddings.
        b.setPadding(Utils.DPtoPixels(context, dp), b.getPaddingTop(), b.getPaddingRight(), b.getPaddingBottom());
    }
}
