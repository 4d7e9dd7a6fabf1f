/*
 * Wraps an app-private SQLite database that holds a companies table of code, display name,
 * drawable id and enabled flag. It offers lookups between codes, names, row ids and icon ids. The
 * constructor opens or creates the database, creates the table and seeds eleven rows when the
 * table is empty. Each read first switches the connection to read-only, and each write switches it
 * to read-write. Each switch closes and reopens the db field, so a SQLiteDatabase obtained earlier
 * from getDatabase may be closed by a later call. Lookups signal no match with an empty string, -1
 * or null, and most throw IllegalArgumentException after close has cleared db.
 */
package com.sellevo.packagetracking2.interfaces;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sellevo.packagetracking2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CompanyInterface 
{
	private final String DATABASE_NAME = "packageTracking";
	private final String DATABASE_TABLE = "companies";
	private SQLiteDatabase db;
	private Context context;
	
	public CompanyInterface(Context mainContext) throws IllegalArgumentException
	{
		context = mainContext;
		try
		{
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		}
		catch(Exception ex)
		{
			db = null;
			// Any failure to open is turned into IllegalArgumentException, so callers see one
			// exception type from construction.
			throw new IllegalArgumentException("Database could not be created");
		}
		// Runs only after db is set, because createOriginalTables throws on a null handle.
		createOriginalTables();
	}
	/**
	 * Checks that the tables exist and creates them if
	 * they don't already.
	 * @throws IllegalArgumentException
	 */
	private void createOriginalTables() throws IllegalArgumentException
	{
		if(db == null)
			throw new IllegalArgumentException("The database has not been opened yet.");
		// Columns in order are _id, codeName, fullName, iconRef and enabled, and every lookup
		// below reads them by these positions (0 to 4). enabled holds the text 'true', not a
		// boolean.
		db.execSQL("CREATE TABLE IF NOT EXISTS `" + DATABASE_TABLE + "` (`_id` INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , `codeName` VARCHAR, `fullName` VARCHAR, `iconRef` INTEGER, `enabled` VARCHAR)");
		setReadOnly();
		ArrayList<String[]> results = queryAll();
		// query returns null rather than an empty list when no rows match, so both checks are
		// needed before seeding.
		if(results == null || results.size() == 0)
			fillCompanies();
	}
	/**
	 * Opens the database in read only mode.
	 */
	public void setReadOnly()
	{
		if(db != null)
		{
			// Reopens only when the mode differs, and closes the old handle first so that only one
			// connection is held in the field. The path from getDatabasePath is the same file that
			// openOrCreateDatabase created under DATABASE_NAME.
			if(! db.isReadOnly())
			{
				db.close();
				db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
			}
		}
		else
			db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}
	/**
	 * Opens the database in read/write mode.
	 */
	public void setReadWrite()
	{
		if(db != null)
		{
			if(db.isReadOnly())
			{
				db.close();
				db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			}
		}
		else
			db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}
	/**
	 * Closes the database and kills the instance.
	 */
	public void close()
	{
		// After this, the query methods throw, while setReadOnly, setReadWrite and companyRebuild
		// reopen the file.
		if(db != null)
		{
			db.close();
			db = null;
		}
	}
	/**
	 * Returns the database instance.
	 * @return
	 */
	public SQLiteDatabase getDatabase()
	{
		return db;
	}
	/**
	 * The main data query function. This function will query the database
	 * according to the values passed to it. This functions will pass the 
	 * raw string passed to it to SQLite.
	 * @param sqlCommand The SQLite query string
	 * @return
	 * @throws IllegalArgumentException
	 */
	public ArrayList<String[]> query(String sqlCommand) throws IllegalArgumentException
	{
		ArrayList<String[]> queryResults = new ArrayList<String[]>();
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		// Reads always run on a read-only connection, which may close a writable handle left open
		// by fillCompanies or companyRebuild.
		if(! db.isReadOnly())
			setReadOnly();
		Cursor results = db.rawQuery(sqlCommand, null);
		// Every column is copied as text via getString, so numeric columns such as _id and iconRef
		// come back as decimal strings. No rows gives null, not an empty list.
		if(results.getCount() > 0)
		{
			results.moveToFirst();
			do
			{
				int numCols = results.getColumnCount();
				String[] colsArray = new String[numCols];
				for(int i = 0; i < numCols; i++)
					colsArray[i] = results.getString(i);
				queryResults.add(colsArray);
			}while(results.moveToNext());
			results.close();
			return queryResults;
		}
		results.close();
		return null;
	}
	/**
	 * This funnction will query and get all values in the database.
	 * @return
	 */
	public ArrayList<String[]> queryAll()
	{
		// Returns null for an empty table, as query does.
		return query("SELECT * FROM " + DATABASE_TABLE);
	}
	/**
	 * A nicety function to allow for easier use of the query function.
	 * This will use the passed arrays to build the query string and then pass that along to the
	 * query(String) function.
	 * @param columns
	 * @param values
	 * @param misc
	 * @return
	 */
	public ArrayList<String[]> query(String[] columns, String[] values, String misc)
	{
		// Column names and misc are pasted into the SQL as written, and only the values are quoted
		// by sqlEscapeString. For example, columns {"codeName"}, values {"ups"} and misc "" give
		// SELECT * FROM companies WHERE codeName = 'ups' . values needs at least as many entries
		// as columns, and a null value becomes the text 'null'. With an empty columns array, misc
		// must supply the whole condition after WHERE.
		String sqlCommand = "SELECT * FROM " + DATABASE_TABLE + " WHERE";
		for(int i = 0; i < columns.length; i++)
		{
			if(i == 0)
				sqlCommand += " " + columns[i] + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(values[i]));
			else
				sqlCommand += " AND " + columns[i] + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(values[i]));
		}
		sqlCommand += " " + misc;
		return query(sqlCommand);
	}
	/**
	 * A nicety function to allow for easy querying of a company's index. Assuming your query yields
	 * only one company, this will return just the index of that one company.
	 * @param columns
	 * @param values
	 * @param misc
	 * @return
	 */
	public int queryForIndex(String[] columns, String[] values, String misc)
	{
		String sqlCommand = "SELECT * FROM " + DATABASE_TABLE + " WHERE";
		for(int i = 0; i < columns.length; i++)
		{
			if(i == 0)
				sqlCommand += " " + columns[i] + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(values[i]));
			else
				sqlCommand += " AND " + columns[i] + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(values[i]));
		}
		sqlCommand += " " + misc;
		ArrayList<String[]> index = query(sqlCommand);
		// Parses the _id text of the single match, and returns -1 for no match or for two or more
		// matches.
		return (index != null && index.size() == 1 ? Integer.valueOf(index.get(0)[0]) : -1);
	}
	public String[] getCodeNames()
	{
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		if(! db.isReadOnly())
			setReadOnly();
		// Reads codeName from each row in the order SQLite returns them. An empty table yields
		// {""}, a one-element array, not an empty one.
		String sqlCommand = "SELECT * FROM `" + DATABASE_TABLE + "`";
		Cursor results = db.rawQuery(sqlCommand, null);
		if(results.getCount() > 0)
		{
			String[] codeNames = new String[results.getCount()];
			results.moveToFirst();
			// Steps the cursor by count instead of testing moveToNext, which works because
			// moveToFirst has already placed it on the first row.
			for(int i = 0; i < results.getCount(); i++)
			{
				codeNames[i] = results.getString(1);
				results.moveToNext();
			}
			results.close();
			return codeNames;
		}
		else
		{
			String[] codeNames = {""};
			results.close();
			return codeNames;
		}
	}
	public String[] getFullNames()
	{
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		if(! db.isReadOnly())
			setReadOnly();
		String sqlCommand = "SELECT * FROM `" + DATABASE_TABLE + "`";
		Cursor results = db.rawQuery(sqlCommand, null);
		if(results.getCount() > 0)
		{
			String[] fullNames = new String[results.getCount()];
			results.moveToFirst();
			for(int i = 0; i < results.getCount(); i++)
			{
				fullNames[i] = results.getString(2);
				results.moveToNext();
			}
			results.close();
			return fullNames;
		}
		else
		{
			String[] fullNames = {""};
			results.close();
			return fullNames;
		}
	}
	public String getNameAtIndex(int theIndex, boolean fullName)
	{
		// The argument is zero-based and _id is one-based, so index 0 looks up _id 1, which is
		// 'abf' in the seeded rows. This lines up with positions in getCodeNames only while ids
		// run from 1 with no gaps.
		theIndex++;
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		if(! db.isReadOnly())
			setReadOnly();
		String sqlCommand = "SELECT * FROM `" + DATABASE_TABLE + "` WHERE _id = '" + theIndex + "'";
		Cursor results = db.rawQuery(sqlCommand, null);
		if(results.getCount() > 0)
		{
			results.moveToFirst();
			String returnData = "";
			if(fullName)
				returnData = results.getString(2);
			else
				returnData = results.getString(1);
			results.close();
			return returnData;
		}
		else
		{
			results.close();
			return "";
		}
	}
	/**
	 * Returns the one-based _id, not the zero-based index that getNameAtIndex takes. For example,
	 * 'dhl' gives 2, and getNameAtIndex(1, false) gives 'dhl'.
	 */
	public int getIndexOfName(String codeName)
	{
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		if(! db.isReadOnly())
			setReadOnly();
		String sqlCommand = "SELECT * FROM `" + DATABASE_TABLE + "` WHERE codeName = ?";
		// The code is bound as a parameter here, unlike the string-built query methods. When
		// several rows match, the first row returned is used.
		Cursor results = db.rawQuery(sqlCommand, new String[]{String.valueOf(codeName)});
		if(results.getCount() > 0)
		{
			results.moveToFirst();
			int returnData = results.getInt(0);
			results.close();
			return returnData;
		}
		else
		{
			results.close();
			return -1;
		}
	}
	/**
	 * Returns fullName for the first row with this code, or an empty string when none matches.
	 */
	public String getFullName(String codeName)
	{
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		if(! db.isReadOnly())
			setReadOnly();
		String sqlCommand = "SELECT * FROM `" + DATABASE_TABLE + "` WHERE codeName = ?";
		Cursor results = db.rawQuery(sqlCommand, new String[]{String.valueOf(codeName)});
		if(results.getCount() > 0)
		{
			results.moveToFirst();
			String returnData = results.getString(2);
			results.close();
			return returnData;
		}
		else
		{
			results.close();
			return "";
		}
	}
	/**
	 * Reverse of getFullName: looks up by display name and returns codeName, or an empty string.
	 */
	public String getCodeName(String fullName)
	{
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		if(! db.isReadOnly())
			setReadOnly();
		String sqlCommand = "SELECT * FROM `" + DATABASE_TABLE + "` WHERE fullName = ?";
		Cursor results = db.rawQuery(sqlCommand, new String[]{String.valueOf(fullName)});
		if(results.getCount() > 0)
		{
			results.moveToFirst();
			String returnData = results.getString(1);
			results.close();
			return returnData;
		}
		else
		{
			results.close();
			return "";
		}
	}
	/**
	 * Maps each codeName to its iconRef. A duplicate code keeps the last row read, and an empty
	 * table gives null rather than an empty map.
	 */
	public HashMap<String, Integer> getIconMap()
	{
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		if(! db.isReadOnly())
			setReadOnly();
		HashMap<String, Integer> companyIcons = new HashMap<String, Integer>();
		Cursor results = db.rawQuery("SELECT * FROM " + DATABASE_TABLE, null);
		if(results.getCount() > 0)
		{
			results.moveToFirst();
			do
			{
				String name = results.getString(1);
				int iconRef = results.getInt(3);
				companyIcons.put(name, iconRef);
			}while(results.moveToNext());
			results.close();
		}
		else
		{
			results.close();
			companyIcons = null;
		}
		return companyIcons;
	}
	/**
	 * Maps each codeName to its fullName, with the same duplicate and empty-table rules as
	 * getIconMap.
	 */
	public HashMap<String, String> getNameMap()
	{
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		if(! db.isReadOnly())
			setReadOnly();
		HashMap<String, String> companyNames = new HashMap<String, String>();
		Cursor results = db.rawQuery("SELECT * FROM " + DATABASE_TABLE, null);
		if(results.getCount() > 0)
		{
			results.moveToFirst();
			do
			{
				String name = results.getString(1);
				String fullname = results.getString(2);
				companyNames.put(name, fullname);
			}while(results.moveToNext());
			results.close();
		}
		else
		{
			results.close();
			companyNames = null;
		}
		return companyNames;
	}
	/**
	 * Returns -1 when the code is not found, so callers passing the result to image APIs receive
	 * -1 for unknown carriers.
	 */
	public int getIconRef(String codeName)
	{
		if(db == null)
			throw new IllegalArgumentException("The database is not open.");
		if(! db.isReadOnly())
			setReadOnly();
		String sqlCommand = "SELECT * FROM `" + DATABASE_TABLE + "` WHERE codeName = ?";
		Cursor results = db.rawQuery(sqlCommand, new String[]{String.valueOf(codeName)});
		if(results.getCount() > 0)
		{
			results.moveToFirst();
			int returnData = results.getInt(3);
			results.close();
			return returnData;
		}
		else
		{
			results.close();
			return -1;
		}
	}
	/**
	 * This function will rebuild the company database table. Only call this if you
	 * absolutely have to.
	 */
	public void companyRebuild()
	{
		// DROP TABLE has no IF EXISTS and fails if the table is missing. createOriginalTables then
		// recreates the table, finds it empty and reseeds it.
		setReadWrite();
		db.execSQL("DROP TABLE `" + DATABASE_TABLE + "`");
		createOriginalTables();
	}
	/**
	 * This function will fill the database table with the correct companies upon the first launch.
	 */
	private void fillCompanies()
	{
		// Explicit ids 1 to 11 fix the order that getNameAtIndex relies on. Each row stores the
		// R.drawable integer that getIconRef returns. The connection stays read-write until the
		// next read switches it back.
		setReadWrite();
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(1,'abf','ABF'," + R.drawable.abf + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(2,'dhl','DHL'," + R.drawable.dhl + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(3,'fedex','Fed-Ex'," + R.drawable.fedex + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(4, 'lasership','LaserShip'," + R.drawable.lasership + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(5,'ontrac','OnTrac'," + R.drawable.ontrac + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(6,'sdn','SDN'," + R.drawable.sdn + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(7,'speedee', 'SpeeDee'," + R.drawable.speedee + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(8,'tnt','TNT'," + R.drawable.tnt + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(9,'ups','UPS'," + R.drawable.ups + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(10,'usps','US Postal Service'," + R.drawable.usps + ", 'true')");
		db.execSQL("INSERT INTO `" + DATABASE_TABLE + "` VALUES(11,'yrcregional','YRC Regional'," + R.drawable.yrc + ", 'true')");
	}
}
