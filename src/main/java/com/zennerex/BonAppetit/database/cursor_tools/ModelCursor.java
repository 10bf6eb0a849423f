package com.zennerex.BonAppetit.database.cursor_tools;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Класс для высчитывания моделей содержащихся в курсоре.
 * 
 * @param <T>
 *            тип модели
 */
public class ModelCursor<T> extends CursorWrapper {
	/**
	 * Holds the built models keyed by cursor position. It is sized to the row count, and it is
	 * null when no cursor was given.
	 */
	private final SparseArray<T> mCache;
	private final CursorCreator<T> mFactory;

	/**
	 * 
	 * @param cursor
	 * @param factory
	 *            фабрика для создания моделей из курсора
	 */
	public ModelCursor(Cursor cursor, CursorCreator<T> factory) {
		super(cursor);
		if (cursor != null) {
			mCache = new SparseArray<>(cursor.getCount());
		} else {
			mCache = null;
		}
		mFactory = factory;
	}

	/**
	 * 
	 * @return модель, на которую указывает курсор.
	 */
	public final T getModel() {
		Cursor cursor = getWrappedCursor();
		if (cursor == null) {
			return null;
		}

		final int currentPos = cursor.getPosition();
		// Each row is built only once. Later reads of the same position return the cached object.
		T object = mCache.get(currentPos);

		if (object == null) {
			object = mFactory.createFromCursor(cursor);
			mCache.put(currentPos, object);
		}

		return object;
	}

	/**
	 * 
	 * @param position
	 * @return модель по определенной позиции, при этом позиция курсора не
	 *         меняется.
	 */
	public final T getModel(int position) {
		Cursor cursor = getWrappedCursor();
		if (cursor == null) {
			return null;
		}

		final int currentPos = cursor.getPosition();

		T object = mCache.get(position);
		if (object == null) {
			// Moves the cursor only for an uncached row, then restores the previous position so a
			// caller iterating the cursor is not disturbed.
			cursor.moveToPosition(position);
			object = mFactory.createFromCursor(cursor);
			mCache.put(position, object);
			cursor.moveToPosition(currentPos);
		}

		return object;
	}

	/**
	 * 
	 * @return список моделей, содержащихся в курсоре
	 */
	public final ArrayList<T> getListModel() {
		Cursor cursor = getWrappedCursor();
		if (cursor == null) {
			return null;
		}
		int currentPos = cursor.getPosition();
		ArrayList<T> object = new ArrayList<T>();
		// Builds new models for every row without touching the cache. An empty cursor gives an
		// empty list.
		if (cursor.moveToFirst()) {
			do {
				object.add(mFactory.createFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		// Returns the cursor to where the caller left it, for example -1 if iteration had not
		// begun.
		cursor.moveToPosition(currentPos);
		return object;
	}

	/**
	 * Заполняет кэш моделей
	 */
	final void fillCache() {
		Cursor cursor = getWrappedCursor();
		// Fills the cache through getModel(). The cursor is left past the last row afterwards.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				getModel();
			} while (cursor.moveToNext());
		}
	}

	@Override
	public void close() {
		// The cache is null when the wrapped cursor was null.
		if (mCache != null) {
			mCache.clear();
		}
		super.close();
	}
}
