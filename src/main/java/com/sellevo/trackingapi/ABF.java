/*
 * Looks up one ABF tracking number by requesting the trace page with the number in the query
 * string, cleaning the returned HTML into a TagNode tree, and filling a Shipment with label/value
 * properties and a status. The constructor does all the network and parsing work, so a built ABF
 * already holds its result. Any failure, including a page with no dataTxt rows, reaches the caller
 * as IllegalArgumentException.
 */
package com.sellevo.trackingapi;

import java.net.HttpURLConnection;
import java.net.URL;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class ABF extends Company {
	Shipment abfShipment;
	CleanerProperties props;
	
	public ABF(String trackNum) throws IllegalArgumentException
	{
		abfShipment = new Shipment("ABF", "abf", trackNum);
		
		props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
        props.setTransResCharsToNCR(true);
        props.setOmitComments(true);
		
		try
		{
			String postData = "?hidSubmitted=Y&refno0=" + trackNum + "&reftype0=A";
			HttpURLConnection connection = (HttpURLConnection) new URL("https://www.abfs.com/tools/trace/default.asp" + postData).openConnection();
			
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.1 (KHTML, like Gecko) Chrome/14.0.835.187 Safari/535.1");
	
			TagNode tagNode = new HtmlCleaner(props).clean(connection.getInputStream());
			connection.disconnect();
			
			convertToPackage(tagNode);
		}
		catch (Exception e)
		{
			// Every exception from connecting, cleaning or convertToPackage is replaced by this
			// same message, so the original cause is not passed on.
			throw new IllegalArgumentException("Package not found in system");
		}
	}
	
	public Shipment getShipment() {
		return abfShipment;
	}
	
	public void convertToPackage(TagNode dataPage)
	{
		TagNode[] data = dataPage.getElementsByAttValue("class", "dataTxt", true, true);
		
		if (data.length == 0)
		{
			throw new IllegalArgumentException("Package not found in system");
		}
		
		for (TagNode row : data)
		{
			// Only rows with exactly three children are read: child 1 holds the label and child 2
			// the value. A row of that size whose label cell has an unexpected shape is skipped by
			// the empty catch.
			if (row.getChildren().size() == 3)
			{
				try
				{
					String title = ((TagNode) row.getChildren().get(1)).getChildren().get(0).toString().replace("&nbsp;", "").replace(":", "");
					String value = row.getChildren().get(2).toString().replace("&nbsp;", "");
					abfShipment.addProperty(title, value);
				}
				catch (Exception e)
				{
					
				}
			}
		}
		
		// The status is the first child of the formStat formTxt element, with apostrophes and
		// &nbsp; removed.
		TagNode statusNode = dataPage.findElementByAttValue("class", "formStat formTxt", true, true);
		String status = statusNode.getChildren().get(0).toString().replaceAll("'", "").replace("&nbsp;", "");
		abfShipment.setStatus(status);
	}
	
}
