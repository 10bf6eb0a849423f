/*
 * Represents one ingredient entry that links a product id and a dimension id with a count string.
 * It is stored as a database row and passed between components as a Parcelable. The product and
 * dimension display names are not written to the row: buildFullIngredientModel fills them from
 * extra query columns, and the parcel carries them along.
 */
package com.zennerex.BonAppetit.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class IngredientModel extends Model implements Parcelable {

    private long id;
    /**
     * Kept as text, so the value is stored and parcelled exactly as given, with no numeric
     * parsing.
     */
    private String count;
    private long updated_at;
    private long product_id;
    private long dimension_id;

    /**
     * These default to empty strings, and the setters skip null, so a missing name stays empty
     * rather than null.
     */
    private String mProductName = "";
    private String mDimensionName = "";


    public static final Parcelable.Creator<IngredientModel> CREATOR = new Parcelable.Creator<IngredientModel>() {
        @Override
        public IngredientModel createFromParcel(Parcel in) {
            return new IngredientModel(in);
        }

        @Override
        public IngredientModel[] newArray(int size) {
            return new IngredientModel[size];
        }
    };

    public IngredientModel() {}

    /**
     * Reads in exactly the order writeToParcel writes, including the two names after the ids.
     */
    public IngredientModel(Parcel parcel) {
        id = parcel.readLong();
        count = parcel.readString();
        updated_at = parcel.readLong();
        product_id = parcel.readLong();
        dimension_id = parcel.readLong();
        mProductName = parcel.readString();
        mDimensionName = parcel.readString();
    }

    @Override
    public long getTimestamp() {
        return updated_at;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(long updated_at) {
        this.updated_at = updated_at;
    }

    public long getProductId() {
        return product_id;
    }

    public void setProductId(long product_id) {
        this.product_id = product_id;
    }

    public long getDimensionId() {
        return dimension_id;
    }

    public void setDimensionId(long dimension_id) {
        this.dimension_id = dimension_id;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        if(productName != null) {
            mProductName = productName;
        }
    }

    public String getDimensionName() {
        return mDimensionName;
    }

    public void setDimensionName(String dimensionName) {
        if(dimensionName != null) {
            mDimensionName = dimensionName;
        }
    }

    /**
     * Reads only the columns that buildContentValues writes, leaving both names empty; the cursor
     * must already be on a row.
     */
    public static IngredientModel buildIngredientModel(Cursor cursor) {
        IngredientModel ingredientModel = new IngredientModel();
        ingredientModel.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        ingredientModel.setCount(cursor.getString(cursor.getColumnIndex("count")));
        ingredientModel.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
        ingredientModel.setProductId(cursor.getLong(cursor.getColumnIndex("product_id")));
        ingredientModel.setDimensionId(cursor.getLong(cursor.getColumnIndex("dimension_id")));
        return ingredientModel;
    }

    /**
     * Needs a cursor whose query also returns dim_name and prod_name columns on top of the base
     * ones; a null value there leaves that name as the empty string, because the setters ignore
     * null.
     */
    public static IngredientModel buildFullIngredientModel(Cursor cursor) {
        IngredientModel ingredientModel = buildIngredientModel(cursor);
        ingredientModel.setDimensionName(cursor.getString(cursor.getColumnIndex("dim_name")));
        ingredientModel.setProductName(cursor.getString(cursor.getColumnIndex("prod_name")));
        return ingredientModel;
    }

    /**
     * Writes ids only; the names are left out, so a row read back regains them only through
     * buildFullIngredientModel.
     */
    @Override
    public ContentValues buildContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", getId());
        contentValues.put("count", getCount());
        contentValues.put("updated_at", getUpdatedAt());
        contentValues.put("product_id", getProductId());
        contentValues.put("dimension_id", getDimensionId());
        return contentValues;
    }

    @Override
    public String getDbTable() {
        return "ingredients";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries the names too, so a receiver gets the display text without another query.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(count);
        dest.writeLong(updated_at);
        dest.writeLong(product_id);
        dest.writeLong(dimension_id);
        dest.writeString(mProductName);
        dest.writeString(mDimensionName);
    }
}
