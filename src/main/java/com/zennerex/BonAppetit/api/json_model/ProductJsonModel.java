/*
 * Wraps a product response whose result holds ProductModel entries, which the base getModels
 * returns, and records the save time under the products preference key.
 */
package com.zennerex.BonAppetit.api.json_model;

import android.content.Context;

import com.zennerex.BonAppetit.api.model.Model;
import com.zennerex.BonAppetit.api.model.ProductModel;

public class ProductJsonModel extends MainJsonModel {
    protected ProductObject result;

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public void saveTimestamp(Context context) {
        // The static key must be set before the super call, since super reads it.
        TIMESTAMP = PRODUCTS_TIMESTAMP;
        super.saveTimestamp(context);
    }

    class ProductObject extends MainJsonModel.Result {
        protected ProductModel[] objects_list;

        @Override
        public Model[] getObjects_list() {
            return objects_list;
        }
    }
}
