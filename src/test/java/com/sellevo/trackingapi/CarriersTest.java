package com.sellevo.trackingapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellevo.stubs.CarrierSites;
import com.sellevo.stubs.StubServer;
import com.sellevo.stubs.SyncServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tracking library's public calls: each carrier's getShipment() read from its site, and the error report. */
@RunWith(RobolectricTestRunner.class)
public class CarriersTest {
	/**
	 * These are the carrier codes that CarrierSites keys shipments by; yrcregional is only reached
	 * through track()'s default branch, so a new carrier needs a case there as well.
	 */
	private static final String[] CARRIERS = {"abf", "dhl", "fedex", "lasership", "ontrac", "sdn", "speedee", "tnt", "ups", "usps", "yrcregional"};

	@Before
	public void sites() {
		// start() returns at once after its first call, so the servers and routes are built once;
		// the two clears drop data left by earlier tests.
		StubServer.start();
		CarrierSites.clear();
		SyncServer.clear();
	}

	private static Shipment track(String carrier, String number) {
		return switch (carrier) {
			case "abf" -> new ABF(number).getShipment();
			case "dhl" -> new DHL(number).getShipment();
			case "fedex" -> new Fedex(number).getShipment();
			case "lasership" -> new LaserShip(number).getShipment();
			case "ontrac" -> new OnTrac(number).getShipment();
			case "sdn" -> new SDN(number).getShipment();
			case "speedee" -> new SpeeDee(number).getShipment();
			case "tnt" -> new TNT(number).getShipment();
			case "ups" -> new UPS(number).getShipment();
			case "usps" -> new USPS(number).getShipment();
			// Any code not matched above, including a misspelt one, is tracked as YRC Regional.
			default -> new YRCRegional(number).getShipment();
		};
	}

	/**
	 * Joining place and description into one string per event lets one assertEquals check both the
	 * text and the order of the events.
	 */
	private static List<String> places(Shipment shipment) {
		List<String> places = new ArrayList<>();
		for (Shipment.Location l : shipment.getLocations())
			places.add(l.getPlace() + " / " + l.getDescription());
		return places;
	}

	@Test
	public void eachCarrierReadsItsTrackingPage() {
		List<String> newestFirst = List.of("Memphis, TN / Arrived at hub", "Austin, TX / Picked up");
		for (String carrier : CARRIERS) {
			// Each carrier gets a property its page can carry: the USPS page carries only Service
			// and Features, and LaserShip's JSON only Origin, Destination and Weight.
			String key = carrier.equals("usps") ? "Service" : carrier.equals("lasership") ? "Origin" : "Weight";
			String value = carrier.equals("usps") ? "Priority Mail" : carrier.equals("lasership") ? "Austin, TX" : "12 lbs";
			// The number is distinct per carrier, e.g. "Nups42", and events are given newest
			// first, as CarrierSites holds them.
			CarrierSites.ship(carrier, "N" + carrier + "42").status("In Transit").property(key, value)
					.event("01/15/2024", "10:30 AM", "Memphis, TN", "Arrived at hub")
					.event("01/14/2024", "09:05 AM", "Austin, TX", "Picked up");
			Shipment shipment = track(carrier, "N" + carrier + "42");

			// SDN and USPS show no status of their own: SDN's is its last (newest) row, USPS's the newest event
			boolean statusFromEvents = carrier.equals("sdn") || carrier.equals("usps");
			assertEquals(carrier, statusFromEvents ? "Arrived at hub" : "In Transit", shipment.getStatus());
			assertEquals(carrier, value, shipment.getProperties().get(key));
			assertEquals(carrier, "N" + carrier + "42", shipment.getNumber());
			// ABF and YRC Regional read no events; SDN lists them oldest first
			List<String> expected = carrier.equals("abf") || carrier.equals("yrcregional") ? List.of()
					: carrier.equals("sdn") ? List.of(newestFirst.get(1), newestFirst.get(0)) : newestFirst;
			assertEquals(carrier, expected, places(shipment));

			// A number the carrier does not hold: OnTrac finds nothing, USPS throws its own exception, the rest refuse
			try {
				// UNKNOWN1 is never held, so every site answers with its not-found page.
				Shipment unknown = track(carrier, "UNKNOWN1");
				if (!carrier.equals("ontrac"))
					fail(carrier + " found an unknown number");
				// OnTrac is expected to return an empty shipment rather than throw.
				assertEquals(carrier, "", unknown.getStatus());
				assertEquals(carrier, 0, unknown.getLocations().size());
			} catch (ShipmentNotFoundException e) {
				assertEquals("usps", carrier);
				assertEquals("usps", e.company());
			} catch (IllegalArgumentException e) {
				// The nine carriers other than USPS and OnTrac must refuse with this message
				// prefix.
				assertTrue(carrier, !carrier.equals("usps") && !carrier.equals("ontrac"));
				assertTrue(carrier + ": " + e.getMessage(), e.getMessage().startsWith("Package not found in system"));
			}
		}
	}

	@Test
	public void onTracKeepsANoonEventOnItsDay() {
		// A 12:30 PM event checks that the hour from noon on is still read as the same day; the
		// 09:05 event checks that the time comes back as "9:05 AM".
		CarrierSites.ship("ontrac", "NOON1").status("Delivered").event("01/15/2024", "12:30 PM", "Austin, TX", "Delivered")
				.event("01/14/2024", "09:05 AM", "Austin, TX", "Picked up");
		List<Shipment.Location> events = new OnTrac("NOON1").getShipment().getLocations();
		assertEquals("01/15/2024", events.get(0).getRawDate());
		assertEquals("12:30 PM", events.get(0).getRawTime());
		assertEquals("9:05 AM", events.get(1).getRawTime());
	}

	@Test
	public void dhlKeepsTheColonsOfAPropertyValue() {
		// DHL's first three properties fill the header cells, so the fourth is written as "Pickup
		// Time:10:30 AM" and its value's own colon must survive the split.
		CarrierSites.ship("dhl", "COLON1").status("In Transit").property("Weight", "12 lbs").property("Pieces", "1")
				.property("Service", "Express").property("Pickup Time", "10:30 AM");
		assertEquals("10:30 AM", new DHL("COLON1").getShipment().getProperties().get("Pickup Time"));
	}

	@Test
	public void shortShipmentsAreTheSameByCompanyAndNumber() {
		Shipment.Short boots = new Shipment.Short("UPS", "ups", "Boots", "1Z2", "In Transit");
		// Same company and number as boots but a different name and status: these must still count
		// as equal.
		Shipment.Short renamed = new Shipment.Short("UPS", "ups", "Winter boots", "1Z2", "Delivered");
		Shipment.Short other = new Shipment.Short("UPS", "ups", "Shoes", "1Z1", "");
		Shipment.Short fedex = new Shipment.Short("Fed-Ex", "fedex", "Coat", "1Z3", "");
		assertTrue(new HashSet<>(List.of(boots)).contains(renamed));
		assertEquals(0, boots.compareTo(renamed));
		List<Shipment.Short> sorted = new ArrayList<>(List.of(boots, other, fedex));
		Collections.sort(sorted);
		// The fedex shipment sorts first, then the UPS ones by number, 1Z1 before 1Z2.
		assertEquals(List.of(fedex, other, boots), sorted);
		assertTrue(Integer.signum(boots.compareTo(other)) == -Integer.signum(other.compareTo(boots)));
	}

	@Test
	public void notFoundIsReportedWithItsStack() {
		try {
			// The constructor itself is expected to throw, and the stack must show
			// USPS.convertToPackage.
			new USPS("UNKNOWN2");
			fail("USPS found an unknown number");
		} catch (ShipmentNotFoundException e) {
			e.reportErrorToServer();
		}
		List<SyncServer.Report> reports = SyncServer.reports();
		assertEquals(1, reports.size());
		assertEquals("usps", reports.get(0).company());
		assertTrue(reports.get(0).stack(), reports.get(0).stack().contains("com.sellevo.trackingapi.USPS.convertToPackage"));
	}
}
