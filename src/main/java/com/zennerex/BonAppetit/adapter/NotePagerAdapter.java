/*
 * Pages through a list of notes by inflating an editable note page for each position and routing
 * that page's buttons back to this adapter. Page scroll callbacks save the NoteLayout currently
 * referenced to the database, and the previous and next buttons move the pager by one page. The
 * photo button starts TakePhotoActivity after recording the note's split text and the index of its
 * focused field. addImageView then uses that recorded state to insert the returned image into the
 * NoteLayout referenced at that time.
 */
package com.zennerex.BonAppetit.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.activity.TakePhotoActivity;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.widget.NoteImgLayout;
import com.zennerex.BonAppetit.widget.NoteLayout;

import java.util.ArrayList;

/**
 * Shows one page per note and handles page changes and the page buttons itself. mNoteLayout and
 * scrollView refer to the page the pager shows.
 */
public class NotePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {

	Context mContext;
	Activity mActivity;
    ViewPager mViewPager;
	ArrayList<Note> mNotes;
	NoteLayout mNoteLayout;
    ScrollView scrollView;
    String[] mDividedStrings;
    int mIndexFocusedEditText;
	
	public NotePagerAdapter(Activity activity, ArrayList<Note> mNotes, ViewPager viewPager){
		mActivity = activity;
		this.mNotes = mNotes;
		mContext = mActivity.getApplicationContext();
        mViewPager = viewPager;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Note noteModel = mNotes.get(position);

        View rootView = inflater.inflate(R.layout.note_edit_fragment, container, false);

		// The pager also builds neighbouring pages through this method, so these assignments point
		// mNoteLayout and scrollView at the page just built until setPrimaryItem sets them again.
		mNoteLayout = (NoteLayout) rootView.findViewById(R.id.note_layout);
        mNoteLayout.setNote(noteModel);
        scrollView = (ScrollView)rootView.findViewById(R.id.note_edit_scroll);
        //onClickLisener for take button
        rootView.findViewById(R.id.ed_button).setOnClickListener(this);
        rootView.findViewById(R.id.del_note).setOnClickListener(this);
        //navigation in paging
        rootView.findViewById(R.id.prev_note).setOnClickListener(this);
        // The previous button is disabled on the first page and the next button on the last, which
        // keeps onClick inside 0..getCount()-1; with a single note both are disabled.
        if(position == 0)
            rootView.findViewById(R.id.prev_note).setEnabled(false);
        rootView.findViewById(R.id.next_note).setOnClickListener(this);
        if(position == getCount() - 1)
            rootView.findViewById(R.id.next_note).setEnabled(false);

		container.addView(rootView);
		return rootView;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager passes null while it has no pages.
		if (object != null) {
			mNoteLayout = (NoteLayout) ((View) object).findViewById(R.id.note_layout);
			scrollView = (ScrollView) ((View) object).findViewById(R.id.note_edit_scroll);
		}
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return mNotes == null ? 0 : mNotes.size();
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * This runs on each scroll callback, so one swipe can save the page mNoteLayout refers to
	 * several times.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
        //arg0 - pos
        saveNoteToDB();
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	
	/**
	 * Builds a fresh Note from the fields of mNoteLayout and hands it to DbAdapter.insertNote, so
	 * mNoteLayout must already refer to a page.
	 */
	private void saveNoteToDB(){
		Note note = new Note();
		note.fillModel(mNoteLayout);
		DbAdapter.insertNote(mContext, note);
	}

    /**
     * Expects the photo-button branch of onClick to have stored mDividedStrings and
     * mIndexFocusedEditText first; a null intent does nothing.
     */
    public void addImageView(Intent intent){
        if(intent != null){
            final NoteImgLayout imgLayout = buildImage(intent);

            // A negative index appends the image and a new EditText at the end. With the focused
            // field at index 2, for example, the image goes to 3 and the new EditText to 4, just
            // after that field.
            if (mIndexFocusedEditText < 0) {
                mNoteLayout.addView(imgLayout);
                mNoteLayout.addEditText();
            } else {
                mNoteLayout.addView(imgLayout, mIndexFocusedEditText + 1);
                mNoteLayout.addEditText(mIndexFocusedEditText + 2);
            }
            //fill EditText fields with their content
            mNoteLayout.setDividedStrings(mDividedStrings, mIndexFocusedEditText);

            // The scroll is posted so it runs after the new image has been laid out and getBottom
            // gives its final position.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, imgLayout.getBottom());
                }
            });

        }
    }

    private NoteImgLayout buildImage(Intent intent){
        NoteImgLayout noteImgLayout = new NoteImgLayout(mContext);
        noteImgLayout.initParams(mNoteLayout.getImgSize(),mNoteLayout.getLineHeight());
        noteImgLayout.addImgView(mActivity, intent);
        return noteImgLayout;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Moves one page back or forward; the disabled buttons on the first and last pages
            // keep this in range.
            case R.id.prev_note: mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1); break;
            case R.id.next_note: mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1); break;
            case R.id.ed_button:{
                // The photo screen is started for a result with request code 0, and the transition
                // animation is turned off.
                Intent intent = new Intent(mActivity, TakePhotoActivity.class);
                mActivity.startActivityForResult(intent,0);   /**< Главная  Сделать фотку*/
                mActivity.overridePendingTransition(0,0);
                //get position to inserted image in string and current content of note EditText field
                mDividedStrings = mNoteLayout.getDividedStrings();
                mIndexFocusedEditText = mNoteLayout.getIndexFocusedEditText();
                break;
            }
            default:break;
        }
    }
}
