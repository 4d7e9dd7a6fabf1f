/*
 * Stand-in for the app's own sync server, one server under the names api.tracker.example,
 * tracker-sync.example, api.sync-host.example, api.parcel-sync.example and errors.parcelwatch.example
 * (registerDevice.php, connectAccount.php, synctrack.php, reportError.php), and for the web step on its
 * site where a signed-in user adds a device to an account by its activation code, or removes it.
 * It keeps devices, accounts with their values and packages, and error reports; every answer is worked out
 * from them. Google's C2DM service is not rebuilt: tests send the intents it would send.
 */
package com.sellevo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class SyncServer {
	/** A package that an account holds; time is the server's clock when its status last came. */
	public record Parcel(String company, String number, String name, String status, String time, String location) {
	}

	/** An error report: the carrier, and the stack when the tracking library sent it. */
	public record Report(String company, String stack) {
	}

	private static final class Device {
		final List<String> ids = new ArrayList<>(); // the current registration id last, then former ones
		final String code;
		String model;

		Device(String id, String code, String model) {
			ids.add(id);
			this.code = code;
			this.model = model;
		}

		String id() {
			return ids.get(ids.size() - 1);
		}
	}

	private static final class Account {
		final Map<String, String> values = new LinkedHashMap<>();
		final List<Device> devices = new ArrayList<>();
		final Map<String, Parcel> packages = new LinkedHashMap<>(); // by company and number
	}

	private static final List<Device> DEVICES = new ArrayList<>();
	private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>(); // by uid
	private static final List<Report> REPORTS = new ArrayList<>();
	private static boolean available = true;
	private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final Random RANDOM = new Random();

	private SyncServer() {
	}

	static void register() {
		for (String host : new String[] { "api.tracker.example", "tracker-sync.example", "api.sync-host.example",
				"api.parcel-sync.example", "errors.parcelwatch.example" })
			StubServer.serve(host, SyncServer::handle);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = StubServer.form(exchange);
		String page = exchange.getRequestURI().getPath();
		String answer;
		synchronized (SyncServer.class) {
			if (!available)
				answer = ""; // down: 503 below
			else if (page.equals("/registerDevice.php"))
				answer = registerDevice(form);
			else if (page.equals("/connectAccount.php"))
				answer = connectAccount(form.get("regID"));
			else if (page.equals("/synctrack.php"))
				answer = syncTrack(form);
			else if (page.equals("/reportError.php")) {
				String company = form.containsKey("company") ? form.get("company") : form.get("companyFailed");
				REPORTS.add(new Report(company, form.get("stack")));
				answer = "1";
			} else
				answer = null;
		}
		if (answer == null)
			StubServer.reply(exchange, 404, "text/plain", "No such page: " + page);
		else if (answer.isEmpty())
			StubServer.reply(exchange, 503, "text/plain", "Service unavailable");
		else
			StubServer.reply(exchange, 200, page.equals("/connectAccount.php") ? "text/xml" : "text/plain", answer);
	}

	/** A new device's activation code; "-1" for a device already known, which a given oldID renames. */
	private static String registerDevice(Map<String, String> form) {
		String id = form.getOrDefault("regID", "");
		Device known = device(form.get("oldID"));
		if (known == null)
			known = device(id);
		if (known != null) {
			if (!id.isEmpty() && !known.id().equals(id)) {
				known.ids.remove(id);
				known.ids.add(id);
			}
			known.model = form.get("model");
			return "-1";
		}
		return newDevice(id, form.get("model")).code;
	}

	/*
	 * The account's values (item 1 of the root's child nodes) and packages (item 3). For a device that no
	 * account holds, the same shape with one value and one package that have no attributes: SyncSetup then
	 * fails on the value ("No account found") and Main's sync on the package (the device is unregistered).
	 */
	private static String connectAccount(String id) {
		Account account = accountOf(id);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<account>\n\t<values>\n");
		if (account == null)
			xml.append("\t\t<value/>\n");
		else
			account.values.forEach((name, value) -> xml.append("\t\t<value").append(attribute("name", name))
					.append(attribute("value", value)).append("/>\n"));
		xml.append("\t</values>\n\t<packages>\n");
		if (account == null)
			xml.append("\t\t<package/>\n");
		else
			for (Parcel p : account.packages.values())
				xml.append("\t\t<package").append(attribute("company", p.company())).append(attribute("number", p.number()))
						.append(attribute("name", p.name())).append(attribute("lastupdate", p.status()))
						.append(attribute("lastupdatetime", p.time())).append(attribute("lastlocation", p.location()))
						.append("/>\n");
		return xml.append("\t</packages>\n</account>\n").toString();
	}

	/** "1" once the account's packages hold the change, "0" for a device that no account holds. */
	private static String syncTrack(Map<String, String> form) {
		Account account = accountOf(form.get("regID"));
		String company = form.getOrDefault("companycode", "");
		String number = form.getOrDefault("number", "");
		if (account == null || company.isEmpty() || number.isEmpty())
			return "0";
		String key = company + "/" + number;
		if (form.containsKey("deletenum")) {
			account.packages.remove(key);
		} else if (form.containsKey("addnum") || form.containsKey("updatename")) {
			Parcel old = account.packages.get(key);
			String status = form.containsKey("status") ? form.get("status") : old == null ? "" : old.status();
			String time = form.containsKey("status") ? String.valueOf(System.currentTimeMillis()) : old == null ? "" : old.time();
			account.packages.put(key, new Parcel(company, number, form.getOrDefault("name", ""), status, time,
					old == null ? "" : old.location()));
		} else {
			return "0";
		}
		return "1";
	}

	private static String attribute(String name, String value) {
		return " " + name + "=\"" + StubServer.escape(value == null ? "" : value) + "\"";
	}

	private static Device device(String id) {
		if (id == null || id.isEmpty())
			return null;
		for (Device d : DEVICES)
			if (d.ids.contains(id))
				return d;
		return null;
	}

	private static Device newDevice(String id, String model) {
		StringBuilder code = new StringBuilder();
		while (code.length() < 6 || byCode(code.toString()) != null) {
			if (code.length() == 6)
				code.setLength(0);
			code.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
		}
		Device d = new Device(id, code.toString(), model);
		DEVICES.add(d);
		return d;
	}

	private static Device byCode(String code) {
		for (Device d : DEVICES)
			if (d.code.equals(code))
				return d;
		return null;
	}

	private static Account accountOf(String id) {
		Device d = device(id);
		if (d == null || !d.id().equals(id))
			return null;
		for (Account a : ACCOUNTS.values())
			if (a.devices.contains(d))
				return a;
		return null;
	}

	private static Account account(String uid) {
		return ACCOUNTS.computeIfAbsent(uid, u -> {
			Account a = new Account();
			a.values.put("uid", u);
			return a;
		});
	}

	// The web step and what tests set up and read

	/** Forgets every device, account and report, and answers again. */
	public static synchronized void clear() {
		DEVICES.clear();
		ACCOUNTS.clear();
		REPORTS.clear();
		available = true;
	}

	/** While false, every page answers 503, as a server that is down. */
	public static synchronized void setAvailable(boolean up) {
		available = up;
	}

	/** A device registered with that id, as registerDevice.php does it; returns its activation code. */
	public static synchronized String registerDevice(String registrationId) {
		return newDevice(registrationId, "test").code;
	}

	/** The web step: the user of account uid adds the device that shows activationCode. */
	public static synchronized void addDevice(String uid, String activationCode) {
		Device d = byCode(activationCode);
		if (d == null)
			throw new IllegalArgumentException("No device has the activation code " + activationCode);
		for (Account a : ACCOUNTS.values())
			a.devices.remove(d);
		account(uid).devices.add(d);
	}

	/** The web step: the user of account uid removes the device that has activationCode. */
	public static synchronized void removeDevice(String uid, String activationCode) {
		Account a = ACCOUNTS.get(uid);
		if (a != null)
			a.devices.remove(byCode(activationCode));
	}

	/** Puts a package in account uid, as another of its devices would have sent it. */
	public static synchronized void putPackage(String uid, String company, String number, String name, String status,
			String location) {
		account(uid).packages.put(company + "/" + number,
				new Parcel(company, number, name, status, String.valueOf(System.currentTimeMillis()), location));
	}

	/** The packages that account uid holds, in the order they came. */
	public static synchronized List<Parcel> packages(String uid) {
		Account a = ACCOUNTS.get(uid);
		return a == null ? List.of() : List.copyOf(a.packages.values());
	}

	/** The current registration id of the device that has activationCode, or null. */
	public static synchronized String deviceId(String activationCode) {
		Device d = byCode(activationCode);
		return d == null ? null : d.id();
	}

	/** The error reports received, oldest first. */
	public static synchronized List<Report> reports() {
		return List.copyOf(REPORTS);
	}
}
