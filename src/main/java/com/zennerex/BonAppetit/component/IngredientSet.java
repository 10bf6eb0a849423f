/*
 * Lays out ingredient captions as removable chips that wrap into horizontal rows inside a vertical
 * container, with a close icon at the start of the first row, over a stretched background. The
 * captions list is the model, and build() turns it into IngredientView children. build() does this
 * only when the container width differs from buildWidth, so callers reset buildWidth to -1 to
 * force a rebuild. setProducts and addIngredient rebuild later through a posted runnable. onDraw
 * calls build() on every draw, so a width change reflows the rows. Removing a chip rebuilds at
 * once and then notifies the listener.
 */
package com.zennerex.BonAppetit.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.IngredientView;

import java.util.ArrayList;

public class IngredientSet {

    public interface OnChangeListener {
        void onItemDelete(String caption);

        void onPreItemDelete(String caption);

        void onChange(IngredientSet ingredientSet);
    }

    /**
     * Bound to the constructing thread's looper and used to run builds after the current pass.
     */
    private Handler handler;
    private Context context;
    private LinearLayout layout;
    private ImageView closeButton;
    /**
     * Static cache of the close icon's bitmap width in pixels, shared by all instances; 0 means
     * not yet measured.
     */
    private static int closeWidth = 0;
    private ArrayList<IngredientView> ingredientViews;
    private OnChangeListener listener;
    private ArrayList<String> captions;
    private int margin;
    /**
     * shiftX and shiftY inset the drawn background from the side and top edges and also set the
     * container padding.
     */
    private int shiftX;
    private int shiftY;
    /**
     * Container width used by the last build; -1 makes the next build run even when the width is
     * unchanged.
     */
    private int buildWidth;

    public IngredientSet(Context context, ViewGroup root) {
        handler = new Handler();

        ingredientViews = new ArrayList<IngredientView>();
        captions = new ArrayList<String>();

        this.context = context;
        margin = Utils.DPtoPixels(context, 4);
        shiftX = Utils.DPtoPixels(context, 2);
        shiftY = Utils.DPtoPixels(context, 3);

        layout = new LinearLayoutEx(context);

        // Picks the LayoutParams class that matches the parent type, so the params suit the
        // container this view is placed in.
        if (root instanceof LinearLayout)
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        else if (root instanceof AbsListView)
            layout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        else
            layout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        layout.setOrientation(LinearLayout.VERTICAL);
        // The top padding is shiftY plus 1 dp, so rows start below the offset background; the side
        // padding matches the background inset.
        layout.setPadding(shiftX, shiftY + Utils.DPtoPixels(context, 1),
                shiftX, Utils.DPtoPixels(context, 1));

        closeButton = new ImageView(context);
        LinearLayoutEx.LayoutParams params = new LinearLayoutEx.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, 0, 0);
        closeButton.setLayoutParams(params);
        closeButton.setImageResource(R.drawable.ingredient_big_close);
        // The close icon removes nothing itself; it only hands the whole set to the listener's
        // onChange.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onChange(IngredientSet.this);
            }
        });
    }

    /**
     * Unlike setProducts, this rebuilds synchronously, which just empties the container because
     * captions is now empty.
     */
    public void clearProducts() {
        buildWidth = -1;
        captions.clear();
        build();
    }

    public int getCount() {
        return captions.size();
    }

    public void setProducts(String[] products) {
        captions.clear();
        for (String caption : products)
            captions.add(caption);

        // Deferred to a posted runnable, by which time the container may have been laid out and
        // report a nonzero width.
        buildDelayed();
    }

    public void addIngredient(String product) {
        captions.add(product);
        buildDelayed();
    }

    /**
     * Passing a zero-length array makes toArray allocate a new array of the list's size.
     */
    public String[] getProducts() {
        String[] ing = new String[0];
        return captions.toArray(ing);
    }

    public void setOnChangeListener(OnChangeListener l) {
        this.listener = l;
    }

    public View getView() {
        return layout;
    }

    private void build() {
        // Returns without work while the width matches the last build, which keeps the call from
        // onDraw cheap.
        if (buildWidth != layout.getWidth()) {
            buildWidth = layout.getWidth();

            ingredientViews.clear();

            // Old rows are emptied before being dropped so the close button is detached from its
            // row. It is reused in the new first row, and addView would throw while it still had a
            // parent.
            for (int i = 0; i < layout.getChildCount(); ++i) {
                View v = layout.getChildAt(i);
                if (v instanceof ViewGroup)
                    ((ViewGroup) v).removeAllViews();
            }
            layout.removeAllViews();
            // With no captions the container stays empty, so the close icon is not shown either.
            if (captions.size() == 0)
                return;

            for (String str : captions) {
                // Each chip's remove callback drops the first equal caption, rebuilds immediately,
                // and only then tells the listener.
                IngredientView v = new IngredientView(context, str) {
                    @Override
                    public void onItemRemove(String caption) {
                        IngredientSet.this.buildWidth = -1;
                        IngredientSet.this.captions.remove(caption);
                        IngredientSet.this.build();
                        if (IngredientSet.this.listener != null)
                            IngredientSet.this.listener.onItemDelete(caption);
                    }

                    @Override
                    public void onPreItemRemove(String caption) {
                        if (IngredientSet.this.listener != null)
                            IngredientSet.this.listener.onPreItemDelete(caption);
                    }
                };
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, margin, 0, 0);
                v.setLayoutParams(params);

                ingredientViews.add(v);
            }

            LinearLayout line = createLinearLayout();
            line.addView(closeButton);

            // cW is the running width of the current row; the first row starts with the close icon
            // and its two margins already counted.
            int cW = 2 * margin + getCloseWidth();
            // Usable row width is the container width minus both side insets and the
            // abc_helper_width dimension.
            int width = layout.getWidth() - shiftX * 2 -
                    (int) context.getResources().getDimension(
                            R.dimen.abc_helper_width);
            for (IngredientView v : ingredientViews) {
                int vWidth = v.getVisibleWidth();
                // Wraps when the chip would overflow, unless the row is still empty (cW ==
                // margin), so an over-wide chip still gets a row of its own. Example: width 300,
                // margin 8, cW 250, chip 60 gives 310 > 300, so the chip starts a new row and cW
                // becomes 8 + 60 = 68.
                if (cW > margin && cW + vWidth > width) {
                    cW = margin;
                    line = createLinearLayout();
                }
                line.addView(v);
                cW += vWidth;
            }

            // Only children of the last row get a bottom margin; earlier rows are spaced by the
            // top margins of the row below.
            for (int i = 0; i < line.getChildCount(); ++i)
                setBottomMargin(line.getChildAt(i), margin);
        }
    }

    private void buildDelayed() {
        // Resets buildWidth so the posted build runs even when the width has not changed.
        buildWidth = -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                IngredientSet.this.build();
            }
        });
    }

    private void setBottomMargin(View v, int bottom) {
        // The cast holds for chips and the close button because both were given
        // LinearLayout.LayoutParams; LinearLayoutEx.LayoutParams is the same class.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.setMargins(params.leftMargin,
                params.topMargin, params.rightMargin, bottom);
        v.setLayoutParams(params);
    }

    private LinearLayout createLinearLayout() {
        LinearLayout l = new LinearLayout(context);
        l.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        l.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(l);
        return l;
    }

    private int getCloseWidth() {
        // Decodes the drawable once to learn its width, then keeps it in the static field for all
        // later calls.
        if (closeWidth == 0) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ingredient_big_close);
            closeWidth = bmp.getWidth();
        }
        return closeWidth;
    }

    /**
     * Container that paints the stretched background itself and re-runs build() on each draw.
     */
    private class LinearLayoutEx extends LinearLayout {
        private Bitmap bkgndBmp;

        public LinearLayoutEx(Context context) {
            super(context);
            // A LinearLayout otherwise skips onDraw, so neither the background nor the
            // width-driven rebuild would run.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth() - 2 * shiftX;
            int h = getHeight() - shiftY;
            // Draws only with a positive width and a height greater than the close icon's width.
            if (w > 0 && h > getCloseWidth()) {
                // Regenerates the nine-piece bitmap only when the target size changes.
                if (bkgndBmp == null ||
                        bkgndBmp.getWidth() != w ||
                        bkgndBmp.getHeight() != h)
                    bkgndBmp = Utils.createNinePieceBitmap(context,
                            R.drawable.ingredient_set_bkgnd, w, h);

                canvas.drawBitmap(bkgndBmp, shiftX, shiftY, null);
            }
            super.onDraw(canvas);
            // Runs after drawing; build() returns at once unless the width changed since the last
            // build.
            build();
        }
    }
}
