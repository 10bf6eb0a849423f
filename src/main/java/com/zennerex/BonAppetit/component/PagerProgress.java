/*
 * Shows a horizontally centered row of page dots inside the given parent, one dot per page.
 * setPageCount grows or trims the row at its end to match the count. setActivePage swaps drawables
 * so only the dot at the given index uses the active image, and dims the others to half opacity
 * when Utils.isAndroid3_0() holds. New dots start inactive, so setActivePage must be called again
 * after the count changes.
 */
package com.zennerex.BonAppetit.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

import java.util.Vector;

public class PagerProgress {

    private Context context;
    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;
    private Vector<ImageView> images;

    public PagerProgress(Context context, ViewGroup root) {
        this.context = context;

        relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The wrapper is added to root here, so constructing a PagerProgress already places it in
        // the view tree.
        root.addView(relativeLayout);

        linearLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        // The rule still applies after setLayoutParams because the view holds this same params
        // object.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        relativeLayout.addView(linearLayout);

        images = new Vector<ImageView>();
    }

    public void setPageCount(int n) {
        while (images.size() < n) {
            ImageView image = new ImageView(context);
            image.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            image.setImageResource(R.drawable.pager_inactive_dot);
            // 4 dp of side padding spaces the dots apart, and 8 dp above and below sets the row
            // height.
            image.setPadding(Utils.DPtoPixels(context, 4),
                    Utils.DPtoPixels(context, 8),
                    Utils.DPtoPixels(context, 4),
                    Utils.DPtoPixels(context, 8));
            linearLayout.addView(image);
            images.add(image);
        }
        // Removes from the end so the remaining dots keep their positions; n of 0 or less empties
        // the row.
        while (images.size() > n) {
            ImageView lastImage = images.lastElement();
            linearLayout.removeView(lastImage);
            images.remove(lastImage);
        }
    }

    public void setActivePage(int newIndex) {
        // An index outside 0..count-1 leaves every dot inactive.
        for (int i = 0; i < images.size(); ++i) {
            ImageView image = images.elementAt(i);
            image.setImageResource(i == newIndex ?
                    R.drawable.pager_active_dot : R.drawable.pager_inactive_dot);
            // View.setAlpha(float) needs API 11, so the call sits behind the version check.
            if (Utils.isAndroid3_0())
                image.setAlpha(i == newIndex ? 1.0f : 0.5f);
        }
    }

    public View getView() {
        return relativeLayout;
    }

}
