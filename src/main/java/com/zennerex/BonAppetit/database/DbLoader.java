/*
 * Covers two separate jobs. The first builds a fresh database on the device by sending API
 * requests one after another, from CATEGORIES_REQUEST up to PRODUCTS_REQUEST. Each success
 * callback starts the next request. After the last one, relations are filled on a background
 * thread, the file is copied to external storage, and a dialog exits the process. The second job,
 * initFile, reads the version in the header of the local database file and replaces the file with
 * a copy from assets when that version differs from DBHelper.getVersion().
 */
package com.zennerex.BonAppetit.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import com.zennerex.BonAppetit.AppSettings;
import com.zennerex.BonAppetit.api.ApiManager;
import com.zennerex.BonAppetit.api.json_model.MainJsonModel;
import com.zennerex.BonAppetit.util.SWAsyncTask;
import com.zennerex.BonAppetit.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * An instance carries the context through the whole request chain. The static helpers take the
 * context as a parameter instead.
 */
public class DbLoader {
    public static final String TAG = "DB_LOADER";
    private Context context;


    /**
     * The chain relies on the request codes from CATEGORIES_REQUEST to PRODUCTS_REQUEST being
     * consecutive integers, because each step adds 1.
     */
    public static void Load(Context context){
        DbLoader loader = new DbLoader();
        loader.context = context;
        loader.getDBFromNet(ApiManager.CATEGORIES_REQUEST);

    }

    /**
     * Sends only the package request and logs the result; nothing runs afterward.
     */
    public static void testLoad(Context context){
        ApiManager.sendRequest(context, ApiManager.PACKAGE_REQUEST, new ApiManager.RequestCallback() {
            @Override
            public void RequestComplete(Integer requestType, MainJsonModel json) {
                log("REQUEST COMPLETE - " + requestType);
            }

            @Override
            public void synchPreComplete(Integer requestType) {

            }

            @Override
            public void RequestError(Integer requestType, Integer error) {
                log("REQUEST ERROR - " + error + " for " + requestType);
            }
        });
    }

    /**
     * For example, when getVersion() is 26 and the file header holds 25, or the file is missing
     * (-1), the asset copy replaces the file. A file whose header holds 26 is left alone.
     */
    public static void initFile(final Context context){
        if (DBHelper.getVersion() != getDBFileVersion(context))
            copyDbFromAssets(context);
    }

    private static void log(String message){
        Log.e(TAG, message);
    }

    /**
     * Any code above PRODUCTS_REQUEST ends the chain. The tables are cleared only at the first
     * step, so restarting from CATEGORIES_REQUEST always begins with empty tables.
     */
    private void getDBFromNet(final int requestType){
        if (requestType > ApiManager.PRODUCTS_REQUEST) {
            finish();
        }
        else {
            if (requestType == ApiManager.CATEGORIES_REQUEST)
                DbAdapter.clearTables(context);
            log("SEND REQUEST - " + requestType);
            ApiManager.sendRequest(context, requestType, new ApiManager.RequestCallback() {
                @Override
                public void RequestComplete(Integer requestType, MainJsonModel json) {
                    log("REQUEST COMPLETE - " + requestType);
                    // requestType here is the callback's parameter. The next step is the request
                    // that just completed plus 1, for example categories, then the next code,
                    // until PRODUCTS_REQUEST has finished.
                    getDBFromNet(requestType + 1);
                }

                @Override
                public void synchPreComplete(Integer requestType) {

                }

                @Override
                public void RequestError(Integer requestType, Integer error) {
                    // An error only logs. No further request is sent and finish never runs, so
                    // relations are not filled.
                    log("REQUEST ERROR - " + error + " for " + requestType);
                }
            });
        }
    }

    private void finish(){
        // fillRelations and printDbState run off the main thread. onPostExecute runs after them,
        // so the file copied to external storage already includes the relations.
        new SWAsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                log("START!!!");
                DbAdapter.fillRelations(context);
                DbAdapter.printDbState(context);
                log("COMPLETE!!!");
                return 0;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                copyDbToExternalStorage();

                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("DbLoader");
                dialog.setMessage("ГОТОВО!");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK ends the whole process.
                        System.exit(0);
                    }
                });
                dialog.show();
            }
        }.execute(0);
    }

    // The build is fixed to API entry point 2
    private static String getBackupFileName() {
        // The same name is the asset that copyDbFromAssets reads and the file that
        // copyDbToExternalStorage writes. A database exported here therefore has the name the
        // asset copy step looks for.
        String name = null;
        switch (AppSettings.API_ENTRY_POINT) {
            case 0:
                name = "BONAPPETIT.db";
                break;
            case 1:
                name = "BONAPPETIT_dbg.db";
                break;
            case 2:
                name = "BONAPPETIT_dbg_and.db";
                break;

        }
        return name;
    }

    private void copyDbToExternalStorage(){
        File sd = Environment.getExternalStorageDirectory();
        try {
            // When external storage is not writable, nothing is copied and nothing is logged.
            if (sd.canWrite()) {
                File currentDB = context.getDatabasePath(DBHelper.DB_NAME);
                File backupDB = new File(sd, getBackupFileName());

                log("currentDB: " + currentDB.toString());
                log("backupDB:  " + backupDB.toString());

                if (currentDB.exists()) {
                    // Both resources close at the end of the block. transferFrom copies src.size()
                    // bytes starting at position 0 of the target file.
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileOutputStream outputStream = new FileOutputStream(backupDB)) {
                        FileChannel dst = outputStream.getChannel();
                        log("size: " + src.size());
                        dst.transferFrom(src, 0, src.size());
                        outputStream.flush();
                    }

                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getDBFile(Context context){
        // This is dataDir/databases, the directory where SQLiteOpenHelper keeps DB_NAME. The
        // result of mkdir is ignored.
        File dir = new File(context.getApplicationInfo().dataDir + File.separator + "databases");
        if (!dir.exists())
            dir.mkdir();
        File dbFile = new File(dir, DBHelper.DB_NAME);
        return dbFile;
    }

    // Reads the SQLite header and returns the user version stored at offset 60
    private static int getDbVersion(InputStream is) throws IOException {
        // Reads the first 64 bytes. Bytes 60 to 63 of the SQLite header hold the user_version,
        // which SQLiteOpenHelper sets to the version it was given.
        int versionIndex = 60;
        byte[] bufNew = new byte[versionIndex + 4];
        is.read(bufNew, 0, versionIndex + 4);
        byte[] versionBytes = {bufNew[versionIndex], bufNew[versionIndex + 1], bufNew[versionIndex + 2], bufNew[versionIndex + 3]};
        int version = Utils.byteArrayToInt(versionBytes);
        return version;
    }

    private static int getDBFileVersion(Context context){
        // The result stays -1 when the file is missing or cannot be read. That never equals 24, 25
        // or 26, so initFile then copies from assets.
        int result = -1;
        File db = getDBFile(context);
        try {
            if (db.exists()) {
                InputStream is = new FileInputStream(db);
                try {
                    result = getDbVersion(is);
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }



        return result;
    }

    private static void copyDbFromAssets(final Context context) {
        File dbFile = getDBFile(context);
        // The copy goes ahead only when the old file is absent or was deleted. If delete fails,
        // the old file stays and nothing is written.
        if (!dbFile.exists() || dbFile.delete()){
            try (OutputStream os = new FileOutputStream(getDBFile(context));
                 InputStream is = context.getAssets().open(getBackupFileName())) {
                byte[] buf = new byte[32768];
                int r;
                // Copies in 32 KB chunks until read returns -1. If an IOException interrupts the
                // copy, whatever was already written stays in place.
                while((r = is.read(buf)) > 0)
                    os.write(buf, 0, r);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }



    }
}
