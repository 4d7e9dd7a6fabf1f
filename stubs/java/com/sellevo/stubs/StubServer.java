/*
 * Stand-in for the network that these machines don't have: one HTTP server on 127.0.0.1:80 and one
 * HTTPS server on 127.0.0.1:443 (with the keystore that the build makes), which hand each request to the
 * stand-in that serves its Host: CarrierSites (the carriers' tracking sites) and SyncServer (the app's
 * own sync server). stubs/hosts points those hosts at this machine.
 */
package com.sellevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
	private static boolean started;

	private StubServer() {
	}

	/** Starts both servers once and registers every stand-in. */
	public static synchronized void start() {
		if (started)
			return;
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", StubServer::dispatch);
			http.start();
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs.p12"))) {
				keys.load(in, password);
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(factory.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", StubServer::dispatch);
			https.start();
		} catch (Exception e) {
			throw new IllegalStateException("The stand-in servers could not start", e);
		}
		CarrierSites.register();
		SyncServer.register();
		started = true;
	}

	/** Makes handler answer every request for host. */
	public static void serve(String host, HttpHandler handler) {
		HOSTS.put(host, handler);
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		HttpHandler handler = HOSTS.get(host);
		try {
			if (handler == null)
				reply(exchange, 404, "text/plain", "No such host: " + host);
			else
				handler.handle(exchange);
		} catch (RuntimeException e) {
			reply(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The query's and the form body's fields, decoded; a field given twice keeps its last value. */
	public static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		for (String part : ((query == null ? "" : query) + "&" + body.toString(StandardCharsets.UTF_8)).split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			fields.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
		return fields;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/** text with the characters that HTML and XML reserve written as entities. */
	public static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
