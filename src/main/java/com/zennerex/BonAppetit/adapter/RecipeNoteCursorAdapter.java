/*
 * Binds rows of a ModelCursor to note list items. newView only inflates the layout, and bindView
 * fills it in. On its first bind a row caches its views in a tag holder. Each bind then gets a
 * Note from the cursor and sets text in a custom font loaded once from assets. It also starts an
 * image load and shows or clears a camera icon depending on whether the note has an image. The
 * constructor passes flag 0, so the CursorAdapter neither auto-requeries nor registers a content
 * observer.
 */
package com.zennerex.BonAppetit.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursor;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.view.SpinnerImageView;

public class RecipeNoteCursorAdapter extends CursorAdapter {
    private final String EMPTY_SUBTITLE;
    private ImageLoader mImageLoader;
    private final Typeface mTypeFace;

    public RecipeNoteCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
        // Loaded once per adapter from the noteworthy.ttf asset and reused by every bind.
        mTypeFace = Typeface.createFromAsset(context.getAssets(),"noteworthy.ttf");
        EMPTY_SUBTITLE = context.getResources().getString(R.string.notes_empty_subtitle);
        mImageLoader = ImageLoader.getInstance(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);

        return inflater.inflate(R.layout.note_item_recipe, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A view fresh from newView has no tag yet, so its holder is built on its first bind only.
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.image = (SpinnerImageView) view.findViewById(R.id.recipe_icon);
            holder.recipeName = (TextView) view.findViewById(R.id.recipe_note_title);
            holder.name = (TextView) view.findViewById(R.id.recipe_note_subtitle);
            holder.cameraImage = (ImageView) view.findViewById(R.id.recipe_note_camera);
            holder.date = (TextView) view.findViewById(R.id.main_note_date);
            view.setTag(holder);
        }

        // The cursor must be a ModelCursor; CursorAdapter moves it to the row being bound before
        // calling bindView.
        final Note note = (Note)((ModelCursor)cursor).getModel();

        holder.date.setTypeface(mTypeFace);
        holder.name.setTypeface(mTypeFace);
        holder.recipeName.setTypeface(mTypeFace);

        holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.recipeName.setText(note.getRecipeName());

        // Names that are empty or only whitespace show EMPTY_SUBTITLE; trimming is used only for
        // the test, and other names are shown untrimmed.
        String subtitle = note.getName().trim().equals("") ? EMPTY_SUBTITLE : note.getName();
        holder.name.setText(subtitle);
        holder.date.setText(note.getDateForList());
        final SpinnerImageView icon = holder.image;

        mImageLoader.loadBitmap(note.getImgUrl(), icon, 0);
        if (note.isContainImg()) {
            Drawable cameraIcon = mContext.getResources().getDrawable(R.drawable.camera_button);
            holder.cameraImage.setImageDrawable(cameraIcon);
        } else {
            // Cleared explicitly so a recycled row does not keep the previous note's camera icon.
            holder.cameraImage.setImageDrawable(null);
        }
    }

    private class ViewHolder {
        SpinnerImageView image;
        TextView name;
        TextView recipeName;
        TextView date;
        ImageView cameraImage;
    }
}
