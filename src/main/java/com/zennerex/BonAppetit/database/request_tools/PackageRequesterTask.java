/*
 * Holds a context and a RequesterPackageCallback for a task whose callback interface delivers a
 * list of PackageModel objects.
 */
package com.zennerex.BonAppetit.database.request_tools;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.PackageModel;
import com.zennerex.BonAppetit.util.SWAsyncTask;

import java.util.ArrayList;

public class PackageRequesterTask extends SWAsyncTask {
    Context mContext;
    RequesterPackageCallback mCallback;

    public PackageRequesterTask(Context context, RequesterPackageCallback callback) {
        // Unlike the other request tasks, the context is stored as given rather than as its
        // application context.
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {

    }

    /**
     * Интерфейс обратного вызова объекта из асинхронной задачи
     */
    public interface RequesterPackageCallback{
        /**
         * Receives the package list, typed as the PackageModel objects that PackageModelCreator
         * builds from cursor rows.
         */
        public void onPackagesGetted(ArrayList<PackageModel> packages);
    }
}
