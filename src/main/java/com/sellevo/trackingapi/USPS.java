/*
 * Tracks a USPS number by posting it to the USPS tracking form with a desktop-browser User-Agent
 * and scraping the returned page into one Shipment. Unlike the other carriers here, failures are
 * reported as ShipmentNotFoundException rather than IllegalArgumentException. convertToPackage
 * reads parallel lists of service, status, date-time and location cells by index, so the i-th
 * entry of each list describes the same tracking event.
 */
package com.sellevo.trackingapi;

import java.net.HttpURLConnection;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class USPS extends Company {
	Shipment uspsShipment;
	CleanerProperties props;

	public USPS(String trackNum) throws ShipmentNotFoundException {
           uspsShipment = new Shipment("US Postal Service", "usps", trackNum);

           props = new CleanerProperties();
           props.setTranslateSpecialEntities(true);
           props.setTransResCharsToNCR(true);
           props.setOmitComments(true);

           try {
               String request = "https://tools.usps.com/go/TrackConfirmAction.action";
               String postData = "tLabels=" + trackNum;
               
			   HttpURLConnection conn = HttpConnectionGrabber.getConnection(request, postData, 
                                                                                            "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US) " +
                                                                                                    "AppleWebKit/534.20 (KHTML, like Gecko) Chrome/11.0.672.2 Safari/534.20");

               TagNode tagNode = new HtmlCleaner(props).clean(conn.getInputStream());
               conn.disconnect();
               convertToPackage(tagNode);
           } catch (ShipmentNotFoundException tre) {
               throw tre;
           } catch (Exception e) {
               // Other exceptions are wrapped together with the cause's stack trace, unless the
               // message is one of the two texts below. In that case the constructor returns
               // normally with whatever the shipment had gathered.
               String reason = e.getMessage();
               if(reason == null
                  || (!reason.equals("There is no record of this item.")
                  && !reason.equals("Delivery status information is not available for your item via web."))) {
                  // Any other failure is treated as the server being unavailable
                  throw new ShipmentNotFoundException("usps", "Package not found in system", e);
               }
           }
	}

	/* (non-Javadoc)
	 * @see Company#getShipment()
	 */
	@Override
	public Shipment getShipment() {
           return uspsShipment;
	}

	public void convertToPackage(TagNode mainPage) throws Exception {
           // These matches pass false as the last flag, so they ignore case. A page without a
           // track-results element is treated as not found.
           TagNode[] dataNodes = mainPage.getElementsByAttValue("id", "track-results", true, false);
           if(dataNodes == null || dataNodes.length < 1) {				// Package couldn't be found
               throw new ShipmentNotFoundException("usps", "Package not found on the server");
           }
      
           TagNode[] service  = mainPage.getElementsByAttValue("class", "td-service", true, false);
           TagNode[] status   = mainPage.getElementsByAttValue("class", "td-status", true, false);
           TagNode[] dateTime = mainPage.getElementsByAttValue("class", "td-date-time", true, false);
           TagNode[] location = mainPage.getElementsByAttValue("class", "td-location", true, false);
           TagNode[] features = mainPage.getElementsByAttValue("class", "features-p", true, false);

           // The loop runs over the status cells and indexes the other lists with the same i, so
           // each of them needs at least as many entries.
           for(int i = 0; i < status.length; i++) {
               if(i == 0) {
                  // Service and features are taken from the first event only.
                  this.uspsShipment.addProperty("Service", service[i].getText().toString().trim());
                  this.uspsShipment.addProperty("Features", features[i].getText().toString().trim());
               }

               String[] date = dateTime[i].getText().toString().trim().split(",");
               // The date text is split on commas. Two parts give a date with an empty time. Three
               // parts, such as "X, Y, 10:15 am", keep "X, Y" as the date and the last part as the
               // time, which Shipment.cleanData trims. Any other count skips the event.
               if(date.length == 2) {
                  uspsShipment.addLocation(location[i].getText().toString().trim(), "",
                             date[0] + "," + date[1], status[i].getText().toString().trim());
               } else if(date.length == 3) {
                  uspsShipment.addLocation(location[i].getText().toString().trim(), date[2],
                             date[0] + "," + date[1], status[i].getText().toString().trim());
               }
           }
	}
}
