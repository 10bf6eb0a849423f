/*
 * Wraps an ingredient response whose result holds IngredientModel entries, which the base
 * getModels returns, and records the save time under the ingredients preference key.
 */
package com.zennerex.BonAppetit.api.json_model;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.IngredientModel;
import com.zennerex.BonAppetit.api.model.Model;

public class IngredientJsonModel extends MainJsonModel {
    protected IngredientObject result;

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public void saveTimestamp(Context context) {
        // The key goes into the shared static field first, because super reads it when it writes
        // the preference.
        TIMESTAMP = INGREDIENTS_TIMESTAMP;
        super.saveTimestamp(context);
    }

    class IngredientObject extends MainJsonModel.Result {
        protected IngredientModel[] objects_list;

        @Override
        public Model[] getObjects_list() {
            return objects_list;
        }
    }
}
