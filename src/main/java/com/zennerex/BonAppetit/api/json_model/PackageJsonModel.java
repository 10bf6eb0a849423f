/*
 * Wraps a package response whose result holds PackageModel entries, which the base getModels
 * returns, and records the save time under the package preference key.
 */
package com.zennerex.BonAppetit.api.json_model;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.Model;
import com.zennerex.BonAppetit.api.model.PackageModel;

public class PackageJsonModel extends MainJsonModel {
    protected PackageObject result;

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public void saveTimestamp(Context context) {
        // Sets the shared static key first, because super reads it when it writes the preference.
        TIMESTAMP = PACKAGE_TIMESTAMP;
        super.saveTimestamp(context);
    }

    class PackageObject extends MainJsonModel.Result {
        protected PackageModel[] objects_list;

        @Override
        public Model[] getObjects_list() {
            return objects_list;
        }
    }
}
