/*
 * Represents one shopping-list entry taken from a recipe ingredient: its name, amount and unit as
 * text, the recipe and ingredient ids, two separate deleted flags and a database row id. An entry
 * is created from recipe and ingredient models, from a database row by buildByCursor, or from a
 * Parcel. It goes back out through buildContentValues or writeToParcel. The row id is read from
 * the cursor but is not written back by buildContentValues.
 */
package com.zennerex.BonAppetit.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zennerex.BonAppetit.api.model.IngredientModel;
import com.zennerex.BonAppetit.api.model.RecipeModel;

public class PurchaseModel implements Parcelable{
    private String mName;
    private String mCount;
    private String mDimension;
    private long mRecipeId;
    private long mIngredientId;
    /**
     * The two flags are independent; each has its own column ("deleted" and "deleted_") and its
     * own slot in the Parcel's boolean array.
     */
    private boolean isDeleted = false;
    private boolean isDeleted_ = false;
    /**
     * Stays -1 until buildByCursor sets it from the row's "_id".
     */
    private int mPurchaseId = -1;

    public PurchaseModel() {}
    public PurchaseModel(Parcel parcel) {
        mName = parcel.readString();
        mCount = parcel.readString();
        mDimension = parcel.readString();
        mRecipeId = parcel.readLong();
        mIngredientId = parcel.readLong();
        boolean[] booleans = new boolean[2];
        parcel.readBooleanArray(booleans);
        isDeleted = booleans[0];
        isDeleted_ = booleans[1];
        mPurchaseId = parcel.readInt();
    }

    /**
     * Copies the ingredient's product name, count and dimension name plus both ids. Both flags
     * start false and the purchase id stays -1.
     */
    public PurchaseModel(RecipeModel recipeModel, IngredientModel ingredientModel) {
        this.mRecipeId = recipeModel.getId();
        this.mName = ingredientModel.getProductName();
        this.mCount = ingredientModel.getCount();
        this.mDimension = ingredientModel.getDimensionName();
        this.mIngredientId = ingredientModel.getId();
    }

    public String getDimension() {
        return mDimension;
    }

    public void setDimension(String dimension) {
        this.mDimension = dimension;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getCount() {
        return mCount;
    }

    public void setCount(String count) {
        this.mCount = count;
    }

    public long getRecipeId() {
        return mRecipeId;
    }

    public void setRecipeId(long recipeId) {
        this.mRecipeId = recipeId;
    }

    public long getIngredientId() {
        return mIngredientId;
    }

    public void setIngredientId(long ingredientId) {
        this.mIngredientId = ingredientId;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isDeleted_() {
        return isDeleted_;
    }

    public void setDeleted_(boolean isDeleted_) {
        this.isDeleted_ = isDeleted_;
    }

    /**
     * The int overloads let buildByCursor pass SQLite integer columns straight in: 0 becomes false
     * and any other value becomes true.
     */
    public void setDeleted_(int isDeleted_) {
        this.isDeleted_ = isDeleted_!=0;
    }

    public void setDeleted(int isDeleted) {
        this.isDeleted = isDeleted!=0;
    }

    public void setPurchaseId(int purchaseId) {
        this.mPurchaseId = purchaseId;
    }

    public int getPurchaseId() {
        return mPurchaseId;
    }

    /**
     * Both flags go in as booleans. "_id" is left out, so these values never carry the row id.
     */
    public ContentValues buildContentValues() {
        ContentValues purchaseValues = new ContentValues();
        purchaseValues.put("name", getName());
        purchaseValues.put("count", getCount());
        purchaseValues.put("dimension", getDimension());

        purchaseValues.put("recipe_id", getRecipeId());
        purchaseValues.put("ingredient_id", getIngredientId());
        purchaseValues.put("deleted", isDeleted());
        purchaseValues.put("deleted_", isDeleted_());
        return purchaseValues;
    }

    /**
     * Reads "_id" and every column that buildContentValues writes. getColumnIndex returns -1 for a
     * column that is not in the result, so the query must select all of them.
     */
    public static PurchaseModel buildByCursor(Cursor cursor) {
        PurchaseModel purchaseModel = new PurchaseModel();
        purchaseModel.setPurchaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        purchaseModel.setName(cursor.getString(cursor.getColumnIndex("name")));
        purchaseModel.setCount(cursor.getString(cursor.getColumnIndex("count")));
        purchaseModel.setDimension(cursor.getString(cursor.getColumnIndex("dimension")));
        purchaseModel.setRecipeId(cursor.getLong(cursor.getColumnIndex("recipe_id")));
        purchaseModel.setIngredientId(cursor.getLong(cursor.getColumnIndex("ingredient_id")));
        purchaseModel.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
        purchaseModel.setDeleted_(cursor.getInt(cursor.getColumnIndex("deleted_")));
        return purchaseModel;
    }

    /**
     * Space-separated name, count, dimension, recipe id and both flags, with a trailing space; the
     * ingredient and purchase ids are not included.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mName).append(" ").append(mCount).append(" ").append(mDimension).append(" ").append(mRecipeId).append(" ").append(isDeleted).append(" ").append(isDeleted_).append(" ");
        return stringBuilder.toString();

    }

    /*
        Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mName);
        parcel.writeString(mCount);
        parcel.writeString(mDimension);
        parcel.writeLong(mRecipeId);
        parcel.writeLong(mIngredientId);
        parcel.writeBooleanArray(new boolean[]{isDeleted, isDeleted_ } );
        parcel.writeInt(mPurchaseId);
    }

    public static final Parcelable.Creator<PurchaseModel> CREATOR = new Parcelable.Creator<PurchaseModel>() {
        public PurchaseModel createFromParcel(Parcel in) {
            return new PurchaseModel(in);
        }

        public PurchaseModel[] newArray(int size) {
            return new PurchaseModel[size];
        }
    };
}
