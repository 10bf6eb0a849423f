/*
 * Maps one dimension record between a database row and a Model. buildDimensionModel reads id, name
 * and updated_at from a cursor row, and buildContentValues writes the same three columns back.
 */
package com.zennerex.BonAppetit.api.model;

import android.content.ContentValues;
import android.database.Cursor;

public class DimensionModel extends Model {
    private long id;
    private String name;
    private long updated_at;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(long updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Returns the same value as getUpdatedAt, exposed through the Model contract.
     */
    @Override
    public long getTimestamp() {
        return updated_at;
    }

    /**
     * Expects a cursor already moved onto a row; the column names must match those written by
     * buildContentValues.
     */
    public static DimensionModel buildDimensionModel(Cursor cursor) {
        DimensionModel dimensionModel = new DimensionModel();
        dimensionModel.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        dimensionModel.setName(cursor.getString(cursor.getColumnIndex("name")));
        dimensionModel.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
        return dimensionModel;
    }

    @Override
    public ContentValues buildContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", getId());
        contentValues.put("name", getName());
        contentValues.put("updated_at", getUpdatedAt());
        return contentValues;
    }

    @Override
    public String getDbTable() {
        return "dimensions";
    }
}
