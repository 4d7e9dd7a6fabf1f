/*
 * Posts a DHL tracking number as a form field, cleans the HTML response, and reads the page by CSS
 * class and element position into a Shipment. Summary properties come from headerRegular cells,
 * scan history from the second mediumGrey table, and extra properties from pL5 cells inside
 * Table18. Any exception during the fetch or the parse, including an index past the end of an
 * expected list, becomes IllegalArgumentException from the constructor.
 */
package com.sellevo.trackingapi;

import java.net.HttpURLConnection;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class DHL extends Company {

	Shipment dhlShipment;
	CleanerProperties props;

	public DHL(String trackNum) throws IllegalArgumentException
	{
		dhlShipment = new Shipment("DHL", "dhl", trackNum);
		
		props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
        props.setTransResCharsToNCR(true);
        props.setOmitComments(true);
		
		try
		{
			String postData = "txtTrackNbrs=" + trackNum;
			HttpURLConnection connection = HttpConnectionGrabber.getConnection("http://track.dhl-usa.com/TrackByNbr.asp?nav=Tracknbr", postData);
	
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
		return dhlShipment;
	}

	public void convertToPackage(TagNode mainData) throws IllegalArgumentException
	{
		TagNode[] generalElements = mainData.getElementsByAttValue("class", "headerRegular", true, true);
		
		// The first headerRegular element carries the status. The next six form three label/value
		// pairs at indexes 1/2, 3/4 and 5/6, which the loop reads with i stepping by two. U+FFFD
		// characters become spaces.
		dhlShipment.setStatus(generalElements[0].getChildren().get(0).toString());
		
		int i;
		for(i=1; i<7; i+=2)
		{
			dhlShipment.addProperty(generalElements[i].getChildren().get(0).toString().replace('\uFFFD', ' '), 
					  			generalElements[i+1].getChildren().get(0).toString().replace('\uFFFD', ' '));
		}
		
		/*
		 *	Gets the Shipment locations and times of updates
		 */
		TagNode[] locationRows = mainData.getElementsByAttValue("class", "mediumGrey", true, true)[1].getElementsByAttValue("valign", "middle", true, true);
		
		// Holds the last date seen across iterations, so a row without a date reuses the date from
		// an earlier row.
		String tempDate = "";
		for(i=0; i< locationRows.length; i++)
		{
			TagNode locationRow = locationRows[i];
			
			String dateTime = ((TagNode) locationRow.getChildren().get(0)).getChildren().get(0).toString();
		
			// Workaround for when the date is not given on a row
			String time;
			if (dateTime.contains("/"))
			{
				// Keeps the text up to four characters past the last slash as the date. For a cell
				// like MM/DD/YYYY hh:mm, the cut falls after the four year digits, and the
				// remainder becomes the time.
				tempDate = dateTime.substring(0, dateTime.lastIndexOf("/") + 5);
				time = dateTime.replace(tempDate, "");
				tempDate = tempDate.replace('\uFFFD', ' ').trim();
				time = time.replace('\uFFFD', ' ').trim();
			}
			else
			{
				time = dateTime.replace('\uFFFD', ' ').trim();
			}
			
			TagNode secondItem = (TagNode) locationRow.getChildren().get(1);
			String status;
			// When the status cell has five children, the text is inside the second child element.
			// Otherwise the cell's first child is the text itself.
			if (secondItem.getChildren().size() == 5)
				status = ((TagNode) secondItem.getChildren().get(1)).getChildren().get(0).toString();
			else
				status = secondItem.getChildren().get(0).toString().replace('\uFFFD', ' ');
			
			TagNode thirdItem = (TagNode) locationRow.getChildren().get(2);
			String location;
			// A location cell with several children holds city and country in children 1 and 3,
			// read from their value attributes. A single child is plain text.
			if (thirdItem.getChildren().size() > 1)
			{
				TagNode city,country;
				city = (TagNode) thirdItem.getChildren().get(1);
				country = (TagNode) thirdItem.getChildren().get(3);
				
				location = city.getAttributeByName("value").replace('\uFFFD', ' ') + ", " + country.getAttributeByName("value").replace('\u00A0', ' ');
			}
			else
			{
				location = thirdItem.getChildren().get(0).toString().replace('\uFFFD', ' ');
			}
			
			dhlShipment.addLocation(location, time, tempDate, status);
		}
		TagNode[] tableRows = mainData.getElementsByAttValue("id", "Table18", true, true)[0].getElementsByAttValue("class","pL5",true,true);
		
		for(i=0; i<tableRows.length; i++)
		{
			if(tableRows[i].getChildren().size() != 0)
			{
				String combinedData = tableRows[i].getChildren().get(0).toString();
				// Splits on the first colon only, so a value containing colons stays whole. A cell
				// without a colon leaves one part, and the index into splitData[1] throws.
				String[] splitData = combinedData.split(":", 2);
				dhlShipment.addProperty(splitData[0].replace('\uFFFD', ' '), splitData[1].replace('\uFFFD', ' '));
			}
		}
	}
}
