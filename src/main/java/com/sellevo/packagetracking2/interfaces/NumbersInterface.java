package com.sellevo.packagetracking2.interfaces;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellevo.trackingapi.Shipment;

import java.util.ArrayList;
import java.util.List;

public class NumbersInterface {

	private Context context;
	
	//SQlite Databse
	private SQLiteDatabase db;
	
	//Database constants
	private final String DATABASE_NAME = "packageTracking";
	private final String DATABASE_TABLE = "numbers";
	
	/**
	 * Order must match the table columns after _id, because addPackage builds its values array in
	 * this same order.
	 */
	private final String[] columnTitles = {"company", "number", "name", "hasFailed", "failCount", "lastStatus", "lastStatusDate", "lastStatusLocation"};
	
	/** Opens or creates the package database.
	 * 
	 * @param mainContext Context, used to open database file. Use "this"
	 * @throws IllegalArgumentException Database could not be found or created
	 */
	public NumbersInterface(Context mainContext) throws IllegalArgumentException {
		context = mainContext;
		try {
			db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		}
		catch(Exception e) {
			// No database is kept if opening fails; the constructor then throws and no object is
			// returned.
			db = null;
			throw new IllegalArgumentException("Numbers database could not be created or opened.");
		}
		// The table is created only after the file opened, so later queries can assume the numbers
		// table exists.
		createOriginalTables();
	}
	
	/**
	 * Creates tables if they haven't already been created. Called automatically
	 * @throws IllegalArgumentException If the create failed (database not open)
	 */
	private void createOriginalTables() throws IllegalArgumentException {
		if(db == null) {
			throw new IllegalArgumentException("The database has not been referenecd.");
		}
		db.execSQL("CREATE TABLE IF NOT EXISTS `" + DATABASE_TABLE +"` (`_id` INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , `company` VARCHAR NOT NULL , `number` VARCHAR NOT NULL , `name` VARCHAR, `hasFailed` VARCHAR, `failCount` VARCHAR, `lastStatus` VARCHAR, `lastStatusDate` VARCHAR, `lastStatusLocation` VARCHAR)"); //Numbers
	}

	/**
	 * Opens database in Read Only mode.
	 * Not necessary.
	 */
	public void setReadOnly() {
		if(db != null) {
			if(!db.isReadOnly()) {
				db.close();
				db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
			}
		}
		else {
			db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		}
	}
	
	/** Opens database in Read Write mode.
	 * Not necessary
	 */
	public void setReadWrite() {
		if(db != null) {
			if(db.isReadOnly()) {
				db.close();
				db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			}
		}
		else {
			db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		}
	}
	
	/**
	 * Closes database.
	 */
	public void close() {
		if(db != null) {
			db.close();
			db = null;
		}
	}
	
	/**Returns the database. HERE BE DRAGONS
	 * 
	 * @return The database.
	 */
	public SQLiteDatabase getDatabase() {
		return db;
	}
	
	/**Sets a new database.
	 * 
	 * @param tempDb The OPEN database to reference.
	 */
	public void setDatabase(SQLiteDatabase tempDb) {
		// The current database is closed before the new one is stored, so the caller must not keep
		// using the old one.
		if(db != null) {
			db.close();
			db = null;
		}
		db = tempDb;
	}
	
	/**Inserts values into the table.
	 * 
	 * @param columns The columns to insert.
	 * @param values The values in corresponding order to the columns.
	 * @param misc Additional SQL commands. Caution.
	 * @throws IllegalArgumentException Some sort of problem occured (database not open?).
	 */
	public void insert(String[] columns, String[] values, String misc) {
		String sqlCommand = "INSERT INTO numbers (";
		int i;
		// columns and values must be non-empty and the same length, or the generated SQL is
		// malformed.
		for(i = 0; i < columns.length; i++) {
			if(i != columns.length-1) {
				sqlCommand += columns[i] + ", ";
			}
			else {
				sqlCommand += columns[i] + ")";
			}
		}
		sqlCommand += " VALUES (";
		//Values are bound as parameters instead of being pasted into the SQL
		Object[] bindArgs = new Object[values.length];
		for(i = 0; i < values.length; i++) {
			// String.valueOf turns a null value into the text "null" rather than SQL NULL.
			bindArgs[i] = String.valueOf(values[i]);
			if(i != values.length-1) {
				sqlCommand += "?, ";
			}
			else {
				sqlCommand += "?)";
			}
		}
		// misc is pasted in unbound after the VALUES list, so it must be valid SQL or an empty
		// string.
		sqlCommand += " " + misc;
		command(sqlCommand, bindArgs);
	}
	
	/**Directly execute an SQL command. Almost never needed.
	 * 
	 * @param sqlCommand The SQL command.
	 * @throws IllegalArgumentException If the database is not open.
	 */
	public void command(String sqlCommand) throws IllegalArgumentException {
		command(sqlCommand, null);
	}
	
	/**Executes an SQL command with optional bound arguments.
	 * 
	 * @param sqlCommand The SQL command, "?" for each bound argument.
	 * @param bindArgs The bound arguments, or null for none.
	 * @throws IllegalArgumentException If the database is not open.
	 */
	private void command(String sqlCommand, Object[] bindArgs) throws IllegalArgumentException {
		if(db == null) {
			throw new IllegalArgumentException("The database is not open.");
		}
		if(db.isReadOnly()) {
			setReadWrite();
		}
		if(bindArgs == null) {
			db.execSQL(sqlCommand);
		}
		else {
			db.execSQL(sqlCommand, bindArgs);
		}
	}
	
	/** Returns the whole table
	 * 
	 * @return
	 */
	public ArrayList<String[]> queryAll() {
		// lastStatusDate is VARCHAR, so rows sort as text; numeric timestamps sort chronologically
		// only when they have the same number of digits.
		return query("SELECT * FROM `" + DATABASE_TABLE + "` ORDER BY `lastStatusDate` Desc");
	}
	
	/**
	 * Returns entire databose with dummy first entry
	 * @return
	 */
	public ArrayList<String[]> queryAllList() {
		ArrayList<String[]> partList = query("SELECT * FROM `" + DATABASE_TABLE + "` ORDER BY `lastStatusDate` Desc");
		// The placeholder row is added only when there are results, so an empty table still yields
		// null.
		String[] holder = {"hold"};
		if(partList != null) {
			partList.add(0, holder);
		}
		return partList;
	}
	
	public List<Shipment.Short> queryAllShorts(CompanyInterface compDB) {
		ArrayList<String[]> all = queryAll();
		List<Shipment.Short> shorts = new ArrayList<Shipment.Short>();
		if(all != null) {
			for(int i = 0; i < all.size(); i++) {
				String[] data = all.get(i);
				// Row layout is _id, company, number, name, hasFailed, failCount, lastStatus,
				// lastStatusDate, lastStatusLocation; this passes columns 1, 1, 3, 2, 6 and 8 in
				// that order.
				Shipment.Short tempShort = new Shipment.Short(compDB.getFullName(data[1]), data[1], data[3], data[2], data[6], data[8]);
				shorts.add(tempShort);
			}
			return shorts;
		}
		else {
			return shorts;
		}
	}

	/** Queries the database. Use this only for "=" queries
	 * 
	 * @param columns The columns to query.
	 * @param values The values required
	 * @param misc Additional SQL commands. Caution.
	 * @return The rows that fulfilled this query, null if not found
	 */
	public ArrayList<String[]> query(String[] columns, String[] values, String misc) {
		String sqlCommand = "SELECT * FROM " + DATABASE_TABLE + " WHERE";
		String[] args = new String[columns.length];
		for(int i = 0; i < columns.length; i++) {
			args[i] = String.valueOf(values[i]);
			if(i == 0) {
				sqlCommand += " " + columns[i] + " = ?";
			}
			else {
				sqlCommand += " AND " + columns[i] + " = ?";
			}
		}
		sqlCommand += " " + misc;
		return query(sqlCommand, args);
	}
	
	/**
	 * Queries the database and returns the index. Queries ONLY for "=". Best if you are sure that only one row will be queried (most cases). If more than one is queried, this will fail.
	 * @param columns The columns to query.
	 * @param values The values queried.
	 * @param misc Additional SQL commands. Caution.
	 * @return Index of the row column, negative if failed.
	 */
	public int queryForIndex(String[] columns, String[] values, String misc) {
		String sqlCommand = "SELECT * FROM " + DATABASE_TABLE + " WHERE";
		String[] args = new String[columns.length];
		for(int i = 0; i < columns.length; i++) {
			args[i] = String.valueOf(values[i]);
			if(i == 0) {
				sqlCommand += " " + columns[i] + " = ?";
			}
			else {
				sqlCommand += " AND " + columns[i] + " = ?";
			}
		}
		sqlCommand += " " + misc;
		ArrayList<String[]> index = query(sqlCommand, args);
		// Returns -1 both when nothing matches and when more than one row matches; column 0 is
		// _id.
		if(index != null && index.size() == 1) {
			return Integer.valueOf((index.get(0))[0]);
		}
		else {
			return -1;
		}
	}
	
	/**Returns rows fulfilling raw SQL command.
	 * 
	 * @param sqlCommand Query command: SELECT * FROM table WHERE ...
	 * @return Queried rows of results, null if none
	 * @throws IllegalArgumentException If the database is not open.
	 */
	public ArrayList<String[]> query(String sqlCommand) throws IllegalArgumentException {
		return query(sqlCommand, null);
	}
	
	/**Returns rows fulfilling an SQL command with optional bound arguments.
	 * 
	 * @param sqlCommand Query command, "?" for each bound argument.
	 * @param args The bound arguments, or null for none.
	 * @return Queried rows of results, null if none
	 * @throws IllegalArgumentException If the database is not open.
	 */
	private ArrayList<String[]> query(String sqlCommand, String[] args) throws IllegalArgumentException {
		// Zero matching rows return null, never an empty list, so every caller must check for
		// null.
		ArrayList<String[]> queryResults = new ArrayList<String[]>();
		if(db == null) {
			throw new IllegalArgumentException("The database is not open.");
		}
		// Every read reopens the file read-only if it is writable, and every write reopens it
		// read-write, so mixed reads and writes close and reopen the database and invalidate any
		// reference taken from getDatabase().
		if(!db.isReadOnly()) {
			setReadOnly();
		}
		Cursor results = db.rawQuery(sqlCommand, args);
		if(results.getCount() > 0) {
			results.moveToFirst();
			do {
				int numCols = results.getColumnCount();
				String[] colsArray = new String[numCols];
				for(int i = 0; i < numCols; i++) {
					colsArray[i] = results.getString(i);
				}
				queryResults.add(colsArray);
			} while(results.moveToNext());
		}
		else {
			results.close();
			return null;
		}
		results.close();
		return queryResults;
	}
	
	/**Finds the name of a specific company and number.
	 * 
	 * @param number The package number.
	 * @param company The company name.
	 * @return The name linked with the number. "" if not found.
	 */
	public String findName(String number, String company) {
		String result;
		if(db == null) {
			throw new IllegalArgumentException("The database is not open");
		}
		if(!db.isReadOnly()) {
			setReadOnly();
		}
		String sqlCommand = "SELECT * FROM `numbers` WHERE company = ? AND number = ?";
		Cursor results = db.rawQuery(sqlCommand, new String[] {String.valueOf(company), String.valueOf(number)});
		if(results.getCount()>0) {
			results.moveToFirst();
			// Column 3 is name; a NULL name returns null, not "".
			result = results.getString(3);
			results.close();
		}
		else {
			results.close();
			result = "";
		}
		return result;
	}
	
	/**Finds the mainID of a specified row (Package)
	 * 
	 * @param number The package number
	 * @param company The package company
	 * @return The mainID. -1 if cannot be found.
	 */
	public int findID(String number, String company) {
		int id;
		if(db == null) {
			throw new IllegalArgumentException("The database is not open.");
		}
		if(!db.isReadOnly()) {
			setReadOnly();
		}
		String sqlCommand = "SELECT * FROM `numbers` WHERE company = ? AND number = ?";
		Cursor results = db.rawQuery(sqlCommand, new String[] {String.valueOf(company), String.valueOf(number)});
		// With duplicate company and number rows, only the first row's _id is used.
		if(results.getCount()>0) {
			results.moveToFirst();
			id = results.getInt(0);
			results.close();
		}
		else {
			results.close();
			id = -1;
		}
		return id;
	}
	
	/** Sets the name of a specified number. Searches by company and number.
	 * 
	 * @param number The number of the row (package).
	 * @param company The company of the row (package).
	 * @param name The new name.
	 */
	public void setName(String number, String company, String name) {
		int id = findID(number, company);
		if(id!=-1 && db!=null) {
			if(db.isReadOnly()) {
				setReadWrite();
			}
			// The id is an int from findID, so only that integer is pasted into the SQL.
			String sqlCommand = "UPDATE `numbers` SET name = ? WHERE _id = " + id;
			// Apostrophes are removed from the name before it is bound; name must not be null.
			command(sqlCommand, new Object[] {name.replaceAll("'", "")});
		}
	}
	
	/**
	 * Checks for non-deliveed packages.
	 * @return true if there are non-delivered packages
	 */
	public boolean containsNonDeliveredPackages() {
		//Returns list of strings where lastStatus not like %Delivered%
		if(db != null) {
			if(db.isReadOnly()) {
				setReadWrite();
			}
			// In SQL, NOT LIKE on a NULL lastStatus is not true, so those rows are excluded, while
			// failed packages stored with '' are included.
			ArrayList<String[]> ndp = query("SELECT * FROM `"+DATABASE_TABLE+"` WHERE `lastStatus` NOT LIKE '%Delivered%'");
			if(ndp!=null) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the non-delivered packages
	 * @return List of shortts of non-delivered packages
	 */
	public List<Shipment.Short> getNonDeliveredPackages() {
		if(db != null) {
			if(db.isReadOnly()) {
				setReadWrite();
			}
			ArrayList<String[]> ndp = query("SELECT * FROM `"+DATABASE_TABLE+"` WHERE `lastStatus` NOT LIKE '%Delivered%'");
			if(ndp!=null) {
				// A separate CompanyInterface is opened and closed around the conversion to
				// resolve full company names.
				CompanyInterface companyDB = new CompanyInterface(context);
				List<Shipment.Short> list = new ArrayList<Shipment.Short>();
				for(int i = 0; i < ndp.size(); i++) {
					String[] data = ndp.get(i);
					Shipment.Short tempShort = new Shipment.Short(companyDB.getFullName(data[1]), data[1], data[3], data[2], data[6], data[8]);
					list.add(tempShort);
				}
				companyDB.close();
				return list;
			}
			else {
				// No matching packages returns null here, while queryAllShorts returns an empty
				// list.
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * Removes a package from the database
	 * @param company Company name of the package (or company ID)
	 * @param number The number of the package
	 */
	public void deletePackage(String company, String number) {
		if(db!=null) {
			int trackID = findID(number, company);
			if(trackID!=-1) {
				String sqlCommand = "DELETE FROM `numbers` WHERE _id = " + trackID;
				command(sqlCommand);
			}
		}
	}
	
	/**
	 * Adds a new package to the database. Won't double add
	 * @param company The company NAME (not id)
	 * @param number The number
	 * @param name The name
	 * @param lastUpdate The last status
	 * @param lastUpdateTime The timestamp this status was received
	 * @param lastLocation The last location
	 */
	public void addPackage(String company, String number, String name, String lastUpdate, String lastUpdateTime, String lastLocation) {
		if(db != null) {
			int trackID = findID(number, company);
			// addPackage and updatePackage call each other only after their own findID check, so a
			// single call recurses at most once.
			if(trackID == -1) {
				String[] newInfo = {company, number, name, "false", "0", lastUpdate, lastUpdateTime, lastLocation};
				// lastUpdate must not be null. A "failed" status is stored as hasFailed "true",
				// failCount "1" and an empty lastStatus, the same values updatePackage writes.
				if(lastUpdate.equals("failed")) {
					newInfo[3] = "true";
					newInfo[4] = "1";
					newInfo[5] = "";
				}
				if(number.equals(name)) {
					//Maybe override?
				}
				insert(columnTitles, newInfo, "");
			}
			else {
				updatePackage(company,number,name,lastUpdate,lastUpdateTime,lastLocation); //Update instead
			}
		}
	}
	
	/**
	 * Updates the database with a package's new information
	 */
	public void updatePackage(String company, String number, String name, String lastUpdate, String lastUpdateTime, String lastLocation) {
		if(db != null) {
			int trackID = findID(number, company);
			if(trackID == -1) {
				addPackage(company,number,name,lastUpdate,lastUpdateTime,lastLocation); //Add instead
			}
			else {
				String updateCommand;
				Object[] bindArgs;
				// A failure keeps the timestamp but clears the status and location.
				if(lastUpdate.equals("failed")) {
					//Fail
					updateCommand = "UPDATE `numbers` SET hasFailed = 'true', failCount = '1', name = ?, lastStatus = '', lastStatusDate = ?, lastStatusLocation = ''" + " WHERE _id = " + trackID;
					bindArgs = new Object[] {String.valueOf(name), String.valueOf(lastUpdateTime)};
				} else {
					updateCommand = "UPDATE `numbers` SET hasFailed = 'false', failCount = '0', name = ?, lastStatus = ?, lastStatusDate = ?, lastStatusLocation = ?" + " WHERE _id = " + trackID;
					bindArgs = new Object[] {String.valueOf(name), String.valueOf(lastUpdate), String.valueOf(lastUpdateTime), String.valueOf(lastLocation)};
				}
				command(updateCommand, bindArgs);
			}
		}
	}
	
	/**Updates just the name of a package. ** WILL NOT ADD IF NOT ALREADY IN DATABASE 
	 * 
	 * @param company The company NAME (not id)
	 * @param number The number of the package
	 * @param name The new name
	 */
	public void updatePackageName(String company, String number, String name) {
		if(db != null) {
			int trackID = findID(number, company);
			if(trackID == -1) {
				//Package not in database
			}
			else {
				String updateCommand;
				updateCommand = "UPDATE `numbers` SET name = ?" + " WHERE _id = " + trackID;
				command(updateCommand, new Object[] {String.valueOf(name)});
			}
		}
	}
	
	/**
	 * Returns the saved information of a package given a company and number
	 * @param company Package company (name not id)
	 * @param number The package number
	 * @return The String[] entry of the package
	 */
	public String[] getPackage(String company, String number) {
		if(db != null) {
			int trackID = findID(number, company);
			if(trackID == -1) {
				return null;
			}
			else {
				//Returns matches for given id
				List<String[]> answer = query("SELECT * FROM `numbers` WHERE _id = " + trackID);
				if(answer != null) {
					if(!answer.isEmpty()) {
						return answer.get(0);
					}
					else {
						return null;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a List of Shorts from the query
	 * @param packages The query
	 * @return The list of shorts equivalent of query
	 */
	public List<Shipment.Short> convertQueryResultsToShorts(List<String[]> packages) {
		List<Shipment.Short> newShorts = new ArrayList<Shipment.Short>();
		// Each call opens and closes its own CompanyInterface.
		CompanyInterface companyDB = new CompanyInterface(context);
		for(int i = 0; i < packages.size(); i++) {
			String[] data = packages.get(i);
			Shipment.Short tempShort = new Shipment.Short(companyDB.getFullName(data[1]), data[1], data[3], data[2], data[6], data[8]);
			newShorts.add(tempShort);
		}
		companyDB.close();
		return newShorts;
	}
	
	/**
	 * Converts a SINGLE result from a query to a short. CAUTION
	 * @param aPackage The single result
	 * @return The single short
	 */
	public Shipment.Short convertQueryResultsToShorts(String[] aPackage) {
		List<String[]>aList = new ArrayList<String[]>();
		aList.add(aPackage);
		// aPackage must have at least nine entries, since columns up to index 8 are read.
		return convertQueryResultsToShorts(aList).get(0);
	}
	
	/**
	 * Prunes all delivered packages returning a a list of them and deleting them on the way. 
	 * Only works of they have a timestamp of more than 48 hours ago.
	 * 
	 * PUT ON BACKGROUND THREAD
	 * 
	 * @return A list of the deleted packages
	 */
	public List<Shipment.Short> pruneDeliveredShipments() {
		List<String[]> answer = query("SELECT * FROM `numbers` WHERE `lastStatus` LIKE '%Delivered%'");
		if(answer != null) {
			List<String[]> deleted = new ArrayList<String[]>();
			for(int i = 0; i < answer.size(); i++) {
				String[] data = answer.get(i);
				// lastStatusDate is read as epoch milliseconds; text that is not a whole number
				// throws NumberFormatException, which ends the loop after any earlier rows were
				// already deleted.
				long lastUpdateTimestamp = Long.parseLong(data[7]);
				long currentTime = System.currentTimeMillis();
				// 48 * 60 * 60 * 1000 = 172,800,000, which still fits in an int, so the product
				// does not overflow before it is widened to long.
				long ms48Hours = 48 * 60 * 60 * 1000;
				if(currentTime - lastUpdateTimestamp > ms48Hours) {
					// The argument order is company, number, matching deletePackage; data[1] is
					// company and data[2] is number.
					deletePackage(data[1], data[2]);
					deleted.add(data);
				}
			}
			return convertQueryResultsToShorts(deleted);
		}
		else {
			// No delivered packages gives an empty list rather than null.
			return new ArrayList<Shipment.Short>();
		}
	}
}
