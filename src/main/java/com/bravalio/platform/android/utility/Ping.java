/*
 * Measures a server's reachability. The URL's host is resolved once, and InetAddress.isReachable
 * is then tried count times with a one-second timeout each.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.model.PingResult;

import java.net.InetAddress;
import java.net.URL;

/**
 * Reachability figures for a server, for the connection reports.
 */
public class Ping {
	private static final int TIMEOUT = 1000;

	// null when the url's host can't be resolved
	public static PingResult ping(String url, int count) {
		InetAddress address;
		try {
			address = InetAddress.getByName(new URL(url).getHost());
		} catch (Exception e) {
			return null;
		}
		int lost = 0;
		long delay = 0;
		for (int i = 0; i < count; i++) {
			long start = System.currentTimeMillis();
			try {
				// An attempt that fails or throws counts as lost; only answered attempts add their
				// elapsed time to delay.
				if (address.isReachable(TIMEOUT)) {
					delay += System.currentTimeMillis() - start;
					continue;
				}
			} catch (Exception e) {
			}
			lost++;
		}
		// Loss is rounded down, so 1 lost of 3 gives 33; the average covers answered attempts
		// only, so delays of 40 and 60 with 1 lost give 50.
		return new PingResult(address.getHostAddress(), lost * 100 / count,
				lost == count ? 0 : delay / (count - lost));
	}

	public static String getTargetIP(String url) {
		try {
			return InetAddress.getByName(new URL(url).getHost()).getHostAddress();
		} catch (Exception e) {
			// An empty string, not null, marks a URL whose host cannot be parsed or resolved.
			return "";
		}
	}
}
