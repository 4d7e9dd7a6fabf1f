/*
 * Tracks a YRC Regional PRO number by posting it with a fixed form body, parsing the reply with
 * HtmlCleaner and filling one Shipment. convertToPackage reads every two-cell table row inside the
 * page's 50%-wide columns as a title/value pair. A title containing "Status" sets the shipment
 * status, and all other titles become properties.
 */
package com.sellevo.trackingapi;

import java.net.HttpURLConnection;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class YRCRegional extends Company {
	Shipment yrcrShipment;
	CleanerProperties props;

	public YRCRegional(String trackNum) throws IllegalArgumentException {
		yrcrShipment = new Shipment("YRC Regional", "yrcregional", trackNum);

		props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
		props.setTransResCharsToNCR(true);
		props.setOmitComments(true);


		try {

			String request = "http://apps.yrcregional.com/shipmentStatus/track.do";
			// The repeated poNumber1 and zip1 fields are sent as fixed text; only proNumber
			// changes with the input.
			String postData = "carrier=USFHolland&trackType=H&zipType=D&PO=&ZP=&mode=iframe&proNumber=" + trackNum + "&rdbolpo=0&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber1=&zip1=ZIP%2FPostal&poNumber=&bolNumber=&zip=";

			HttpURLConnection conn = HttpConnectionGrabber.getConnection(request, postData);
			TagNode tagNode = new HtmlCleaner(props).clean(conn.getInputStream());
			conn.disconnect();
			convertToPackage(tagNode);

		} catch (Exception e) {
			// This message replaces any thrown one, including "Invalid PRO number entered" from
			// convertToPackage.
			throw new IllegalArgumentException("Package not found in system");
		}
	}

	@Override
	public Shipment getShipment() {
		return yrcrShipment;
	}

	public void convertToPackage(TagNode dataPage) {
		// There are two data columns of html with all of the info we need in it
		TagNode[] dataColumns = dataPage.getElementsByAttValue("width", "50%", true, true);

		if(dataColumns.length == 0)
			throw new IllegalArgumentException("Invalid PRO number entered");

		for (TagNode node : dataColumns) {
			TagNode[] theRows = node.getElementsByName("tr", true);
			for(TagNode row : theRows) {
				if(row.getChildren().size() != 2) // ignore empty rows
					continue;

				// title and data node(s) can contain text or link + text (or other HTML elms not needed atm)
				TagNode titleNode = (TagNode) row.getChildren().get(0);

				String title = titleNode.getChildren().get(0).toString();

				TagNode dataNode = (TagNode) row.getChildren().get(1);
				String data = "";

				// A single child is the value itself, and three children carry the value inside
				// the middle element. Any other shape leaves data empty, so a non-status row is
				// then dropped by addProperty.
				if(dataNode.getChildren().size() == 1) { // plain text value
					data = dataNode.getChildren().get(0).toString();
				} else if(dataNode.getChildren().size() == 3) { // value wrapped in the middle child
					data = ((TagNode) dataNode.getChildren().get(1)).getChildren().get(0).toString();
				}

				// Status uses '-' instead of '~'
				if(title.contains("Status")) {
					// Tildes in the status become hyphens before setStatus, which also maps any
					// text containing "delivered" to "Delivered". Titles are stored as shown,
					// colons included.
					data = data.replaceAll("~", "-");
					yrcrShipment.setStatus(data);
				} else
					yrcrShipment.addProperty(title, data);
			}
		}
	}
}
