/*
 * Keeps a local SQLite log of resource views and turns it into upload payloads. The constructor
 * opens the database file directly and creates the view table if it is missing, so every other
 * method can use the shared statisticsDatabase handle at once. Callers record a view with
 * addViewForResourceWithType. They read all rows back as a JSONObject or as RequestParams for
 * sending, and remove older rows with deleteDataFromStatistics. Each insert and delete also dumps
 * the whole table to the log, and timestamps are whole seconds since the epoch.
 */
package com.velderex.TMZ_Den_Haag;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsDatabaseHelper extends SQLiteOpenHelper {
    /** Database name */
    public static final String DB_Name = "view";
    /**
     * Kept from construction; openDataBase and getDatabase use the Context passed to them instead.
     */
    private Context context;
	/** Database used */
    private SQLiteDatabase statisticsDatabase = null;

    /**
	 * Instantiates a new statistics database helper.
	 * 
	 * @param context
	 *            the context
	 */
	public StatisticsDatabaseHelper(Context context) 
	{
		// Version 1 goes to the base helper, but its onCreate and onUpgrade are empty, so the
		// schema comes only from the statement below.
		super(context, DB_Name, null, 1);
		this.context = context;
    	
		// open database
		statisticsDatabase = context.openOrCreateDatabase(DB_Name, 
			Context.MODE_PRIVATE, null);
		
		// Runs on every construction; IF NOT EXISTS makes it a no-op once the table exists, so
		// rows survive new helper instances.
		statisticsDatabase.execSQL("CREATE TABLE IF NOT EXISTS view (primary_key INTEGER PRIMARY KEY AUTOINCREMENT, resource_type VARCHAR(255),resource_id INT, resource_data TEXT, referrer_type VARCHAR(255), referrer_id INT, referrer_data TEXT, date REAL);");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
    
    /**
     * Writes every row of the view table to the info log, one line per column, plus the current
     * time in seconds for comparison with the stored date, then a separator line.
     */
    public void logStatistics() {
        Cursor c = statisticsDatabase.rawQuery("SELECT * FROM view", null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the check below
        // skips the loop entirely.
        c.moveToFirst();
    	if (!c.isAfterLast()) {
    		do {
    			// Log data
    			Log.i("LOG", Integer.toString( c.getInt(c.getColumnIndex("resource_id"))));
    			Log.i("LOG", c.getString(c.getColumnIndex("resource_type")));
    			Log.i("LOG", c.getString(c.getColumnIndex("resource_data")));
    			Log.i("LOG", c.getString(c.getColumnIndex("referrer_type")));
    			Log.i("LOG", Integer.toString( c.getInt(c.getColumnIndex("referrer_id"))));
    			Log.i("LOG", Long.toString( c.getLong(c.getColumnIndex("date"))));
    			Log.i("LOG", "CurrentTime: " + Long.toString(System.currentTimeMillis() / 1000));
    			Log.i("LOG", c.getString(c.getColumnIndex("referrer_data")));
    			Log.i("LOG", "______");
    		}
    		while (c.moveToNext());
    	}
    	c.close();
    }
    
    /**
     * Appends one row stamped with the current time in seconds, then logs the whole table, so each
     * insert also reads every stored row.
     */
    public void addViewForResourceWithType(int resourceId, String resourceType, String resourceData, int referrerId, String referrerType, String referrerData){
    	// Integer division truncates, e.g. 5999 ms becomes 5. The argument array below must stay
    	// in the same order as its column list, which differs from the table's declared column
    	// order. String.valueOf turns a null string into the text null, not SQL NULL.
    	Long currentDate = System.currentTimeMillis() / 1000;
    	// values are bound as arguments so quotes in the data cannot alter the statement
    	statisticsDatabase.execSQL("INSERT INTO view(resource_id, resource_data, resource_type, referrer_type, referrer_id, referrer_data, date) VALUES (?,?,?,?,?,?,?);",
    			new Object[] { resourceId, String.valueOf(resourceData), String.valueOf(resourceType), String.valueOf(referrerType), referrerId, String.valueOf(referrerData), currentDate } );
    	logStatistics();
    }
    
    /**
     * Removes every row whose date is strictly below the given value, which must be in seconds to
     * match the stored stamps; e.g. 100 deletes rows stamped 99 and keeps 100. The remaining rows
     * are then logged.
     */
    public void deleteDataFromStatistics(Long date) {
    	statisticsDatabase.execSQL("DELETE FROM view WHERE date < " + date );
    	logStatistics();
    }
    
    /**
     * Builds an object with a statistics array holding one object per row in query order, plus
     * user and device_type. When the table is empty the result is an empty JSONObject with none of
     * these keys.
     */
    public JSONObject convertStatisticsToJSON(int userID) throws JSONException {
        Cursor c = statisticsDatabase.rawQuery("SELECT * FROM view", null);
        c.moveToFirst();
        JSONArray statisticsJSONArray = new JSONArray();
        JSONObject statistics = new JSONObject();
    	if (!c.isAfterLast()) {
    		do {
            	JSONObject statisticForResource = new JSONObject(); 
                // "statistics" object for each database row
    			statisticForResource.put("resource_id", c.getInt(c.getColumnIndex("resource_id")));
    			statisticForResource.put("resource_data", c.getString(c.getColumnIndex("resource_data")));
    			statisticForResource.put("resource_type", c.getString(c.getColumnIndex("resource_type")));
    			statisticForResource.put("referrer_id", c.getInt(c.getColumnIndex("referrer_id")));
    			statisticForResource.put("referrer_data", c.getString(c.getColumnIndex("referrer_data")));
    			statisticForResource.put("referrer_type", c.getString(c.getColumnIndex("referrer_type")));
    			// The REAL date column is read back as a long, so any fractional part is dropped.
    			statisticForResource.put("date", c.getLong(c.getColumnIndex("date")));
    			statisticsJSONArray.put(statisticForResource);
    		} while (c.moveToNext());
    	}
    	c.close();
    	if(statisticsJSONArray.length() > 0){
    		statistics.put("statistics", statisticsJSONArray);
            statistics.put("user", userID);
	        statistics.put("device_type", "android");
    	}
        
        // make a usable JSON object out of it
        return statistics;
	}
    
    /// Collects the entries from the database into request parameters
    public RequestParams convertStatisticsToRequestParams(int userID){
    	RequestParams requestParams = new RequestParams();
    	// One map per row, sent as statistics[0][resource_id], statistics[1][resource_id] and so on.
    	ArrayList<HashMap<String, Object>> statisticsRows = new ArrayList<HashMap<String, Object>>();
        Cursor c = statisticsDatabase.rawQuery("SELECT * FROM view", null);
        c.moveToFirst();
    	if (!c.isAfterLast()) {
    		do {
    			HashMap<String, Object> statisticsCollection = new HashMap<String, Object>();
    			statisticsCollection.put("resource_id", c.getInt(c.getColumnIndex("resource_id")));
    			statisticsCollection.put("resource_data", c.getString(c.getColumnIndex("resource_data")));
    			statisticsCollection.put("resource_type", c.getString(c.getColumnIndex("resource_type")));
    			statisticsCollection.put("referrer_id", c.getInt(c.getColumnIndex("referrer_id")));
    			statisticsCollection.put("referrer_data", c.getString(c.getColumnIndex("referrer_data")));
    			statisticsCollection.put("referrer_type", c.getString(c.getColumnIndex("referrer_type")));
    			statisticsCollection.put("date", c.getLong(c.getColumnIndex("date")));
    			statisticsRows.add(statisticsCollection);
    		} while (c.moveToNext());
    	}
    	c.close();
        
		// Unlike convertStatisticsToJSON, user and device_type are added even when the table is
		// empty, and statistics is then an empty list.
		requestParams.put("statistics", statisticsRows);
		requestParams.put("user", userID);
		requestParams.put("device_type", "android");
        return requestParams;
	}

	/** Open the database
	 * @throws SQLException	Exception is thrown in case of problem occurs with Database */
	public void openDataBase(Context context)throws SQLException{
		// Resolves the same file that the constructor opened by name with openOrCreateDatabase.
		String myPath = context.getDatabasePath(DB_Name).getPath();
		// The reopened handle is writable, as inserts and deletes through this helper need it.
		statisticsDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
    
    /**
     * Gets the database.
     * 
     * @return the database
     */
    public SQLiteDatabase getDatabase(Context context)
    {
    	// Open if should be open but not (external creator may have closed it)
    	if (statisticsDatabase != null && !statisticsDatabase.isOpen()){
            openDataBase(context);
        }
        // Returns the handle after reopening it through openDataBase when it exists but was
        // closed.
        return statisticsDatabase;
    }
    
    /**
     * Close the database.
     */
    @Override
    public synchronized void close()
    {
    	 // This handle was not opened through the base helper, so it is closed explicitly before
    	 // the base helper's close runs.
    	 if (statisticsDatabase != null){
             statisticsDatabase.close();
    	 }
    	 super.close();
    }
}
