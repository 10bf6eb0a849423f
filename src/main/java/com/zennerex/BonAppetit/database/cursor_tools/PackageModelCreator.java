/*
 * Adapts PackageModel.buildModelByCursor to CursorCreator, so the stateless FACTORY singleton can
 * be passed wherever cursor rows must become PackageModel objects.
 */
package com.zennerex.BonAppetit.database.cursor_tools;

import android.database.Cursor;

import com.zennerex.BonAppetit.api.model.PackageModel;

public class PackageModelCreator implements CursorCreator<PackageModel> {
    public static final PackageModelCreator FACTORY = new PackageModelCreator();

    @Override
    public PackageModel createFromCursor(Cursor c) {
        return PackageModel.buildModelByCursor(c);
    }
}
