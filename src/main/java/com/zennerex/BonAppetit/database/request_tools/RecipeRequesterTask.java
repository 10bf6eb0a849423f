/*
 * Fetches recipes from DbAdapter with a selection that depends on one of eight request types, then
 * returns them to a RequesterRecipeCallback together with that type. For the category-based types,
 * params[0] starts as a category id and is replaced by the recipe id list read for it before
 * buildQuery runs. History requests also get an ordering and a row limit.
 */
package com.zennerex.BonAppetit.database.request_tools;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.util.SWAsyncTask;

import java.util.ArrayList;

public class RecipeRequesterTask extends SWAsyncTask<String, Object, ArrayList<RecipeModel>> {

    public static final int BY_CATEGORY = 0;
    public static final int BY_NAME = 1;
    public static final int BY_TIME = 2;
    public static final int BY_PRODUCTS = 3;
    public static final int BY_THE_BEST = 4;
    public static final int BY_HISTORY = 5;
    public static final int BY_FAVORITE = 6;
    public static final int BY_CATEGORY_AND_NAME = 7;

    private final int mTypeRequest;
    private final Context mContext;
    private RequesterRecipeCallback mCallback;
    /**
     * Upper bound on rows returned for BY_HISTORY, used in the LIMIT clause.
     */
    private final int HISTORY_RECIPES_COUNT = 100;

    /**
     * Конструктор задачи для получения списка рецептов
     *
     * @param typeRequest тип запроса
     * @param context     контекст, который породил задачу
     * @param callback    объект, которому возвращается список моделей после окончания работы задачи
     */
    public RecipeRequesterTask(int typeRequest, Context context, RequesterRecipeCallback callback) {
        mTypeRequest = typeRequest;
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    @Override
    protected ArrayList<RecipeModel> doInBackground(String[] params) {

        if (mTypeRequest == BY_CATEGORY || mTypeRequest == BY_CATEGORY_AND_NAME) {
            // The id list is written back into params[0] so buildQuery embeds it in an _id in
            // (...) clause for both category types.
            String recipeIdsResponse = DbAdapter.getRecipeIdsByCategoryId(mContext, params[0]);

            // The trailing comma is cut so the SQL list is valid: "3,7," becomes "3,7".
            if (recipeIdsResponse.endsWith(",")) {
                recipeIdsResponse = recipeIdsResponse.substring(0, recipeIdsResponse.length() - 1);
            }
            params[0] = recipeIdsResponse;
        }

        ArrayList<RecipeModel> recipeArr;
        if (mTypeRequest == BY_HISTORY) {
            // LIMIT is appended to the order clause, so the query yields the 100 most recently
            // watched recipes.
            String orderBy = "watched_at DESC LIMIT " + HISTORY_RECIPES_COUNT;
            recipeArr = DbAdapter.getRecipesList(mContext, buildQuery(params), orderBy);
        } else {
            recipeArr = DbAdapter.getRecipesList(mContext, buildQuery(params));
        }

        return recipeArr;
    }

    @Override
    protected void onPostExecute(ArrayList<RecipeModel> recipeModels) {
        if (mCallback != null) {
            // Passing the request type lets one callback object serve several tasks and tell their
            // results apart.
            mCallback.onRecipesGetted(recipeModels, mTypeRequest);
        }
    }

    public void removeCallback() {
        mCallback = null;
    }

    private String buildQuery(String[] params) {
        String query = null;

        switch (mTypeRequest) {
            case BY_CATEGORY:
                query = "_id in (" + params[0] + ")";
                break;
            case BY_NAME:
                query = "name_lowcase LIKE '%" + params[0].toLowerCase().replace("'", "''") + "%' COLLATE NOCASE";
                break;
            // params[0] holds an id list and params[1] a minute count; "150" yields
            // cooking_time>120 and "30" yields cooking_time<30. A non-numeric params[1] makes
            // parseInt throw NumberFormatException.
            case BY_TIME:
                // значение больше 120 означает "дольше 120 минут"
                if (Integer.parseInt(params[1]) > 120) {
                    query = "_id in (" + params[0] + ") AND cooking_time>" + 120;
                } else {
                    query = "_id in (" + params[0] + ") AND cooking_time<" + params[1];
                }
                break;
            case BY_PRODUCTS:
                // Matches recipes that use any of the comma-separated product ids in params[0],
                // through the recipe_ing_relations link table.
                query = "_id in (SELECT recipe_id FROM recipe_ing_relations WHERE product_id in ("
                        + params[0] + "))";
                break;
            case BY_THE_BEST:
                query = "is_the_best!=0";
                break;
            case BY_HISTORY:
                query = "watched_at>0";
                break;
            case BY_FAVORITE:
                query = "is_favorite!=0";
                break;
            case BY_CATEGORY_AND_NAME:
                query = "_id in (" + params[0] + ")";
                // A null or blank name leaves only the id filter. Otherwise the trimmed,
                // lower-cased, quote-escaped name is joined with AND; for example, "Soup " adds
                // name_lowcase LIKE '%soup%' COLLATE NOCASE.
                if ((params[1] != null) && !(params[1].trim().equals(""))) {
                    String subQuery = "name_lowcase LIKE '%" + params[1].trim().toLowerCase().replace("'", "''") + "%' COLLATE NOCASE";
                    query += " AND " + subQuery;
                }
                break;
        }
        return query;
    }

    public static interface RequesterRecipeCallback {
        public void onRecipesGetted(ArrayList<RecipeModel> recipes, int requestType);
    }
}
