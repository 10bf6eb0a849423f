/*
 * Wraps a dimension response whose result holds DimensionModel entries, which the base getModels
 * returns, and records the save time under the dimension preference key.
 */
package com.zennerex.BonAppetit.api.json_model;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.DimensionModel;
import com.zennerex.BonAppetit.api.model.Model;

public class DimensionJsonModel extends MainJsonModel {
    protected DimensionObject result;

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public void saveTimestamp(Context context) {
        // Sets the static key before super reads it; swapping the two lines would write under
        // whichever key was set last.
        TIMESTAMP = DIMENSION_TIMESTAMP;
        super.saveTimestamp(context);
    }

    class DimensionObject extends MainJsonModel.Result {
        protected DimensionModel[] objects_list;

        @Override
        public Model[] getObjects_list() {
            return objects_list;
        }
    }
}
