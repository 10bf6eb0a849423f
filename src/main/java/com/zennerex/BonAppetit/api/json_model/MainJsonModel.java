/*
 * Base for parsed API responses. Each subclass supplies a typed result, and getModels exposes that
 * result's object array as generic Model values. saveTimestamp stores the current time in private
 * shared preferences under whatever key TIMESTAMP holds, so subclasses set that key just before
 * calling the base saveTimestamp.
 */
package com.zennerex.BonAppetit.api.json_model;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennerex.BonAppetit.api.model.Model;

public abstract class MainJsonModel {
    public static final String PREFERENCES = "BonAppetit";
    public static final String PACKAGE_TIMESTAMP = "package_timestamp";
    public static final String STEP_TIMESTAMP = "step_timestamp";
    public static final String RECIPE_TIMESTAMP = "recipe_timestamp";
    public static final String INGREDIENTS_TIMESTAMP = "ingredients_timestamp";
    public static final String CATEGORY_TIMESTAMP = "category_timestamp";
    public static final String DIMENSION_TIMESTAMP = "dimension_timestamp";
    public static final String PRODUCTS_TIMESTAMP = "products_timestamp";
    public static final String APNS_TIMESTAMP = "apns_timestamp";
    public static final String METADATA_TIMESTAMP = "metadata_timestamp";
    public static final String PUSH_TIMESTAMP = "push_timestamp";
    /**
     * Static, so every instance of every subclass shares it; it holds the key of whichever
     * subclass last called saveTimestamp.
     */
    protected static String TIMESTAMP;
    private Integer status;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Throws NullPointerException if getResult returns null.
     */
    public Model[] getModels() {
        return getResult().getObjects_list();
    }

    public void saveTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the device time in milliseconds, not the result's entity_updated_at; commit
        // writes synchronously before returning.
        editor.putLong(TIMESTAMP, System.currentTimeMillis() );
        editor.commit();
    }

    public abstract Result getResult();

    /**
     * A non-static inner class, so each Result belongs to an enclosing response object; subclasses
     * add the typed objects_list that getObjects_list returns.
     */
    public abstract class Result {
        private long entity_updated_at;
        private Integer[] removed_list_ids;

        public long getEntity_updated_at() {
            return entity_updated_at;
        }

        public void setEntity_updated_at(long entity_updated_at) {
            this.entity_updated_at = entity_updated_at;
        }

        public Integer[] getRemoved_list_ids() {
            return removed_list_ids;
        }

        public void setRemoved_list_ids(Integer[] removed_list_ids) {
            this.removed_list_ids = removed_list_ids;
        }

        public abstract Model[] getObjects_list();
    }
}
