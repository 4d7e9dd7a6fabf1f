/*
 * Posts an SDN tracking number as a form, cleans the HTML reply, and reads two tables found by
 * element id into a Shipment. Label/value cells become properties and tracking rows become
 * locations. A no-record label, or any exception while fetching or parsing, makes the constructor
 * throw IllegalArgumentException. The status is the description of the last tracking row.
 */
package com.sellevo.trackingapi;

import java.net.HttpURLConnection;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class SDN extends Company {
	Shipment sdnShipment;
	CleanerProperties props;

	public SDN(String trackNum) throws IllegalArgumentException
	{
		sdnShipment = new Shipment("SDN", "sdn", trackNum);
		
		props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
        props.setTransResCharsToNCR(true);
        props.setOmitComments(true);
		
		try
		{
			String postData = "TrackingNumber=" + trackNum + "+&submit=Track";
			HttpURLConnection connection = HttpConnectionGrabber.getConnection("http://www.scientific-logistics.com/SuperiorDeliveryNetwork/TrackPackageSummary.aspx", postData);
	
			TagNode tagNode = new HtmlCleaner(props).clean(connection.getInputStream());
			connection.disconnect();
	        
			convertToPackage(tagNode);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Package not found in system");
		}
	}
	
	public Shipment getShipment()
	{
		return sdnShipment;
	}
	
	public void convertToPackage(TagNode page)
	{
		TagNode error;
		error = page.findElementByAttValue("id", "ctl00_pageContent_noRecordLabel", true, true);
		if (error != null)
		{
			throw new IllegalArgumentException("Package not found in system.");
		}
		
		TagNode infoTable = page.findElementByAttValue("id", "ctl00_pageContent_packageInfoTable", true, true);
		TagNode[] tds = infoTable.getElementsByName("td", true);
		
		int i;
		
		// Cells come in label/value pairs, with the last four cells left out. The value text sits
		// in the second child of the value cell, and colons are removed from both. With 10 cells,
		// i takes 0, 2 and 4, reading pairs (0,1), (2,3) and (4,5).
		for (i=0; i<tds.length-4; i+=2)
		{
			String name = tds[i].getChildren().get(0).toString().replace(":", "");
			String value = ((TagNode) tds[i+1].getChildren().get(1)).getChildren().get(0).toString().replace(":", "");
			
			sdnShipment.addProperty(name, value);
		}
		
		TagNode resultsTable = page.findElementByAttValue("id", "ctl00_pageContent_trackingResultsTable", true, true);
		TagNode[] trs = resultsTable.getElementsByName("tr", true);
		
		String status = "";
		// Row 0 is skipped as the header. Each data row holds four spans in the order location,
		// date, time, description, and an empty span leaves its field as "".
		for (i=1; i<trs.length; i++)
		{
			TagNode tr = trs[i];
			TagNode[] spans = tr.getElementsByName("span", true);
			
			String location = "";
			String date = "";
			String time = "";
			String description = "";
			
			if (spans[0].getChildren().size() != 0)
				location = spans[0].getChildren().get(0).toString();
			if (spans[1].getChildren().size() != 0)
				date = spans[1].getChildren().get(0).toString();
			if (spans[2].getChildren().size() != 0)
				time = spans[2].getChildren().get(0).toString();
			if (spans[3].getChildren().size() != 0)
				description = spans[3].getChildren().get(0).toString();
			
			sdnShipment.addLocation(location, time, date, description);
			
			// Only the last row's description becomes the status; with no data rows, the status is
			// set to an empty string.
			if (i == trs.length-1)
				status = description;
		}
		
		sdnShipment.setStatus(status);
	}
}
