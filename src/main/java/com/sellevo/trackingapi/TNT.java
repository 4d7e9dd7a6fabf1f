package com.sellevo.trackingapi;

import java.net.HttpURLConnection;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class TNT extends Company {
	
	Shipment tntShipment;
	CleanerProperties props;

	public TNT(String trackNum) throws IllegalArgumentException {
		tntShipment = new Shipment("TNT", "tnt", trackNum);
		props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
		props.setTransResCharsToNCR(true);
		props.setOmitComments(true);

		try {
			String request = "http://www.tnt.com/webtracker/tracking.do"; // target domain
			String postData = "respCountry=us&respLang=en&navigation=1&page=1&sourceID=1&sourceCountry=ww&plazaKey=&refs=&requesttype=GEN&searchType=CON&cons=" + trackNum;

			HttpURLConnection conn = HttpConnectionGrabber.getConnection(request, postData);
			TagNode tagNode = new HtmlCleaner(props).clean(conn.getInputStream());
			conn.disconnect();
			convertToPackage(tagNode);

		} catch (Exception e) {
			throw new IllegalArgumentException("Package not found in system");
		}
	}
	
	@Override
	public Shipment getShipment() {
		return tntShipment;
	}

	public void convertToPackage(TagNode dataPage) {
		TagNode[] appTables = dataPage.getElementsByAttValue("class", "appTable", true, true);
		
		// appTables[0] should contain current status
		// appTables[1] should contain extra info: sender ref, shipped to, etc
		// appTables[2] should contain location data
		// appTables[3] legal junk, could be ignored or used to filter out unneeded info
		
		if(appTables.length != 4)
			throw new IllegalArgumentException("Package not found in system");
			
		// The status is read from the sixth cell of the first table.
		TagNode node = appTables[0].getElementsByName("td", true)[5]; // status
		String status = node.getChildren().get(0).toString();
		
		// Stray 'Â' characters become spaces, which cleanData then trims or collapses.
		tntShipment.setStatus(status.replace('\u00c2', ' '));
		
		// appTable2 Code
		TagNode[] appTable2TR = appTables[1].getElementsByName("tr", true);
		for(TagNode row : appTable2TR) {
			// Rows whose child count isn't two are skipped. Either child is cast to TagNode, so a
			// text node there throws and the whole lookup fails.
			if(row.getChildren().size() != 2) // ignore empty rows and shipment type overview
				continue;
			
			// title node should only contain text
			TagNode titleNode = (TagNode)row.getChildren().get(0);
			String title = titleNode.getChildren().get(0).toString();
			title = title.replace('\u00c2', ' ');
			
			// data node(s) can contain text or link + text (or other HTML elms not needed atm)
			TagNode dataNode = (TagNode)row.getChildren().get(1);
			TagNode dataNoVal = (TagNode)dataNode.getChildren().get(0);
			String data = dataNoVal.getChildren().get(0).toString();
			data = data.replace('\u00c2', ' ');
			// Can now store contents of the title and data in property system
			tntShipment.addProperty(title, data);
		}

		// appTable3 Code
		TagNode[] appTable3TR = appTables[2].getElementsByName("tr", true);
		// Row 0 is the header. Cells are read in the order date, time, location, description, and
		// each row must have four element children.
		for(int i = 1; i < appTable3TR.length; i++) {
			TagNode row = appTable3TR[i];
			
			TagNode dateNode = (TagNode)row.getChildren().get(0);
			String dateStr = dateNode.getChildren().get(0).toString();
			dateStr = dateStr.replace('\u00c2',' ');
			
			TagNode timeNode = (TagNode)row.getChildren().get(1);
			String timeStr = timeNode.getChildren().get(0).toString();
			timeStr = timeStr.replace('\u00c2',' ');

			TagNode locationNode = (TagNode)row.getChildren().get(2);
			String locationStr = locationNode.getChildren().get(0).toString();
			locationStr = locationStr.replace('\u00c2',' ');
			
			TagNode descriptionNode = (TagNode)row.getChildren().get(3);
			String descripStr = descriptionNode.getChildren().get(0).toString();
			descripStr = descripStr.replace('\u00c2',' ');
			
			// Can now add to location system
			tntShipment.addLocation(locationStr, timeStr, dateStr, descripStr);
		}
	}
}
