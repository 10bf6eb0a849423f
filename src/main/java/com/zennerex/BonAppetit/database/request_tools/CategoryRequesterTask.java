/*
 * Loads all categories through DbAdapter in the task's background step and hands the list to a
 * RequestCategoryCallback afterwards. The callback can be detached with removeCallback, and the
 * finished task then drops the result.
 */
package com.zennerex.BonAppetit.database.request_tools;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.CategoryModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.util.SWAsyncTask;

import java.util.ArrayList;

public class CategoryRequesterTask extends SWAsyncTask<Object, Object, ArrayList<CategoryModel>> {

    private Context mContext;
    private RequestCategoryCallback mCallback;

    public CategoryRequesterTask(Context context, RequestCategoryCallback callback) {
        // Only the application context is kept, so the task does not hold on to the caller that
        // created it.
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    @Override
    protected ArrayList<CategoryModel> doInBackground(Object[] params) {
        return DbAdapter.getCategories(mContext);
    }

    public void removeCallback() {
        mCallback = null;
    }

    @Override
    protected void onPostExecute(ArrayList<CategoryModel> categoryModels) {
        if (mCallback != null) {
            mCallback.onCategoriesGetted(categoryModels);
        }
    }

    public interface RequestCategoryCallback {
        void onCategoriesGetted(ArrayList<CategoryModel> categories);
    }
}
