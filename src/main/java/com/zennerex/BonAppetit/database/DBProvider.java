/*
 * Serves the tables defined in DBHelper through a ContentProvider. A UriMatcher maps each
 * single-segment path under AUTHORITY to a table name or join expression. Every query, insert,
 * update and delete resolves the table from the URI, takes the helper's writable database, and
 * passes the caller's arguments on to SQLiteDatabase unchanged. Writes then notify observers of
 * the URI they were given.
 */
package com.zennerex.BonAppetit.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DBProvider extends ContentProvider {
    /**
     * These codes only need to be distinct from one another and from UriMatcher.NO_MATCH (-1).
     * Their numeric order has no meaning.
     */
    private static final int RECIPES = 0;
    private static final int NOTES = 1;
    private static final int CATEGORIES = 2;
    private static final int STEPS = 3;
    private static final int INGREDIENTS = 4;
    private static final int PACKAGES = 5;
    private static final int DIMENSIONS = 6;
    private static final int PRODUCTS = 7;
    private static final int RECIPE_RELATIONS = 8;
    private static final int PURCHASES = 9;
    // Ингредиент со связями
    private static final int INGREDIENT_FULL = 11;
    private static final int TIMESTAMPS = 10;
    private static final int PACKAGE_PURCHASE = 12;

    /**
     * ContentResolver routes a URI to this provider only if this value equals the
     * android:authorities declared for it.
     */
    public static final String AUTHORITY = "com.zennerex.BonAppetit.database.DbProvider";


    /**
     * mDatabase is reassigned on every call and holds nothing between calls.
     */
    SQLiteDatabase mDatabase;
    DBHelper mDbHelper;


    /**
     * Built when the instance is constructed, so it is ready before onCreate.
     */
    UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Each pattern is a bare table path with no "/#" id pattern. The id-suffixed URI that insert
     * returns therefore matches nothing and makes getTableByUri throw if it is passed back.
     */
    private static UriMatcher buildUriMatcher(){
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, DBHelper.Tables.RECIPES, RECIPES);
        matcher.addURI(AUTHORITY, DBHelper.Tables.NOTES, NOTES);
        matcher.addURI(AUTHORITY, DBHelper.Tables.CATEGORIES, CATEGORIES);
        matcher.addURI(AUTHORITY, DBHelper.Tables.STEPS, STEPS);
        matcher.addURI(AUTHORITY, DBHelper.Tables.INGREDIENTS, INGREDIENTS);
        matcher.addURI(AUTHORITY, DBHelper.Tables.PACKAGES, PACKAGES);
        matcher.addURI(AUTHORITY, DBHelper.Tables.DIMENSIONS, DIMENSIONS);
        matcher.addURI(AUTHORITY, DBHelper.Tables.PRODUCTS, PRODUCTS);
        matcher.addURI(AUTHORITY, DBHelper.Tables.RECIPE_RELATIONS, RECIPE_RELATIONS);
        matcher.addURI(AUTHORITY, DBHelper.Tables.PURCHASES, PURCHASES);
        // The join expression itself is the registered path, and getTableByUri turns it back into
        // the same string for the FROM clause.
        matcher.addURI(AUTHORITY, DBHelper.Tables.INGREDIENTS_FULL, INGREDIENT_FULL);
        matcher.addURI(AUTHORITY, DBHelper.Tables.TIMESTAMPS, TIMESTAMPS);
        matcher.addURI(AUTHORITY, DBHelper.Tables.PACKAGE_PURCHASE, PACKAGE_PURCHASE);

        return matcher;
    }

    private String getTableByUri(Uri uri){
        String table;
        switch (sUriMatcher.match(uri)){
            case RECIPES:
                table = DBHelper.Tables.RECIPES;
                break;
            case NOTES:
                table = DBHelper.Tables.NOTES;
                break;
            case CATEGORIES:
                table = DBHelper.Tables.CATEGORIES;
                break;
            case STEPS:
                table = DBHelper.Tables.STEPS;
                break;
            case INGREDIENTS:
                table = DBHelper.Tables.INGREDIENTS;
                break;
            case PACKAGES:
                table = DBHelper.Tables.PACKAGES;
                break;
            case DIMENSIONS:
                table = DBHelper.Tables.DIMENSIONS;
                break;
            case PRODUCTS:
                table = DBHelper.Tables.PRODUCTS;
                break;
            case RECIPE_RELATIONS:
                table = DBHelper.Tables.RECIPE_RELATIONS;
                break;
            case PURCHASES:
                table = DBHelper.Tables.PURCHASES;
                break;
            case INGREDIENT_FULL:
                table = DBHelper.Tables.INGREDIENTS_FULL;
                break;
            case TIMESTAMPS:
                table = DBHelper.Tables.TIMESTAMPS;
                break;
            case PACKAGE_PURCHASE:
                table = DBHelper.Tables.PACKAGE_PURCHASE;
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);

        }
        return table;
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper. The database file is not opened until the first query or write.
        mDbHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // The helper caches the connection, so later calls get the same database. If the file
        // cannot be opened, the call throws.
        mDatabase = mDbHelper.getWritableDatabase();
        String table;
        if (mDatabase != null){
            table = getTableByUri(uri);
            // groupBy and having are always null. For the join URIs, the join string becomes the
            // FROM clause, for example "FROM ingredients i LEFT OUTER JOIN ...".
            cursor = mDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mDatabase = mDbHelper.getWritableDatabase();
        String table = getTableByUri(uri);
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted. In that case the
        // returned URI ends in /-1, and the change notification is sent anyway.
        long id = mDatabase.insert(table, null, values);
        Uri resultUri = ContentUris.withAppendedId(uri, id);
        // Observers are notified on the base table URI, not on the id-suffixed one.
        getContext().getContentResolver().notifyChange(uri, null);
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTableByUri(uri);
        mDatabase = mDbHelper.getWritableDatabase();
        // With a null selection, every row of the table is deleted and the count of removed rows
        // is returned.
        int cnt = mDatabase.delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        mDatabase = mDbHelper.getWritableDatabase();
        String table = getTableByUri(uri);
        // Returns the number of rows changed. A null selection updates every row.
        int cnt = mDatabase.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }
}
