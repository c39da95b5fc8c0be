/*
 * Keeps the app's read-only SQLite database in step with a package on the update server. A
 * timestamp read from the server is compared with the one saved in shared preferences. When they
 * differ the user is asked, and on yes the package zip is downloaded into the files directory,
 * unpacked, and its database file copied over the app's database. Only after all of that succeeds
 * is the new timestamp saved and the application told to reload its data. The network work runs in
 * AsyncTasks that share state through newTimeStamp, tempTimeStamp, firstTimeStartUp and
 * _dialogContext, and the database is closed before its file is replaced.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The database is opened under this name, while copyDataBase reads the unpacked file named by
     * DB_NAME_ZIP from the files directory; both hold the same name.
     */
    public static String DB_Name = "data.db";
    public static String DB_NAME_ZIP = "data.db";

    private SQLiteDatabase _ConnectDatabase;

    /**
     * Shown while the zip task runs and dismissed in its onPostExecute.
     */
    private ProgressDialog _progressDialog;

    /**
     * The context the progress dialog is shown in; it has to be set before a zip task starts,
     * because the task's onPreExecute uses it.
     */
    private Context _dialogContext;

    private final Context _context;

    /**
     * newTimeStamp is the server timestamp of the package being installed and is saved only after
     * the install succeeds; oldTimeStamp is the value saved last.
     */
    private String newTimeStamp = null, oldTimeStamp = null;
    // Written by the download task's thread and read by the thread waiting in getOnlineTimeStamp.
    private volatile String tempTimeStamp="not set";

    /**
     * The package zip is fetched from this address as it stands, and the timestamp from the same
     * address with /time appended.
     */
    private String _url =   "https://updates.example/api/package";
    private String _timestamp = "";
    /**
     * Set by getUpdate(context) and cleared by the first timestamp task to finish, which then
     * starts the zip download.
     */
    private  boolean firstTimeStartUp = false;

    public DatabaseHelper(Context context) {
        super(context, DB_Name, null, 1);
        _context = context;
    }

    /**
     * Nothing is built here, since the tables come from the copied database file.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Reopens the connection only when one exists and has been closed; if openDataBase has never
     * run, the result is null.
     */
    public synchronized SQLiteDatabase getDatabase(Context context){
        if(null != _ConnectDatabase && !_ConnectDatabase.isOpen()){
            openDataBase(context);
        }
        return _ConnectDatabase;
    }

    @Override
    public synchronized void close(){
        if(_ConnectDatabase !=null){
            _ConnectDatabase.close();
        }

        super.close();
    }


    /**
     * Returns at once, and the result of the check appears later as a dialog in context. Both
     * buttons close the database first, and yes starts the zip download with newTimeStamp already
     * set by checkTimestampNewer.
     */
    public void updateDatabase(final Context context) throws IOException{
        this._dialogContext = context;

        // The check waits for the update server, so it runs on a thread of its own and the
        // question is shown on the main thread once the answer is in.
        new Thread(new Runnable() {
            public void run() {
                // A missing or empty server timestamp never offers an update, even when it differs
                // from the saved one.
                if(checkTimestampNewer() && newTimeStamp != null && !newTimeStamp.equals("")) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            // The screen may have been closed while the server answered.
                            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(R.string.update_available)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            close();
                                            getUpdate(null);
                                        }
                                    })
                                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            close();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            }
        }).start();

    }


    /**
     * With a context, the timestamp is fetched first and the download follows from its
     * onPostExecute, with no question asked. With null, the download starts at once and relies on
     * newTimeStamp and _dialogContext left by updateDatabase.
     */
    public void getUpdate(Context context) {


        if(context != null) {
                firstTimeStartUp = true;
                // The timestamp task starts the download when it is done and sets newTimeStamp.
                new DownloadTimeStampTask().execute(_url + "/time");
                _dialogContext = context;

        }else
        {

            DownloadUpdateZipTask downloadUpdateZipTask  = new DownloadUpdateZipTask();
            downloadUpdateZipTask.execute(_url);

        }

    }

    /**
     * Also stores both timestamps in fields for later use. Example: server "v2" against saved "v1"
     * gives true; a failed request gives null and so false; on a first run nothing is saved, so
     * any server value is compared with an empty string and gives true.
     */
    public Boolean checkTimestampNewer(){
        newTimeStamp = getOnlineTimeStamp();
        oldTimeStamp = getOldTimeStamp();

        if(newTimeStamp != null && !newTimeStamp.equals(oldTimeStamp)){

            return  true;
        }

        return false;
    }


    /**
     * Blocks the calling thread, checking every 200 ms, until the task has stored its answer in
     * tempTimeStamp, which is why updateDatabase calls it from a thread of its own. The loop ends
     * on any other value, including null when the request failed; a cancelled task ends it with an
     * empty string.
     */
    public  String getOnlineTimeStamp() {
        tempTimeStamp = "not set";

        DownloadTimeStampTask download = new DownloadTimeStampTask();
        download.execute(_url + "/time");

        while(tempTimeStamp == "not set"){

            if(download.isCancelled()) {

                tempTimeStamp = "";

            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        _timestamp = tempTimeStamp;

        return  _timestamp;

    }

    /**
     * An empty string when no package has been installed yet.
     */
    public  String getOldTimeStamp(){

        SharedPreferences settings = _context.getSharedPreferences("TMZDenHaagSettings", Context.MODE_PRIVATE);
        return settings.getString("TimeStamp", "");

    }

    /**
     * commit writes synchronously, so the value is stored before the data is reloaded.
     */
    public  void saveTimeStamp(String timeStamp){


        SharedPreferences settings = _context.getSharedPreferences("TMZDenHaagSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("TimeStamp",timeStamp);
        editor.commit();

    }

    /**
     * Copies the unpacked file from the files directory over the app's database path in 1 KB
     * chunks.
     */
    public void copyDataBase(Context context) throws IOException{

        try {

            File f = context.getDatabasePath(DB_Name).getParentFile();
            // The databases directory may not exist before any database has been opened, and
            // FileOutputStream does not create it.
            f.mkdirs();

            String outFileName = context.getDatabasePath(DB_Name).getPath();

            try (InputStream myInput = new FileInputStream( _context.getFilesDir() + "/"+ DB_NAME_ZIP);
                 OutputStream myOutput = new FileOutputStream(outFileName)) {

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((length = myInput.read(buffer))>0){
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            }


        }
        catch (IOException e){
            e.printStackTrace();
            // The caller must not take a failed copy for an installed database.
            throw e;
        }

    }

    /**
     * Opens the file read-only and without localized collators; the returned string is always
     * empty.
     */
    public String openDataBase(Context context)throws SQLException{
        _ConnectDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_Name).getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        return "";
    }

    /**
     * Takes the first line of the response as the timestamp; on any failure the line stays null.
     */
    private class DownloadTimeStampTask extends AsyncTask<String,Void,String>{


        @Override
        protected String doInBackground(String... url) {

            String line = null;
            try {

                URL timeStampUrl = new URL(url[0]);
                BufferedReader reader = new BufferedReader(new InputStreamReader(timeStampUrl.openStream()));

                line = reader.readLine();

                reader.close();

            } catch (MalformedURLException e){
                Log.d("ERROR","MALFORMED URL EXCEPTION");
            } catch (IOException e){
                e.printStackTrace();
            }

            // Written on the worker thread, and this write is what releases the wait in
            // getOnlineTimeStamp.
            tempTimeStamp = line;


            return line;
        }

        protected void onPreExecute(){

        }

        /**
         * Runs on the main thread; clearing the flag before the download starts means only the
         * first task to finish after getUpdate(context) starts one.
         */
        protected void onPostExecute(String result){

            if(firstTimeStartUp) {
                firstTimeStartUp = false;
                newTimeStamp = result;

                DownloadUpdateZipTask updateZipTask = new DownloadUpdateZipTask();
                updateZipTask.execute(_url);
            }


        }


    }

    /**
     * Downloads the package to package.zip in the files directory, hands it to Decompress and
     * copies the database; the result is the zip name on success and null otherwise.
     */
    private class DownloadUpdateZipTask extends AsyncTask<String,Integer,String>{


        @Override
        protected String doInBackground(String... url) {

            String zipPath = null;
            String localZipName = "package.zip";

            try {

                URL zipUrl = new URL(url[0]);

                URLConnection connection = zipUrl.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();

                zipPath = _context.getApplicationContext().getFilesDir().getPath() + "/";
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new FileOutputStream(zipPath + localZipName)) {

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) > 0) {
                        total += count;
                        // A percentage of the announced length: 3072 of 12288 bytes gives 25.
                        publishProgress((int) (total * 100 / lengthOfFile));
                        output.write(data, 0, count);
                    }

                    output.flush();
                }

                // Unpacking has to come before copyDataBase, which reads the database file from
                // the files directory.
                Decompress d = new Decompress(localZipName,zipPath,_context);
                d.unzipRemotePackage();

                copyDataBase(_context);

                // Only a package that was downloaded, unpacked and copied in full gets a result.
                return localZipName;
            } catch (MalformedURLException e){
                Log.d("ERROR","MALFORMED URL EXCEPTION");
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Closes the database before the download so that the file under the open connection is
         * not replaced while in use.
         */
        protected void onPreExecute(){
            _progressDialog = ProgressDialog.show(_dialogContext, _context.getResources().getString(R.string.update_retrieval), _context.getResources().getString(R.string.patience));
            _progressDialog.show();


                close();

        }

        protected void onPostExecute(String result){

            _progressDialog.dismiss();

            // A failed update keeps the saved timestamp, so it is offered again, and the content
            // that is loaded stays as it is.
            if(result == null) {
                return;
            }

            // Saved before the reload, so the next check compares against this package.
            saveTimeStamp(newTimeStamp);

            // The application reloads its data and then tells registered listeners, such as
            // DetailsFragment, that new package data is in.
            WerkafsprakenApplication application = (WerkafsprakenApplication)_context.getApplicationContext();
            application.loadData();
            application.notifyOnReloadUpdatePackageDataListeners();

        }


    }

}
