/*
 * Looks up a SpeeDee tracking number by fetching the carrier's package-detail page with a GET
 * request, parsing it with HtmlCleaner and filling one Shipment from it. The constructor does all
 * the network work, so a finished object already holds its data, and any failure along the way
 * surfaces as an IllegalArgumentException. convertToPackage reads two page elements with class
 * "tracking": the first gives the status and labelled properties, and the second gives the scan
 * history that becomes Location entries.
 */
package com.sellevo.trackingapi;

import java.net.HttpURLConnection;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class SpeeDee extends Company {
	Shipment speedeeShipment;

	CleanerProperties props;

	public SpeeDee(String trackNum) throws IllegalArgumentException {
		speedeeShipment = new Shipment("SpeeDee", "speedee", trackNum);

		props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
		props.setTransResCharsToNCR(true);
		props.setOmitComments(true);


		try {

			String request = "http://packages.speedeedelivery.com/packageDetail.asp?t=" + trackNum;
			HttpURLConnection conn = HttpConnectionGrabber.getConnection(request);

			TagNode tagNode = new HtmlCleaner(props).clean(conn.getInputStream());
			conn.disconnect();
			convertToPackage(tagNode);

		} catch (Exception e) {
			// Every failure, including index errors from an unexpected page layout, is reported
			// with this one message, and the cause is not kept.
			throw new IllegalArgumentException("Package not found in system");
		}

	}

	@Override
	public Shipment getShipment() {
		return speedeeShipment;
	}

	public void convertToPackage(TagNode firstPage) throws IllegalArgumentException {
		// The first match holds the label/value rows and the second holds the history table; with
		// fewer than two matches the indexing here or further down throws.
		TagNode[] packageElements = firstPage.getElementsByAttValue("class", "tracking", true, true);
		TagNode[] rows = packageElements[0].getElementsByAttValue("valign", "top", true, true);

		if(rows.length == 0)
			throw new IllegalArgumentException("Package not found in system");

		// First get all of the data that is available (insert directly into package object)
		for (int i = 0; i < rows.length; i++) {
			TagNode row = rows[i];

			TagNode[] data = row.getElementsByName("td", true);

			if (data.length != 2)
				continue;

			// The label "Status:" sets the status, which Shipment.setStatus turns into "Delivered"
			// for any text containing "delivered". Every other label except "Multiple Packages:"
			// becomes a property with its colons removed, so "Ship Date:" is stored under "Ship
			// Date".
			String label = data[0].getText().toString();
			String info  = data[1].getText().toString();

			if (label.equals("Status:")) {
                            speedeeShipment.setStatus(info);

			} else if (label.equals("Multiple Packages:"))
				continue;
			else
				speedeeShipment.addProperty(label.replace(":", ""), info);
		}

		rows = packageElements[1].getElementsByName("tr", true);
		if (rows.length == 0) // maybe throw exception here?
			return;

		for (int i = 0; i < rows.length; i++) {
			TagNode row = rows[i];

			TagNode[] data = row.getElementsByName("td", true);

			if (data.length == 3) {
				String dateTime = data[0].getText().toString();
				if (dateTime.equals("Date / Time"))
					continue;

				// The cell splits on single spaces: "D 10:15 AM" gives date "D" and time "10:15
				// AM". Fewer than three tokens raise an index error.
				String[] dtSplit = dateTime.split(" ");

				String location = data[1].getText().toString().trim();
				String activity = data[2].getText().toString().trim();
				String date     = dtSplit[0].trim();
				String time     = dtSplit[1] + " " + dtSplit[2];

				// Rows are added in page order, so the first history row becomes the shipment's
				// lastLocation.
				speedeeShipment.addLocation(location, time.trim(), date, activity);
			}
		}
	}
}
