/*
 * Represents one category both as a database row and as a Parcelable. buildModelByCursor reads a
 * row and buildContentValues writes one. Between the two, the recipe ids travel as a string that
 * setFormatRecipeList splits on commas, while parcels carry them as a long array.
 */
package com.zennerex.BonAppetit.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class CategoryModel extends Model implements Parcelable {
    private long id;
    private String name;
    private String image_url;
    private long updated_at;
    /**
     * May be null; the getters below substitute an empty array or an empty string.
     */
    private long[] recipe_list_ids;

    public static final Parcelable.Creator<CategoryModel> CREATOR = new Parcelable.Creator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel in) {
            return new CategoryModel(in);
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };

    public CategoryModel() {}

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    public CategoryModel(Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
        image_url = parcel.readString();
        updated_at = parcel.readLong();
        recipe_list_ids = parcel.createLongArray();
    }

    @Override
    public long getId() { return id; }

    @Override
    public long getTimestamp() { return updated_at;}

    public void setId(long id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getImageUrl() { return image_url; }

    public void setImageUrl(String image_url) { this.image_url = image_url; }

    public long getUpdatedAt() { return updated_at; }

    public void setUpdatedAt(long updated_at) { this.updated_at = updated_at; }

    public long[] getRecipeListIds() { return recipe_list_ids == null ? new long[0] : recipe_list_ids; }

    public String getFormatRecipeList() { return recipe_list_ids == null ? "" : getFormatArray(recipe_list_ids); }

    public void setRecipeListIds(long[] recipe_list_ids) { this.recipe_list_ids = recipe_list_ids; }

    public void setFormatRecipeList(String recipeList) {
        // An empty string leaves the list as it was, which is null on a fresh model, and a null
        // argument throws. For "3,7,12" the loop fills {3, 7, 12}; a part with a space, such as
        // "3, 7", makes Long.parseLong throw NumberFormatException.
        if (!recipeList.equals("")) {
            String[] list = recipeList.split(",");
            recipe_list_ids = new long[list.length];
            for (int i = 0; i < list.length; i++)
                recipe_list_ids[i] = Long.parseLong(list[i]);
        }
    }

    /**
     * The cursor must already be on a row, and the query must include every column named here.
     */
    public static CategoryModel buildModelByCursor(Cursor cursor) {
        CategoryModel categoryModel = new CategoryModel();
        categoryModel.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        categoryModel.setName(cursor.getString(cursor.getColumnIndex("name")));
        categoryModel.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        categoryModel.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
        categoryModel.setFormatRecipeList(cursor.getString(cursor.getColumnIndex("recipe_list")));
        return categoryModel;
    }

    @Override
    public ContentValues buildContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", getId());
        contentValues.put("name", getName());
        contentValues.put("image_url", getImageUrl());
        contentValues.put("updated_at", getUpdatedAt());
        // An unset list is stored as an empty string, which setFormatRecipeList reads back as
        // unset.
        contentValues.put("recipe_list", getFormatRecipeList());
        return contentValues;
    }

    @Override
    public String getDbTable() { return "category"; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(image_url);
        dest.writeLong(updated_at);
        dest.writeLongArray(recipe_list_ids);
    }
}
