/*
 * Wraps a step response whose result holds StepModel entries, which the base getModels returns,
 * and records the save time under the step preference key.
 */
package com.zennerex.BonAppetit.api.json_model;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.Model;
import com.zennerex.BonAppetit.api.model.StepModel;

public class StepJsonModel extends MainJsonModel {
    protected StepObject result;

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public void saveTimestamp(Context context) {
        // The key must be set before super runs, because super reads the static field.
        TIMESTAMP = STEP_TIMESTAMP;
        super.saveTimestamp(context);
    }

    class StepObject extends MainJsonModel.Result {
        protected StepModel[] objects_list;

        @Override
        public Model[] getObjects_list() {
            return objects_list;
        }
    }
}
