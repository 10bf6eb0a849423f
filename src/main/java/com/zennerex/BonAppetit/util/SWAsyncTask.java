/*
 * Adds no members to Android's AsyncTask, so subclasses still implement doInBackground themselves.
 */
package com.zennerex.BonAppetit.util;

import android.os.AsyncTask;

public abstract class SWAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
