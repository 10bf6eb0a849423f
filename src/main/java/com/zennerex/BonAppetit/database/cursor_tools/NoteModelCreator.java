/*
 * Adapts Note.buildNoteByCursor to CursorCreator, so one shared, stateless FACTORY instance can
 * turn cursor rows into Note objects.
 */
package com.zennerex.BonAppetit.database.cursor_tools;

import android.database.Cursor;

import com.zennerex.BonAppetit.model.Note;

public class NoteModelCreator implements CursorCreator<Note> {
    public static final NoteModelCreator FACTORY = new NoteModelCreator();

    @Override
    public Note createFromCursor(Cursor c) {
        return Note.buildNoteByCursor(c);
    }
}
