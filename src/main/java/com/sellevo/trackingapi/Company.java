/*
 * Base for carrier lookups: each subclass exposes its Shipment and can use helpers that flatten
 * whitespace or cut text between marker occurrences.
 */
package com.sellevo.trackingapi;

public abstract class Company {
	abstract Shipment getShipment();
	
	public String cleanData(String data)
	{
		return data.replace('\n', ' ').replace('\r', ' ').replaceAll("  ", "");
	}
	
	public String extractValue(String raw, String search)
	{
		int start = raw.indexOf(search);
		int end = raw.indexOf(search, start+1);
		
		String value = raw.substring(start+1, end);
		return value;
	}
}
