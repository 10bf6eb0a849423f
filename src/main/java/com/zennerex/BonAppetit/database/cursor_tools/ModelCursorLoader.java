/*
 * Runs a content-provider query on a loader thread and wraps the rows in a ModelCursor built by
 * the given CursorCreator. The loader owns the cursor it last delivered: a newer result, a
 * cancelled load or a reset closes the one it replaces. The query's cursor is tied to the loader's
 * own observer, so a change notified on the URI starts a new load while the loader is started.
 */
package com.zennerex.BonAppetit.database.cursor_tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a ModelCursor in the background, with its models already built. The result is reloaded
 * when the provider notifies a change on the loader's URI.
 */
public class ModelCursorLoader<T> extends AsyncTaskLoader<ModelCursor<T>> {
    /**
     * Registered on every loaded cursor; a change it sees forces a new load.
     */
    private final ForceLoadContentObserver mObserver;

    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final CursorCreator<T> mFactory;

    /**
     * The last delivered result, kept so a restart can hand it out again without a query.
     */
    private ModelCursor<T> mCursor;

    public ModelCursorLoader(Context context, Uri uri, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder, CursorCreator<T> factory) {
        super(context);
        mObserver = new ForceLoadContentObserver();
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        mFactory = factory;
    }

    @Override
    public ModelCursor<T> loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection,
                mSelectionArgs, mSortOrder);
        if (cursor == null) {
            return null;
        }
        // Without the notification URI, the provider's change notices on mUri would not reach
        // mObserver.
        cursor.setNotificationUri(getContext().getContentResolver(), mUri);
        cursor.registerContentObserver(mObserver);
        ModelCursor<T> modelCursor = new ModelCursor<T>(cursor, mFactory);
        // Filling the cache here keeps model building off the main thread.
        modelCursor.fillCache();
        return modelCursor;
    }

    @Override
    public void deliverResult(ModelCursor<T> cursor) {
        if (isReset()) {
            // A load finished after the loader was reset, so nobody takes the cursor.
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        ModelCursor<T> oldCursor = mCursor;
        mCursor = cursor;

        // The new cursor is delivered before the old one is closed, so the receiver never holds a
        // closed cursor.
        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The adapters swap cursors without closing the old one.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reload if content changed while stopped or if nothing is loaded yet; otherwise the
        // cached cursor is enough.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(ModelCursor<T> cursor) {
        // A load cancelled midway still produced a cursor that nobody will receive, so it is
        // closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
