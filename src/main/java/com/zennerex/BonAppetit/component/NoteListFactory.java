/*
 * Creates a ListView for notes with a transparent background and selector and no dividers, backed
 * by a NoteMainAdapter over the given list and note type.
 */
package com.zennerex.BonAppetit.component;

import android.content.Context;
import android.widget.ListView;

import com.zennerex.BonAppetit.adapter.NoteMainAdapter;
import com.zennerex.BonAppetit.model.Note;

import java.util.ArrayList;

public class NoteListFactory {

    public static ListView buildNoteListView(Context context,
                                             ArrayList<Note> noteArrayList, int noteType) {
        ListView lw = new ListView(context);
        lw.setBackgroundResource(android.R.color.transparent);
        lw.setSelector(android.R.color.transparent);
        lw.setDivider(null);

        NoteMainAdapter adapter = new NoteMainAdapter(context, noteArrayList, noteType);
        lw.setAdapter(adapter);

        return lw;
    }

}
