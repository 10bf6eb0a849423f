/*
 * A ruled note editor laid out vertically: child 0 is a date TextView and child 1 the first
 * EditText. Further EditTexts and NoteImgLayout image blocks follow after those two. onDraw rules
 * horizontal lines at the first EditText's line height and draws two vertical margin lines. It
 * also caches the line height and one-line edit text height that image blocks read for their
 * margins. Text can be split at the cursor and written back around an inserted view. Removing a
 * view merges the text on both sides of it, and setNote builds the children from a Note's objects.
 */
package com.zennerex.BonAppetit.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.model.Note;

import java.util.List;

public class NoteLayout extends LinearLayout {
    private Paint mPaint;
    private Rect mRect;
    /**
     * x positions of the two vertical rule lines; the first is also the side margin of each built
     * EditText and the date's right margin.
     */
    private float mSideLineOffset;
    private float mSideLineOffsetSec;
    private int mLineHeight;
    private int mEditTextBoundWidth;
    private Typeface mTypeFace;
    /**
     * Height of a one-line first EditText, measured on the first draw while it is still 0.
     */
    private int mEditTextHeight = 0;

    public NoteLayout(Context context) {
        super(context);
        mainInit();
    }

    public NoteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainInit();
    }

    public NoteLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mainInit();
    }

    private void mainInit() {
        setBackgroundColor(Color.TRANSPARENT);
        initPaint();
        // initResources must run before addFirstViews, since the built views take their typeface
        // and margins from it.
        initResources();
        addFirstViews();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getContext().getResources().getColor(R.color.note_edit_line));
        mRect = new Rect();
    }

    private void initResources() {
        mTypeFace = Typeface.createFromAsset(getContext().getAssets(), "noteworthy.ttf");
        Resources res = getResources();
        mSideLineOffset = res.getDimension(R.dimen.side_line_offset);
        mSideLineOffsetSec = res.getDimension(R.dimen.side_line_offset_second);
    }

    private void addFirstViews() {
        addView(buildDateTextView());
        addView(buildEditText());
    }

    @Override
    public void removeView(View view) {
        // The index is taken and the neighbours are merged while the view is still attached. The
        // merge calls removeView on the following EditText, but in that call the neighbour before
        // it is the image still being removed, so no further merge happens.
        int index = indexOfChild(view);
        mergeTextAfterImgDelete(index);
        super.removeView(view);
    }

    public void removeAllContent(){
        // Removes from the end so indices stay valid, keeping the date and first edit text, which
        // is emptied.
        for (int i = this.getChildCount() - 1; i > 1; --i){
            this.removeViewAt(i);
        }
        ((EditText) this.getChildAt(1)).setText("");
    }

    private void mergeTextAfterImgDelete(int indexDelImg) {
        // Only a child with a neighbour on each side can merge, and neither neighbour may be an
        // image. The two texts are joined with a space, e.g. "Boil" and "eggs" become "Boil eggs",
        // and the second EditText is removed.
        if (indexDelImg != getChildCount() - 1 && indexDelImg != 0) {
            View currentEditText = getChildAt(indexDelImg - 1);
            View nextEditText = getChildAt(indexDelImg + 1);
            if (currentEditText != null && nextEditText != null
                    && !(currentEditText instanceof NoteImgLayout) && !(nextEditText instanceof NoteImgLayout)) {
                try {
                    ((EditText) currentEditText).setText(((EditText) currentEditText).getText() + " " +
                            ((EditText) nextEditText).getText());
                } catch (ClassCastException e) {

                }
                this.removeView(nextEditText);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getChildAt(1) == null || !(getChildAt(1) instanceof EditText)) {
            super.onDraw(canvas);
            return;
        } else {
            super.onDraw(canvas);
        }


        EditText editText = (EditText) this.getChildAt(1);
        TextView textViewDate = (TextView) this.getChildAt(0);

        int offset = getPaddingTop() + editText.getLineBounds(0, mRect) + textViewDate.getHeight();


        mEditTextBoundWidth = editText.getTop() - mRect.top;
        mLineHeight = editText.getLineHeight();

        if (mEditTextHeight == 0) {
            // Subtracts the extra lines, e.g. 140 - 40 * (3 - 1) = 60.
            mEditTextHeight = editText.getHeight() - mLineHeight * (editText.getLineCount() - 1);
        }

        // Enough lines to fill the view, e.g. 1200 / 40 = 30, or more when the text has more
        // lines.
        int numberOfLines = Math.max(editText.getLineCount(), getHeight() / mLineHeight);
        for (int i = 0; i < numberOfLines; i++) {
            int startLineY = i * mLineHeight + offset;
            canvas.drawLine(getLeft(), startLineY, getRight(), startLineY, mPaint);
        }

        canvas.drawLine(mSideLineOffset, 0, mSideLineOffset, getHeight(), mPaint);
        canvas.drawLine(mSideLineOffsetSec, 0, mSideLineOffsetSec, getHeight(), mPaint);

    }

    public int getLineHeight() {
        return mLineHeight;
    }

    /**
     * Both public adders ask every image block to recompute its margin, because new text shifts
     * the blocks; the private text adder leaves that to setNote.
     */
    public void addEditText() {
        addView(buildEditText());
        updateMargins();
    }

    public void addEditText(int index) {
        addView(buildEditText(), index);
        updateMargins();
    }

    private void addEditText(String text) {
        EditText editText = buildEditText();
        editText.setText(text);
        addView(editText);
    }

    /**
     * Before the first layout getRight() is 0, so the result only means something once the note
     * has been laid out.
     */
    public int getImgSize() {
        return (int) (getRight() - mSideLineOffsetSec);
    }

    public int getEditTextHeight() {
        return mEditTextHeight;
    }

    /**
     * The child at indexFocusedEditText and the one two places after must both be EditTexts, which
     * leaves room for one view between them; otherwise nothing changes. Focus moves to the second
     * with the cursor at its start.
     */
    public void setDividedStrings(String[] dividedStrings, int indexFocusedEditText) {
        if (dividedStrings != null && this.getChildAt(indexFocusedEditText) != null && this.getChildAt(indexFocusedEditText + 2) != null
                && this.getChildAt(indexFocusedEditText) instanceof EditText && this.getChildAt(indexFocusedEditText + 2) instanceof EditText) {
            EditText editText1 = (EditText) this.getChildAt(indexFocusedEditText);
            EditText editText2 = (EditText) this.getChildAt(indexFocusedEditText + 2);
            editText1.setText(dividedStrings[0]);
            editText2.setText(dividedStrings[1]);
            editText2.requestFocus();
            editText2.setSelection(0);
        }
    }

    /**
     * Splits at the selection start, e.g. "hello world" with the cursor at 5 gives "hello" and "
     * world"; returns null when the focused child is not an EditText.
     */
    public String[] getDividedStrings() {
        if (getFocusedChild() instanceof EditText) {
            EditText editText = (EditText) getFocusedChild();
            if (editText != null) {
                Editable currentString = editText.getText();
                if (currentString != null) {
                    String stringCurrent = currentString.toString();
                    int cursorPosition = editText.getSelectionStart();

                    String string1 = stringCurrent.substring(0, cursorPosition);
                    String string2 = stringCurrent.substring(cursorPosition, stringCurrent.length());
                    return new String[]{string1, string2};
                }
            }
        }
        return null;
    }

    /**
     * -1 when focus is not on an EditText child.
     */
    public int getIndexFocusedEditText() {
        if(getFocusedChild() instanceof EditText){
            return indexOfChild(getFocusedChild());
        }
        return -1;
    }

    public void updateMargins() {
        for (int i = 0; i < this.getChildCount(); ++i) {
            if (getChildAt(i) != null && getChildAt(i) instanceof NoteImgLayout) {
                ((NoteImgLayout) getChildAt(i)).updateMargin();
            }
        }
    }

    private EditText buildEditText() {
        EditText editText = new EditText(getContext());
        editText.setTypeface(mTypeFace);
        editText.setTextColor(0xFF505050);
        editText.setTextSize(19f);
        editText.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) mSideLineOffset, 0, (int) mSideLineOffset, 0);
        editText.setLayoutParams(layoutParams);

        return editText;
    }

    private TextView buildDateTextView() {
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.setMargins(0, 0, (int) mSideLineOffset, 0);
        textView.setLayoutParams(layoutParams);
        textView.setTypeface(mTypeFace);
        textView.setTextColor(0xFF505050);
        textView.setTextSize(17f);
        return textView;
    }

    /**
     * initParams runs before addImgView because the image side comes from the width passed in;
     * getLineHeight is 0 until this layout has drawn.
     */
    private NoteImgLayout buildImage(String croppedImgUrl, String bigImgUrl) {
        NoteImgLayout noteImgLayout = new NoteImgLayout(getContext());
        noteImgLayout.initParams(getImgSize(), getLineHeight());
        noteImgLayout.addImgView(croppedImgUrl);
        noteImgLayout.setCropImgUrl(croppedImgUrl);
        noteImgLayout.setBigImgUrl(bigImgUrl);
        return noteImgLayout;
    }

    public void setDate(String date) {
        View dateView = this.getChildAt(0);
        if (dateView != null && dateView instanceof TextView) {
            ((TextView) dateView).setText(date);
        }
    }

    public void setNote(Note note) {
        setDate(note.getFormattedDate());
        setNoteObjects(note.getNoteObjects());
        updateMargins();
    }

    /**
     * An empty list leaves the views untouched. The first object's text fills child 1. Each later
     * object becomes a new EditText if it has text, otherwise an image block if its small_img is
     * non-empty, and is skipped if it has neither. All of them are appended after any children
     * already present.
     */
    private void setNoteObjects(List<Note.NoteObject> objects) {
        if (objects.size() == 0) {
            return;
        }
        if (objects.get(0) != null) {
            if (objects.get(0).text != null) {
                ((EditText) this.getChildAt(1)).setText(objects.get(0).text);
            }
        }
        for (int i = 1; i < objects.size(); i++) {
            Note.NoteObject object = objects.get(i);
            if (object.text != null) {
                addEditText(object.text);
            } else {
                if (object.image != null && !object.image.get("small_img").equals("")) {
                    addView(buildImage(object.image.get("small_img"), object.image.get("big_img")));
                }
            }
        }
    }

    public interface OnClickImageListener {
        public void onClick(View view, String imgUrl);
    }
}
