/*
 * Fetches a LaserShip tracking record as JSON and copies origin, destination, first-piece weight
 * and the event list into a Shipment. The constructor does the request and parsing, so the object
 * is complete once built. A response holding an Error key, or any exception while reading it, ends
 * in IllegalArgumentException. Events are walked in array order, and each becomes one location
 * entry.
 */
package com.sellevo.trackingapi;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Class that implements a LaserShip Shipment
 *
 */
public class LaserShip extends Company {
	Shipment laserShipment;
	
	public LaserShip(String trackNum) throws IllegalArgumentException {
		laserShipment = new Shipment("LaserShip", "lasership", trackNum);
		
		try
		{
			HttpURLConnection connection = HttpConnectionGrabber.getConnection("http://www.lasership.com/track/" + trackNum + "/json");
			
			JSONParser parser = new JSONParser();
			Reader reader = new InputStreamReader(connection.getInputStream());
			
			JSONObject data = (JSONObject) parser.parse(reader);
			connection.disconnect();
			
			// A top-level Error key marks an unknown number. Its throw is caught below and
			// rethrown with the same message.
			if (!data.containsKey("Error"))
           	{	
				convertToShipment(data);
           	}
			else
				throw new IllegalArgumentException("Package not found in system");
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Package not found in system");
		}
	}
	
	public Shipment getShipment() {
		return laserShipment;
	}
	
	@SuppressWarnings("unchecked")
	private void convertToShipment(JSONObject data) {
		
		// General Information
		if (data.containsKey("Origin"))
		{
			JSONObject origin = (JSONObject) data.get("Origin");
			String temp = origin.get("City").toString() + ", " + origin.get("State").toString();
			laserShipment.addProperty("Origin", temp);
		}
		if (data.containsKey("Destination"))
		{
			JSONObject destination = (JSONObject) data.get("Destination");
			String temp = destination.get("City").toString() + ", " + destination.get("State").toString();
			laserShipment.addProperty("Destination", temp);
		}
		if (data.containsKey("Pieces"))
		{
			JSONArray pieces = (JSONArray) data.get("Pieces");
			// Only the first piece's weight is reported, however many pieces are listed.
			JSONObject piece = (JSONObject) pieces.get(0);
			laserShipment.addProperty("Weight", piece.get("Weight").toString() + " " + piece.get("WeightUnit").toString());
		}
		
		// Location and Status of the package
		if (data.containsKey("Events"))
		{
			JSONArray events = (JSONArray) data.get("Events");
			JSONObject place;
			String location, description;
			for (int i=0; i < events.size(); i++)
			{
				place = (JSONObject) events.get(i);
				
				// Separate out the date and time of entry
				String onlyDate = "";
				String onlyTime = "";
				try
				{
					// DateTime is parsed as yyyy-MM-dd'T'HH:mm:ss; a time part of 14:05:00, for
					// example, is formatted as "02:05 PM". If parsing fails, both strings stay
					// empty and the event is still added.
					Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(place.get("DateTime").toString());
					
					SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
					onlyDate = formatter.format(date);
					SimpleDateFormat formatter1 = new SimpleDateFormat("hh:mm a");
					onlyTime = formatter1.format(date);
				} catch (ParseException e) {}


				location = place.get("City").toString() + ", " + place.get("State").toString();
				
				// When there isn't a location found
				if (place.get("City").toString().equals(""))
				{	
					location = "";
				}
				
				// Get the event type
				description = place.get("EventType").toString();
				
				// Set Package status information
				if (!laserShipment.statusIsSet())
				{
					laserShipment.setStatus(place.get("EventShortText").toString());
				}
				
				laserShipment.addLocation(location, onlyTime, onlyDate, description);
				
				// When the package has been delivered, get the signature
				if (description.equals("Delivered"))
				{
					if (place.containsKey("Signature"))
						laserShipment.addProperty("Signature", place.get("Signature").toString());
				}
			}
		}
	}

}
