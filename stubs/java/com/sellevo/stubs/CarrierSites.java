/*
 * Stand-in for the 11 carriers' tracking sites (ABF, DHL, Fedex, LaserShip, OnTrac, SDN, SpeeDee, TNT, UPS,
 * USPS, YRC Regional): answers each URL exactly as the carrier classes of com.sellevo.trackingapi call it
 * (method, host, path, the field that carries the number), with a page in the form that carrier's parser
 * reads, computed from the shipments held here. A number not held gets that carrier's not-found page.
 * Dates are held as MM/dd/yyyy and times as h:mm AM/PM; events are held newest first.
 */
package com.sellevo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONValue;

public final class CarrierSites {
	/** A shipment as a carrier holds it. */
	public static final class Parcel {
		volatile String status = "";
		final Map<String, String> properties = Collections.synchronizedMap(new LinkedHashMap<>());
		final List<String[]> events = new CopyOnWriteArrayList<>();

		public Parcel status(String status) {
			this.status = status;
			return this;
		}

		public Parcel property(String key, String value) {
			properties.put(key, value);
			return this;
		}

		/** Adds an event after the ones held: give them newest first. */
		public Parcel event(String date, String time, String place, String description) {
			events.add(new String[] {date, time, place, description});
			return this;
		}

		String get(String key) {
			return properties.getOrDefault(key, "");
		}
	}

	private interface Page {
		String render(Parcel parcel, String number);
	}

	private record Route(String carrier, String field, Page found, Page notFound) {
	}

	private static final Map<String, Parcel> HELD = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, Route>> SITES = new HashMap<>();
	private static final String EMPTY = "<html><body></body></html>";
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
	private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("h:mm a").toFormatter(Locale.US);

	private CarrierSites() {
	}

	/** Holds (or replaces) the shipment number of the carrier with the app's code carrierCode. */
	public static Parcel ship(String carrierCode, String number) {
		Parcel parcel = new Parcel();
		HELD.put(carrierCode + "\n" + number, parcel);
		return parcel;
	}

	public static void clear() {
		HELD.clear();
	}

	static synchronized void register() {
		if (!SITES.isEmpty())
			return;
		route("www.abfs.com", "GET /tools/trace/default.asp", "abf", "refno0", CarrierSites::abf, (p, n) -> EMPTY);
		route("track.dhl-usa.com", "POST /TrackByNbr.asp", "dhl", "txtTrackNbrs", CarrierSites::dhl, (p, n) -> EMPTY);
		route("www.fedex.com", "GET /Tracking", "fedex", "tracknumbers", CarrierSites::fedex,
				(p, n) -> "<html><body><h1 id=\"module.notFound._headerTitle\"></h1></body></html>");
		route("www.lasership.com", "GET /track/*/json", "lasership", null, CarrierSites::laserShip, (p, n) -> "{\"Error\":true}");
		route("www.ontrac.com", "GET /trackingres.asp", "ontrac", "tracking_number", CarrierSites::onTrac, (p, n) -> EMPTY);
		route("www.ontrac.com", "GET /trackingdetail.asp", "ontrac", "tracking_number", CarrierSites::onTracDetail, (p, n) -> EMPTY);
		route("www.scientific-logistics.com", "POST /SuperiorDeliveryNetwork/TrackPackageSummary.aspx", "sdn", "TrackingNumber", CarrierSites::sdn,
				(p, n) -> "<html><body><span id=\"ctl00_pageContent_noRecordLabel\"></span></body></html>");
		route("packages.speedeedelivery.com", "GET /packageDetail.asp", "speedee", "t", CarrierSites::speeDee,
				(p, n) -> "<html><body><table class=\"tracking\"></table><table class=\"tracking\"></table></body></html>");
		route("www.tnt.com", "POST /webtracker/tracking.do", "tnt", "cons", CarrierSites::tnt, (p, n) -> EMPTY);
		route("wwwapps.ups.com", "POST /WebTracking/processInputRequest", "ups", "InquiryNumber1", CarrierSites::upsForm, (p, n) -> EMPTY);
		route("wwwapps.ups.com", "POST /WebTracking/detail", "ups", "tracknum", CarrierSites::upsDetail, (p, n) -> EMPTY);
		route("tools.usps.com", "POST /go/TrackConfirmAction.action", "usps", "tLabels", CarrierSites::usps, (p, n) -> EMPTY);
		route("apps.yrcregional.com", "POST /shipmentStatus/track.do", "yrcregional", "proNumber", CarrierSites::yrc, (p, n) -> EMPTY);
	}

	private static void route(String host, String request, String carrier, String field, Page found, Page notFound) {
		SITES.computeIfAbsent(host, h -> {
			Map<String, Route> routes = new ConcurrentHashMap<>();
			StubServer.serve(h, exchange -> answer(routes, exchange));
			return routes;
		}).put(request, new Route(carrier, field, found, notFound));
	}

	private static void answer(Map<String, Route> routes, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String number = path.replaceFirst("^/track/([^/]+)/json$", "$1");
		Route route = routes.get(exchange.getRequestMethod() + " " + path.replaceFirst("^/track/[^/]+/json$", "/track/*/json"));
		if (route == null) {
			StubServer.reply(exchange, 404, "text/html", EMPTY);
			return;
		}
		Map<String, String> form = StubServer.form(exchange);
		if (route.field() != null)
			number = form.getOrDefault(route.field(), "");
		number = number.trim();
		Parcel parcel = HELD.get(route.carrier() + "\n" + number);
		String body = parcel == null ? route.notFound().render(null, number) : route.found().render(parcel, number);
		StubServer.reply(exchange, 200, body.startsWith("{") ? "application/json" : "text/html", body);
	}

	// ABF: the status in "formStat formTxt"; each property a "dataTxt" row of three children: any, <b>label:</b>, the value text
	private static String abf(Parcel p, String n) {
		StringBuilder page = new StringBuilder("<html><body><span class=\"formStat formTxt\">").append(text(p.status)).append("</span>");
		p.properties.forEach((k, v) -> page.append("<div class=\"dataTxt\"><span></span><b>").append(StubServer.escape(k)).append(":</b>").append(StubServer.escape(v)).append("</div>"));
		return page.append("</body></html>").toString();
	}

	// DHL: "headerRegular" cells: the status, then three label/value pairs; more properties as "label:value" in Table18's "pL5"
	// cells; the events as valign=middle rows (date time, description, place) of the second "mediumGrey" table
	private static String dhl(Parcel p, String n) {
		List<Map.Entry<String, String>> props = new ArrayList<>(p.properties.entrySet());
		StringBuilder page = new StringBuilder("<html><body><span class=\"headerRegular\">").append(text(p.status)).append("</span>");
		for (int i = 0; i < 3; i++) {
			page.append("<span class=\"headerRegular\">").append(i < props.size() ? text(props.get(i).getKey()) : " ").append("</span>");
			page.append("<span class=\"headerRegular\">").append(i < props.size() ? text(props.get(i).getValue()) : " ").append("</span>");
		}
		page.append("<table id=\"Table18\">");
		for (int i = 3; i < props.size(); i++)
			page.append("<tr><td class=\"pL5\">").append(StubServer.escape(props.get(i).getKey())).append(':').append(StubServer.escape(props.get(i).getValue())).append("</td></tr>");
		page.append("</table><table class=\"mediumGrey\"></table><table class=\"mediumGrey\">");
		for (String[] e : p.events)
			page.append("<tr valign=\"middle\">").append(td(e[0] + " " + e[1])).append(td(e[3])).append(td(e[2])).append("</tr>");
		return page.append("</table></body></html>").toString();
	}

	// Fedex: the status as second child of "detailshipmentstatus"; the data in the second utf-8 script, as the statement
	// detailInfoObject = {"shipmentFactsLeft":[{"value":[..],"label":..}],"scans":[{"scanDate":..}]}
	private static String fedex(Parcel p, String n) {
		List<String> facts = new ArrayList<>();
		p.properties.forEach((k, v) -> facts.add("{\"value\":[" + quote(v) + "],\"label\":" + quote(k) + "}"));
		List<String> scans = new ArrayList<>();
		for (String[] e : p.events)
			scans.add("{\"scanDate\":" + quote(e[0]) + ",\"scanTime\":" + quote(e[1]) + ",\"scanLocation\":" + quote(e[2]) + ",\"scanStatus\":" + quote(e[3]) + "}");
		return "<html><head><script charset=\"utf-8\"></script><script charset=\"utf-8\">\nvar detailInfoObject = {\"shipmentFactsLeft\":["
				+ String.join(",", facts) + "],\"scans\":[" + String.join(",", scans) + "]};\n</script></head><body>"
				+ "<div class=\"detailshipmentstatus\"><span></span><span>" + text(p.status) + "</span></div></body></html>";
	}

	// LaserShip: JSON; Origin/Destination "City, ST" and Weight "12 lbs" are the properties it has; the status is the newest
	// event's EventShortText
	private static String laserShip(Parcel p, String n) {
		Map<String, Object> data = new LinkedHashMap<>();
		for (String key : List.of("Origin", "Destination"))
			if (!p.get(key).isEmpty())
				data.put(key, json("City", city(p.get(key)), "State", state(p.get(key))));
		String weight = p.get("Weight");
		if (!weight.isEmpty())
			data.put("Pieces", List.of(json("Weight", weight.replaceFirst(" [^ ]*$", ""), "WeightUnit", weight.contains(" ") ? weight.replaceFirst(".* ", "") : "")));
		List<Object> events = new ArrayList<>();
		for (String[] e : p.events)
			events.add(json("DateTime", when(e, "yyyy-MM-dd'T'HH:mm:ss"), "City", city(e[2]), "State", state(e[2]), "EventType", e[3],
					"EventShortText", events.isEmpty() ? p.status : e[3]));
		data.put("Events", events);
		return JSONValue.toJSONString(data);
	}

	// OnTrac: one link to tracking.asp, then a cellpadding=6 table of label/value rows ("Delivery Status:" is the status);
	// its first link is the details page
	private static String onTrac(Parcel p, String n) {
		StringBuilder page = new StringBuilder("<html><body><a href=\"tracking.asp\"></a><table cellpadding=\"6\"><tr><td>Delivery Status:</td><td>")
				.append(StubServer.escape(p.status)).append("<a href=\"trackingdetail.asp?tracking_number=").append(StubServer.escape(n)).append("\"></a></td></tr>");
		p.properties.forEach((k, v) -> page.append("<tr>").append(td(k)).append(td(v)).append("</tr>"));
		return page.append("</table></body></html>").toString();
	}

	// OnTrac details: the second cellpadding=6 table, a header row then (description, "January 15 2024<br/>10:30AM", place)
	private static String onTracDetail(Parcel p, String n) {
		StringBuilder page = new StringBuilder("<html><body><table cellpadding=\"6\"></table><table cellpadding=\"6\"><tr><th></th></tr>");
		for (String[] e : p.events)
			page.append("<tr>").append(td(e[3])).append("<td>").append(when(e, "MMMM d yyyy'<br/>'h:mma")).append("</td>").append(td(e[2])).append("</tr>");
		return page.append("</table></body></html>").toString();
	}

	// SDN: packageInfoTable of "label:" / (any, <span>value</span>) cells and four trailing cells; trackingResultsTable with a
	// header row then rows of four spans (place, date, time, description), oldest first: the last row is the status
	private static String sdn(Parcel p, String n) {
		StringBuilder page = new StringBuilder("<html><body><table id=\"ctl00_pageContent_packageInfoTable\">");
		p.properties.forEach((k, v) -> page.append("<tr><td>").append(StubServer.escape(k)).append(":</td><td> <span>").append(StubServer.escape(v)).append("</span></td></tr>"));
		page.append("<tr><td></td><td></td><td></td><td></td></tr></table><table id=\"ctl00_pageContent_trackingResultsTable\"><tr><th></th></tr>");
		List<String[]> events = new ArrayList<>(p.events);
		Collections.reverse(events);
		for (String[] e : events)
			page.append("<tr><td><span>").append(StubServer.escape(e[2])).append("</span></td><td><span>").append(StubServer.escape(e[0])).append("</span></td><td><span>")
					.append(StubServer.escape(e[1])).append("</span></td><td><span>").append(StubServer.escape(e[3])).append("</span></td></tr>");
		return page.append("</table></body></html>").toString();
	}

	// SpeeDee: first "tracking" table of valign=top label/value rows ("Status:" is the status), second of (date time, place, activity)
	private static String speeDee(Parcel p, String n) {
		StringBuilder page = new StringBuilder("<html><body><table class=\"tracking\"><tr valign=\"top\"><td>Status:</td>").append(td(p.status)).append("</tr>");
		p.properties.forEach((k, v) -> page.append("<tr valign=\"top\">").append(td(k + ":")).append(td(v)).append("</tr>"));
		page.append("</table><table class=\"tracking\">");
		for (String[] e : p.events)
			page.append("<tr>").append(td(e[0] + " " + e[1])).append(td(e[2])).append(td(e[3])).append("</tr>");
		return page.append("</table></body></html>").toString();
	}

	// TNT: four "appTable" tables: the sixth cell of the first is the status; label / <span>value</span> rows; a header row then
	// (date, time, place, description) rows; the last one is not read
	private static String tnt(Parcel p, String n) {
		StringBuilder page = new StringBuilder("<html><body><table class=\"appTable\"><tr>").append(td(n)).append("<td></td><td></td><td></td><td></td>")
				.append(td(p.status)).append("</tr></table><table class=\"appTable\">");
		p.properties.forEach((k, v) -> page.append("<tr>").append(td(k)).append("<td><span>").append(text(v)).append("</span></td></tr>"));
		page.append("</table><table class=\"appTable\"><tr><th></th></tr>");
		for (String[] e : p.events)
			page.append("<tr>").append(td(e[0])).append(td(e[1])).append(td(e[2])).append(td(e[3])).append("</tr>");
		return page.append("</table><table class=\"appTable\"></table></body></html>").toString();
	}

	// UPS: the form detailFormid whose hidden inputs the class posts to /WebTracking/detail
	private static String upsForm(Parcel p, String n) {
		return "<html><body><form id=\"detailFormid\" method=\"post\" action=\"/WebTracking/detail\"><input type=\"hidden\" name=\"tracknum\" value=\""
				+ StubServer.escape(n) + "\"/></form></body></html>";
	}

	// UPS details: tt_spStatus; dl pairs (dt label, dd value) in "floatBegin marginBegin"; "dataTable" with a header row then
	// (place, time, date, activity)
	private static String upsDetail(Parcel p, String n) {
		StringBuilder page = new StringBuilder("<html><body><span id=\"tt_spStatus\">").append(text(p.status)).append("</span><div class=\"floatBegin marginBegin\">");
		p.properties.forEach((k, v) -> page.append("<dl><dt><label>").append(StubServer.escape(k)).append(":</label></dt><dd>").append(text(v)).append("</dd></dl>"));
		page.append("</div><table class=\"dataTable\"><tr><th></th></tr>");
		for (String[] e : p.events)
			page.append("<tr>").append(td(e[2])).append(td(e[1])).append(td(e[0])).append(td(e[3])).append("</tr>");
		return page.append("</table></body></html>").toString();
	}

	// USPS: inside track-results, td-service and features-p (its two properties) and per event td-date-time
	// ("January 15, 2024, 10:30 AM"), td-status, td-location; it has no status but the newest event's
	private static String usps(Parcel p, String n) {
		StringBuilder page = new StringBuilder("<html><body><div id=\"track-results\"><p class=\"td-service\">").append(StubServer.escape(p.get("Service")))
				.append("</p><p class=\"features-p\">").append(StubServer.escape(p.get("Features"))).append("</p><table>");
		for (String[] e : p.events)
			page.append("<tr><td class=\"td-date-time\">").append(StubServer.escape(when(e, e[1].isBlank() ? "MMMM d, yyyy" : "MMMM d, yyyy, h:mm a")))
					.append("</td><td class=\"td-status\">").append(StubServer.escape(e[3])).append("</td><td class=\"td-location\">").append(StubServer.escape(e[2])).append("</td></tr>");
		return page.append("</table></div></body></html>").toString();
	}

	// YRC Regional: a width=50% column of label/value rows; the label holding "Status" is the status, with '~' for '-'
	private static String yrc(Parcel p, String n) {
		StringBuilder page = new StringBuilder("<html><body><table><tr><td width=\"50%\"><table><tr><td>Status</td>").append(td(p.status.replace('-', '~'))).append("</tr>");
		p.properties.forEach((k, v) -> page.append("<tr>").append(td(k)).append(td(v)).append("</tr>"));
		return page.append("</table></td></tr></table></body></html>").toString();
	}

	private static Map<String, Object> json(Object... pairs) {
		Map<String, Object> object = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			object.put((String) pairs[i], pairs[i + 1]);
		return object;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\"", "'") + "\"";
	}

	private static String city(String place) {
		return place.contains(", ") ? place.substring(0, place.lastIndexOf(", ")) : place;
	}

	private static String state(String place) {
		return place.contains(", ") ? place.substring(place.lastIndexOf(", ") + 2) : "";
	}

	/** The event's date and time in the carrier's pattern, or as held when they are not MM/dd/yyyy and h:mm AM. */
	private static String when(String[] event, String pattern) {
		try {
			LocalTime time = event[1].isBlank() ? LocalTime.MIDNIGHT : LocalTime.parse(event[1].trim(), TIME);
			return LocalDate.parse(event[0].trim(), DAY).atTime(time).format(DateTimeFormatter.ofPattern(pattern, Locale.US));
		} catch (RuntimeException e) {
			return (event[0] + " " + event[1]).trim();
		}
	}

	private static String td(String value) {
		return "<td>" + text(value) + "</td>";
	}

	/** Escaped, and a space for an empty value: the parsers read the first child of these cells. */
	private static String text(String value) {
		return value == null || value.isEmpty() ? " " : StubServer.escape(value);
	}
}
