/*
 * Downloads the recipe catalogue from a JSON API in a fixed sequence of seven requests and writes
 * each result to the local database. start begins the chain at the categories code. Each Requester
 * posts a JSON body holding the last sync timestamp for that code, parses the reply, and inserts
 * and removes models through DbAdapter. On success the callback launches the next code. After the
 * products step, the saved timestamps and the recipe relations are written, the ApiCallback is
 * told, and a broadcast goes out. The static context, timestamp map and recipes slot are shared
 * across the whole chain.
 */
package com.zennerex.BonAppetit.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zennerex.BonAppetit.api.json_model.CategoryJsonModel;
import com.zennerex.BonAppetit.api.json_model.DimensionJsonModel;
import com.zennerex.BonAppetit.api.json_model.IngredientJsonModel;
import com.zennerex.BonAppetit.api.json_model.MainJsonModel;
import com.zennerex.BonAppetit.api.json_model.PackageJsonModel;
import com.zennerex.BonAppetit.api.json_model.ProductJsonModel;
import com.zennerex.BonAppetit.api.json_model.RecipeJsonModel;
import com.zennerex.BonAppetit.api.json_model.StepJsonModel;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.util.SWAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApiManager {

    /**
     * Every endpoint contains the web-module-prod segment, which getUrlByCode rewrites for the
     * chosen environment and host.
     */
    private interface Urls {
        String APNS_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/push_notification/push";
        String PUSH_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/push_notification/get";
        String CATEGORIES_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/categories/get";
        String METADATA_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/metadata/get";
        String RECIPES_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/recipes/get";
        String STEPS_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/steps/get";
        String INGREDIENT_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/ingredients/get";
        String PACKAGE_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/packages/get";
        String DIMENSION_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/dimensions/get";
        String PRODUCTS_URL = "http://recipes-api.example/web-module-prod/api/v1_1_1/products/get";
    }

    // Выбор серверного окружения: 1 - web-module-dev, 2 - web-module-dev-andr, иначе prod
    private static final int NETWORK_ENV = 2;

    /**
     * Broadcast action sent once, after the products step completes without error.
     */
    public static final String INTENT_FILTER_CALLBACK = "com.zennerex.BonAppetit.ApiManagerReciever";

    /**
     * Used by the database calls that run on background threads; each sendRequest call overwrites
     * it.
     */
    private static Context mContext;

    /**
     * Maps a key from getTimestampByCode to the client clock in milliseconds when that response
     * was parsed; it fills up over the chain and is written to the database during the products
     * step.
     */
    private static HashMap<String, Long> mTimestamps = new HashMap<String, Long>();

    // The recipes response is kept from code 1 until code 6, which inserts their relations
    private static final MainJsonModel[] recipesResponse = new MainJsonModel[1];

    /**
     * The chain advances by adding one to the code, so these values must stay consecutive from 0
     * with PRODUCTS_REQUEST last.
     */
    public static final int CATEGORIES_REQUEST = 0;
    public static final int RECIPE_REQUEST = 1;
    public static final int STEPS_REQUEST = 2;
    public static final int INGREDIENT_REQUEST = 3;
    public static final int PACKAGE_REQUEST = 4;
    public static final int DIMENSION_REQUEST = 5;
    public static final int PRODUCTS_REQUEST = 6;

    /**
     * The application context is kept so the static field does not hold an activity. The supplied
     * context is still passed on, and sendRequest stores that one in mContext.
     */
    public static void start(Context context, ApiCallback apiCallback) {
        mContext = context.getApplicationContext();
        mApiCallback = apiCallback;
        getContent(context, CATEGORIES_REQUEST);
    }

    /**
     * The next request starts only in RequestComplete, after the previous one has finished, so the
     * seven requests run one at a time even though they use a thread pool.
     */
    private static void getContent(final Context context, final int requestCode) {
        ApiManager.sendRequest(context, requestCode, new RequestCallback() {
            @Override
            public void RequestComplete(Integer requestCode, MainJsonModel jsonModel) {
                if (requestCode == PRODUCTS_REQUEST) {
                    if (mApiCallback != null)
                        mApiCallback.onComplete();
                } else {
                    // The recipes are kept until the products step, when every table their
                    // relations point to has been loaded.
                    if (requestCode == RECIPE_REQUEST)
                        recipesResponse[0] = jsonModel;
                    ApiManager.getContent(context, requestCode + 1);
                }
            }

            @Override
            public void synchPreComplete(Integer requestCode) {
                // Runs on the worker thread before onPostExecute, so relations are in the database
                // before onComplete and the broadcast.
                if (requestCode == PRODUCTS_REQUEST) {
                    if (recipesResponse.length > 0 && recipesResponse[0] != null) {
                        RecipeModel[] models = (RecipeModel[]) recipesResponse[0].getModels();
                        for (RecipeModel model : models) {
                            DbAdapter.insertRelations(context, model);
                        }
                    }
                }
            }

            @Override
            public void RequestError(Integer requestCode, Integer error) {
                // No further code is requested, so an error at any step ends the chain there.
                if (mApiCallback != null)
                    mApiCallback.onError(error);
            }
        });
    }

    /**
     * The request code travels as the task parameter; the callback decides what happens after the
     * response.
     */
    public static void sendRequest(final Context context, final int requestCode, final RequestCallback requestCallback) {
        mContext = context;
        new Requester(requestCallback).executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR, requestCode);
    }

    /**
     * AsyncTask, который вызывает запросы по REST к api
     */
    static class Requester extends SWAsyncTask<Integer, Object, Integer> {
        MainJsonModel mainJsonModel;
        RequestCallback callback;
        Integer requestCode;

        Requester(RequestCallback callback) {
            this.callback = callback;
        }

        /**
         * Returns null on success, the HTTP status for a non-200 reply, or -1 when an IOException
         * is thrown; onPostExecute treats only null as success.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            Integer result = null;
            try {
                requestCode = params[0];
                String URL = getUrlByCode(requestCode);
                HttpParams httpParameters = new BasicHttpParams();
                // Both the connect timeout and the read timeout are 20000 ms; when either is
                // exceeded an IOException is thrown, which gives -1.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
                HttpConnectionParams.setSoTimeout(httpParameters, 20000);
                HttpClient client = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(URL);
                httpPost.setHeader("Content-Type", "application/json");
                // The body is the Gson output of RequestJsonBuilder, for example
                // {"request_info":{...},"updated_at":<stored timestamp>}, encoded as UTF-8.
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(buildJsonRequest(requestCode).getBytes("UTF8"));
                httpPost.setEntity(byteArrayEntity);
                HttpResponse response = client.execute(httpPost);
                int statusCode;
                if ((statusCode = response.getStatusLine().getStatusCode()) == 200) {
                    // Parsing also writes to the database here on the worker thread, before the
                    // callback runs.
                    mainJsonModel = parseJsonResponse(response.getEntity().getContent(), requestCode);
                } else {
                    // A 404 reply, for instance, reaches RequestError as 404 and nothing is parsed
                    // or stored.
                    result = statusCode;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Only IOException is turned into an error code here.
                result = -1;
            }
            // Runs whether or not the products request itself succeeded, and stores every
            // timestamp collected earlier in the chain.
            if (requestCode == ApiManager.PRODUCTS_REQUEST)
                DbAdapter.insertTimestamps(mContext, mTimestamps);
            callback.synchPreComplete(requestCode);
            return result;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            // The broadcast goes out after RequestComplete, so ApiCallback.onComplete fires before
            // listeners receive the intent.
            if (errorCode == null) {
                callback.RequestComplete(requestCode, mainJsonModel);
                if (requestCode == ApiManager.PRODUCTS_REQUEST) {
                    Intent intent = new Intent(INTENT_FILTER_CALLBACK);
                    mContext.sendBroadcast(intent);
                }
            } else callback.RequestError(requestCode, errorCode);
        }
    }

    /**
     * Генерирует нужный url для запроса на сервер по коду
     *
     * @param requestCode код запроса
     * @return сроку с нужным URL
     */
    private static String getUrlByCode(int requestCode) {
        // An unrecognised code leaves this empty, and the replacements below then have nothing to
        // change.
        String url = "";
        switch (requestCode) {
            case CATEGORIES_REQUEST:
                url = Urls.CATEGORIES_URL;
                break;
            case RECIPE_REQUEST:
                url = Urls.RECIPES_URL;
                break;
            case STEPS_REQUEST:
                url = Urls.STEPS_URL;
                break;
            case INGREDIENT_REQUEST:
                url = Urls.INGREDIENT_URL;
                break;
            case PACKAGE_REQUEST:
                url = Urls.PACKAGE_URL;
                break;
            case DIMENSION_REQUEST:
                url = Urls.DIMENSION_URL;
                break;
            case PRODUCTS_REQUEST:
                url = Urls.PRODUCTS_URL;
                break;
        }
        // With NETWORK_ENV at 2, the steps code becomes the steps/get path under
        // web-module-dev-andr instead of web-module-prod.
        switch (NETWORK_ENV) {
            case 1:
                url = url.replace("web-module-prod", "web-module-dev");
                break;
            case 2:
                url = url.replace("web-module-prod", "web-module-dev-andr");
                break;
        }
        // The server address can be set with the system property bonappetit.api.host, e.g. http://127.0.0.1:8080
        url = url.replace("http://recipes-api.example", System.getProperty("bonappetit.api.host", "http://recipes-api.example"));
        return url;
    }

    /**
     * Готовит строку для запроса к сервреу
     *
     * @param requestCode Код запроса
     * @return Json c параметрами запроса
     */
    private static String buildJsonRequest(int requestCode) {
        // The key comes from getTimestampByCode, the same key that parseJsonResponse writes, so
        // the server gets back the time of the last successful sync for this kind of data.
        long timestamp = DbAdapter.getTimestamp(mContext, getTimestampByCode(requestCode));
        RequestJsonBuilder jsonBuilder = new RequestJsonBuilder(timestamp);
        // Only fields marked @Expose are written, which limits the body to request_info and
        // updated_at.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String jsonString = gson.toJson(jsonBuilder);
        return jsonString;
    }

    /**
     * These keys are shared between reading and writing in DbAdapter, so renaming one stops the
     * stored timestamp for that code from being found. Unknown codes fall back to the recipe key.
     */
    private static String getTimestampByCode(int requestCode) {
        String result;
        switch (requestCode) {
            case CATEGORIES_REQUEST:
                result = "category_timestamp";
                break;
            case RECIPE_REQUEST:
                result = "recipe_timestamp";
                break;
            case STEPS_REQUEST:
                result = "step_timestamp";
                break;
            case INGREDIENT_REQUEST:
                result = "ingredients_timestamp";
                break;
            case PACKAGE_REQUEST:
                result = "package_timestamp";
                break;
            case DIMENSION_REQUEST:
                result = "dimension_timestamp";
                break;
            case PRODUCTS_REQUEST:
                result = "products_timestamp";
                break;
            default:
                result = "recipe_timestamp";
        }
        return result;
    }

    /**
     * Разбирает строку с полученной информацией из json в нужный объект
     *
     * @param is          Входящий поток с результатами запроса
     * @param requestCode Код запроса
     * @return Модель с полученными данными
     */
    private static MainJsonModel parseJsonResponse(InputStream is, int requestCode) throws IOException {
        // Insertion comes before removal, and the timestamp is recorded only after both DbAdapter
        // calls return.
        String inputString = convertStreamToString(is);
        MainJsonModel jsonModel = getJsonModel(inputString, requestCode);
        DbAdapter.insertModels(mContext, jsonModel);
        DbAdapter.removeModels(mContext, jsonModel);
        // The client clock at parse time is stored, not a time sent by the server.
        mTimestamps.put(getTimestampByCode(requestCode), System.currentTimeMillis());
        return jsonModel;
    }

    private static String convertStreamToString(InputStream is) throws IOException {
        // Uses the platform default charset. readLine drops line breaks, which between JSON tokens
        // are only whitespace.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }

    /**
     * Формирует необходимый класс из полученной информации в Json
     *
     * @param jsonInputString
     * @param requestCode
     */
    private static MainJsonModel getJsonModel(String jsonInputString, int requestCode) {
        // Each code maps to its own MainJsonModel subclass; an unknown code returns null.
        MainJsonModel mainJsonModel = null;
        Gson gson = new Gson();
        switch (requestCode) {
            case CATEGORIES_REQUEST:
                mainJsonModel = gson.fromJson(jsonInputString, CategoryJsonModel.class);
                break;
            case RECIPE_REQUEST:
                mainJsonModel = gson.fromJson(jsonInputString, RecipeJsonModel.class);
                break;
            case STEPS_REQUEST:
                mainJsonModel = gson.fromJson(jsonInputString, StepJsonModel.class);
                break;
            case INGREDIENT_REQUEST:
                mainJsonModel = gson.fromJson(jsonInputString, IngredientJsonModel.class);
                break;
            case PACKAGE_REQUEST:
                mainJsonModel = gson.fromJson(jsonInputString, PackageJsonModel.class);
                break;
            case DIMENSION_REQUEST:
                mainJsonModel = gson.fromJson(jsonInputString, DimensionJsonModel.class);
                break;
            case PRODUCTS_REQUEST:
                mainJsonModel = gson.fromJson(jsonInputString, ProductJsonModel.class);
                break;
        }
        return mainJsonModel;
    }

    /**
     * Logs at error level under the DB_LOADER tag, prefixing the count with a Russian label for
     * the request code.
     */
    private static void printRequestResult(int result, int requestCode) {
        String resultText = "";
        switch (requestCode) {
            case CATEGORIES_REQUEST:
                resultText = "Получено категорий - ";
                break;
            case RECIPE_REQUEST:
                resultText = "Получено рецептов - ";
                break;
            case STEPS_REQUEST:
                resultText = "Получено шагов - ";
                break;
            case INGREDIENT_REQUEST:
                resultText = "Получено ингредиентов - ";
                break;
            case PACKAGE_REQUEST:
                resultText = "Получено пэкэджей - ";
                break;
            case DIMENSION_REQUEST:
                resultText = "Получено ед измерения - ";
                break;
            case PRODUCTS_REQUEST:
                resultText = "Получено продуктов - ";
                break;
        }
        Log.e("DB_LOADER", resultText + result);
    }

    /**
     * RequestComplete and RequestError run on the main thread from onPostExecute. synchPreComplete
     * runs on the worker thread after every request, including failed ones.
     */
    public interface RequestCallback {
        void RequestComplete(Integer requestCode, MainJsonModel jsonModel);

        void RequestError(Integer requestCode, Integer error);

        void synchPreComplete(Integer requestCode);
    }

    /**
     * Set by start. It is static, so a second start replaces the listener of a chain that is still
     * running.
     */
    private static ApiCallback mApiCallback;

    public interface ApiCallback {
        void onComplete();

        void onError(int error);
    }
}
