package com.sellevo.trackingapi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Exception thrown when a shipping company's API cannot find the
 * provided package, for example when a shipping company's
 * third party server is down.
 * 
 * <p>This will usually occur at the beginning of searching for a shipment, 
 * however can occur when data acceptance is taking place, such as
 * shipment/package data is missing.
 */
public class ShipmentNotFoundException extends RuntimeException {
	/**
	 * Keep this value unchanged so that already serialized instances still deserialize.
	 */
	private static final long serialVersionUID = -1265090627083508106L;

	private String _company;
	private String _reason;
	/**
	 * When an original exception is given, this holds that exception's trace, not the one from
	 * where this exception was thrown. The original is not passed to super as the cause.
	 */
	private StackTraceElement[] _stackTrace;

	/**
	 * Default constructor for the <code>ShipmentNotFoundException</code>.
	 */
	public ShipmentNotFoundException() {
		this("");
	}

	/**
	 * Alternate constructor for the <code>ShipmentNotFoundException</code>.
	 * 
	 * @param reason
	 * 			Reason for this exception.
	 */
	public ShipmentNotFoundException(String reason) {
		// If no company is given it is recorded as "Unknown".
		this("Unknown", reason);
	}

	/**
	 * Alternate constructor for the <code>ShipmentNotFoundException</code>.
	 * 
	 * @param company
	 * 			Company that throw this exception.
	 * @param reason
	 * 			Reason for this exception.
	 */
	public ShipmentNotFoundException(String company, String reason) {
		this(company, reason, null);
	}

	/**
	 * Alternate constructor for the <code>ShipmentNotFoundException</code>.
	 * 
	 * @param company
	 * 			Company that throw this exception.
	 * @param reason
	 * 			Reason for this exception.
	 * @param original
	 * 			Original exception that caused <code>ShipmentNotFoundException</code>.
	 */
	public ShipmentNotFoundException(String company, String reason, Exception original) {
		super(reason);
		_company = company;
		_reason = reason;

		if(original != null)
			_stackTrace = original.getStackTrace();
		else {
			fillInStackTrace();
			_stackTrace = getStackTrace();
		}
	}

	/**
	 * Report the current error to the server for logging.
	 */
	public void reportErrorToServer() {
		try {
			String url = "http://errors.parcelwatch.example/reportError.php";
			// String.valueOf turns a null company into "null", so encode doesn't throw.
			String postData = "company=" + URLEncoder.encode(String.valueOf(_company), "UTF-8")
					+ "&stack=" + URLEncoder.encode(stackTrace(), "UTF-8");
			HttpURLConnection conn = HttpConnectionGrabber.getConnection(url, postData);
			if (conn != null) {
				// The response is read so the request completes. Every failure is swallowed, so
				// reporting can never throw into the caller.
				InputStream is = conn.getInputStream();
				is.close();
			}
		} catch (Exception ignore) {}
	}

	/**
	 * Get the company that threw the exception.
	 * 
	 * @return The <code>String</code> value of the company that threw the exception
	 */
	public String company() {
		return _company;
	}

	/**
	 * The current <code>stackTrace</code> when an exception 
	 * was thrown from this class (as a <code>String</code>.
	 * 
	 * @return Stack trace of when this exception is thrown
	 */
	public String stackTrace() {
		return Arrays.toString(_stackTrace);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {
		return _company + " - " + _reason;
	}
}
