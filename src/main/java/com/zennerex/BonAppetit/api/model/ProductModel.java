/*
 * Holds one product row (id, name, update time) and moves it between three forms: a database
 * cursor row, ContentValues for the "products" table, and an Android Parcel. The two static cursor
 * builders read the same three columns. The parcel constructor must read the fields in the same
 * order that writeToParcel writes them. equals and hashCode both use all three fields, so two
 * products with the same id but different update times are not equal.
 */
package com.zennerex.BonAppetit.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ProductModel extends Model implements Parcelable, Serializable {

	private long id;
	private String name;
	/**
	 * Also returned by getTimestamp, so this is the value the Model base class gets as the
	 * record's time.
	 */
	private long updated_at;

	public ProductModel() {
	}
	
	/**
	 * Reads id, name and updated_at in exactly the order writeToParcel writes them. Reordering
	 * either side would assign values to the wrong fields.
	 */
	public ProductModel(Parcel parcel) {
		super();
		this.id = parcel.readLong();
		this.name = parcel.readString();
		this.updated_at = parcel.readLong();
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
	 * Reads the row the cursor is currently on, so the caller must move the cursor to a row first.
	 * Columns are looked up by name, not by position.
	 */
	public static ProductModel buildProductModel(Cursor cursor) {
		ProductModel model = new ProductModel();
		model.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		model.setName(cursor.getString(cursor.getColumnIndex("name")));
		model.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
		return model;
	}
	
	@Override
	public ContentValues buildContentValues() {
		ContentValues values = new ContentValues();
		values.put("_id", getId());
		values.put("name", getName());
		values.put("name_low", getName().toLowerCase());
		values.put("updated_at", getUpdatedAt());
		return values;
	}

	@Override
	public String getDbTable() {
		return "products";
	}

	/**
	 * Same result as buildProductModel, column for column.
	 */
	public static ProductModel buildModelByCursor(Cursor cursor) {
		ProductModel model = new ProductModel();
		model.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		model.setName(cursor.getString(cursor.getColumnIndex("name")));
		model.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
		return model;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeLong(this.updated_at);
	}
	
    public static final Parcelable.Creator<ProductModel> CREATOR = new Parcelable.Creator<ProductModel>() {
        public ProductModel createFromParcel(Parcel in) {
            return new ProductModel(in);
        }

        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ProductModel that = (ProductModel) o;

		if (id != that.id) return false;
		if (updated_at != that.updated_at) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (int) (updated_at ^ (updated_at >>> 32));
		return result;
	}
}
