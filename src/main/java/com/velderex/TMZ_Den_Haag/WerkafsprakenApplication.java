/*
 * Holds the app-wide state: it wires a persistent cookie store into ApiClient and creates the
 * content DatabaseHelper at startup, and it serves data that loadData reads from the content
 * database into in-memory lists (categories with their linked protocols, guidelines, assistants,
 * news). copyDataBase overwrites the content database file with a copy from the files directory;
 * after it, loadData has to run again to refresh the lists, and registered reload listeners can be
 * told through notifyOnReloadUpdatePackageDataListeners. Statistics use a separate helper that
 * exists only after createStatisticsDatabase; submitStatistics and getStatistics rely on that call
 * having been made first. Static HTTP objects, a lazily built icon cache and PDF viewing complete
 * the shared services.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class WerkafsprakenApplication extends Application {
    private DatabaseHelper _databaseHelper;
    /**
     * These lists stay null until loadData runs, and each is replaced by a new list on every
     * loadData call.
     */
    private ArrayList<Category> _categories;
    private ArrayList<Guidelines> _guidelines;
    private ArrayList<Protocol> _protocols;
    private ArrayList<NewsItems> _newsItems;
    private ArrayList<Assistant> _assistant;
    private Resources _resources;
    /**
     * Built on first getIconBitmapCache call.
     */
    private LruCache<String,Bitmap> _iconBitmapCache;
    private String _unzipLocation;
    private String zipFile = "package.zip";
    /**
     * Null until the first listener registers.
     */
    private ArrayList<MainActivity.OnReloadUpdatePackageDataListener> _updatePackageDataListeners;
    public static Handler _handler;

    // Shared throughout the app
    static DefaultHttpClient _httpclient = new DefaultHttpClient();
    static HttpContext _httpContext = new BasicHttpContext();

    private StatisticsDatabaseHelper _statisticsDatabase;
    public Contact contactToEdit;
    public ArrayList<Attribute> contactAttributes;

    @Override
    public void onCreate() {
        super.onCreate();

        // PersistentCookieStore keeps cookies in SharedPreferences, so ApiClient's session cookies
        // survive app restarts.
        PersistentCookieStore cookieStore = new PersistentCookieStore(this);
        ApiClient.setCookieStore(cookieStore);
        _databaseHelper = new DatabaseHelper(this);
    }

    public boolean checkForViewDatabase() {
        SQLiteDatabase checkDB = null;
       
        try{
            // A missing statistics database file makes openDatabase throw SQLiteException, leaving
            // checkDB null so false is returned; any successful open gives true even though the
            // handle is closed at once.
            checkDB = SQLiteDatabase.openDatabase(getDatabasePath(StatisticsDatabaseHelper.DB_Name).getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS );
            checkDB.close();
        }catch(SQLiteException e){
            //database does't exist yet.
        }
       
        return checkDB != null;
    }
    public void createStatisticsDatabase() {
        _statisticsDatabase = new StatisticsDatabaseHelper(this);
    }

    public void submitStatistics() {

        // Seconds since the epoch, fixed before either request is sent, so the same cutoff reaches
        // deleteDataFromStatistics only after the post is confirmed.
        final Long currentDate = System.currentTimeMillis() / 1000;

        ApiClient.get("/statistieken/user.json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                // If the response lacks an integer "user", the id stays 0 and statistics are still
                // converted with user 0.
                int userID = 0;

                try {
                    userID = object.getInt("user");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = getStatistics().convertStatisticsToJSON(userID);

                    // An empty object means nothing to send, so no post is made and nothing is
                    // deleted.
                    if (jsonObject.length() > 0) {
                        ApiClient.post(getApplicationContext(), "/statistieken.json", jsonObject, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                // Delete rows because they were successfully posted to the server
                                try {
                                    // getString throws JSONException when "status" is absent,
                                    // which is caught, so rows are deleted only on an explicit
                                    // "ok".
                                    if (jsonObject.getString("status").equals("ok")) {
                                        getStatistics().deleteDataFromStatistics(currentDate);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Log.i("LOG", "Failed to post statistics: " + throwable.toString());
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("LOG", "Failed to post statistics: " + throwable.toString());
            }
        });
    }

    public StatisticsDatabaseHelper getStatistics() {
        return _statisticsDatabase;
    }

    /**
     * Synchronized so two reloads cannot interleave their list replacements. A failure to open the
     * database becomes an Error, which the catch (Exception) blocks in callers do not catch.
     */
    public synchronized void loadData() {
        try {
            _databaseHelper.openDataBase(this);
        }catch(Exception e){
            throw new Error();
        }
        try {
            String categoryQuery = "SELECT * FROM categories";
            Cursor c;

            // The list is assigned before querying, so a failed query leaves an empty list rather
            // than the previous contents or null.
            _categories = new ArrayList<Category>();

            c = _databaseHelper.getDatabase(this).rawQuery(categoryQuery, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the do-while
            // and the sort are skipped.
            c.moveToFirst();

            if (!c.isAfterLast()) {
                do {
                    Category category = new Category(c);
                    _categories.add(category);
                } while (c.moveToNext());

                Collections.sort(_categories, Category.categoryComparator);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            String protocolQuery = "SELECT * FROM protocols";
            Cursor c;

            _protocols = new ArrayList<Protocol>();

            c = _databaseHelper.getDatabase(this).rawQuery(protocolQuery,null);
            c.moveToFirst();

            if(!c.isAfterLast()) {
                do {
                    Protocol protocol = new Protocol(c);
                    _protocols.add(protocol);
                } while (c.moveToNext());
            }
            c.close();
        } catch(Exception e){
            e.printStackTrace();
        }

        try {
            Cursor c;

            // Links each protocol to categories after both lists are loaded; if either list is
            // empty, no protocol is attached.
            c = _databaseHelper.getDatabase(this).rawQuery("SELECT * FROM category_protocols",null);
            c.moveToFirst();

            if (!c.isAfterLast()) {
                do {
                    int categoryID = c.getInt(c.getColumnIndex("category_id"));
                    int protocolID = c.getInt(c.getColumnIndex("protocol_id"));

                    // Each link row scans every category and every protocol, so a protocol can sit
                    // in several categories, and a duplicated link row adds it twice to the same
                    // category.
                    for (Category category : _categories) {
                        if (category.getId() == categoryID) {
                            for (Protocol protocol : _protocols) {
                                if (protocol.getId() == protocolID) {
                                    category.addItem(protocol);
                                }
                            }
                        }
                    }
                } while (c.moveToNext());

                // Protocols are sorted per category only after all links are applied, and only
                // when the link table has rows.
                for (Category category : _categories) {
                    Collections.sort(category.getItems(), Protocol.protocolComparator);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String guidelinesQuery = "SELECT * FROM guidelines";
            Cursor c;

            _guidelines = new ArrayList<Guidelines>();

            c = _databaseHelper.getDatabase(this).rawQuery(guidelinesQuery, null);
            c.moveToFirst();

            if(!c.isAfterLast()) {
                do {
                    Guidelines guidelines = new Guidelines(c);
                    _guidelines.add(guidelines);
                } while (c.moveToNext());
                Collections.sort(_guidelines, Guidelines.guidelinesComparator);
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String assistantQuery = "SELECT * FROM assistants";
            Cursor c;

            _assistant = new ArrayList<Assistant>();

            c = _databaseHelper.getDatabase(this).rawQuery(assistantQuery, null);
            c.moveToFirst();

            if (!c.isAfterLast()) {
                do {
                    Assistant assistant = new Assistant(c);
                    _assistant.add(assistant);
                } while (c.moveToNext());
                Collections.sort(_assistant, Assistant.assistantComparator);
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Ordering is done in SQL (highest id first), so unlike the other lists no comparator
            // sort follows.
            String newsItemsQuery = "SELECT * FROM news_items ORDER BY id DESC";
            Cursor c;

            _newsItems = new ArrayList<NewsItems>();

            c = _databaseHelper.getDatabase(this).rawQuery(newsItemsQuery, null);
            c.moveToFirst();

            if (!c.isAfterLast()) {
                do {
                    NewsItems newsItems = new NewsItems(c);
                    _newsItems.add(newsItems);
                } while (c.moveToNext());
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The helper is closed once all tables are read; the lists stay available through the
        // getters.
        _databaseHelper.close();
    }
    
    public void copyDataBase(Context context) throws IOException {
        try {
            if (_databaseHelper != null) {
                // The helper is closed first so the database file is not held open while it is
                // overwritten.
                _databaseHelper.close();
            }
            
            // Create the databases directory if it does not exist
            File f = context.getDatabasePath(DatabaseHelper.DB_Name).getParentFile();
            f.mkdirs();

            InputStream mInput = new FileInputStream(getFilesDir() + "/" + DatabaseHelper.DB_NAME_ZIP);
            String outFileName = context.getDatabasePath(DatabaseHelper.DB_Name).getPath();
            File mOutFile = new File(outFileName);
            // createNewFile does nothing if the file exists; FileOutputStream then truncates it,
            // so old content is fully replaced.
            mOutFile.createNewFile();

            OutputStream mOutput = new FileOutputStream(mOutFile);

            byte buffer[] = new byte[1024];
            int size;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((size = mInput.read(buffer)) > 0) {
                mOutput.write(buffer, 0, size);
            }

            mOutput.flush();
            mOutput.close();
            mInput.close();

        } catch (IOException e) {
            e.printStackTrace();
            // The caller must not go on with a truncated or missing database.
            throw e;
        }
    }

    public DatabaseHelper getDatabaseHelper() {
        return _databaseHelper;
    }

    public ArrayList<Category> getCategories() {
        return _categories;
    }

    public ArrayList<Guidelines> getGuidelines() {
        return _guidelines;
    }

    public ArrayList<Protocol> getProtocols() { return _protocols; }

    public ArrayList<NewsItems> getNewsItems() { return _newsItems; }

    public ArrayList<Assistant> getAssistant() { return _assistant; }

    public void registerOnReloadUpdatePackageDataListener(MainActivity.OnReloadUpdatePackageDataListener listenerToRegister) {
        if (_updatePackageDataListeners == null) {
            _updatePackageDataListeners = new ArrayList<MainActivity.OnReloadUpdatePackageDataListener>();
        }

        // Duplicates are not checked, so registering a listener twice makes it fire twice;
        // unregister removes one occurrence per call.
        _updatePackageDataListeners.add(listenerToRegister);
    }

    public void unregisterOnReloadUpdatePackageDataListener(MainActivity.OnReloadUpdatePackageDataListener listenerToRegister) {
        if (_updatePackageDataListeners != null) {
            _updatePackageDataListeners.remove(listenerToRegister);
        }
    }

    public void notifyOnReloadUpdatePackageDataListeners() {
        if (_updatePackageDataListeners != null) {
            // Listeners run in registration order; a listener that registers or unregisters during
            // this loop makes the for-each throw ConcurrentModificationException.
            for (MainActivity.OnReloadUpdatePackageDataListener listener : _updatePackageDataListeners) {
                listener.onReloadUpdatePackageDataListener();
            }
        }
    }

    public LruCache getIconBitmapCache() {
        if (_iconBitmapCache == null) {
            // 4 MiB (4,194,304 bytes) measured by sizeOf, e.g. a 64×64 ARGB_8888 bitmap counts
            // 16,384 bytes, so about 256 such icons fit before least recently used ones are
            // evicted.
            final int cacheSize = 1024 * 1024 * 4;
            _iconBitmapCache = new LruCache<String,Bitmap>(cacheSize) {
                protected int sizeOf(String key,Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }

        return _iconBitmapCache;
    }

    public DefaultHttpClient getHttpClient() {
        return _httpclient;
    }

    public HttpContext getHttpContext() {
        return _httpContext;
    }
    
    public void loadPDF(String file){
        final int BUFFER = 1024;
        
        String filePath = file.replace("file:///","");
       
        // A fixed file name, so each call overwrites the previous copy in the external cache
        // directory.
        File tmpFile = new File(this.getExternalCacheDir(), "temp.pdf");
       
        try (FileInputStream tmpFis = new FileInputStream(filePath);
             FileOutputStream tmpFos = new FileOutputStream(tmpFile)) {

            int len = 0;
            byte[] buf = new byte[BUFFER];
            while ((len = tmpFis.read(buf)) > 0) {
                tmpFos.write(buf, 0, len);
            }
        } catch (Exception e) {
            Log.e("Copy to temp", "pdf", e);
            // No viewer is started on a missing, partial or earlier copy.
            return;
        }
        
        
        try{
            Uri path = Uri.fromFile(tmpFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            // NEW_TASK is required because startActivity is called on the Application context, not
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch(ActivityNotFoundException e){
            Toast.makeText(this, " No PDF Viewer Installed", Toast.LENGTH_LONG).show();
            
        }
       
    }
    

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
