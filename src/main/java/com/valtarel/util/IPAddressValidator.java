package com.valtarel.util;

import java.util.regex.Pattern;

/**
 * Checks that a text is a dotted IPv4 address, four numbers from 0 to 255.
 */
public class IPAddressValidator {

	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	private static final Pattern IPV4 = Pattern.compile("^" + OCTET + "(\\." + OCTET + "){3}$");

	public boolean validate(final String ip) {
		return ip != null && IPV4.matcher(ip.trim()).matches();
	}
}
