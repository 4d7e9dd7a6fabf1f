/*
 * Tracks a UPS number in two POST round trips. The constructor submits the tracking form, and
 * convertToPackage resubmits the hidden inputs of the returned detail form to fetch the detail
 * page that it then scrapes. Results go into one Shipment through setStatus, addProperty and
 * addLocation, and their cleaning drops empty keys or values. Optional page sections are read only
 * when they are found. The constructor turns any failure, including one from the second request,
 * into IllegalArgumentException.
 */
package com.sellevo.trackingapi;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class UPS extends Company {
	
	Shipment upsShipment;
	CleanerProperties props;
	
	public UPS(String trackNum) throws IllegalArgumentException {
		upsShipment = new Shipment("UPS", "ups", trackNum);

		props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
		props.setTransResCharsToNCR(true);
		props.setOmitComments(true);

		try {
			String request = "http://wwwapps.ups.com/WebTracking/processInputRequest";
			String postData = "sort_by=status&tracknums_displayed=1&TypeOfInquiryNumber=T&loc=en_us&InquiryNumber1=" + trackNum + "&track.x=0&track.y=0";
			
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
		return upsShipment;
	}
	
	public void convertToPackage(TagNode firstPage) throws IllegalArgumentException{
		// Needs an element with id detailFormid; if it is missing, the next call fails and the
		// constructor reports the package as not found.
		TagNode formElement = firstPage.findElementByAttValue("id", "detailFormid", true, true);
		TagNode[] hiddenInputs = formElement.getElementsByName("input", true);
		TagNode dataPage;
		
		try {
			// Re post the data request with different params and mode
			String postData = "";
			for (TagNode input : hiddenInputs) {
				// Each hidden input's name and value are URL-encoded and joined as name=value&
				// pairs, which reproduces the form's own submission.
				postData += URLEncoder.encode(input.getAttributeByName("name"), "UTF-8") + "=" + URLEncoder.encode(input.getAttributeByName("value"), "UTF-8") + "&";
			}
			// Drop the trailing '&'
			postData = postData.substring(0, postData.length() - 1);
			
			String request = "http://wwwapps.ups.com/WebTracking/detail";
			HttpURLConnection conn = HttpConnectionGrabber.getConnection(request, postData);
			dataPage = new HtmlCleaner(props).clean(conn.getInputStream());
			conn.disconnect();
		} catch(Exception e) {
			throw new IllegalArgumentException("Package not found in system");
		}
		
		TagNode dataNode; TagNode[] dataNodes;
		TagNode dataNodeTwo;
                String[] dataHolder = new String[2];
		
		// Current package status
		dataNode = dataPage.findElementByAttValue("id", "tt_spStatus", true, true);
		if(dataNode != null)
			upsShipment.setStatus(dataNode.getChildren().get(0).toString());

		// Various data, e.g. "Destination"/"Label Created"
		dataNodes = dataPage.getElementsByAttValue("class", "outHozFlex clearfix", true, true);
		
		// One matching block carries only the destination, in a strong tag. Two blocks carry the
		// label-creation date in the first block's dd and the destination in the second block's
		// strong. Any other count adds nothing.
		if(dataNodes != null && dataNodes.length == 1) {
			dataNode = dataNodes[0].findElementByName("strong", true);
			upsShipment.addProperty("Destination", dataNode.getChildren().get(0).toString());
		} else if(dataNodes != null && dataNodes.length == 2) {
			dataNode = dataNodes[0].findElementByName("dd", true);
			upsShipment.addProperty("Label Created On:", dataNode.getChildren().get(0).toString());
			
			dataNodeTwo = dataNodes[1].findElementByName("strong", true);
			upsShipment.addProperty("Destination", dataNodeTwo.getChildren().get(0).toString());		
		}
		
		// Service type; may be missing
		dataNode = dataPage.findElementByAttValue("class", "service", true, true);
		if(dataNode != null)
			upsShipment.addProperty("Service", dataNode.getChildren().get(0).toString());
		
		// More various data, come in pairs <label> + <value>
		dataNode = dataPage.findElementByAttValue("class", "floatBegin marginBegin", true, true);
		if(dataNode != null) {
			TagNode[] theDLs = dataNode.getElementsByName("dl", true);
			for(TagNode dl : theDLs) {
                            // Each dl pair is guarded on its own, so a pair missing its label or
                            // its value is skipped without losing the others.
                            try {
				TagNode[] theLabel = dl.getElementsByName("dt", true)[0].getElementsByName("label", true);
				TagNode[] theDDs = dl.getElementsByName("dd", true);
				
				dataHolder[0] = theLabel[0].getChildren().get(0).toString().replace(":", "");
				dataHolder[1] = theDDs[0].getChildren().get(0).toString();
				
				upsShipment.addProperty(dataHolder[0], dataHolder[1]);
				
				dataHolder = new String[2];
                            } catch(Exception e) { /* skip malformed pairs */ }
			}
		}
		
		dataNode = dataPage.findElementByAttValue("class", "outHozFixed1 clearfix", true, true);
		if(dataNode != null) {
			TagNode[] theDDs = dataNode.getElementsByName("dd", true);
			TagNode[] theDTs = dataNode.getElementsByName("dt", true);
			// dt = label, dd = value
			for(int i = 0; i < theDTs.length; i++) {
				// dt and dd elements are paired by position, so the i-th label goes with the i-th
				// value. Fewer dd than dt elements throw here, outside any local catch, and fail
				// the whole lookup.
				dataHolder[0] = theDTs[i].getElementsByName("label", true)[0].getChildren().get(0).toString().replace(":", "");
				dataHolder[1] = theDDs[i].getChildren().get(0).toString();
				
				upsShipment.addProperty(dataHolder[0], dataHolder[1]);
				dataHolder = new String[2];
			}
		}
		
		String[] locationTemp = new String[4];
		
		// We need to loop location data
		dataNode = dataPage.findElementByAttValue("class", "dataTable", true, true);
		if(dataNode != null) {
			TagNode[] theTRs = dataNode.getElementsByName("tr", true);
			// Row 0 is skipped as the table header, and each later row must have at least four td
			// cells.
			for(int i = 1; i < theTRs.length; i++) {
				TagNode[] theTDs = theTRs[i].getElementsByName("td", true);
				locationTemp[0] = theTDs[0].getChildren().get(0).toString();
				locationTemp[1] = theTDs[1].getChildren().get(0).toString();
				locationTemp[2] = theTDs[2].getChildren().get(0).toString();
				locationTemp[3] = theTDs[3].getChildren().get(0).toString().trim();
				
				// Cells are passed as place, time, date and description, in addLocation's
				// parameter order. The first row added becomes lastLocation, since that field is
				// only set while it is empty.
				upsShipment.addLocation(locationTemp[0], locationTemp[1], locationTemp[2], locationTemp[3]);
				locationTemp = new String[4];
			}
		}
	}
}
