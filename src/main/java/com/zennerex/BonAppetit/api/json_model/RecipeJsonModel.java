/*
 * Wraps a recipe response whose result holds RecipeModel entries, which the base getModels
 * returns, and records the save time under the recipe preference key.
 */
package com.zennerex.BonAppetit.api.json_model;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.Model;
import com.zennerex.BonAppetit.api.model.RecipeModel;

public class RecipeJsonModel extends MainJsonModel {
    protected RecipeObject result;

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public void saveTimestamp(Context context) {
        // Sets the shared static key before super uses it as the preference name.
        TIMESTAMP = RECIPE_TIMESTAMP;
        super.saveTimestamp(context);
    }

    class RecipeObject extends MainJsonModel.Result {
        protected RecipeModel[] objects_list;

        @Override
        public Model[] getObjects_list() {
            return objects_list;
        }
    }
}
