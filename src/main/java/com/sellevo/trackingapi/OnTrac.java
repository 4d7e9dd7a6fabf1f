/*
 * Looks up an OnTrac number in two steps. The results page gives a summary table of label/value
 * rows; then the first link in that table is followed to a details page whose rows become scan
 * locations. The Delivery Status row sets the status and other rows become properties. The
 * constructor parses only when the page has exactly one tracking.asp link; otherwise the Shipment
 * is returned without data. The constructor catches only IOException, and failures in the details
 * step are printed while the summary data is kept.
 */
package com.sellevo.trackingapi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class OnTrac extends Company {
	
	Shipment ontracShipment;
	CleanerProperties props;

	public OnTrac(String trackNum) throws IllegalArgumentException
	{
		ontracShipment = new Shipment("OnTrac", "ontrac", trackNum);
		
		props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
        props.setTransResCharsToNCR(true);
        props.setOmitComments(true);
		
		try
		{
			HttpURLConnection connection = HttpConnectionGrabber.getConnection("http://www.ontrac.com/trackingres.asp?tracking_number=" + trackNum);
	
			TagNode tagNode = new HtmlCleaner(props).clean(connection.getInputStream());
			connection.disconnect();
	        
			
			TagNode[] trackinghrefs = tagNode.getElementsByAttValue("href", "tracking.asp", true, false);
			if (trackinghrefs.length == 1)
			{
				// The summary is the first element with cellpadding 6.
				TagNode trackingTable = tagNode.findElementByAttValue("cellpadding", "6", true, false);
				
				convertToPackage(trackingTable);
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Package not found in system");
		}
	}
	
	public Shipment getShipment()
	{
		return ontracShipment;
	}
	
	private void convertToPackage(TagNode trackingDetails)
	{
		TagNode[] trs = trackingDetails.getElementsByName("tr", true);
		
		int i;
		for(i=0; i<trs.length; i++)
		{
			TagNode tr = trs[i];
			TagNode[] tds = tr.getElementsByName("td", true);
			
			// Column 0 is the label and column 1 the value. cleanData turns line breaks into
			// spaces and deletes each double space before the trim.
			String title = tds[0].getText().toString();
			title = cleanData(title).trim();
			
			String data = tds[1].getText().toString();
			data = cleanData(data).trim();
			
			if (title.equals("Delivery Status:"))
			{
				// The status cell also contains the DETAILS link text, which is stripped out.
				data = data.replace("DETAILS", "");
				ontracShipment.setStatus(data);
			}
			else
			{
				ontracShipment.addProperty(title, data);
			}
		}
		
		// Follow the first link in the table to the detailed description and parse that one too
		TagNode ahref = trackingDetails.findElementByName("a", true);
		// The href is appended to the site root, so a relative path is expected.
		String urlForDetails = ahref.getAttributeByName("href");
		
		
		try 
		{
			HttpURLConnection connection = HttpConnectionGrabber.getConnection("http://www.ontrac.com/" + urlForDetails);
	
			TagNode tagNode = new HtmlCleaner(props).clean(connection.getInputStream());
			connection.disconnect();
	         
			// The second cellpadding-6 table on the details page holds the history; the loop
			// starts at 1 to skip its first row.
			TagNode detailsTables = tagNode.getElementsByAttValue("cellpadding", "6", true, false)[1];
			
			TagNode[] trsDetails = detailsTables.getElementsByName("tr", true);
			for(i=1; i<trsDetails.length; i++)
			{
				TagNode[] tds = trsDetails[i].getElementsByName("td", true);
				String detail = cleanData(tds[0].getText().toString());
				String datetime = cleanData(tds[1].getText().toString());
				String facility = cleanData(tds[2].getText().toString());
				
				// Splitting on spaces gives month name, day, and a third part holding the
				// four-digit year directly followed by the time. This happens because cleanData
				// removed the double space between them. For example, YYYY followed by 9:30AM
				// yields a year from the first four characters and the time 9:30AM.
				String[] dateParts = datetime.split(" ");
				
				// Starts from the current instant; only month, day, year, hour, minute and AM/PM
				// are replaced, so seconds come from the moment of parsing.
				Calendar placeCal = Calendar.getInstance();

				// Extract Date of inputted entry
				Date date;
				date = new SimpleDateFormat("MMMM").parse(dateParts[0]);
				Calendar calTemp = Calendar.getInstance();
				calTemp.setTime(date);
				int month = calTemp.get(Calendar.MONTH);
				placeCal.set(Calendar.MONTH, month);
				placeCal.set(Calendar.DATE, Integer.valueOf(dateParts[1]));
				placeCal.set(Calendar.YEAR, Integer.valueOf(dateParts[2].substring(0, 4)));
				
				// Extract time of inputted entry
				String times = dateParts[2].substring(4);
				String[] timeParts = times.split(":");
				// Calendar.HOUR runs 0 to 11, so 12:15PM is stored as hour 0 with PM, which
				// formats back as 12:15 PM.
				placeCal.set(Calendar.HOUR, Integer.valueOf(timeParts[0]) % 12);
				placeCal.set(Calendar.MINUTE, Integer.valueOf(timeParts[1].substring(0, 2)));
				
				// The two characters after the minutes hold AM or PM; anything other than AM is
				// treated as PM.
				if (timeParts[1].substring(2, 4).equals("AM"))
				{
					placeCal.set(Calendar.AM_PM, Calendar.AM);
				}
				else
				{
					placeCal.set(Calendar.AM_PM, Calendar.PM);
				}
				
				date = placeCal.getTime();
				
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
				String onlyDate = formatter.format(date);
				SimpleDateFormat formatter1 = new SimpleDateFormat("h:mm a");
				String onlyTime = formatter1.format(date);
				
				ontracShipment.addLocation(facility, onlyTime, onlyDate, detail);
			}
		}
		catch (Exception err)
		{
			// Any failure while fetching or parsing the details page is only printed, and
			// locations added before it remain.
			System.out.println(err.toString());
		}
	}
}
