/*
 * Wraps a category response whose result holds CategoryModel entries, which the base getModels
 * returns, and records the save time under the category preference key.
 */
package com.zennerex.BonAppetit.api.json_model;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.CategoryModel;
import com.zennerex.BonAppetit.api.model.Model;

public class CategoryJsonModel extends MainJsonModel {
    protected CategoryObject result;

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public void saveTimestamp(Context context) {
        // This must come before the super call, because super reads the shared static key.
        TIMESTAMP = CATEGORY_TIMESTAMP;
        super.saveTimestamp(context);
    }

    class CategoryObject extends MainJsonModel.Result {
        protected CategoryModel[] objects_list;

        @Override
        public Model[] getObjects_list() {
            return objects_list;
        }
    }
}
