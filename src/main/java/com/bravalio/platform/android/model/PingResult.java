/*
 * Is an immutable result; lossRate is a whole percentage from 0 to 100, and averageDelay is 0 when
 * every attempt was lost.
 */
package com.bravalio.platform.android.model;

/**
 * The result of Ping.ping: the target's address, the loss rate in percent and the average delay
 * in milliseconds.
 */
public class PingResult {
	private String targetIp;
	private int lossRate;
	private long averageDelay;

	public PingResult(String targetIp, int lossRate, long averageDelay) {
		this.targetIp = targetIp;
		this.lossRate = lossRate;
		this.averageDelay = averageDelay;
	}

	public String getTargetIp() {
		return targetIp;
	}

	public int getLossRate() {
		return lossRate;
	}

	public long getAverageDelay() {
		return averageDelay;
	}
}
