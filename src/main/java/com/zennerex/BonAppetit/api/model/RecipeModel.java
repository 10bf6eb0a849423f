package com.zennerex.BonAppetit.api.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecipeModel extends Model implements Parcelable {

    private long id;

    private String name;

    private String img_url;

    private long updated_at;

    private int cooking_time;

    /**
     * Kept as an int, and isTheBest returns true for any non-zero value. is_favorite below works
     * the same way through isFavorite.
     */
    private int is_the_best;

    private int is_favorite;

    private int content_type;

    /**
     * Stays null until it is set or parsed. An empty string passed to setFormatStepList leaves it
     * unchanged.
     */
    private long[] step_list_ids;

    private long[] ingredient_list_ids;

    private long watched_at;

    /**
     * A purchase-type value, -2, distinct from the default of -1 that purchase_type starts with.
     */
    public final static int BOUGHT_PURCHASE_TYPE = -2;

    /**
     * Stays -1 unless it is set from a cursor, a parcel or setPurchaseType. packageId below starts
     * at -1 in the same way.
     */
    private int purchase_type = -1;

    private long packageId = -1;

    public static final Parcelable.Creator<RecipeModel> CREATOR = new Parcelable.Creator<RecipeModel>() {
        public RecipeModel createFromParcel(Parcel in) {
            return new RecipeModel(in);
        }

        public RecipeModel[] newArray(int size) {
            return new RecipeModel[size];
        }
    };

    /**
     * Carried only through the parcel. It is neither read from the cursor nor written to
     * ContentValues.
     */
    public int tag;

    public RecipeModel() {
        super();
    }


    /**
     * Reads every field in the same order writeToParcel writes them, with the arrays read back by
     * createLongArray to match writeLongArray. Adding a field means adding it at the same position
     * on both sides.
     */
    public RecipeModel(Parcel parcel) {
        super();
        this.id = parcel.readLong();
        this.name = parcel.readString();
        this.img_url = parcel.readString();
        this.updated_at = parcel.readLong();
        this.cooking_time = parcel.readInt();
        this.is_the_best = parcel.readInt();
        this.is_favorite = parcel.readInt();
        this.content_type = parcel.readInt();
        this.step_list_ids = parcel.createLongArray();
        this.ingredient_list_ids = parcel.createLongArray();
        this.watched_at = parcel.readLong();
        this.purchase_type = parcel.readInt();
        this.packageId = parcel.readLong();
        this.tag = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(img_url);
        dest.writeLong(updated_at);
        dest.writeInt(cooking_time);
        dest.writeInt(is_the_best);
        dest.writeInt(is_favorite);
        dest.writeInt(content_type);
        dest.writeLongArray(step_list_ids);
        dest.writeLongArray(ingredient_list_ids);
        dest.writeLong(watched_at);
        dest.writeInt(purchase_type);
        dest.writeLong((packageId));
        dest.writeInt(tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return updated_at;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Takes a boxed Long that is unboxed on assignment, so passing null throws a
     * NullPointerException. The same holds for setUpdated_at, setCooking_time and setContent_type.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return img_url;
    }

    public void setImage_url(String img_url) {
        this.img_url = img_url;
    }

    public Long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Long updated_at) {
        this.updated_at = updated_at;
    }

    public Integer getCooking_time() {
        return cooking_time;
    }

    public void setCooking_time(Integer cooking_time) {
        this.cooking_time = cooking_time;
    }

    /**
     * Returns true for any non-zero is_favorite, for example 1 or 2, and false only for 0.
     */
    public Boolean isFavorite() {
        if (is_favorite != 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setFavorite(int favorite) {
        this.is_favorite = favorite;
    }

    public Boolean isTheBest() {
        if (is_the_best != 0) {
            return true;
        } else {
            return false;
        }

    }

    public void setTheBest(int isTheBest) {
        this.is_the_best = isTheBest;
    }

    public Integer getContent_type() {
        return content_type;
    }

    public void setContent_type(Integer content_type) {
        this.content_type = content_type;
    }

    public long[] getStepListIds() {
        return step_list_ids;
    }

    public void setStep_list_ids(long[] step_list_ids) {
        this.step_list_ids = step_list_ids;
    }

    public long[] getIngredientListIds() {
        return ingredient_list_ids;
    }

    public void setIngredient_list_ids(long[] ingredient_list_ids) {
        this.ingredient_list_ids = ingredient_list_ids;
    }

    /**
     * Returns "" when no ingredient ids are set. Otherwise the inherited getFormatArray turns the
     * array into text.
     */
    public String getFormatIngredientList() {
        if (ingredient_list_ids == null) return "";
        else return getFormatArray(ingredient_list_ids);
    }

    /**
     * Splits on commas and parses each token as an int into a new long array. For example,
     * "3,7,12" gives {3, 7, 12}. An empty string leaves the current array untouched. A null
     * argument throws a NullPointerException, and a token with spaces or outside int range throws
     * a NumberFormatException.
     */
    public void setFormatIngredientList(String ingredient_list_ids) {
        if (!ingredient_list_ids.equals("")) {
            String[] tokens = ingredient_list_ids.split(",");
            this.ingredient_list_ids = new long[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                this.ingredient_list_ids[i] = Integer.parseInt(tokens[i]);
            }
        }


    }

    /**
     * Passes step_list_ids to getFormatArray even when it is null, so the result for a recipe
     * without steps depends on that method.
     */
    public String getFormatStepList() {
        return getFormatArray(step_list_ids);
    }

    /**
     * Parses the same way as setFormatIngredientList: "4,9" gives {4, 9}, and an empty string
     * keeps the existing array.
     */
    public void setFormatStepList(String step_list_ids) {
        if (!step_list_ids.equals("")) {
            String[] tokens = step_list_ids.split(",");
            this.step_list_ids = new long[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                this.step_list_ids[i] = Integer.parseInt(tokens[i]);
            }
        }


    }

    public long getWatched_at() {
        return watched_at;
    }

    public void setWatched_at(long watched_at) {
        this.watched_at = watched_at;
    }


    public int getPurchaseType() {
        return purchase_type;
    }

    public void setPurchaseType(int purchase_type) {
        this.purchase_type = purchase_type;
    }


    public long getPackageId() {
        return packageId;
    }

    public void setPackageId(long package_id) {
        this.packageId = package_id;
    }

    /**
     * Treats watched_at as milliseconds since the epoch. It checks, in order, whether the date is
     * today, yesterday or the day before, and appends the ", HH:mm" time to the matching localized
     * word. Any older date falls through to the full "dd MMM yyyy, HH:mm" pattern. Both formatters
     * use the default locale and time zone.
     */
    public String getFormattedDate(Context context) {

        SimpleDateFormat format = new SimpleDateFormat(", HH:mm");
        String formattedDate = "";
        Date date = new Date(watched_at);
        String time = format.format(date);

        if (Utils.isToday(date)) {
            formattedDate = context.getString(R.string.today) + time;
        } else if (Utils.isYesterday(date)) {
            formattedDate = context.getString(R.string.yesterday) + time;
        } else if (Utils.isBeforeYesterday(date)) {
            formattedDate = context.getString(R.string.beforeyesterday) + time;
        } else {
            SimpleDateFormat formatfull = new SimpleDateFormat("dd MMM yyyy, HH:mm");
            formattedDate = formatfull.format(date);
        }

        return formattedDate;
    }

    ;

    /**
     * Reads the current cursor row. The two id-list columns go through the comma parsers, so they
     * must hold non-null text, which may be empty for no ids.
     */
    public static RecipeModel buildModelByCursor(Cursor cursor) {
        RecipeModel model = new RecipeModel();
        model.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        model.setName(cursor.getString(cursor.getColumnIndex("name")));
        model.setCooking_time(cursor.getInt(cursor.getColumnIndex("cooking_time")));
        model.setFavorite(cursor.getInt(cursor.getColumnIndex("is_favorite")));
        model.setTheBest(cursor.getInt(cursor.getColumnIndex("is_the_best")));
        model.setContent_type(cursor.getInt(cursor.getColumnIndex("content_type")));
        model.setImage_url(cursor.getString(cursor.getColumnIndex("img_url")));
        model.setFormatIngredientList(cursor.getString(cursor.getColumnIndex("ingredient_list_ids")));
        model.setFormatStepList(cursor.getString(cursor.getColumnIndex("step_list_ids")));
        model.setUpdated_at(cursor.getLong(cursor.getColumnIndex("updated_at")));
        model.setWatched_at(cursor.getLong(cursor.getColumnIndex("watched_at")));
        model.setPurchaseType(cursor.getInt(cursor.getColumnIndex("purchase_type")));
        model.setPackageId(cursor.getLong((cursor.getColumnIndex("package_id"))));
        return model;
    }

    @Override
    public ContentValues buildContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", getId());
        values.put("name", getName());
        values.put("name_lowcase", getName().toLowerCase());
        values.put("cooking_time", getCooking_time());
        values.put("is_favorite", isFavorite());
        values.put("is_the_best", isTheBest());
        values.put("content_type", getContent_type());
        values.put("img_url", getImageUrl());

        values.put("ingredient_list_ids", getFormatIngredientList());
        values.put("step_list_ids", getFormatStepList());
        values.put("updated_at", getUpdated_at());
        values.put("watched_at", getWatched_at());
        return values;
    }

    @Override
    public String getDbTable() {
        return "recipes";
    }


}
