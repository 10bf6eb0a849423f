/*
 * Builds the app's SQLite schema and names every table and column that the provider and loader
 * use. The version passed to SQLiteOpenHelper comes from AppSettings.API_ENTRY_POINT, and DbLoader
 * compares that same number with the header of the database file to decide whether to replace the
 * file from assets. onCreate runs only on a file that has no version yet; a file copied from
 * assets with a matching version is opened as it is. The nested interfaces hold plain string
 * constants, including two join expressions and a projection that DBProvider passes to SQLite as
 * if they were table names.
 */
package com.zennerex.BonAppetit.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.zennerex.BonAppetit.AppSettings;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * DbLoader also uses this name to find the file it overwrites from assets and the file it
     * copies to external storage.
     */
    public static final String DB_NAME = "bonAppetit.db";

    // The build is fixed to API entry point 2
    public static int getVersion() {
        // Maps the entry point to the schema version: 0 gives 24, 1 gives 25, and 2 gives 26. Any
        // other value throws, and that makes the constructor throw as well. Each entry point needs
        // its own number so that a file built for one entry point is never taken as current for
        // another.
        switch (AppSettings.API_ENTRY_POINT) {
            case 0:
                return 24;

            case 1:
                return 25;

            case 2:
                return 26;
            default:
                throw new IllegalArgumentException("Wrong API_ENTRY_POINT: 2");
        }
    }

    public DBHelper(Context context) {
        // A null factory means cursors are created the default way. Nothing is opened here.
        // SQLiteOpenHelper compares getVersion() with the file's stored user_version on the first
        // getWritableDatabase call and then picks onCreate or onUpgrade.
        super(context, DB_NAME, null, getVersion());
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs the whole method in one transaction, so if any execSQL throws,
        // none of the tables are kept. The ingredient and step id lists are stored as TEXT in a
        // single column and are not split into rows here. The defaults on watched_at,
        // purchase_type and package_id apply only when an insert leaves those columns out.
        String RECIPES_CREATE = "CREATE TABLE " + Tables.RECIPES +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +
                RecipeColumns.NAME + " TEXT," +
                RecipeColumns.NAME_LOW + " TEXT," +
                RecipeColumns.COOKING_TIME + " INTEGER," +
                RecipeColumns.IS_FAVORITE + " INTEGER," +
                RecipeColumns.IS_THE_BEST + " INTEGER," +
                RecipeColumns.CONTENT_TYPE + " INTEGER," +
                RecipeColumns.IMAGE_URL + " TEXT," +
                RecipeColumns.INGREDIET_LIST_IDS + " TEXT," +
                RecipeColumns.STEP_LIST_IDS + " TEXT," +
                RecipeColumns.UPDATED_AT + " INTEGER," +
                RecipeColumns.WATCHED_AT + " INTEGER DEFAULT 0," +
                RecipeColumns.PURCHASE_TYPE + " INTEGER DEFAULT -1," +
                RecipeColumns.PACKAGE_ID + " INTEGER DEFAULT -1" +
                ")";
        db.execSQL(RECIPES_CREATE);

        // The table is named "category" in the singular, which is what the provider URIs and raw
        // SQL must use.
        String CATEGORIES_CREATE = "CREATE TABLE " + Tables.CATEGORIES +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +
                CategoryColumns.NAME + " TEXT," +
                CategoryColumns.IMAGE_URL + " TEXT," +
                CategoryColumns.RECIPE_LIST_IDS + " TEXT," +
                CategoryColumns.UPDATED_AT + " INTEGER" +
                ")";
        db.execSQL(CATEGORIES_CREATE);

        // A plain INTEGER PRIMARY KEY, as in the recipes, categories, ingredients, packages,
        // dimensions and products tables, keeps an explicit _id given on insert. When none is
        // given, SQLite assigns the next rowid.
        String STEPS_CREATE = "CREATE TABLE " + Tables.STEPS +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +
                StepColumns.DESCRIPTION + " TEXT," +
                StepColumns.NUMBER + " INTEGER," +
                StepColumns.CONTENT_TYPE + " INTEGER," +
                StepColumns.IMAGE_PORTRAIT_URL + " TEXT," +
                StepColumns.MEDIA_LANDSCAPE_URL + " TEXT," +
                StepColumns.UPDATED_AT + " INTEGER" +
                ")";
        db.execSQL(STEPS_CREATE);

        // count is declared TEXT, so SQLite stores inserted numbers as text. product_id and
        // dimension_id have no foreign-key constraint; the INGREDIENTS_FULL join is what resolves
        // them.
        String INGREDIENTS_CREATE = "CREATE TABLE " + Tables.INGREDIENTS +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +
                IngredientColumns.COUNT + " TEXT," +
                IngredientColumns.UPDATED_AT + " INTEGER," +
                IngredientColumns.PRODUCT_ID + " INTEGER," +
                IngredientColumns.DIMENSION_ID + " INTEGER" +
                ")";
        db.execSQL(INGREDIENTS_CREATE);

        // PACKAGES
        String PACKAGES_CREATE = "CREATE TABLE " + Tables.PACKAGES +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +
                PackageColumns.NAME + " TEXT," +
                PackageColumns.DESCRIPTION + " TEXT," +
                PackageColumns.IMAGE_URL + " TEXT," +
                PackageColumns.POSTING_TEXT + " TEXT," +
                PackageColumns.POSTING_IMAGE_URL + " TEXT," +
                PackageColumns.PURCHASE_TYPE + " INTEGER," +
                PackageColumns.COST + " TEXT," +
                PackageColumns.UPDATED_AT + " INTEGER," +
                PackageColumns.STEP_LIST_IDS + " TEXT," +
                PackageColumns.RECIPE_LIST_IDS + " TEXT," +
                PackageColumns.IS_NEW + " INTEGER DEFAULT 1," +
                PackageColumns.IS_SHOWED + " INTEGER DEFAULT 0" +
                ")";
        db.execSQL(PACKAGES_CREATE);

        // DIMENSIONS
        String DIMENSIONS_CREATE = "CREATE TABLE " + Tables.DIMENSIONS +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +
                DimensionColumns.NAME + " TEXT," +
                DimensionColumns.UPDATED_AT + " INTEGER" +
                ")";
        db.execSQL(DIMENSIONS_CREATE);

        // PRODUCTS
        String PRODUCTS_CREATE = "CREATE TABLE " + Tables.PRODUCTS +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +
                ProductColumns.NAME + " TEXT," +
                ProductColumns.NAME_LOW + " TEXT," +
                ProductColumns.UPDATED_AT + " INTEGER" +
                ")";
        db.execSQL(PRODUCTS_CREATE);

        // NOTES
        String NOTES_CREATE = "CREATE TABLE " + Tables.NOTES +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NoteColumns.DATE + " INTEGER," +
                NoteColumns.TEXT + " TEXT," +
                NoteColumns.BIG_IMGS + " TEXT," +
                NoteColumns.SMALL_IMGS + " TEXT," +
                NoteColumns.INTERVALS + " TEXT," +
                NoteColumns.RECIPE_ID + " INTEGER," +
                NoteColumns.RECIPE_NAME + " TEXT," +
                NoteColumns.IMAGE_URL + " TEXT" +
                ")";
        db.execSQL(NOTES_CREATE);

        // Each row links one recipe to one ingredient and one product by id. This is the
        // relational form of the id lists kept as text in the recipes table.
        String RECIPE_ING_RELATIONS_CREATE = "CREATE TABLE " + Tables.RECIPE_RELATIONS +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                RecipeIngRelationsColumns.RECIPE_ID + " INTEGER," +
                RecipeIngRelationsColumns.INGREDIENT_ID + " INTEGER," +
                RecipeIngRelationsColumns.PRODUCT_ID + " INTEGER" +
                ")";
        db.execSQL(RECIPE_ING_RELATIONS_CREATE);

        // PURCHASES
        String PURCHASE_CREATE = "CREATE TABLE " + Tables.PURCHASES +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                PurchaseColumns.NAME + " TEXT," +
                PurchaseColumns.COUNT + " TEXT," +
                PurchaseColumns.DIMENSION + " TEXT," +
                PurchaseColumns.RECIPE_ID + " INTEGER," +
                PurchaseColumns.INGREDIENT_ID + " INTEGER," +
                PurchaseColumns.DELETED + " INTEGER," +
                PurchaseColumns.DELETED_ + " INTEGER" +
                ")";
        db.execSQL(PURCHASE_CREATE);

        // TIMESTAMPS
        String TIMESTAMP_CREATE = "CREATE TABLE " + Tables.TIMESTAMPS +
                " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                TimestampColumns.NAME + " TEXT," +
                TimestampColumns.TIMESTAMP + " TEXT" +
                ")";
        db.execSQL(TIMESTAMP_CREATE);


    }

    /**
     * Does nothing. Opening a file with a lower user_version only raises the stored version to
     * getVersion() and leaves every table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * These strings serve both as SQLite table names and as the single path segments DBProvider
     * registers under its authority.
     */
    public interface Tables{
        public static final String RECIPES = "recipes";
        public static final String CATEGORIES = "category";
        public static final String STEPS = "steps";
        public static final String INGREDIENTS = "ingredients";
        public static final String PACKAGES = "packages";
        public static final String DIMENSIONS = "dimensions";
        public static final String PRODUCTS = "products";
        public static final String NOTES = "notes";
        public static final String RECIPE_RELATIONS = "recipe_ing_relations";
        public static final String PURCHASES = "purchases";
        public static final String TIMESTAMPS = "timestamps";
        /**
         * This join is read-only: inserts, updates and deletes against it fail in SQLite because
         * it is not a table. The aliases i, d and p must match Projection.INGREDIENTS_FULL and any
         * selection. Ingredients without a matching product or dimension still appear once, with a
         * null prod_name or dim_name.
         */
        public static final String INGREDIENTS_FULL = "ingredients i" +
                " LEFT OUTER JOIN dimensions d ON (i.dimension_id = d._id)" +
                " LEFT OUTER JOIN products p ON i.product_id = p._id ";
        /**
         * Recipes whose package_id matches no package still appear, with null package columns.
         * Both tables have _id, name, purchase_type, updated_at and step_list_ids, so projections
         * and selections must prefix those names with the table name to avoid ambiguous-column
         * errors.
         */
        public static final String PACKAGE_PURCHASE = Tables.RECIPES +
                "  LEFT OUTER JOIN " + Tables.PACKAGES + " ON (" + Tables.RECIPES + '.' + RecipeColumns.PACKAGE_ID + " = " + Tables.PACKAGES + '.' + BaseColumns._ID + ") ";

    }
    public interface Projection{
        /**
         * Returns d.name as dim_name and p.name as prod_name, so readers of an INGREDIENTS_FULL
         * cursor find those names under IngredientColumns.DIMENSION_NAME and PRODUCT_NAME.
         */
        public static final String INGREDIENTS_FULL = "i." + BaseColumns._ID + ", "
                + "i." + IngredientColumns.COUNT + ", "
                + "i." + IngredientColumns.UPDATED_AT + ", "
                + "i." + IngredientColumns.PRODUCT_ID + ", "
                + "i." + IngredientColumns.DIMENSION_ID + ", "
                + "d." + DimensionColumns.NAME + " " + IngredientColumns.DIMENSION_NAME + ", "
                + "p." + DimensionColumns.NAME + " " + IngredientColumns.PRODUCT_NAME + " ";
    }

    /**
     * NAME_LOW here is "name_lowcase", but ProductColumns.NAME_LOW is "name_low". The two are
     * different columns and must not be swapped.
     */
    public interface RecipeColumns{
        public static final String NAME = "name";
        public static final String NAME_LOW = "name_lowcase";
        public static final String COOKING_TIME = "cooking_time";
        public static final String IS_FAVORITE = "is_favorite";
        public static final String IS_THE_BEST = "is_the_best";
        public static final String CONTENT_TYPE = "content_type";
        public static final String IMAGE_URL = "img_url";
        public static final String INGREDIET_LIST_IDS = "ingredient_list_ids";
        public static final String STEP_LIST_IDS = "step_list_ids";
        public static final String UPDATED_AT = "updated_at";
        public static final String WATCHED_AT = "watched_at";
        public static final String PURCHASE_TYPE = "purchase_type";
        public static final String PACKAGE_ID = "package_id";
    }
    public interface CategoryColumns{
        public static final String NAME = "name";
        public static final String IMAGE_URL = "image_url";
        public static final String RECIPE_LIST_IDS = "recipe_list";
        public static final String UPDATED_AT = "updated_at";
    }
    public interface StepColumns{
        public static final String DESCRIPTION = "description";
        public static final String NUMBER = "number";
        public static final String CONTENT_TYPE = "content_type";
        public static final String IMAGE_PORTRAIT_URL = "img_portrait_url";
        public static final String MEDIA_LANDSCAPE_URL = "media_landscape_url";
        public static final String UPDATED_AT = "updated_at";
    }
    /**
     * ID_FULL, DIMENSION_NAME and PRODUCT_NAME are not columns of the ingredients table. They are
     * valid only in queries against the INGREDIENTS_FULL join, and ID_FULL carries the "i." alias
     * for use in selections there.
     */
    public interface IngredientColumns {
        public static final String COUNT = "count";
        public static final String PRODUCT_ID = "product_id";
        public static final String DIMENSION_ID = "dimension_id";
        public static final String UPDATED_AT = "updated_at";
        public static final String ID_FULL = "i." + BaseColumns._ID;
        public static final String DIMENSION_NAME = "dim_name";
        public static final String PRODUCT_NAME = "prod_name";
    }
    public interface PackageColumns{
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String IMAGE_URL = "image_url";
        public static final String POSTING_TEXT = "posting_text";
        public static final String POSTING_IMAGE_URL = "posting_image_url";
        public static final String PURCHASE_TYPE = "purchase_type";
        public static final String COST = "cost";
        public static final String UPDATED_AT = "updated_at";
        public static final String STEP_LIST_IDS = "step_list_ids";
        public static final String RECIPE_LIST_IDS = "recipe_list_ids";
        public static final String IS_NEW = "is_new";
        public static final String IS_SHOWED = "is_showed";
    }
    public interface DimensionColumns{
        public static final String NAME = "name";
        public static final String UPDATED_AT = "updated_at";
    }
    public interface ProductColumns{
        public static final String NAME = "name";
        public static final String NAME_LOW = "name_low";
        public static final String UPDATED_AT = "updated_at";
    }
    public interface NoteColumns{
        public static final String DATE = "date";
        public static final String TEXT = "text";
        public static final String BIG_IMGS = "big_imgs";
        public static final String SMALL_IMGS = "small_imgs";
        public static final String INTERVALS = "intervals";
        public static final String RECIPE_ID = "recipe_id";
        public static final String RECIPE_NAME = "recipe_name";
        public static final String IMAGE_URL = "image_url";
    }
    public interface RecipeIngRelationsColumns{
        public static final String RECIPE_ID = "recipe_id";
        public static final String INGREDIENT_ID = "ingredient_id";
        public static final String PRODUCT_ID = "product_id";
    }
    /**
     * DELETED and DELETED_ are two distinct columns, "deleted" and "deleted_".
     */
    public interface PurchaseColumns{
        public static final String NAME = "name";
        public static final String COUNT = "count";
        public static final String DIMENSION = "dimension";
        public static final String RECIPE_ID = "recipe_id";
        public static final String INGREDIENT_ID = "ingredient_id";
        public static final String DELETED = "deleted";
        public static final String DELETED_ = "deleted_";
    }
    public interface TimestampColumns{
        public static final String NAME = "name";
        public static final String TIMESTAMP = "timestamp";
    }

}
