/*
 * Edits one note in a NoteView, either an entry taken from a note list passed in the arguments or
 * a blank Note when the position is -1. Edits go to the database on a background thread when the
 * top-bar back button is pressed, or the ready button, which exists only while the keyboard is
 * showing. The first insert's id is kept in mId and set on the note before every later insert.
 * Prev and next replace this fragment with a new instance for the neighbouring index of the same
 * list, and delete removes the note and returns to the note list. The keyboard listener registered
 * in onCreateView is removed in onDestroyView.
 */
package com.zennerex.BonAppetit.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.activity.TakePhotoActivity;
import com.zennerex.BonAppetit.component.NoteView;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.util.Utils;

import java.util.ArrayList;

public class NoteEditFragment extends MainFragment
implements NoteView.NoteViewListener, FragmentSaver {

	/**
	 * Bundle key for the parcelable note list. saveCurrentState writes the same key, so its bundle
	 * has the shape of the start arguments.
	 */
	public static String NOTES_ARG = "notes_list";

	/**
	 * Bundle key for the index into that list. A value of -1 means a new, empty note.
	 */
	public static String NOTE_POS = "note_position";

	/**
	 * Source list of the note, or null for a new note. Saves replace the entry at mPosition in
	 * place, so the list handed to prev and next carries the edits.
	 */
	private ArrayList<Note> mNoteList;

	private int mPosition;

	private NoteView mNoteView;

	/**
	 * Static, so every instance shares it; the prev and next handlers set it false only while they
	 * open the neighbouring note.
	 */
	private static boolean isFromList = true;

	private Button mSaveBtn;

	private Context mContext;

	/**
	 * Database id returned by the last insert from this fragment. It stays -1 until the first save
	 * thread finishes.
	 */
	private int mId = -1;

	/**
	 * Cleared by the delete handler so that neither save button writes a just-deleted note back.
	 */
	private boolean isToSave = true;

	private boolean isKeyboardShown = false;
	
	/**
	 * Snapshot of isKeyboardShown taken when the camera is opened, so onActivityResult knows
	 * whether to bring the keyboard back.
	 */
	private boolean savedKeyboardState = false;

	/**
	 * Tracks the keyboard and adds the ready button while it is up, removing it when it hides.
	 */
	private MainActivity.KeyboardShowingListener mKeyboardShowListener =
		new MainActivity.KeyboardShowingListener() {

			@Override
			public void keyboardChangeStatus(boolean isShowing) {
				isKeyboardShown = isShowing;
				if (isShowing) {
					addReadyBtn();
				} else {
					removeReadyBtn();
				}

			}
		};


	public static NoteEditFragment getInstance(Bundle arguments) {
		NoteEditFragment noteEditFragment = new NoteEditFragment();
		noteEditFragment.setArguments(arguments);
		return noteEditFragment;
	}

	/**
	 * Packs the list and index into arguments. The static isFromList is the second argument to
	 * setActiveFragment, and it is false only during a prev or next press.
	 */
	public static void startNoteEditFragment(MainActivity activity,
											 ArrayList<Note> noteList,
											 int pos) {

		if (activity != null) {

			Bundle arguments = new Bundle();
			arguments.putParcelableArrayList(NoteEditFragment.NOTES_ARG, noteList);
			arguments.putInt(NoteEditFragment.NOTE_POS, pos);

			activity.setActiveFragment(NoteEditFragment.getInstance(arguments),
									   isFromList);

		}

	}

	/**
	 * Index -1 makes onCreateView skip the list and build a blank Note.
	 */
	public static void startNoteEmptyFragment(MainActivity activity) {

		if (activity != null) {

			Bundle bundle = new Bundle();

			bundle.putInt(NoteEditFragment.NOTE_POS, -1);

			activity.setActiveFragment(NoteEditFragment.getInstance(bundle),
									   isFromList);

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {

		Note noteModel = null;
		// The host must be a MainActivity; the cast fails otherwise.
		MainActivity activity = (MainActivity) getActivity();
		mContext = activity.getApplicationContext();

		activity.addKeyboardShowListener(mKeyboardShowListener);



		Bundle arguments = getArguments();

		if (arguments != null) {

			mPosition = arguments.getInt(NOTE_POS);

			// Only a non-negative index reads the list. For -1, noteModel stays null and falls
			// through to a new Note below.
			if (mPosition >= 0) {

				mNoteList = arguments.getParcelableArrayList(NOTES_ARG);

				if(mNoteList != null) {

					noteModel = mNoteList.get(mPosition);

				}

			}

		}

		if (noteModel == null) {
			noteModel = new Note();
		}
		
		// The title prefers the recipe name, then the note name. If both are null, initTopBar uses
		// the new_note string.
		String topBarTitle = noteModel.getRecipeName();
		
		if (topBarTitle == null) {
			topBarTitle = noteModel.getName();
		}

		initTopBar(topBarTitle);

		// For a 3-item list, index 0 gets setButtonStatus(false, true), index 2 gets (true,
		// false), and index 1 keeps the constructor's state. For a 1-item list, both checks match
		// and the second call runs last.
		if (mPosition >= 0) {

			mNoteView = new NoteView(this, noteModel, true);

			if (mPosition == 0) {

				mNoteView.setButtonStatus(false, true);

			}

			if (mPosition == mNoteList.size() - 1) {

				mNoteView.setButtonStatus(true, false);

			}

		} else {

			mNoteView = new NoteView(this, noteModel);

		}

		mNoteView.addOnClickListener(this);

		return mNoteView.getViewInstance();
	}

	private void initTopBar(String fragmentTitle) {

		final MainActivity activity = (MainActivity)getActivity();

		final TopBar topBar = activity.getTopBar();

		topBar.clearAll();

		// Back saves unless the note was deleted, hides the keyboard, and shows the note list.
		topBar.addBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(isToSave){

					saveNoteToDB();

				}

				Utils.hideKeyboard(activity);

				activity.setActiveFragment(NoteListFragment.class.getName(), false);

			}
		});
		
		if (fragmentTitle == null) {
			
			fragmentTitle = getString(R.string.new_note);
			
		}
		
		topBar.setCaption(fragmentTitle);
	}

	private void addReadyBtn() {

		final MainActivity activity = (MainActivity) getActivity();

		TopBar topBar = activity.getTopBar();

		// A new button is added on every keyboard show. mSaveBtn points at the latest one so
		// insertNote can disable and re-enable it.
		mSaveBtn = topBar.addDefaultButton(false);

		mSaveBtn.setText(R.string.ready);

		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (isToSave) {

					saveNoteToDB();

				}

				Utils.hideKeyboard(activity);

			}

		});

	}

	private void removeReadyBtn() {

		final MainActivity activity = (MainActivity) getActivity();

		TopBar topBar = activity.getTopBar();

		topBar.clearButton(false);

	}

	/**
	 * Synchronized on the fragment, the same lock held by the insert thread and the prev, next and
	 * delete handlers. Notes for which isEmpty() is true are not saved. A list entry is replaced
	 * by the edited model, which keeps the old entry's recipe name, image URL and recipe id.
	 */
	private synchronized void saveNoteToDB() {

		Note newNoteModel = mNoteView.getModelFromLayout();

		if (!newNoteModel.isEmpty()) {

			if (mNoteList != null) {

				Note noteFromList = mNoteList.get(mPosition);

				mNoteList.remove(mPosition);

				newNoteModel.setRecipeName(noteFromList.getRecipeName());

				newNoteModel.setImgUrl(noteFromList.getImgUrl());

				newNoteModel.setRecipeId(noteFromList.getRecipeId());

				mNoteList.add(mPosition, newNoteModel);

			}

			insertNote(newNoteModel);

		}

	}

	/**
	 * Disables the ready button, then inserts on a new thread, records the returned id in mId and
	 * on the list entry, and posts back to re-enable the button.
	 */
	private void insertNote(final Note newNoteModel) {

		// Created on the calling thread, so the posted runnable that re-enables the button runs on
		// that thread.
		final Handler handler = new Handler();

		Thread saveThread =  new Thread()
		{
			@Override
			public void run()
			{

				// Saves, deletes and prev/next take turns on this fragment, so a save started
				// before this one ends finds the id this one got and updates that note.
				synchronized (NoteEditFragment.this) {

					if (mId>-1) {
						newNoteModel.setId(mId);
					}

					int id = DbAdapter.insertNote(mContext, newNoteModel);

					mId = id;

					if (mNoteList != null) {

						// The returned id is written onto the list entry because
						// onDelButtonPressed reads the id to delete from this entry.
						Note replaceToListNote = mNoteList.get(mPosition);

						mNoteList.remove(mPosition);

						replaceToListNote.setId(id);

						mNoteList.add(mPosition, replaceToListNote);

					}

				}

				handler.post(new Runnable() {

					@Override
					public void run() {

						if (mSaveBtn != null) {
							mSaveBtn.setEnabled(true);
						}

					}
				}
				);

			}
		};

		// The button stays disabled until the save thread posts back, which blocks a second tap
		// while the insert runs.
		if (mSaveBtn != null) {
			mSaveBtn.setEnabled(false);
		}
		
		saveThread.start();
	}

	/**
	 * Runs on its own thread without taking the fragment lock.
	 */
	private void deleteNote(final long noteId) {

		Thread deleteThread = new Thread()
		{
			@Override
			public void run()
			{

				DbAdapter.deleteNote(mContext, noteId);

			}
		};

		deleteThread.start();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A successful result adds the returned photo to the note view. The keyboard is restored
		// only if it was showing when the camera was opened.
		if (resultCode == Activity.RESULT_OK && getActivity() != null) {

			mNoteView.addImageView(getActivity(), data);

		}

		if (savedKeyboardState) {

			mNoteView.showKeyboard(resultCode == Activity.RESULT_OK);

		}

	}

	@Override
	public void onPhotoButtonPressed(View v) {
		
		savedKeyboardState = isKeyboardShown;
		
		Intent cameraIntent = new Intent(v.getContext(), TakePhotoActivity.class);

		startActivityForResult(cameraIntent, 0);

		// Zero for both animations turns off the transition into the camera activity.
		getActivity().overridePendingTransition(0, 0);

	}

	@Override
	public synchronized void onPrevButtonPressed(View v) {

		// isFromList is flipped around the call so startNoteEditFragment passes false to
		// setActiveFragment. It is restored to true for every other caller.
		isFromList = false;

		NoteEditFragment.startNoteEditFragment((MainActivity)getActivity(), mNoteList, mPosition - 1);

		isFromList = true;

	}

	@Override
	public synchronized void onNextButtonPressed(View v) {

		isFromList = false;

		NoteEditFragment.startNoteEditFragment((MainActivity)getActivity(), mNoteList, mPosition + 1);

		isFromList = true;


	}

	@Override
	public synchronized void onDelButtonPressed(View v) {

		// The id comes from the list entry, which insertNote updates after a save. isToSave is
		// then cleared so the back or ready button cannot re-insert the note.
		deleteNote(mNoteList.get(mPosition).getId());

		isToSave = false;

		((MainActivity)getActivity()).setActiveFragment(NoteListFragment.getInstance(null));

	}

	@Override
	public Bundle saveCurrentState() {

		// Uses the same keys as the start arguments, so the result can be passed straight to
		// getInstance.
		Bundle bundle = new Bundle();

		bundle.putInt(NOTE_POS, mPosition);
		bundle.putParcelableArrayList(NOTES_ARG, mNoteList);

		return bundle;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putAll(saveCurrentState());

		super.onSaveInstanceState(outState);
	}

	

	@Override
	public void onDestroyView() {

		((MainActivity)getActivity()).removeKeyboardShowListener(mKeyboardShowListener);

		super.onDestroyView();
	}

	@Override
	public void onDetach() {

		mNoteView.removeOnClickListener(this);

		super.onDetach();
	}

}
