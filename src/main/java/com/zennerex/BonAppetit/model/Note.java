/*
 * Holds a recipe note as an ordered list of text and image pieces, along with a date, an optional
 * recipe link and a short display name. The list is filled through addText and addImg, either from
 * an editor layout by fillModel or from a database row by buildNoteByCursor. buildContentValues
 * flattens it back into columns: all text joined into one string, the cumulative end offsets in
 * "intervals", and the big and small image URLs joined by commas. The same fields also travel
 * through a Parcel, and writeToParcel and the Parcel constructor must handle them in the same
 * order.
 */
package com.zennerex.BonAppetit.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.widget.NoteImgLayout;
import com.zennerex.BonAppetit.widget.NoteLayout;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class Note implements Serializable, Parcelable{

    /**
     * One piece of note content with only one of its fields set: addText fills only text and
     * addImg fills only image. buildContentValues checks text first, so a text piece is never read
     * as an image. The image map holds BIG_IMG and SMALL_IMG keys mapped to URLs.
     */
    public class NoteObject implements Serializable {
        public String text;
        public HashMap<String, String> image;
        public static final String BIG_IMG = "big_img";
        public static final String SMALL_IMG =  "small_img";
    }

    /**
     * Pieces in display order; fillModel replaces the whole list rather than appending to it.
     */
    private List<NoteObject> mNoteObjects;
    private long mDate;
    /**
     * -1 marks a note with no stored row; while the id is negative, buildContentValues writes no
     * "_id" column.
     */
    private int mId;
    private long mRecipeId;
    private String mName;
    private String mImgUrl;
    private String mRecipeName;
    /**
     * Only addImg and the Parcel constructor set this flag, so replacing the list in fillModel
     * does not clear it.
     */
    private boolean mIsContainImg;

    public Note() {
        mNoteObjects = new ArrayList<NoteObject>();
        mId = -1;
        mRecipeId = -1;
        mImgUrl = null;
        mRecipeName = null;
        mIsContainImg = false;
        mDate = System.currentTimeMillis();
    }

    /**
     * buildNoteByCursor uses this constructor so the stored date is kept instead of the current
     * time.
     */
    public Note(long date) {
        mNoteObjects = new ArrayList<NoteObject>();
        mId = -1;
        mRecipeId = -1;
        mImgUrl = null;
        mRecipeName = null;
        mIsContainImg = false;
        mDate = date;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misreads every field after the change. The flag travels as a one-element boolean
     * array.
     */
    public Note(Parcel parcel){
        mNoteObjects = new ArrayList<NoteObject>();
        parcel.readList(mNoteObjects, Note.class.getClassLoader());
        mId = parcel.readInt();
        mDate = parcel.readLong();
        mRecipeId = parcel.readLong();
        mImgUrl = parcel.readString();
        mRecipeName = parcel.readString();
        mName = parcel.readString();
        boolean[] isContainImg = new boolean[1];
        parcel.readBooleanArray(isContainImg);
        mIsContainImg = isContainImg[0];
    }

    /**
     * Links the note to the recipe by copying its id, image URL and name; mName stays null here.
     */
    public Note(RecipeModel recipeModel) {
        mNoteObjects = new ArrayList<NoteObject>();
        mId = -1;
        mDate = System.currentTimeMillis();
        mRecipeId = recipeModel.getId();
        mImgUrl = recipeModel.getImageUrl();
        mRecipeName = recipeModel.getName();
    }

    /**
     * A piece is added only when at least one URL is non-null and non-empty, so ("", null) adds
     * nothing and leaves mIsContainImg unchanged. When only one URL is present, the other is still
     * stored in the map as it was passed, null or empty.
     */
    public void addImg(String bigUrlImg, String smallUrlImg) {
        if((bigUrlImg != null && !bigUrlImg.equals("")) || (smallUrlImg != null && !smallUrlImg.equals(""))) {
            NoteObject imgNoteObject = new NoteObject();
            imgNoteObject.image = new HashMap<String, String>();
            imgNoteObject.image.put(NoteObject.BIG_IMG, bigUrlImg);
            imgNoteObject.image.put(NoteObject.SMALL_IMG, smallUrlImg);
            mNoteObjects.add(imgNoteObject);
            mIsContainImg = true;
        }
    }
    public void addText(String text) {
        NoteObject textNoteObject = new NoteObject();
        textNoteObject.text = text;
        mNoteObjects.add(textNoteObject);
    }

    public List<NoteObject> getNoteObjects() {
        return mNoteObjects;
    }
    /**
     * A note counts as empty when it has no pieces, or exactly one piece whose text is "", such as
     * a single blank field read by fillModel. A lone image piece has null text, so that note is
     * not empty.
     */
    public boolean isEmpty() {
        if(mNoteObjects.size() == 0) {
            return true;
        }
        if(mNoteObjects.size() == 1 && "".equals(mNoteObjects.get(0).text)) {
            return true;

        }
        return false;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public long getRecipeId() {
        return mRecipeId;
    }

    public void setRecipeId(long mRecipeId) {
        this.mRecipeId = mRecipeId;
    }

    public String getRecipeName() {
        return mRecipeName;
    }

    public void setRecipeName(String mRecipeName) {
        this.mRecipeName = mRecipeName;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String mImgUrl) {
        this.mImgUrl = mImgUrl;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long mDate) {
        this.mDate = mDate;
    }

    public String getName() {
        return mName;
    }

    public boolean isContainImg() {
        return mIsContainImg;
    }

    public String getFormattedDate() {
        return getFormattedDate("d MMMM y");
    }

    public String getDateForList() {
        return getFormattedDate("d/MM/y");
    }

    /**
     * No locale or time zone is passed, so both the month names and the day boundary follow the
     * device defaults.
     */
    private String getFormattedDate(String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mDate);
        String date = sdf.format(c.getTime());
        return date;
    }


        /**
         * Children that are neither EditText nor NoteImgLayout are ignored. A text field always
         * adds a piece, because parseText turns null into "", while an image view adds one only if
         * it passes addImg's URL check.
         */
        public void fillModel(NoteLayout noteLayout) {
        //очищаем текущий список заметки
        mNoteObjects = new ArrayList<NoteObject>();

        //перечисляем дочерние элементы, начиная с индекса 1, добавляем элементы соответсвующим образом в модель
        for(int i = 1; i<noteLayout.getChildCount(); i++) {
            View child = noteLayout.getChildAt(i);
            if(child != null) {
                if(child instanceof EditText) {
                    addText(parseText((EditText)child));
                } else if(child instanceof NoteImgLayout) {
                    addImg(((NoteImgLayout) child).getBigUrl(), ((NoteImgLayout) child).getSmallUrl());
                }
            }
        }
    }

    private String parseText(EditText textView)
    {
        if(textView.getText() == null) {
            return "";
        } else {
            return textView.getText().toString();
        }
    }

    /**
     * Text pieces are joined into one string, and each piece's end offset is recorded. For
     * example, "ab" then "cde" give text "abcde" and intervals "2,5". Image URLs go into two
     * comma-joined lists in image order.
     */
    public ContentValues buildContentValues() {

        StringBuilder texts = new StringBuilder();
        StringBuilder intervals = new StringBuilder();
        StringBuilder big_urls = new StringBuilder();
        StringBuilder small_urls = new StringBuilder();

        int interval = 0;
        for(NoteObject noteObject : mNoteObjects) {
            if(noteObject.text != null) {
                texts.append(noteObject.text);
                interval += noteObject.text.length();
                intervals.append(interval).append(",");
            } else if(noteObject.image != null) {
                big_urls.append(noteObject.image.get(NoteObject.BIG_IMG)).append(",");
                small_urls.append(noteObject.image.get(NoteObject.SMALL_IMG)).append(",");
            }
        }
        // Each list's trailing comma is cut off, and a list with no entries stays "".
        String bigImgs = "";
        String smallImgs = "";
        String intervalsValue = "";
        if(big_urls.length() > 0) {
            bigImgs = big_urls.substring(0, big_urls.length() - 1);
        }
        if(small_urls.length() > 0) {
            smallImgs = small_urls.substring(0, small_urls.length() - 1);
        }

        if(intervals.length() > 0) {
            intervalsValue = intervals.substring(0, intervals.length() - 1);
        }

        ContentValues noteValues = new ContentValues();
        noteValues.put("date", getDate());
        noteValues.put("text", texts.toString());
        noteValues.put("big_imgs", bigImgs);
        noteValues.put("small_imgs", smallImgs);
        noteValues.put("intervals", intervalsValue);
        noteValues.put("recipe_id", getRecipeId());
        noteValues.put("recipe_name", getRecipeName());
        noteValues.put("image_url", getImgUrl());

        if(mId >= 0) {
            noteValues.put("_id", mId);
        }

        return noteValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(mNoteObjects);
        parcel.writeInt(mId);
        parcel.writeLong(mDate);
        parcel.writeLong(mRecipeId);
        parcel.writeString(mImgUrl);
        parcel.writeString(mRecipeName);
        parcel.writeString(mName);
        boolean[] isContainImg = new boolean[1];
        isContainImg[0] = mIsContainImg;
        parcel.writeBooleanArray(isContainImg);
    }

    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /**
     * Rebuilds a note from the columns buildContentValues writes. Text pieces are cut from "text"
     * at the offsets in "intervals". At each index i, text i is added first and then image i, so
     * texts and images come back interleaved by index. For example, text "abcde", intervals "2,5"
     * and big "u1" with small "s1" give "ab", the image, then "cde".
     */
    public static Note buildNoteByCursor(Cursor cursor) {
        Note note = new Note(cursor.getLong(cursor.getColumnIndex("date")));
        note.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        note.setRecipeId(cursor.getInt(cursor.getColumnIndex("recipe_id")));
        note.setRecipeName(cursor.getString(cursor.getColumnIndex("recipe_name")));
        note.setImgUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        String texts = cursor.getString(cursor.getColumnIndex("text"));
        String big_imgs = cursor.getString(cursor.getColumnIndex("big_imgs"));
        String small_imgs = cursor.getString(cursor.getColumnIndex("small_imgs"));
        String intervals = cursor.getString(cursor.getColumnIndex("intervals"));
        if(texts != null && intervals != null) {
            String[] bigImgsArr = null;
            String[] smallImgsArr = null;
            if(big_imgs != null && small_imgs != null) {
                bigImgsArr = big_imgs.split(",", -1);
                smallImgsArr = small_imgs.split(",", -1);
            }

            // Without a limit, split drops trailing empty entries. An empty "intervals" still
            // yields one "" entry, which the check below skips.
            String[] intervalsArr = intervals.split(",");
            // Start offset of the next text piece; it begins at 0 and then moves to each piece's
            // end offset.
            String previousSeparator = "0";
            StringBuilder stringBuilder = new StringBuilder("");
            for(int i = 0; i < intervalsArr.length; i++) {
                if(!intervalsArr[i].equals("")) {
                    note.addText(texts.substring(Integer.parseInt(previousSeparator), Integer.parseInt(intervalsArr[i])));

                    // The name is built from whole pieces until it reaches at least 20 characters,
                    // so it can run longer: pieces of 15 and 10 characters give 25.
                    if(stringBuilder.length() < 20) {
                        stringBuilder.append(texts.substring(Integer.parseInt(previousSeparator), Integer.parseInt(intervalsArr[i])));
                    }
                    previousSeparator = intervalsArr[i];
                }

                // Both URL lists keep their empty entries, so they have the same length and only
                // the big list is bounds-checked.
                if(bigImgsArr != null && smallImgsArr != null && bigImgsArr.length > i) {
                    note.addImg(bigImgsArr[i], smallImgsArr[i]);
                }
            }
            // Newlines become spaces so the name reads as one line.
            note.mName = stringBuilder.toString().replace("\n", " ");
        } else {
            // Without text or offsets the note gets no pieces and an empty name.
            note.mName = "";
        }

        return note;
    }
}
