/*
 * Turns the cursor's current row into one model object of type T.
 */
package com.zennerex.BonAppetit.database.cursor_tools;

import android.database.Cursor;

public interface CursorCreator<T> {
    public T createFromCursor(Cursor c);
}
