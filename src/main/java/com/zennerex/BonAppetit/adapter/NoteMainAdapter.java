/*
 * Backs a list of notes held in an ArrayList, drawing every row in one of two layouts chosen once
 * by the noteType passed to the constructor. Type 1 uses the recipe layout with a loaded
 * thumbnail, recipe title, subtitle, date and camera marker; any other value uses the plain
 * name-and-date layout. getView dispatches on that type and inflates a row and its holder only
 * when no recycled view is offered. It rebinds every field on each call, and setNoteList swaps the
 * backing list and triggers a redraw.
 */
package com.zennerex.BonAppetit.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.imagecache_lite.ImageLoader;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.view.SpinnerImageView;

import java.util.ArrayList;

/*
    Adapter for the list of all notes   (+ small image (camera) on each list item)
    and for recipe notes list
 */

public class NoteMainAdapter extends BaseAdapter {

    private final Context mContext;
    private final Typeface mTypeFace;
    private ArrayList<Note> mNoteList;
    private final int mNoteType;
    ImageLoader mImageLoader;
    private final String EMPTY_SUBTITLE;

    public NoteMainAdapter(Context context, ArrayList<Note> noteArrayList, int noteType) {
        // Only the application context is stored, and inflation, resources and the ImageLoader
        // instance all go through it.
        mContext = context.getApplicationContext();
        mTypeFace = Typeface.createFromAsset(mContext.getAssets(), "noteworthy.ttf");
        // The caller's list is kept by reference, so later changes to it appear in getCount and
        // getView after the adapter is notified.
        mNoteList = noteArrayList;
        mNoteType = noteType;
        EMPTY_SUBTITLE = mContext.getResources().getString(R.string.notes_empty_subtitle);
        mImageLoader = ImageLoader.getInstance(mContext);
    }

    public ArrayList<Note> getNoteList() {
        return mNoteList;
    }

    /**
     * Replaces the backing list and calls notifyDataSetChanged, so the attached list asks again
     * for the count and the rows.
     */
    public void setNoteList(ArrayList<Note> noteList) {
        mNoteList = noteList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNoteList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNoteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // note type 1 is a recipe note
        if (mNoteType == 1) {
            return buildRecipeNoteView(position, convertView, parent);
        } else {
            ViewMainHolder holder;

            // mNoteType is final, so every row of one adapter uses the same layout, and a recycled
            // convertView always carries a ViewMainHolder in its tag.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.note_item_main, parent, false);

                holder = new ViewMainHolder();
                holder.name = (TextView) convertView.findViewById(R.id.main_note_name);
                holder.date = (TextView) convertView.findViewById(R.id.main_note_date);
                convertView.setTag(holder);

            } else {
                holder = (ViewMainHolder) convertView.getTag();
            }

            Note note = mNoteList.get(position);

            holder.date.setTypeface(mTypeFace);
            holder.name.setTypeface(mTypeFace);
            // A name that is empty after trimming, such as "  ", shows the placeholder; any other
            // name is shown untrimmed.
            holder.name.setText(note.getName().trim().equals("") ? EMPTY_SUBTITLE : note.getName());
            holder.date.setText(note.getDateForList());
            // The camera icon sits to the left of the date, and the else branch clears it so a
            // recycled row does not keep the previous note's icon.
            if (note.isContainImg()) {
                Drawable d = mContext.getResources().getDrawable(R.drawable.camera_button);
                holder.date.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            }
            else
                holder.date.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            return convertView;
        }
    }

    /**
     * Builds a recipe-note row with the same holder-on-inflate scheme as the plain rows, plus
     * views for the thumbnail, the recipe title and a separate camera ImageView.
     */
    private View buildRecipeNoteView(int position, View convertView, ViewGroup parent) {
        ViewRecipeHolder holder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.note_item_recipe, parent, false);

            holder = new ViewRecipeHolder();
            holder.image = (SpinnerImageView) convertView.findViewById(R.id.recipe_icon);
            holder.recipeName = (TextView) convertView.findViewById(R.id.recipe_note_title);
            holder.name = (TextView) convertView.findViewById(R.id.recipe_note_subtitle);
            holder.cameraImage = (ImageView) convertView.findViewById(R.id.recipe_note_camera);
            holder.date = (TextView) convertView.findViewById(R.id.main_note_date);
            convertView.setTag(holder);

        } else {
            holder = (ViewRecipeHolder) convertView.getTag();
        }

        Note note = mNoteList.get(position);

        holder.date.setTypeface(mTypeFace);
        holder.name.setTypeface(mTypeFace);
        holder.recipeName.setTypeface(mTypeFace);

        // FIT_XY stretches the loaded thumbnail to the view's bounds whatever its aspect ratio.
        holder.image.setScaleType(ImageView.ScaleType.FIT_XY);

        holder.recipeName.setText(note.getRecipeName());

        holder.name.setText(note.getName().trim().equals("") ? EMPTY_SUBTITLE : note.getName());
        holder.date.setText(note.getDateForList());

        SpinnerImageView imageView = holder.image;
        // The thumbnail is requested on every bind, so a recycled row is pointed at the current
        // note's image URL.
        mImageLoader.loadBitmap(note.getImgUrl(), imageView, 0);

        // Here the camera marker is its own ImageView rather than a compound drawable on the date;
        // setting it to null hides it on recycled rows.
        if (note.isContainImg()) {
            Drawable d = mContext.getResources().getDrawable(R.drawable.camera_button);
            holder.cameraImage.setImageDrawable(d);
        }
        else
            holder.cameraImage.setImageDrawable(null);;

        return convertView;
    }

    private class ViewRecipeHolder {
        SpinnerImageView image;
        ImageView cameraImage;
        TextView recipeName;
        TextView name;
        TextView date;
    }

    private class ViewMainHolder {
        TextView name;
        TextView date;
    }
}
