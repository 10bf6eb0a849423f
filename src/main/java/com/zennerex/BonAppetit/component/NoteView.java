/*
 * Wraps the inflated note editor for one Note and relays its buttons to registered listeners. One
 * constructor hides the previous, next and delete buttons and wires only the photo button. The
 * other wires all four and hides previous and next when showNavigator is false. A photo button
 * press snapshots the split text and the focused field index, and addImageView later uses that
 * snapshot to insert an image and a new text field. getModelFromLayout builds a fresh Note with
 * the original id, filled from the layout.
 */
package com.zennerex.BonAppetit.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.widget.NoteImgLayout;
import com.zennerex.BonAppetit.widget.NoteLayout;

import java.util.ArrayList;

public class NoteView implements View.OnClickListener {

    /**
     * Callbacks for the four buttons; every registered listener receives each click.
     */
    public interface NoteViewListener {
        public void onDelButtonPressed(View v);

        public void onPhotoButtonPressed(View v);

        public void onPrevButtonPressed(View v);

        public void onNextButtonPressed(View v);
    }

    private Context mContext;
    private Note mNote;
    private View mNoteView;
    private NoteLayout mNoteLayout;
    private ScrollView mScrollView;

    private ArrayList<NoteViewListener> listeners = new ArrayList<NoteViewListener>();
    private Fragment mFragment;
    /**
     * Index of the focused text field captured at the last photo press, treated as none when
     * negative; it is 0 until the first press.
     */
    int mIndexFocusedEditText;
    String[] mDividedStrings;

    public NoteView(Fragment fragment, Note note) {
        mNote = note;
        // Inflation and system services use the application context, not the activity.
        mContext = fragment.getActivity().getApplicationContext();
        mFragment = fragment;
        mNoteView = buildView(mContext, note);
    }

    public NoteView(Fragment fragment, Note note, boolean showNavigator) {
        mNote = note;
        mContext = fragment.getActivity().getApplicationContext();
        mFragment = fragment;
        mNoteView = buildView(mContext, note, showNavigator);
    }

    private View buildView(Context context, Note note) {
        View v = inflateMainView(context, note);

        v.findViewById(R.id.prev_note).setVisibility(View.GONE);
        v.findViewById(R.id.next_note).setVisibility(View.GONE);
        v.findViewById(R.id.del_note).setVisibility(View.GONE);
        v.findViewById(R.id.ed_button).setOnClickListener(this);

        return v;
    }

    private View buildView(Context context, Note note, boolean showNavigator) {
        View v = inflateMainView(context, note);

        if (!showNavigator) {
            v.findViewById(R.id.prev_note).setVisibility(View.GONE);
            v.findViewById(R.id.next_note).setVisibility(View.GONE);
        }
        v.findViewById(R.id.ed_button).setOnClickListener(this);
        v.findViewById(R.id.del_note).setOnClickListener(this);
        v.findViewById(R.id.prev_note).setOnClickListener(this);
        v.findViewById(R.id.next_note).setOnClickListener(this);

        return v;
    }

    private View inflateMainView(Context context, Note note) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; getViewInstance() returns the view for the caller to attach.
        View v = inflater.inflate(R.layout.note_edit_fragment, null, false);
        assert v != null;
        // Inflation also stores the scroll view and note layout in fields, so both buildView
        // variants set them.
        mScrollView = (ScrollView) v.findViewById(R.id.note_edit_scroll);
        mNoteLayout = (NoteLayout) v.findViewById(R.id.note_layout);
        mNoteLayout.setNote(note);

        return v;
    }

    public void setNote(Note note) {
        mNoteLayout.setNote(note);
    }

    public void removeAllContent() {
        mNoteLayout.removeAllContent();
    }

    /**
     * Buttons are only disabled here; passing true leaves the current enabled state as it is.
     */
    public void setButtonStatus(boolean hasPrevious, boolean hasNext) {
        if (!hasPrevious) {
            mNoteView.findViewById(R.id.prev_note).setEnabled(false);
        }
        if (!hasNext) {
            mNoteView.findViewById(R.id.next_note).setEnabled(false);
        }
    }

    public void setTopPadding(int pad) {
        mNoteLayout.setPadding(0, pad, 0, 0);
    }

    /**
     * Builds a new Note instead of changing mNote; only the id is carried over before the layout
     * fills the rest.
     */
    public Note getModelFromLayout() {
        Note note = new Note();
        note.setId(mNote.getId());
        note.fillModel(mNoteLayout);

        return note;
    }

    /**
     * Same as above, but the new Note starts from the given recipe.
     */
    public Note getModelFromLayout(RecipeModel recipe) {
        Note note = new Note(recipe);
        note.setId(mNote.getId());
        note.fillModel(mNoteLayout);

        return note;
    }

    public View getViewInstance() {
        return mNoteView;
    }

    public Note getNoteModel() {
        return mNote;
    }

    public void addOnClickListener(NoteViewListener listener) {
        listeners.add(listener);
    }

    public void removeOnClickListener(NoteViewListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; clicks from other views have no effect.
        switch (v.getId()) {
            case R.id.prev_note:
                for (NoteViewListener listener : listeners) {
                    listener.onPrevButtonPressed(v);
                }
                break;
            case R.id.del_note:
                for (NoteViewListener listener : listeners) {
                    listener.onDelButtonPressed(v);
                }
                break;
            case R.id.next_note:
                for (NoteViewListener listener : listeners) {
                    listener.onNextButtonPressed(v);
                }
                break;
            case R.id.ed_button:
                // addImageView works from this snapshot taken at press time, not from the layout's
                // later state.
                mDividedStrings = mNoteLayout.getDividedStrings();
                mIndexFocusedEditText = mNoteLayout.getIndexFocusedEditText();
                for (NoteViewListener listener : listeners) {
                    listener.onPhotoButtonPressed(v);
                }
                break;
        }
    }

    public void addImageView(Activity activity, Intent data) {
        // A null intent does nothing.
        if (data != null) {
            final NoteImgLayout imgLayout = buildImage(activity, data);
            // With no focused field, the image and a new text field go at the end and the new
            // field takes focus. With focused index 2, the image goes to child 3 and the new text
            // field to child 4.
            if (mIndexFocusedEditText < 0) {
                mNoteLayout.addView(imgLayout);
                mNoteLayout.addEditText();
                mNoteLayout.getChildAt(mNoteLayout.getChildCount() - 1).requestFocus();
            } else {
                mNoteLayout.addView(imgLayout, mIndexFocusedEditText + 1);
                mNoteLayout.addEditText(mIndexFocusedEditText + 2);
            }
            // Restores the text split captured at the photo press around the inserted image.
            mNoteLayout.setDividedStrings(mDividedStrings, mIndexFocusedEditText);
            // Posted so the scroll uses the image's bottom after layout has positioned it.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(0, imgLayout.getBottom());
                }
            });
        }
    }

    public void showKeyboard(boolean hasImgAdded) {
        // Without an added image, focus goes to the child at the focused index, never below 1;
        // with one, to the text field added after it (the last child when none had focus).
        int index = mIndexFocusedEditText >= 1 ? mIndexFocusedEditText : 1;
        if (hasImgAdded) {
            index = mIndexFocusedEditText < 0 ? mNoteLayout.getChildCount() - 1 : mIndexFocusedEditText + 2;
        }
        mNoteLayout.getChildAt(index).requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard, so a call while it is already shown hides it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private NoteImgLayout buildImage(Activity activity, Intent data) {
        // The image view is sized from the note layout's image size and line height before the
        // picked image is loaded from the intent.
        NoteImgLayout noteImgLayout = new NoteImgLayout(mContext);
        noteImgLayout.initParams(mNoteLayout.getImgSize(), mNoteLayout.getLineHeight());
        noteImgLayout.addImgView(activity, data);

        return noteImgLayout;
    }

    public NoteLayout getNoteLayout() {
        return mNoteLayout;
    }
}
