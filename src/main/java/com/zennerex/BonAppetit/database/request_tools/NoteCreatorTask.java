/*
 * Inserts one new, default-constructed Note through DbAdapter, then reloads the main note list and
 * passes it to an OnNoteCreateListener. The caller therefore receives a list that already contains
 * the new note.
 */
package com.zennerex.BonAppetit.database.request_tools;

import android.content.Context;

import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.util.SWAsyncTask;

import java.util.ArrayList;

public class NoteCreatorTask extends SWAsyncTask<Object, Object, ArrayList<Note>> {
    Context mContext;
    OnNoteCreateListener mCallback;

    public interface OnNoteCreateListener {
        public void OnNoteCreate(ArrayList<Note> noteArr);
    }

    public NoteCreatorTask(Context context, OnNoteCreateListener callback) {
        mContext = context.getApplicationContext();
        mCallback = callback;
    }
    @Override
    protected ArrayList<Note> doInBackground(Object[] params) {
        // The insert has to finish before the list query, or the new note would be missing from
        // the returned list.
        Note note = new Note();
        DbAdapter.insertNote(mContext,note);
        return DbAdapter.getMainNoteList(mContext);
    }

    @Override
    protected void onPostExecute(ArrayList<Note> arrNotes) {
        mCallback.OnNoteCreate(arrNotes);
    }
}
