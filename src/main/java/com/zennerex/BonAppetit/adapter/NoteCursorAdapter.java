/*
 * Renders note rows from a cursor that yields Note models, using the note_item_main layout and the
 * same field rules as the plain rows of NoteMainAdapter. newView only inflates the row, and
 * bindView attaches a ViewHolder the first time a row is bound. Each bind then fills the name, the
 * date and an optional camera icon from the cursor's current model.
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
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.database.cursor_tools.ModelCursor;
import com.zennerex.BonAppetit.model.Note;

public class NoteCursorAdapter extends CursorAdapter {
    /**
     * Placeholder shown when a note's name is empty or only whitespace; it is read from resources
     * once, in the constructor.
     */
    private final String EMPTY_SUBTITLE;

    private final Typeface mTypeFace;

    public NoteCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
        // The typeface is loaded once per adapter and applied on every bind, so it is not created
        // again for each row.
        mTypeFace = Typeface.createFromAsset(context.getAssets(), "noteworthy.ttf");
        EMPTY_SUBTITLE = context.getResources().getString(R.string.notes_empty_subtitle);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.note_item_main, parent, false);

    }

    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.main_note_name);
            holder.date = (TextView) view.findViewById(R.id.main_note_date);
            view.setTag(holder);
        }

        // The cursor must be a ModelCursor whose getModel returns a Note; any other cursor throws
        // a ClassCastException at this cast.
        Note note = (Note) ((ModelCursor) cursor).getModel();

        holder.date.setTypeface(mTypeFace);
        holder.name.setTypeface(mTypeFace);

        holder.name.setText(note.getName().trim().equals("") ? EMPTY_SUBTITLE : note.getName());
        holder.date.setText(note.getDateForList());

        if (note.isContainImg()) {
            Drawable d = context.getResources().getDrawable(R.drawable.camera_button);
            holder.date.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        } else {
            // Rows are recycled, so the icon is cleared here; otherwise a row that last showed a
            // note with an image would keep the camera.
            holder.date.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private class ViewHolder {
        TextView name;
        TextView date;
    }
}
