/*
 * Holds one recipe step (description, number, content type, update time, portrait image and
 * landscape media) and moves it between a cursor row, ContentValues for the "steps" table and a
 * Parcel. The landscape media value is either an http URL or a video id. isVideo decides which,
 * and getVideoUrl and getVideoPreviewImg build YouTube addresses only for the id case. The field
 * image_portrait_url is stored in the column img_portrait_url, and the cursor builder and
 * buildContentValues both use that column name.
 */
package com.zennerex.BonAppetit.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class StepModel extends Model implements Parcelable{

    private long id;

    private String description;

    private int number;

    private int content_type;

    private long updated_at;

    private String image_portrait_url;

    private String media_landscape_url;

    /**
     * Field order must match writeToParcel exactly: id, description, number, content_type,
     * updated_at, then the two URLs.
     */
    public StepModel(Parcel parcel){
        this.id = parcel.readLong();
        this.description = parcel.readString();
        this.number = parcel.readInt();
        this.content_type = parcel.readInt();
        this.updated_at = parcel.readLong();
        this.image_portrait_url = parcel.readString();
        this.media_landscape_url = parcel.readString();
    }

    public StepModel(){}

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getContentType() {
        return content_type;
    }

    public void setContentType(int content_type) {
        this.content_type = content_type;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(long updated_at) {
        this.updated_at = updated_at;
    }

    public String getImagePortraitUrl() {
        return image_portrait_url;
    }

    public void setImagePortraitUrl(String image_portrait_url) {
        this.image_portrait_url = image_portrait_url;
    }

    public String getMediaLandscapeUrl() {
        return media_landscape_url;
    }

    public void setMediaLandscapeUrl(String media_landscape_url) {
        this.media_landscape_url = media_landscape_url;
    }

    /**
     * For a media value of "abc" this returns the YouTube watch URL ending in "?v=abc". For an
     * http URL it returns "".
     */
    public String getVideoUrl(){
        return isVideo() ? "http://www.youtube.com/watch?v=" + media_landscape_url : "";
    }

    /**
     * Repeats the isVideo test inline and builds the thumbnail path ending in "/0.jpg" for a video
     * id, or "" otherwise. Like isVideo and getVideoUrl, it needs media_landscape_url to be
     * non-null.
     */
    public String getVideoPreviewImg(){
        return !media_landscape_url.startsWith("http://") ? "http://img.youtube.com/vi/" + media_landscape_url + "/0.jpg" : "";
    }

    // A landscape media value that is not an http URL is treated as a YouTube video id.
    public boolean isVideo() {
        return !media_landscape_url.startsWith("http://");
    }

    /**
     * Reads the current cursor row by column name, taking the portrait image from the column
     * img_portrait_url.
     */
    public static StepModel buildStepModel(Cursor cursor) {
        StepModel model = new StepModel();
        model.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        model.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        model.setNumber(cursor.getInt(cursor.getColumnIndex("number")));
        model.setContentType(cursor.getInt(cursor.getColumnIndex("content_type")));
        model.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
        model.setImagePortraitUrl(cursor.getString(cursor.getColumnIndex("img_portrait_url")));
        model.setMediaLandscapeUrl(cursor.getString(cursor.getColumnIndex("media_landscape_url")));
        return model;
    }

    @Override
    public ContentValues buildContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", getId());
        values.put("description", getDescription());
        values.put("number", getNumber());
        values.put("content_type", getContentType());
        values.put("updated_at", getUpdatedAt());
        values.put("img_portrait_url", getImagePortraitUrl());
        values.put("media_landscape_url", getMediaLandscapeUrl());
        return values;
    }

    @Override
    public String getDbTable() {
        return "steps";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(description);
        dest.writeInt(number);
        dest.writeInt(content_type);
        dest.writeLong(updated_at);
        dest.writeString(image_portrait_url);
        dest.writeString(media_landscape_url);
    }

    /**
     * Lets Android rebuild a StepModel from a Parcel through the parcel constructor and create
     * typed arrays of the right size.
     */
    public static final Parcelable.Creator<StepModel> CREATOR
            = new Parcelable.Creator<StepModel>() {

        public StepModel createFromParcel(Parcel in) {
            return new StepModel(in);
        }

        public StepModel[] newArray(int size) {
            return new StepModel[size];
        }
    };
}
