/*
 * Adapts RecipeModel.buildModelByCursor to CursorCreator, so the stateless FACTORY singleton can
 * be passed wherever cursor rows must become RecipeModel objects.
 */
package com.zennerex.BonAppetit.database.cursor_tools;

import android.database.Cursor;

import com.zennerex.BonAppetit.api.model.RecipeModel;

public class RecipeModelCreator implements CursorCreator<RecipeModel> {
    public static final RecipeModelCreator FACTORY = new RecipeModelCreator();

    @Override
    public RecipeModel createFromCursor(Cursor c) {
        return RecipeModel.buildModelByCursor(c);
    }
}
