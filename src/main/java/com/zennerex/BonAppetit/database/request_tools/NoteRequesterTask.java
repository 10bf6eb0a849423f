/*
 * Reads the main note list through DbAdapter in the background step and delivers it unchanged to
 * the OnNoteRequestListener given to the constructor.
 */
package com.zennerex.BonAppetit.database.request_tools;

import android.content.Context;

import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.util.SWAsyncTask;

import java.util.ArrayList;

public class NoteRequesterTask extends SWAsyncTask<Object,Object,ArrayList<Note>> {
    Context mContext;
    OnNoteRequestListener mCallback;

    public interface OnNoteRequestListener {
        public void onNoteRecieved(ArrayList<Note> noteArr);
    }


    public NoteRequesterTask(Context context, OnNoteRequestListener callback) {
        // Only the application context is stored, so the running task keeps no reference to the
        // calling screen or component.
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    @Override
    protected ArrayList<Note> doInBackground(Object... params) {
        return DbAdapter.getMainNoteList(mContext);
    }

    @Override
    protected void onPostExecute(ArrayList<Note> result) {
        mCallback.onNoteRecieved(result);
    }
}
