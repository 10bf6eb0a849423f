/*
 * Represents one package record in three forms: a database row through buildContentValues and
 * buildModelByCursor, a Parcelable through writeToParcel and the Parcel constructor, and a Model
 * for shared handling. Its step and recipe id arrays become strings for the database and are
 * parsed back by splitting on commas, while parcels carry them as long arrays. Purchase type is a
 * plain int with named values declared as constants. Two local flags, is_new and is_showed,
 * default to true and false and persist as 1 or 0.
 */
package com.zennerex.BonAppetit.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class PackageModel extends Model implements Parcelable {
    private long id;
    private String name;
    private String description;
    private String image_url;
    private String posting_text;
    private String posting_image_url;
    /**
     * Stored, parcelled and read back unchanged; nothing in this class checks it against the
     * constants below.
     */
    private int purchase_type;
    private String cost;
    private long updated_at;
    private long[] step_list_ids;
    private long[] recipe_list_ids;
    /**
     * A new object starts as new and not shown; the Parcel and cursor paths overwrite both flags.
     */
    private boolean is_new = true;
    private boolean is_showed = false;

    public static final int SOCIAL_PURCHASE_TYPE = 1;
    public static final int BUY_PURCHASE_TYPE = 0;
    public static final int BOUGHT_PURCHASE_TYPE = -2;
    public static final int BUY_TWEET_PURCHASE_TYPE = 2;
    public static final int DEFAULT_PURCHASE_TYPE = -1;

    public static final Parcelable.Creator<PackageModel> CREATOR = new Parcelable.Creator<PackageModel>() {
        public PackageModel createFromParcel(Parcel in) {
            return new PackageModel(in);
        }

        public PackageModel[] newArray(int size) {
            return new PackageModel[size];
        }
    };

    public PackageModel() { }

    /**
     * Must read in the same order writeToParcel writes: both arrays come before the two flag ints.
     */
    public PackageModel(Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
        description = parcel.readString();
        image_url = parcel.readString();
        posting_text = parcel.readString();
        posting_image_url = parcel.readString();
        purchase_type = parcel.readInt();
        cost = parcel.readString();
        updated_at = parcel.readLong();
        step_list_ids = parcel.createLongArray();
        recipe_list_ids = parcel.createLongArray();
        // Booleans travel as ints, and any nonzero value reads back as true.
        is_new = parcel.readInt() != 0;
        is_showed = parcel.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image_url);
        dest.writeString(posting_text);
        dest.writeString(posting_image_url);
        dest.writeInt(purchase_type);
        dest.writeString(cost);
        dest.writeLong(updated_at);
        dest.writeLongArray(step_list_ids);
        dest.writeLongArray(recipe_list_ids);
        // Writes 1 or 0 so that the Parcel constructor's != 0 test restores the flag.
        dest.writeInt(is_new ? 1 : 0);
        dest.writeInt(is_showed ? 1 : 0);
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    public String getPostingText() {
        return posting_text;
    }

    public void setPostingText(String posting_text) {
        this.posting_text = posting_text;
    }

    public String getPostingImageUrl() {
        return posting_image_url;
    }

    public void setPostingImageUrl(String posting_image_url) {
        this.posting_image_url = posting_image_url;
    }

    public int getPurchaseType() {
        return purchase_type;
    }

    public void setPurchaseType(int purchase_type) {
        this.purchase_type = purchase_type;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(long updated_at) {
        this.updated_at = updated_at;
    }

    public long[] getStepListIds() {
        return step_list_ids;
    }

    /**
     * Produces the stored form of the step ids, which setFormatStepListIds parses on read.
     */
    public String getFormatStepList() { return getFormatArray(step_list_ids); }

    public void setStepListIds(long[] step_list_ids) {
        this.step_list_ids = step_list_ids;
    }

    /**
     * An empty string keeps the current array, and a null argument throws. Each part goes through
     * Integer.parseInt before widening to long, so "4,9" becomes {4, 9}. An id above 2147483647,
     * or a part containing a space, throws NumberFormatException.
     */
    public void setFormatStepListIds(String step_list_ids) {
        if (!step_list_ids.equals("")) {
            String[] list = step_list_ids.split(",");
            this.step_list_ids = new long[list.length];
            for (int i = 0; i < list.length; i++)
                this.step_list_ids[i] = Integer.parseInt(list[i]);
        }
    }

    public long[] getRecipeListIds() { return recipe_list_ids; }

    public String getFormatRecipeList() { return getFormatArray(recipe_list_ids); }

    public void setRecipeListIds(long[] recipe_list_ids) { this.recipe_list_ids = recipe_list_ids; }

    /**
     * Parses like setFormatStepListIds; an empty string leaves recipe_list_ids as it was, which is
     * null on a fresh object.
     */
    public void setFormatRecipeListIds(String recipeListIds) {
        if (!recipeListIds.equals("")) {
            String[] list = recipeListIds.split(",");
            recipe_list_ids = new long[list.length];
            for (int i = 0; i < list.length; i++)
                recipe_list_ids[i] = Integer.parseInt(list[i]);
        }
    }

    public boolean isNew() { return is_new; }

    public void setIsNew(boolean value) {
        is_new = value;
    }

    public boolean isShowed() {
        return is_showed;
    }

    public void setIsShowed(boolean is_showed) {
        this.is_showed = is_showed;
    }

    /**
     * Model's timestamp is this record's updated_at value.
     */
    @Override
    public long getTimestamp() { return updated_at; }

    /**
     * Column names here must match those that buildModelByCursor reads; the flags go in as 1 or 0
     * and the id arrays as formatted strings.
     */
    @Override
    public ContentValues buildContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", getId());
        contentValues.put("name", getName());
        contentValues.put("description", getDescription());
        contentValues.put("image_url", getImageUrl());
        contentValues.put("posting_text", getPostingText());
        contentValues.put("posting_image_url", getPostingImageUrl());
        contentValues.put("purchase_type", getPurchaseType());
        contentValues.put("cost", getCost());
        contentValues.put("updated_at", getUpdatedAt());
        contentValues.put("step_list_ids", getFormatStepList());
        contentValues.put("recipe_list_ids", getFormatRecipeList());
        contentValues.put("is_new", isNew() ? 1 : 0);
        contentValues.put("is_showed", isShowed() ? 1 : 0);
        return contentValues;
    }

    /**
     * Reverses buildContentValues on a cursor already placed on a row. Any stored flag other than
     * 0 reads back as true, and an empty id string leaves that array null.
     */
    public static PackageModel buildModelByCursor(Cursor cursor) {
        PackageModel packageModel = new PackageModel();
        packageModel.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        packageModel.setName(cursor.getString(cursor.getColumnIndex("name")));
        packageModel.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        packageModel.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        packageModel.setPostingText(cursor.getString(cursor.getColumnIndex("posting_text")));
        packageModel.setPostingImageUrl(cursor.getString(cursor.getColumnIndex("posting_image_url")));
        packageModel.setPurchaseType(cursor.getInt(cursor.getColumnIndex("purchase_type")));
        packageModel.setCost(cursor.getString(cursor.getColumnIndex("cost")));
        packageModel.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
        // The step and recipe id strings must not be null here, since the parsers call equals on
        // them.
        packageModel.setFormatStepListIds(cursor.getString(cursor.getColumnIndex("step_list_ids")));
        packageModel.setFormatRecipeListIds(cursor.getString(cursor.getColumnIndex("recipe_list_ids")));
        packageModel.setIsNew(cursor.getInt(cursor.getColumnIndex("is_new")) != 0);
        packageModel.setIsShowed(cursor.getInt(cursor.getColumnIndex("is_showed")) != 0);
        return packageModel;
    }

    @Override
    public String getDbTable() {
        return "packages";
    }

    @Override
    public int describeContents() { return 0; }
}
