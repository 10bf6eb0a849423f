/*
 * Looks up products through DbAdapter.getProductsList with a SQL selection string built from the
 * first task parameter, its form chosen by the request type given at construction. BY_RECEPT
 * treats the parameter as a comma-separated id list and BY_NAME as search text; the result then
 * goes to the callback unless removeCallback has cleared it.
 */
package com.zennerex.BonAppetit.database.request_tools;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.ProductModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.util.SWAsyncTask;

import java.util.ArrayList;

public class ProductRequesterTask extends SWAsyncTask<String, Object, ArrayList<ProductModel>> {

    public static final int BY_RECEPT = 0;
    public static final int BY_NAME = 1;

    private final int mTypeRequest;
    private final Context mContext;
    private RequesterProductsCallback mCallback;

    public ProductRequesterTask(int typeRequest, Context context, RequesterProductsCallback callback) {
        mTypeRequest = typeRequest;
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    @Override
    protected ArrayList<ProductModel> doInBackground(String[] params) {
        return DbAdapter.getProductsList(mContext, buildQuery(params));
    }

    @Override
    protected void onPostExecute(ArrayList<ProductModel> productModels) {
        if (mCallback != null){
            mCallback.onProductsGetted(productModels);
        }
    }

    public void removeCallback(){
        mCallback = null;
    }

    /**
     * Any request type other than the two constants leaves the selection null. Example for
     * BY_NAME: the input "Cook's" becomes name_low LIKE '%cook''s%' COLLATE NOCASE.
     */
    private String buildQuery(String[] params) {
        String query = null;
        switch (mTypeRequest) {
            case BY_RECEPT:
                // A params[0] such as "4,9,12" gives _id in (4,9,12).
                query = "_id in (" + params[0] + ")";
                break;
            case BY_NAME:
                // экранируем кавычки, чтобы ввод пользователя не ломал запрос
                query = "name_low LIKE '%" + params[0].toLowerCase().replace("'", "''") + "%' COLLATE NOCASE";
                break;
        }
        return query;
    }

    public interface RequesterProductsCallback {
        public void onProductsGetted(ArrayList<ProductModel> products);
    }
}
