package com.sellevo.trackingapi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class Fedex extends Company {
	Shipment fedexShipment;
	CleanerProperties props;
	
	public Fedex(String trackNum) throws IllegalArgumentException
	{
		fedexShipment = new Shipment("Fed-Ex", "fedex", trackNum);
		
		props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
        props.setTransResCharsToNCR(true);
        props.setOmitComments(true);

		try
		{
			// The tracking number is appended to the URL unencoded.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://www.fedex.com/Tracking?language=english&cntry_code=us&tracknumbers=" + trackNum).openConnection();
			
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.1 (KHTML, like Gecko) Chrome/14.0.835.187 Safari/535.1");
			
			TagNode tagNode = new HtmlCleaner(props).clean(connection.getInputStream());
			connection.disconnect();
			
			// See if the package is found in the system, else throw exception
			TagNode notFound = tagNode.findElementByAttValue("id", "module.notFound._headerTitle", true, true);
			if (notFound != null)
			{
				throw new IllegalArgumentException("Package not found in system");
			}
			TagNode notTracked = tagNode.findElementByAttValue("id", "module.systemError._headerTitle", true, true);
			if (notTracked != null)
			{
				throw new IllegalArgumentException("Package not found in system");
			}

			convertToPackage(tagNode);
		}
		catch (Exception e)
		{
			// The exception is rewrapped with its original message, so the not-found messages
			// thrown above pass through unchanged.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	public Shipment getShipment()
	{
		return fedexShipment;
	}
	
	private void convertToPackage(TagNode fullPage)
	{
		TagNode status = fullPage.findElementByAttValue("class", "detailshipmentstatus", true, true);
		// The status text is the first child of the second child of the status element.
		fedexShipment.setStatus(((TagNode) status.getChildren().get(1)).getChildren().get(0).toString());
			
		// Get the raw data for parsing, found in tagnode class utf-8 charset
		String script = fullPage.getElementsByAttValue("charset", "utf-8", true, true)[1].getChildren().toString();
		
		// Remove var definitions, getting ready to parse on ';\n'
		script = script.replaceAll("var ", "");
		
		// List of element content split on ;\n
		String[] rawData = script.split(";\n");
			
		// Clean up the mess
		int i,j;
		String[] temp,temp2;
		Map<String,String> locationMap;
		for (i=0; i<rawData.length; i++)
		{
			// Check if we need to extract Shipment Date
			if (rawData[i].contains("shipDate ="))
			{
				// This takes the text between the first two double quotes of the statement.
				fedexShipment.addProperty("Ship Date", extractValue(rawData[i], "\""));
			}
			
			// Check if we need to extract Delivery Date
			else if (rawData[i].contains("deliveryDateTime ="))
			{
				fedexShipment.addProperty("Delivery Date", extractValue(rawData[i], "\""));
			}
			
			// Code for if the shipment has not been delivered
			else if (rawData[i].contains("estimatedDeliveryDate ="))
			{
				fedexShipment.addProperty("Estimated Delivery Date", extractValue(rawData[i], "\""));
			}
			
			// Parse the location information
			else if (rawData[i].contains("detailInfoObject"))
			{
				// Get the shipment facts
				String shipmentFacts = rawData[i].substring(rawData[i].indexOf("shipmentFactsLeft"));
				
				// Cut crap
				shipmentFacts = shipmentFacts.substring(shipmentFacts.indexOf("[")+1);
				// Skips the character after '[' and cuts at "}]", leaving the fact objects'
				// contents.
				shipmentFacts = shipmentFacts.substring(1, shipmentFacts.indexOf("}]"));
				
				// Once braces become '%', splitting puts object bodies at even indices and the
				// separators between them at odd ones, hence j += 2.
				shipmentFacts = shipmentFacts.replace('}', '%');
				shipmentFacts = shipmentFacts.replace('{', '%');
				
				// Split on %
				temp = shipmentFacts.split("%");
				for (j=0; j<temp.length; j+=2)
				{
					// Split the sides
					temp2 = temp[j].split("\"],\"");
					
					// Create the values
					String label = temp2[1].substring(temp2[1].indexOf(":\"")+1);
					label = label.replaceAll("\"", "");
					String data = temp2[0].substring(temp2[0].indexOf("[")+1);
					data = data.replaceAll("\"", "");
					
					fedexShipment.addProperty(label, data);
				}
				
				// Get the scans data
				String scans = rawData[i].substring(rawData[i].indexOf("scans\":[{"));
			
				// Clean the crap
				scans = scans.substring(scans.indexOf("[")+2);
				// Trims the scans array to the text between "[{" and the first ']', less one
				// character.
				scans = scans.substring(0, scans.indexOf("]")-1);
				scans = scans.replace('{', '%');
				scans = scans.replace('}', '%');
				
				temp = scans.split("%");
				for (j=0; j<temp.length; j+=2)
				{
					// Fields are split on ,"; the key is the text before the first colon and the
					// value everything after it, so times like 10:30 keep their colon.
					temp2 = temp[j].split(",\"");
					
					locationMap = new HashMap<String,String>();
					for (int k=0; k<temp2.length; k++)
					{
						String key = temp2[k].substring(0, temp2[k].indexOf(":")).replaceAll("\"", "");
						if (key.indexOf("{") > -1)
						{
							key = key.substring(1);
						}
						String data = temp2[k].substring(temp2[k].indexOf(":")+1).replaceAll("\"", "");
						locationMap.put(key, data);
					}
					
					// This Location is missing the value and needs to be filled in blank
					if (!locationMap.containsKey("scanLocation"))
					{
						locationMap.put("scanLocation", "");
					}
					if (!locationMap.containsKey("scanTime"))
					{
						locationMap.put("scanTime", "");
					}
					if (!locationMap.containsKey("scanDate"))
					{
						locationMap.put("scanDate", "");
					}
					if (!locationMap.containsKey("scanStatus"))
					{
						locationMap.put("scanStatus", "");
					}
					
					// AddFedex location
					fedexShipment.addLocation(locationMap.get("scanLocation"), locationMap.get("scanTime"), locationMap.get("scanDate"), locationMap.get("scanStatus"));
				}
			}
		}
	}
}
