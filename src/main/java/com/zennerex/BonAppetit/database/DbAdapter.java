/*
 * Static helpers that read and write the app's recipes, packages, categories, steps, ingredients,
 * products, notes, purchases and timestamps through the ContentResolver, using content URIs built
 * by buildUri under one provider authority. The class holds no fields, so every call works only on
 * the resolver of the Context passed in. Sync data enters through insertModels and removeModels.
 * Packages first push their purchase type and package id into the recipes they list, then models
 * are upserted: a batch of updates runs, and rows whose update touched nothing are inserted in a
 * second batch. Reads query the provider, build one model per cursor row through the model
 * classes' cursor factories, and close the cursor before returning.
 */
package com.zennerex.BonAppetit.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.zennerex.BonAppetit.api.json_model.MainJsonModel;
import com.zennerex.BonAppetit.api.model.CategoryModel;
import com.zennerex.BonAppetit.api.model.IngredientModel;
import com.zennerex.BonAppetit.api.model.Model;
import com.zennerex.BonAppetit.api.model.PackageModel;
import com.zennerex.BonAppetit.api.model.ProductModel;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.api.model.StepModel;
import com.zennerex.BonAppetit.model.Note;
import com.zennerex.BonAppetit.model.PurchaseModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DbAdapter {

    public static Uri buildUri(String table) {
        return Uri.parse("content://" + "com.zennerex.BonAppetit.database.DbProvider" + "/" + table);
    }

    /**
     * Upsert of one recipe: the update by _id runs first, and only when it reports zero changed
     * rows is the same set of values inserted as a new row.
     */
    public static void updateRecipeModel(Context context, RecipeModel recipeModel) {
        Uri uri = buildUri("recipes");

        // The id is concatenated into the selection rather than bound as an argument, so the
        // update matches exactly one _id and leaves other rows alone.
        int rowCnt = context.getContentResolver().update(uri, recipeModel.buildContentValues(),
                "_id" + "=" + recipeModel.getId(), null);

        if (rowCnt == 0) {
            context.getContentResolver().insert(uri, recipeModel.buildContentValues());
        }
    }

    public static void updateOneFavStatusRecipeModel(Context context, RecipeModel recipeModel) {
        Uri uri = buildUri("recipes");

        ContentValues contentValues = new ContentValues();
        // Only the favorite flag is written, so every other column of the stored recipe keeps its
        // current value.
        contentValues.put("is_favorite", recipeModel.isFavorite());

        context.getContentResolver().update(uri, contentValues,
                "_id" + "=" + recipeModel.getId(), null);
    }


    /**
     * One update per recipe, all in a single batch. As in every batch method here but
     * insertModels, batch errors are printed and not passed to the caller.
     */
    public static void updateFavStatusRecipeModels(Context context, ArrayList<RecipeModel> recipeModels) {
        // An empty list returns before any batch is built, so no provider call is made.
        if (recipeModels.size() == 0) return;

        Uri uri = buildUri("recipes");

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // One ContentValues is filled again on each pass; each operation is built in the same pass
        // that sets its value.
        ContentValues contentValues = new ContentValues();

        for (RecipeModel recipeModel : recipeModels) {
            contentValues.put("is_favorite", recipeModel.isFavorite());

            operations.add(ContentProviderOperation.newUpdate(uri)
                    .withSelection("_id=?", new String[]{String.valueOf(recipeModel.getId())})
                    .withValues(contentValues)
                    .build());
        }

        try {
            // Updates whose _id matches no row change nothing and are not inserted; only existing
            // recipes get the new flag.
            context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The array returned by getModels is taken to hold models of one type and table, all read from
     * the first element. A failed batch is rethrown as IOException, unlike the other batch writers
     * here.
     */
    public static void insertModels(Context context, MainJsonModel mainModelJson) throws IOException {
        // Package recipe links are written before the packages themselves, so recipes listed by a
        // package get its purchase type and id even when the package row is new. The cast needs
        // the array's runtime type to be PackageModel[], not only its first element.
        if (mainModelJson.getModels().length > 0 && mainModelJson.getModels()[0] instanceof PackageModel) {
            PackageModel[] modelsArray = (PackageModel[]) mainModelJson.getModels();
            ArrayList<PackageModel> models = new ArrayList<>(Arrays.asList(modelsArray));
            fillRecipePackages(context, models);
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        Model[] models = mainModelJson.getModels();

        // This check comes after the package step, which is itself guarded by the length test, so
        // an empty response writes nothing.
        if (models.length == 0) return;

        Uri uri = buildUri(models[0].getDbTable());
        String packageIdInSelection = "";

        // For packages and recipes the update also needs purchase_type to differ from -2. A stored
        // row with that value is not updated, its count comes back as zero, and an insert is
        // queued for it below.
        if (models[0].getDbTable().equals("packages")) {
            packageIdInSelection = " AND " + "purchase_type" + "!=" + -2;
        } else if (models[0].getDbTable().equals("recipes")) {
            packageIdInSelection = " AND " + "purchase_type" + "!=" + -2;
        }

        // Operations are appended in the same order as models, which lets result i be matched to
        // models[i] after the batch.
        for (Model model : mainModelJson.getModels()) {
            operations.add(ContentProviderOperation.newUpdate(uri)
                    .withSelection("_id" + "=?" + packageIdInSelection, new String[]{String.valueOf(model.getId())})
                    .withValues(model.buildContentValues())
                    .build());

        }

        try {
            ContentProviderResult[] updateResults = context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operations);
            if (updateResults.length > 0) {
                ArrayList<ContentProviderOperation> operationsInsert = new ArrayList<>();

                for (int i = 0; i < updateResults.length; i++) {
                    // Example: three models whose updates report counts 1, 0, 1 produce a single
                    // insert, built from models[1].
                    if (updateResults[i].count == 0) {
                        operationsInsert.add(ContentProviderOperation.newInsert(uri)
                                .withValues(models[i].buildContentValues())
                                .build());
                    }
                }
                // The insert batch runs even when every update matched, in which case it is an
                // empty list.
                context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operationsInsert);
            }

        } catch (RemoteException e) {
            throw new IOException(e);
        } catch (OperationApplicationException e) {
            throw new IOException(e);
        }

    }

    public static void removeModels(Context context, MainJsonModel mainModelJson) {
        // The removed ids come from the response result, separate from the array of changed
        // models.
        Integer[] modelsIdRemoved = mainModelJson.getResult().getRemoved_list_ids();
        if (modelsIdRemoved.length == 0) return;
        // Rows are deleted from the table of the models' type, which the models array has even
        // when the response holds no changed model.
        String table;
        try {
            // The array's component class is instantiated through its no-argument constructor only
            // to ask for its table name; a class without such a constructor ends the call with a
            // RuntimeException.
            table = ((Model) mainModelJson.getModels().getClass().getComponentType().getDeclaredConstructor().newInstance()).getDbTable();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }

        StringBuilder strBulder = new StringBuilder();
        // Example: ids 3 and 7 build "3,7,", and the last character is cut to give "3,7" for the
        // IN list.
        for (int each : modelsIdRemoved) {
            strBulder.append(each);
            strBulder.append(",");
        }
        String idsWithComa = strBulder.toString();
        String idsWithoutComa = idsWithComa.substring(0, idsWithComa.length() - 1);

        Uri uri = buildUri(table);
        context.getContentResolver().delete(uri, "_id" + " in (" + idsWithoutComa + ")", null);


        // When packages are removed, recipes still pointing at them are reset. The package rows
        // are already deleted by this point, so only recipes are updated.
        if (mainModelJson.getModels() instanceof PackageModel[]) {
            dropPackageInRecipes(context, modelsIdRemoved);
        }
    }


    /**
     * For each package and each recipe id it lists, one update copies the package's purchase type
     * and id into that recipe. Recipes that do not exist, or whose purchase_type is -2, are left
     * unchanged.
     */
    public static void fillRecipePackages(Context context, ArrayList<PackageModel> packages) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = buildUri("recipes");

        //if packageModel exist we update all recipes by recipe_id from packageModel
        for (PackageModel packageModel : packages) {
            // A package listing five recipes adds five operations, so the batch size is the sum of
            // all recipe list lengths.
            for (long recipeId : packageModel.getRecipeListIds()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("purchase_type", packageModel.getPurchaseType());
                contentValues.put("package_id", packageModel.getId());

                ContentProviderOperation operation;
                operation = ContentProviderOperation.newUpdate(uri)
                        .withSelection("_id=" + recipeId + " AND " +
                                "purchase_type" + "!=" + -2, null)
                        .withValues(contentValues)
                        .build();

                operations.add(operation);
            }
        }

        try {
            // All updates go in one batch; a failure is printed and the caller is not told.
            context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the recipe–ingredient link table from scratch: every link row is deleted, then
     * links are inserted again for each stored recipe. The delete must come first because
     * insertRelations only inserts and would otherwise duplicate rows.
     */
    public static void fillRelations(Context context) {
        context.getContentResolver().delete(buildUri("recipe_ing_relations"), null, null);

        // A null selection reads all recipes in the default purchase_type, name order.
        ArrayList<RecipeModel> recipeModels = getRecipesList(context, null);
        for (RecipeModel each : recipeModels) {
            insertRelations(context, each);
        }
    }


    public static void updatePackageIsNew(Context context, PackageModel packageModel) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues packageValues = new ContentValues();
        packageValues.put("is_new", packageModel.isNew());

        // The IN list holds a single id, so this updates at most that package's is_new column.
        resolver.update(buildUri("packages"), packageValues,
                "_id" + " in (" + packageModel.getId() + ")", null);
    }

    public static void updatePackageIsShowed(Context context, PackageModel packageModel) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues packageValues = new ContentValues();
        packageValues.put("is_showed", packageModel.isShowed());

        // As with is_new, only the is_showed column of the one package is written.
        resolver.update(buildUri("packages"), packageValues,
                "_id" + " in (" + packageModel.getId() + ")", null);
    }


    /**
     * Inserts one link row per ingredient found for the recipe, holding recipe, ingredient and
     * product ids. Existing links are not removed first, so callers that rebuild must clear the
     * table beforehand.
     */
    public static void insertRelations(Context context, RecipeModel recipeModel) {
        // getFormatIngredientList supplies a comma-separated id string; an empty string yields no
        // ingredients and the method returns before any batch is built.
        ArrayList<IngredientModel> ingredientModels = getIngredientListById(context, recipeModel.getFormatIngredientList());

        if (ingredientModels.size() == 0) return;

        long recipeId = recipeModel.getId();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = buildUri("recipe_ing_relations");

        for (IngredientModel ingredientModel : ingredientModels) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("recipe_id", recipeId);
            contentValues.put("ingredient_id", ingredientModel.getId());
            contentValues.put("product_id", ingredientModel.getProductId());

            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValues(contentValues)
                    .build());
        }

        try {
            context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a cursor already moved to its first row, or null when the query fails or finds no
     * row. The cursor is closed here only in the empty case, so the caller closes it otherwise.
     */
    private static Cursor getModelCursor(Context context, Uri uri, long id) {
        Cursor cursor = context.getContentResolver().query(uri, null, "_id" + "=?",
                new String[]{String.valueOf(id)}, null);

        if (cursor == null) return null;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    public static ArrayList<CategoryModel> getCategories(Context context) {
        ArrayList<CategoryModel> categories = new ArrayList<>();

        // The provider sorts by name, but the list is sorted again below, so the order returned to
        // the caller comes from the comparator.
        Cursor cursor = context.getContentResolver().query(buildUri("category"), null, null, null, "name");

        if (cursor == null) return categories;

        if (cursor.moveToFirst()) {
            do {
                categories.add(CategoryModel.buildModelByCursor(cursor));
            } while (cursor.moveToNext());
        }

        // Ids are compared with < and > rather than subtracted, which keeps large long ids from
        // overflowing. Example: ids 2, 5, 3 come out as 5, 3, 2, so the highest id is first. The
        // sort is stable, so equal ids keep their name order.
        Collections.sort(categories, new Comparator<CategoryModel>() {
            @Override
            public int compare(CategoryModel lhs, CategoryModel rhs) {
                if (lhs.getId() > rhs.getId()) return -1;
                else if (lhs.getId() < rhs.getId()) return 1;
                else return 0;
            }
        });

        cursor.close();
        return categories;
    }

    public static RecipeModel getRecipeModelById(Context context, long recipeId) {
        // A one-element IN list reuses the list query; the first recipe found is returned, or null
        // when there is none.
        ArrayList<RecipeModel> recipeModels = getRecipesList(context, "_id" + " in (" + String.valueOf(recipeId) + ")");

        if (recipeModels == null || recipeModels.size() == 0) return null;
        return recipeModels.get(0);
    }

    public static ArrayList<RecipeModel> getRecipeListByIds(Context context, ArrayList<Long> recipeIdList) {
        ArrayList<RecipeModel> recipeModels;

        // An empty id list returns at once, since it would build an empty IN list.
        if (recipeIdList.size() == 0) return new ArrayList<>();

        // Example: ids 4 and 9 give the selection "_id in (4,9)".
        StringBuilder strBulder = new StringBuilder();
        for (long each : recipeIdList) {
            strBulder.append(each);
            strBulder.append(",");
        }
        String idsWithComa = strBulder.toString();
        String idsWithoutComa = idsWithComa.substring(0, idsWithComa.length() - 1);


        String existsRecipeIds = "_id" + " in (" + idsWithoutComa + ")";

        // Results follow the default purchase_type, name order, not the order of the id list.
        recipeModels = getRecipesList(context, existsRecipeIds);
        return recipeModels;
    }


    public static ArrayList<RecipeModel> getRecipesList(Context context, String selection) {
        // Default order: by purchase_type ascending, then by name within each purchase type.
        return getRecipesList(context, selection, "purchase_type" + " ASC" + "," + "name" + " ASC");
    }


    /**
     * Returns an empty list, never null, when the cursor is null or has no rows. Each row becomes
     * one RecipeModel.
     */
    public static ArrayList<RecipeModel> getRecipesList(Context context, String selection, String order) {
        ArrayList<RecipeModel> recipeModels = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(buildUri("recipes"), null, selection, null, order);

        if (cursor == null) return recipeModels;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return recipeModels;
        }

        do {
            recipeModels.add(RecipeModel.buildModelByCursor(cursor));
        } while (cursor.moveToNext());

        cursor.close();
        return recipeModels;
    }


    public static ArrayList<ProductModel> getProductsList(Context context, String selection) {
        ArrayList<ProductModel> productModels = new ArrayList<>();
        // The provider sorts by name, and rows are filtered one by one in the loop, so the result
        // stays in name order.
        Cursor cursor = context.getContentResolver().query(buildUri("products"), null, selection, null, "name");

        if (cursor == null) return productModels;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return productModels;
        }

        do {
            String str = cursor.getString(cursor.getColumnIndex("name"));

            // keep only products whose name starts with an uppercase non-ASCII letter
            if (str != null && str.length() > 0) {
                // getBytes uses the platform default charset, UTF-8 on Android. There, any
                // non-ASCII first character starts with a byte of 0x80 or more, which is negative
                // as a Java byte, so bytes[0] < 0 tests for a non-ASCII start. A name starting
                // with an ASCII letter such as "Apple" is dropped.
                byte[] bytes = str.getBytes();
                if (bytes[0] < 0 || bytes[0] > 127) {
                    char myChar = str.charAt(0);

                    // A character is kept when upper-casing leaves it unchanged. A non-ASCII first
                    // character that has no case therefore passes too, while a lowercase first
                    // letter does not.
                    if (Character.toUpperCase(myChar) == myChar) {
                        productModels.add(ProductModel.buildModelByCursor(cursor));
                    }
                }

            }
        } while (cursor.moveToNext());

        cursor.close();
        return productModels;
    }

    /**
     * Takes ingredient ids as a comma-separated string and returns ingredients joined with their
     * dimension and product names. An empty string returns an empty list with no query.
     */
    public static ArrayList<IngredientModel> getFullIngredientList(Context context, String ingredientIds) {
        ArrayList<IngredientModel> ingredientModels = new ArrayList<>();

        if (ingredientIds.equals("")) {
            return ingredientModels;
        }

        // Only one trailing comma is cut; for example, "3,5," becomes "3,5" for the IN list.
        if (ingredientIds.endsWith(",")) {
            ingredientIds = ingredientIds.substring(0, ingredientIds.length() - 1);
        }

        // The join text is passed as the table part of the URI. An ingredient with NULL
        // dimension_id comes back once, with a null dim_name.
        Uri uri = buildUri(
                "ingredients" +
                        " i LEFT OUTER JOIN " +
                        "dimensions" + " d ON (i."
                        + "dimension_id" + " = d."
                        + "_id" + ") LEFT OUTER JOIN "
                        + "products" + " p ON i."
                        + "product_id" + " = p."
                        + "_id" + " ");


        // The id column is prefixed with the ingredients alias i, because dimensions and products
        // in the join also have an _id column.
        String sqlSelection = "i." + "_id" + " in (" + ingredientIds + ")";

        // The two name columns are aliased as dim_name and prod_name, so the cursor factory can
        // tell them apart; without the aliases both would come back as name. Because the products
        // join is also a LEFT OUTER JOIN, an ingredient without a matching product still appears,
        // with a null prod_name.
        String[] projection = new String[]{"i."
                + "_id" + ", i."
                + "count" + ", i."
                + "updated_at" + ", i."
                + "product_id" + ", i."
                + "dimension_id" + ", d."
                + "name" + " "
                + "dim_name" + ", p."
                + "name" + " "
                + "prod_name" + " "};

        Cursor cursor = context.getContentResolver().query(uri, projection, sqlSelection, null, null);

        if (cursor == null) {
            return ingredientModels;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return ingredientModels;
        }

        do {
            // Rows are built with the join-aware factory, which reads the aliased columns that the
            // plain ingredients query does not have.
            IngredientModel ingredientModel = IngredientModel.buildFullIngredientModel((cursor));
            ingredientModels.add(ingredientModel);
        } while (cursor.moveToNext());

        cursor.close();

        return ingredientModels;
    }

    /**
     * Like getFullIngredientList, but it reads only the ingredients table, building each row with
     * the plain factory.
     */
    public static ArrayList<IngredientModel> getIngredientListById(Context context, String ingredientsIds) {
        ArrayList<IngredientModel> ingredientModels = new ArrayList<>();

        if (ingredientsIds.equals("")) {
            return ingredientModels;
        }

        if (ingredientsIds.endsWith(",")) {
            ingredientsIds = ingredientsIds.substring(0, ingredientsIds.length() - 1);
        }

        // Example: "2,8," has been trimmed to "2,8", giving "_id in (2,8)".
        String sqlSelection = "_id" + " in (" + ingredientsIds + ")";

        Cursor cursor = context.getContentResolver().query(buildUri("ingredients"), null, sqlSelection, null, null);

        if (cursor == null) {
            return ingredientModels;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return ingredientModels;
        }

        do {
            IngredientModel ingredientModel = IngredientModel.buildIngredientModel(cursor);
            ingredientModels.add(ingredientModel);
        } while (cursor.moveToNext());

        cursor.close();

        return ingredientModels;
    }

    public static String getRecipeIdsByCategoryId(Context context, String categoryId) {
        String[] columnToTake = new String[]{"recipe_list"};
        // The category id is bound as an argument, and only the recipe_list column is read.
        Cursor cursor = context.getContentResolver().query(buildUri("category"), columnToTake, "_id" + "=?", new String[]{categoryId}, null);

        // The result stays an empty string when the cursor is null or the category does not exist.
        String result = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }

        return result;
    }

    public static ArrayList<StepModel> getStepListByIds(Context context, long[] stepIdsArray) {
        ArrayList<StepModel> stepModels = new ArrayList<>();
        // Runs one query per id. An id with no stored step adds null, so the list keeps the
        // input's length and order.
        for (long each : stepIdsArray) {
            stepModels.add(getStepModel(context, each));
        }
        return stepModels;
    }

    private static StepModel getStepModel(Context context, long id) {
        StepModel stepModel = null;

        Cursor cursor = getModelCursor(context, buildUri("steps"), id);

        if (cursor == null) return stepModel;

        // getModelCursor already moved to the first row, so this check holds for any non-null
        // cursor it returns.
        if (cursor.moveToFirst()) {
            stepModel = StepModel.buildStepModel(cursor);
        }

        cursor.close();
        return stepModel;
    }


    /**
     * Saves a note and returns its id. An id of zero or more updates that row and returns the id,
     * or -1 if no row matched, with no insert in that case. A negative id inserts a new row.
     */
    public static int insertNote(Context context, Note mainNote) {
        int result = -1;
        if (mainNote.getId() >= 0) {
            int rowCnt = context.getContentResolver().update(
                    buildUri("notes"),
                    mainNote.buildContentValues(),
                    "_id" + "=?",
                    new String[]{String.valueOf(mainNote.getId())});

            if (rowCnt > 0)
                result = mainNote.getId();
        } else {
            Uri uri = context.getContentResolver().insert(
                    buildUri("notes"),
                    mainNote.buildContentValues());
            assert uri != null;
            // The new id is read from the last path segment of the returned URI; for example, a
            // URI ending in "/notes/12" gives 12. A non-numeric segment would throw
            // NumberFormatException.
            result = Integer.parseInt(uri.getLastPathSegment());
        }
        return result;
    }

    public static void deleteNote(Context context, long id) {
        context.getContentResolver().delete(
                buildUri("notes"),
                "_id" + "=?",
                new String[]{String.valueOf(id)});
    }

    public static Note getNote(Context context, long recipeId) {
        Note result = null;
        // Only the newest note for the recipe is returned, because rows are sorted by date
        // descending and just the first is read.
        Cursor cursor = context.getContentResolver().query(
                buildUri("notes"),
                null,
                "recipe_id" + "=?",
                new String[]{String.valueOf(recipeId)},
                "date" + " DESC");
        if (cursor == null) return null;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        result = Note.buildNoteByCursor(cursor);
        cursor.close();

        return result;
    }

    public static ArrayList<Note> getMainNoteList(Context context) {
        // All notes, newest first; an empty list is returned when there are none or the cursor is
        // null.
        Cursor cursor = context.getContentResolver().query(
                buildUri("notes"),
                null,
                null,
                null,
                "date" + " DESC");
        ArrayList<Note> notes = new ArrayList<>();

        if (cursor == null) return notes;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return notes;
        }

        do {
            notes.add(Note.buildNoteByCursor(cursor));
        } while (cursor.moveToNext());

        cursor.close();
        return notes;
    }

    public static void deletePurchase(Context context, PurchaseModel purchaseModel) {
        context.getContentResolver().delete(
                buildUri("purchases"),
                "_id" + "=? ",
                new String[]{String.valueOf(purchaseModel.getPurchaseId())});
    }

    /**
     * One delete per purchase, each bound by its purchase id, applied in a single batch; failures
     * are printed.
     */
    public static void deletePurchaseList(Context context, ArrayList<PurchaseModel> purchaseList) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = buildUri("purchases");

        for (PurchaseModel purchaseModel : purchaseList) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("_id" + "=?", new String[]{String.valueOf(purchaseModel.getPurchaseId())})
                    .build());
        }

        try {
            context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each purchase is saved one by one; the returned list holds the same model objects, now
     * carrying their stored ids.
     */
    public static ArrayList<PurchaseModel> insertPurchaseList(Context context, ArrayList<PurchaseModel> purchaseModels) {
        ArrayList<PurchaseModel> result = new ArrayList<>();
        for (PurchaseModel purchaseModel : purchaseModels) {
            result.add(insertPurchase(context, purchaseModel));
        }
        return result;
    }

    public static PurchaseModel insertPurchase(Context context, PurchaseModel purchaseModel) {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();

        Uri uri = buildUri("purchases");
        // These values are built before any id is set on the model, so an insert uses the model's
        // fields as given.
        ContentValues values = purchaseModel.buildContentValues();

        // A known purchase id updates by id. An id of -1 matches on the recipe and ingredient pair
        // instead, which can update several rows. A row added by hand (ingredient -1) is inserted.
        if (purchaseModel.getPurchaseId() != -1) {
            result = context.getContentResolver().update(
                    uri,
                    purchaseModel.buildContentValues(),
                    "_id" + "=?",
                    new String[]{String.valueOf(purchaseModel.getPurchaseId())});
        } else if (purchaseModel.getIngredientId() != -1) {
            result = context.getContentResolver().update(
                    uri,
                    purchaseModel.buildContentValues(),
                    "recipe_id" + "=? AND " + "ingredient_id" + "=?",
                    new String[]{String.valueOf(purchaseModel.getRecipeId()), String.valueOf(purchaseModel.getIngredientId())});
            // Only after a successful pair update is the stored row's id read back. When several
            // rows share the pair, the cursor's first row sets the id.
            if (result > 0) {
                Cursor cursor = resolver.query(uri, new String[]{"_id"}, "recipe_id" + "=? AND " + "ingredient_id" + "=?",
                        new String[]{String.valueOf(purchaseModel.getRecipeId()), String.valueOf(purchaseModel.getIngredientId())}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) purchaseModel.setPurchaseId(cursor.getInt(0));
                    cursor.close();
                }
            }
        }

        // An insert assigns a new purchase id. When the pair update matched, the model took the
        // stored row's id above.
        if (result == 0) { //if no updated
            Uri resultUri = resolver.insert(
                    uri,
                    values);
            assert resultUri != null;
            // As in insertNote, the id is parsed from the last segment of the URI returned by the
            // insert.
            purchaseModel.setPurchaseId(Integer.parseInt(resultUri.getLastPathSegment()));
        }
        return purchaseModel;
    }

    public static ArrayList<PurchaseModel> getPurchaseList(Context context) {
        // Null selection and sort order: every purchase is returned in the provider's default
        // order.
        Cursor cursor = context.getContentResolver().query(
                buildUri("purchases"),
                null,
                null,
                null,
                null);
        ArrayList<PurchaseModel> purchases = new ArrayList<>();

        if (cursor == null) return purchases;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return purchases;
        }

        do {
            purchases.add(PurchaseModel.buildByCursor(cursor));
        } while (cursor.moveToNext());

        cursor.close();
        return purchases;
    }

    /**
     * Sets purchaseType on every package whose cost is in packagesCost, and on every recipe
     * belonging to those packages. packagesCost is placed into the SQL as given, so it must be
     * text valid inside an IN list, such as two comma-separated values.
     */
    public static void updatePackagesStatus(Context context, String packagesCost, int purchaseType) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues recipeValues = new ContentValues();
        recipeValues.put("purchase_type", purchaseType);
        // Recipes are matched through a subquery on packages.cost, so they need no cost column of
        // their own.
        resolver.update(buildUri("recipes"), recipeValues, "package_id"
                + " IN (SELECT " + "_id"
                + " FROM " + "packages"
                + " WHERE " + "cost" + " IN (" + packagesCost + "))", null);

        ContentValues packageValues = new ContentValues();
        packageValues.put("purchase_type", purchaseType);
        resolver.update(buildUri("packages"), packageValues,
                "cost" + " in (" + packagesCost + ")", null);
    }

    /**
     * Обнуление пакета в рецептах, а также изменения статуса рецепта из пакета
     */
    public static void dropPackageInRecipes(Context context, long packageId) {
        // Recipes of the package lose their package link (package_id -1) and get purchase_type -2;
        // the package row itself is then set to -2 as well.
        ContentResolver resolver = context.getContentResolver();

        ContentValues recipeValuesUpdate = new ContentValues();
        recipeValuesUpdate.put("package_id", -1);
        recipeValuesUpdate.put("purchase_type", -2);
        resolver.update(
                buildUri("recipes"),
                recipeValuesUpdate,
                "package_id" + "=?", new String[]{String.valueOf(packageId)});

        ContentValues packageValues = new ContentValues();
        packageValues.put("purchase_type", -2);
        resolver.update(buildUri("packages"), packageValues,
                "_id" + "=?", new String[]{String.valueOf(packageId)});
    }

    /**
     * Batch form used by removeModels. Unlike the public method above, it changes only recipes,
     * because the package rows have already been deleted.
     */
    private static void dropPackageInRecipes(Context context, Integer[] listIdsRemoved) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = buildUri("recipes");

        // The same values apply to every removed package, so one ContentValues is shared by all
        // operations.
        ContentValues recipeValuesUpdate = new ContentValues();
        recipeValuesUpdate.put("package_id", -1);
        recipeValuesUpdate.put("purchase_type", -2);

        for (int idPackage : listIdsRemoved) {
            ContentProviderOperation operation;
            operation = ContentProviderOperation.newUpdate(uri)
                    .withValues(recipeValuesUpdate)
                    .withSelection("package_id" + "=?", new String[]{String.valueOf(idPackage)})
                    .build();
            operations.add(operation);
        }

        try {
            context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the portrait image URL of each step listed in the package's step_list_ids. The list
     * is empty when the package is missing or has no matching steps.
     */
    public static ArrayList<String> getPackageImgs(Context context, long packageId) {
        ArrayList<String> packageImgUrls = new ArrayList<>();

        ContentResolver resolver = context.getContentResolver();
        Cursor packageCursor = resolver.query(
                buildUri("packages"),
                new String[]{"step_list_ids"},
                "_id" + "=?",
                new String[]{String.valueOf(packageId)},
                null);

        if (packageCursor == null) return packageImgUrls;

        if (!packageCursor.moveToFirst()) {
            packageCursor.close();
            return packageImgUrls;
        }

        String stepListIds = packageCursor.getString(0);
        assert stepListIds != null;
        // One trailing comma is removed; for example, "10,11," becomes "10,11", giving "_id in
        // (10,11)".
        if (stepListIds.endsWith(",")) stepListIds = stepListIds.substring(0, stepListIds.length() - 1);
        packageCursor.close();

        // URLs come back in the provider's row order, which need not follow the order in
        // step_list_ids.
        Cursor cursor = resolver.query(buildUri("steps"),
                new String[]{"img_portrait_url"},
                "_id" + " in (" + stepListIds + ")",
                null,
                null);

        if (cursor == null) return packageImgUrls;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return packageImgUrls;
        }

        do {
            packageImgUrls.add(cursor.getString(0));
        } while (cursor.moveToNext());

        cursor.close();
        return packageImgUrls;
    }

    public static PackageModel getPackage(Context context, long packageId) {
        PackageModel packageModel = null;

        // getModelCursor returns a cursor already on its row, so the model is built without
        // another move.
        Cursor cursor = getModelCursor(context, buildUri("packages"), packageId);
        if (cursor == null) return packageModel;

        packageModel = PackageModel.buildModelByCursor(cursor);
        cursor.close();
        return packageModel;
    }




    /**
     * Every package row is returned in the provider's default order; an empty list when there are
     * none.
     */
    public static ArrayList<PackageModel> getPackages(Context context) {
        ArrayList<PackageModel> packages = new ArrayList<>();

        Cursor cursor = context
                .getContentResolver()
                .query(buildUri("packages"),
                        null,
                        null,
                        null,
                        null);

        if (cursor == null) return packages;
        if (cursor.moveToFirst()) {
            do {
                packages.add(PackageModel.buildModelByCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return packages;
    }

    /**
     * Inserts one row per entry with no update step, so names already stored get a second row.
     */
    public static void insertTimestamps_old(Context context, HashMap<String, Long> timestamps) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = buildUri("timestamps");

        for (String name : timestamps.keySet()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", name);
            contentValues.put("timestamp", timestamps.get(name));

            operations.add(ContentProviderOperation.newInsert(uri)
                    .withValues(contentValues)
                    .build());
        }

        try {
            context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Upsert keyed by name. Each name gets an update, and names whose update changed nothing are
     * inserted in a second batch.
     */
    public static void insertTimestamps(Context context, HashMap<String, Long> timestamps) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = buildUri("timestamps");
        // Values are collected in the same loop and order as the operations, so
        // contentValues.get(i) belongs to updateResults[i].
        ArrayList<ContentValues> contentValues = new ArrayList<>();
        ContentValues contentValue;

        for (String name : timestamps.keySet()) {
            contentValue = new ContentValues();
            contentValue.put("name", name);
            contentValue.put("timestamp", timestamps.get(name));

            contentValues.add(contentValue);

            operations.add(ContentProviderOperation.newUpdate(uri)
                    .withSelection("name" + "=?", new String[]{name})
                    .withValues(contentValue)
                    .build());
        }

        try {
            ContentProviderResult[] updateResults = context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operations);
            if (updateResults.length > 0) {
                ArrayList<ContentProviderOperation> operationsInsert = new ArrayList<>();

                for (int i = 0; i < updateResults.length; i++) {

                    // A null count is skipped, so only a result that reports zero changed rows
                    // leads to an insert.
                    if (updateResults[i].count != null && updateResults[i].count == 0) {
                        operationsInsert.add(ContentProviderOperation.newInsert(uri)
                                .withValues(contentValues.get(i))
                                .build());
                    }
                }
                context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operationsInsert);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the stored timestamp for the name, or 0 when the row is missing or the value is null
     * or empty. Non-numeric text would make Long.parseLong throw NumberFormatException.
     */
    public static long getTimestamp(Context context, String name) {
        long result = 0;


        Cursor cursor = context
                .getContentResolver()
                .query(buildUri("timestamps"),
                        new String[]{"timestamp"},
                        "name" + "=?",
                        new String[]{name},
                        null);

        if (cursor == null) return result;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return result;
        }
        String timestamp = cursor.getString(0);

        if (timestamp != null && !timestamp.equals("")) {
            result = Long.parseLong(cursor.getString(0));
        }

        cursor.close();

        return result;
    }


    /**
     * The count of packages with is_new set to 1 comes from the cursor's row count; 0 when the
     * cursor is null.
     */
    public static int getNewPackagesCount(Context context) {
        int result = 0;

        Cursor cursor = context
                .getContentResolver()
                .query(buildUri("packages"),
                        new String[]{"_id"},
                        "is_new" + "=1",
                        null,
                        null);

        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }

        return result;
    }


    public static void getPackagesDummy(Context context) {
        String dummy;

        Cursor cursor = context.getContentResolver().query(buildUri("packages"),
                null,
                null,
                null,
                null);

        if (cursor == null) return;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        do {
            dummy = cursor.getInt(cursor.getColumnIndex("_id")) + " " +
                    cursor.getInt(cursor.getColumnIndex("purchase_type")) + " " +
                    cursor.getString(cursor.getColumnIndex("name")) + " " +
                    cursor.getString(cursor.getColumnIndex("description"));
            //выставить break point
        } while (cursor.moveToNext());

        cursor.close();
    }

    /**
     * Deletes every row of the eleven listed tables in one batch, using a delete with no selection
     * for each. Errors are printed and not passed on.
     */
    public static void clearTables(Context context) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();


        ArrayList<Uri> uriList = new ArrayList<>();
        uriList.add(buildUri("recipes"));
        uriList.add(buildUri("category"));
        uriList.add(buildUri("steps"));
        uriList.add(buildUri("ingredients"));
        uriList.add(buildUri("packages"));
        uriList.add(buildUri("dimensions"));
        uriList.add(buildUri("products"));
        uriList.add(buildUri("notes"));
        uriList.add(buildUri("recipe_ing_relations"));
        uriList.add(buildUri("purchases"));
        uriList.add(buildUri("timestamps"));

        for (Uri uri : uriList) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .build());
        }

        try {
            context.getContentResolver().applyBatch("com.zennerex.BonAppetit.database.DbProvider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Отладочный метод для просмотра базы данных.
     */
    public static void printDbState(Context context) {
        // Holds each table's row count, reset to 0 for each table so that a null cursor logs 0.
        int rowsCnt;
        String dummy;

        ContentResolver resolver = context.getContentResolver();
        ArrayList<Uri> uriList = new ArrayList<>();
        uriList.add(buildUri("recipes"));
        uriList.add(buildUri("category"));
        uriList.add(buildUri("steps"));
        uriList.add(buildUri("ingredients"));
        uriList.add(buildUri("packages"));
        uriList.add(buildUri("dimensions"));
        uriList.add(buildUri("products"));

        for (Uri uri : uriList) {
            // Only the _id column is fetched, since just the row count is needed.
            Cursor cursor = resolver.query(uri, new String[]{"_id"}, null, null, null);
            rowsCnt = 0;

            if (cursor != null) {
                rowsCnt = cursor.getCount();
                cursor.close();
            }
            dummy = uri.getLastPathSegment() + " " + rowsCnt + " записей";

            // Logged at error level under the tag DB_LOADER, one line per table with its name and
            // count.
            Log.e("DB_LOADER", dummy);
        }


    }

}
