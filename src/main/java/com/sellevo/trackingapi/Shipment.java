package com.sellevo.trackingapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A <code>Shipment</code> object holds information about a package.
 * Shipments must contain a company name, company code, and number.
 * 
 * <p>By storing information about a shipment, the appropriate information 
 * can be accessed about a package. This information includes but is not
 * limited to:
 * <ul>
 *   <li>Package's shipping company
 *   <li>Package's shipping company code
 *   <li>Package's tracking number
 *   <li>Package's string location
 *   <li>Shipping company's package information
 *   <li>Package's delivery status
 *   <li>History of a package's traveled location(s)
 *   <li>Name of shipment
 * </ul>
 * 
 * <p>All of the info collected about a package will NOT be stored here, and
 * should only have information about the package that can be obtained from
 * every shipping company. If a shipping company contains info about 
 * <code>Shipment</code>, used the <code>addProperty</code> method to
 * add the given data.
 * 
 * @see Company
 * @see Location
 * @see Short
 */
public class Shipment {
	/**
	 * Constructors and setters store whatever they are given. Only the three string fields below
	 * are set to "" here, so the "" checks elsewhere can't throw on them. Every setter runs
	 * cleanData, which throws NullPointerException on a null argument.
	 */
	public String company;
	public String companyCode;
	public String number;
	public String status;
	public String lastLocation;
	public String name;

	/**
	 * Keys are unique, so adding a property whose cleaned key already exists replaces the earlier
	 * value.
	 */
	private HashMap<String, String> generalInformation;
	private List<Location> locationData;

	/**
	 * Constructs a new Shipment object. Each field of the constructor SHOULD NOT
	 * be blank.
	 * 
	 * @param company
	 *           The company being used for this shipment.
	 * @param companyCode
	 *           The code of the given shipping company, used for identification purposes.
	 * @param trackNum
	 *           The tracking number of this shipment.
	 */
	public Shipment(String company, String companyCode, String trackNum) {
           // Company Information
           this.company = company;
           this.companyCode = companyCode;
           this.number = trackNum;

           // "" is the marker for "not set" throughout this class. getStatus, hasName, getName and
           // getStatus(boolean) all test for it.
           status = "";			// Empty init's for status update values
           lastLocation = "";
           name = "";

           // Initialize additional data
           generalInformation = new HashMap<String, String>();
           locationData = new ArrayList<Location>();
	}

	/**
	 * Add a <code>String</code> key and a <code>String</code> value to this 
	 * <code>Shipment</code> object. This can be used to specific about 
	 * additional information that other shipping companies are unable 
	 * or do not provide.
	 * 
	 * @param key
	 *           A <code>String</code> key to insert into the <code>generalInformation</code>
	 *           map.
	 * @param val
	 *           A <code>String</code> value to insert into the <code>generalInformation</code>
	 *           map.
	 */
	public void addProperty(String key, String val) {
		key = this.cleanData(key);
		val = this.cleanData(val);
		// A property that is blank after cleaning is dropped silently rather than stored as an
		// empty entry.
		if(!key.equals("") && !val.equals("")) {		// Both key and value must be non-empty after cleaning
			generalInformation.put(key, val);
		}
	}

	/**
	 * Returns the internal <code>generalInformation</code> map.
	 * <p>
	 * <strong>WARNING:</strong> Do NOT attempt to modify this object. Use 
	 * the <code>Shipment.addProperty</code> method to modify the contents 
	 * of this <code>HashMap&lt;String, String&gt;</code>.
	 * 
	 * @return Returns a <code>HashMap&lt;String, String&gt;</code> object 
	 * for the <code>generalInformation</code> field of this <code>Shipment</code>
	 * object. 
	 */
	public HashMap<String, String> getProperties() {
           // This is the live map, so any change made through it skips cleanData and the
           // blank-value check.
           return generalInformation;
	}

	/**
	 * Add a new <code>Location</code> to this shipment. This is valid information 
	 * confirming the delivery of a package including its location on the globe.
	 * 
	 * @param place
	 *           Where the event regarding the delivery of the package took place.
	 * @param date
	 *           The date the event regarding the delivery of the package took place.
	 * @param time
	 *           The time the event regarding the delivery of the package took place.
	 * @param desc
	 *           A brief description regarding the event of delivery. 
	 * @see Location
	 */
	public void addLocation(String place, String time, String date, String desc) {
		// Callers pass time before date, but Location takes date before time, so the arguments are
		// reordered here to reach the right fields.
		Location aLocation = new Location(cleanData(place), cleanData(date), 
                                                  cleanData(time), cleanData(desc));
                locationData.add(aLocation);

                // Only the first location added sets lastLocation. getStatus also falls back to
                // entry 0. Both therefore treat the first entry added as the latest event, unless
                // setLastLocation overrides it.
                if(lastLocation.equals("")) {
			lastLocation = aLocation.place;
                }
	}

	/**
	 * Returns the internal <code>locationData</code> list.
	 * <p>
	 * <strong>WARNING:</strong> Do NOT attempt to modify this object. Use 
	 * the <code>Shipment.addLocation</code> method to modify the contents
	 * of this <code>List&lt;Location&gt;</code>.
	 * 
	 * @return Returns a <code>List&lt;Location&gt;</code> object for the
	 * <code>locationData</code> field of this <code>Shipment</code> object.
	 * @see Shipment.addLocation
	 * @see Location
	 */
	public List<Location> getLocations() {
           return locationData;
	}

	/**
	 * Retrieve the sub-string location for this <code>Shipment</code>.
	 * 
	 * @return The value in the <code>lastLocation</code> field.
	 */
	public String getLastLocation() {
           return lastLocation;
	}

	/**
	 * Store a given location value in the <code>lastLocation</code> field.
	 * This is only valid information confirming the delivery of a package.
	 * <p>
	 * Example of this data can range from the open-ended
	 * <pre>
	 *    within the destination country</pre>
	 * to the more confined
	 * <pre>
	 *    Nevada, United States</pre>
	 * These examples are given given the scenario of having to state a
	 * string location of a delivered package. It is encouraged that the
	 * use of state abbreviations and country ISO code should be used;
	 * <pre>
	 *    Nevada, United States ----> NV, US</pre>
	 * Providing a state and country code may not be possible via every
	 * shipping company all the time, therefore, it is up to the developer
	 * to decide how the information is presented.
	 * 
	 * @param loc 
	 *           String value representing the last known location of this 
	 *           <code>Shipment</code> object.
	 */
	public void setLastLocation(String loc) {
		// A blank value is ignored, so an existing lastLocation can't be cleared this way.
		loc = this.cleanData(loc);
		if(!loc.equals("")) {
                    lastLocation = this.cleanData(loc);
		}
	}

	/**
	 * Set the delivery status of this package.
	 * 
	 * @param stat
	 *           The value to store in the <code>status</code> field of 
	 *           this <code>Shipment</code> object. This is the general
	 *           delivery status of the package.
	 */
	public void setStatus(String stat) {
           // The match is case-sensitive: "Package delivered" becomes "Delivered", but "DELIVERED"
           // is kept as given.
           status = this.cleanData(stat);
            // Any status mentioning "delivered" is normalized to "Delivered"
            if(status.contains("delivered"))  
		status = "Delivered";
	}

	/**
	 * A Short's identity is companyCode plus number only. equals, hashCode and compareTo all
	 * ignore name, status and location, and all three throw NullPointerException if either key
	 * field is null.
	 */
	public static class Short implements Comparable<Short>{
		/** The name of the company that contains this <code>Shipment</code>. */
		private String company;
		/** The identification code for this <code>Shipment</code>. */
		private String companyCode;
		/** The name of this <code>Shipment</code>. */
		private String name;
		/** The tracking number of this <code>Shipment</code>. */
		private String number;
		/** The general delivery status of this <code>Shipment</code>. */
		private String status;
		/** The latest location received for this <code>Shipment</code>. */
		private String lastLocation;

		/**
		 * Constructs a new shortened Shipment object. Each field of the constructor 
		 * SHOULD NOT be blank. If this constructor is used, a last known location
		 * cannot be input, use the second constructor if a last known location is
		 * known.
		 * 
		 * @param company
		 *           The company being used for this shipment.
		 * @param companyCode
		 *           The code of the given shipping company, used for identification purposes.
		 * @param name
		 *           The name of the package.
		 * @param trackNum
		 *           The tracking number of this shipment.
		 * @param status 
		 *           The general delivery status of this shipment.
		 */
		public Short(String company, String companyCode, 
                             String name, String trackNum, String status) {
                    this(company, companyCode, name, trackNum, status, "");
		}

		/**
		 * Constructs a new shortened Shipment object. Each field of the constructor 
		 * SHOULD NOT be blank.
		 * 
		 * @param company
		 *           The company being used for this shipment.
		 * @param companyCode
		 *           The code of the given shipping company, used for identification purposes.
		 * @param name
		 *           The name of the package.
		 * @param trackNum
		 *           The tracking number of this shipment.
		 * @param status 
		 *           The general delivery status of this shipment.
		 * @param lastLoc
		 *           The last known location of the package.
		 */
		public Short(String company, String companyCode, String name, String trackNum, 
                             String status, String lastLoc) {
                    this.company = company;
                    this.companyCode = companyCode;
                    this.name = name;
                    this.number = trackNum;
                    this.status = status;
                    this.lastLocation = lastLoc;
		}

		/**
		 * This copies the raw status field, not getStatus(). A status that would only be derived
		 * from the locations is therefore still "" in the Short.
		 */
		public Short(Shipment aShipment) {
                    this(aShipment.company, aShipment.companyCode, aShipment.name, 
                              aShipment.number, aShipment.status, aShipment.lastLocation);
		}

		public String getCompany() {
                    return company;
		}

		public String getCompanyCode() {
                    return companyCode;
		}

		public String getName() {
                    return name;
		}

		public String getNumber() {
                    return number;
		}

		public String getStatus() {
                    return status;
		}

		public String getLastLocation() {
                    return lastLocation;
		}

		@Override
		public boolean equals(Object other) {
                    if (!(other instanceof Short))
                              return false;
                    Short another = (Short) other;
                    // equals and hashCode must use the same two fields, or HashSet and HashMap
                    // lookups break.
                    return this.companyCode.equals(another.companyCode) &&
                           this.number.equals(another.number);
		}

		@Override
		public int hashCode() {
                    // Int overflow just wraps around, which is harmless for a hash.
                    return 31 * companyCode.hashCode() + number.hashCode();
		}

		@Override
		public int compareTo(Shipment.Short another) {
                    // Sorts by company code, then by tracking number, e.g. ("tnt", "999") comes
                    // before ("ups", "1Z2").
                    int byCompany = this.companyCode.compareTo(another.companyCode);
                    return byCompany != 0 ? byCompany : this.number.compareTo(another.number);
		}
	}

	/**
	 * Get the general delivery status for this <code>Shipment</code> object.
	 * 
	 * @return The value stored in the <code>status</code> field.
	 */
	public String getStatus() {
		// If the delivery status isn't set, try to set it from the
		// most recent location
		if(status.equals("") && locationData.size() > 0) {
                    // This has a side effect: the first location's description is stored as the
                    // status. After that statusIsSet() returns true. The stored description is not
                    // passed through the "delivered" rule in setStatus.
                    status = locationData.get(0).description;
		}
		return status;
	}

	public boolean statusIsSet() {
		// This reads the field directly, so it can be false even though getStatus() would return a
		// location description.
		return !status.equals("");
	}

	/**
	 * Get the general delivery status for this <code>Shipment</code> object. 
         * 
	 * @param forUpdate
	 *           Determine whether or not this string will be used in a formal update.
	 * @return The value stored in the <code>status</code> field.
	 */
	public String getStatus(boolean forUpdate) {
		String stat;
		if(forUpdate) {
                    if(this.name.equals("")) {
                        // Example: name "", number "1Z999", status "In Transit", lastLocation "NV,
                        // US" gives "1Z999 is In Transit near NV, US".
                        stat = this.number + " is " + getStatus();
                    } else {
                        stat = this.name + " is " + getStatus();
                    }

                    if(!lastLocation.equals(""))
                        stat += " near " + this.lastLocation;
		} else {
                    stat = getStatus();
		}
		return stat;
	}

	/**
	 * Get the tracking number of this <code>Shipment</code> object.
	 * 
	 * @return The value in the <code>number</code> field.
	 */
	public String getNumber() {
           return number;
	}

	/**
	 * Get the company name for this shipment.
	 * 
	 * @return The value in the <code>company</code> field.
	 */
	public String getCompany() {
           return company;
	}

	/**
	 * Get the company code for this shipment.
	 * 
	 * @return The value in the <code>companyCode</code> field.
	 */
	public String getCompanyCode() {
           return companyCode;
	}

	public void setName(String name) {
           this.name = this.cleanData(name);
	}

	/**
	 * Get the name of this shipment.
	 * 
	 * @return The value in the <code>name</code> field.
	 */
	public String getName() {
           // Falls back to the tracking number. Use hasName() to tell whether a real name was set.
           return name.equals("") ? number : name;
	}

	public boolean hasName() {
           return !name.equals("");
	}

	/**
	 * Clean the data by eliminating double spaces and other unneeded
	 * characters.
	 * <p>
	 * More specifically, this method will:
	 * <ul>
	 *   <li>Remove leading or trailing spaces
	 *   <li>Turn newlines into spaces
	 *   <li>Collapse runs of spaces into one
	 *   <li>Turn non-breaking space entities into spaces
	 *   <li>Turn the entity &amp;#047; into the forward slash '/'
	 *   <li>Remove apostrophes
	 * </ul>
	 * 
	 * @param dirtyData
	 *           The text to clean.
	 */
	private String cleanData(String dirtyData) {
		// The order of steps matters. trim runs first, so an edge "&nbsp;" turns into a space that
		// stays. Runs of spaces are collapsed before entities are decoded, so "a &nbsp; b" becomes
		// "a   b" with three spaces. An inner "\n " becomes a single space.
		return dirtyData.trim().replace('\n', ' ')
                           .replaceAll(" +", " ")
                           .replaceAll("&nbsp;", " ")
                           .replaceAll("&#047;", "/")
                           .replaceAll("'", "");
	}

	public Shipment.Short getShipmentShort() {
           return new Shipment.Short(this);
	}

	@Override
	public String toString() {
           // getStatus() may fill the status field as a side effect of building this text.
           String temp = "";	
           if(this.name.equals("")) {
               temp = "Package " + this.number + " was shipped with " + this.company
                      + " and is currently " + getStatus();
           } else {
               temp = "Package " + this.name + " was shipped with " + this.company
                      + " and is currently " + getStatus();
           }
           return temp;
	}

	/**
	 * Date and time are kept as raw text and are never parsed.
	 */
	public static class Location {
		private String place;
                private String date;
                private String time;
                private String description;

		public Location(String loc, String date, String time, String desc) {
			this.place = loc;
			this.date = date;
			this.time = time;
			this.description = desc;
		}
		
		public String getPlace() {
                    return place;
		}
		
		public String getDescription() {
                    return description;
		}
		
		public String getRawDate() {
                    return date;
		}
		
		public String getRawTime() {
                    return time;
		}
		
		@Override
		public String toString() {
			return "Place: " + place + " - Date: " + date
					+ " - Time: " + time + " - Event: " + description;
		}
	}
}
