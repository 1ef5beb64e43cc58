/*
 * Mutable holder for one client's traffic, loss, CPU, jitter, battery and position figures. Most
 * counters have a get, a set and an add; add does += and returns the new total, so a caller can
 * accumulate per packet and read the running sum in one call. The server counters, CPU, battery,
 * jitter buffer and position fields have only get and set. All fields except maxJitterInMs are
 * plain and unsynchronized, so a caller sharing one instance across threads must coordinate the
 * add calls itself.
 */
package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.messaging.structures.GeoMappingPosition;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.util.concurrent.atomic.AtomicInteger;

public class ClientStatistics {

	// DECLARATION OF MEMBER VARIABLES
	private int uiCumulativeReceiveBytesBeforeDecoding;
	private int uiCumulativeReceiveBytesAfterDecoding;
	private int uiCumulativeReceiveBytesAfterResampling;

	/**
	 * This counts packets, not bytes; add sums whatever delta it is given, including a negative
	 * one.
	 */
	private int uiCumulativePacketsReceived;

	private int uiCumulativeSendPacketsLost;
	private int uiCumulativeReceivePacketsLost;

	private int uiCumulativeSendBytesAfterEncoding;
	private int uiCumulativeSendBytesBeforeResampling;
	private int uiCumulativeSendBytesAfterResampling;
	private int uiCumulativeSendBytesBeforeEncoding;
	
	/**
	 * Stored as a signed Java byte, so a raw value above 127 reads back negative unless it is
	 * masked with 0xFF.
	 */
	private byte ucSystemCpuUsage;
	private byte ucProcessCpuUsage;	

	/**
	 * The only AtomicInteger field, so its get and set are atomic and visible across threads; it
	 * has no add method.
	 */
	private AtomicInteger maxJitterInMs = new AtomicInteger();
	
	/**
	 * These two arrive as whole totals, so they have only a set and no add.
	 */
	private int uiServerCumulativePacketsReceived;
	private int uiServerCumulativePacketsLost;
	
	/**
	 * Read and written through getwJitterBufferSizeInMs and setwJitterBufferSizeInMs, whose names
	 * differ from the field's.
	 */
	private int jitterBufferSizeInMs;
	
	/**
	 * Signed byte, like the CPU fields.
	 */
	private byte ucBatteryLevel;
	/**
	 * Null until setUcBatteryState is called.
	 */
	private LorlelioDefines.BatteryState ucBatteryState;
	
	/**
	 * Starts as a fresh GeoMappingPosition, so the getter is non-null until a null is passed to
	 * the setter.
	 */
	private GeoMappingPosition geoMappingPosition = new GeoMappingPosition();

	// ---------------------------------------------------------
	public int getUiCumulativeReceiveBytesBeforeDecoding() {
		return uiCumulativeReceiveBytesBeforeDecoding;
	}
	/**
	 * Replaces the running total; setting 0 restarts accumulation for later add calls.
	 */
	public void setUiCumulativeReceiveBytesBeforeDecoding(
			int uiCumulativeReceiveBytesBeforeDecoding) {
		this.uiCumulativeReceiveBytesBeforeDecoding = uiCumulativeReceiveBytesBeforeDecoding;
	}

	/**
	 * Adds the delta and returns the new total. Example: with a total of 1000, adding 320 returns
	 * 1320. int arithmetic wraps past Integer.MAX_VALUE.
	 */
	public int addUiCumulativeReceiveBytesBeforeDecoding(int uiCumulativeReceiveBytesBeforeDecoding) {
		this.uiCumulativeReceiveBytesBeforeDecoding += uiCumulativeReceiveBytesBeforeDecoding;
		return this.uiCumulativeReceiveBytesBeforeDecoding;
	}

	public int getUiCumulativeReceiveBytesAfterDecoding() {
		return uiCumulativeReceiveBytesAfterDecoding;
	}
	public void setUiCumulativeReceiveBytesAfterDecoding(
			int uiCumulativeReceiveBytesAfterDecoding) {
		this.uiCumulativeReceiveBytesAfterDecoding = uiCumulativeReceiveBytesAfterDecoding;
	}
	public int addUiCumulativeReceiveBytesAfterDecoding(int uiCumulativeReceiveBytesAfterDecoding) {
		this.uiCumulativeReceiveBytesAfterDecoding += uiCumulativeReceiveBytesAfterDecoding;
		return this.uiCumulativeReceiveBytesAfterDecoding;
	}
	
	public int getUiCumulativeReceiveBytesAfterResampling() {
		return uiCumulativeReceiveBytesAfterResampling;
	}
	public void setUiCumulativeReceiveBytesAfterResampling(
			int uiCumulativeReceiveBytesAfterResampling) {
		this.uiCumulativeReceiveBytesAfterResampling = uiCumulativeReceiveBytesAfterResampling;
	}
	public int addUiCumulativeReceiveBytesAfterResampling(int uiCumulativeReceiveBytesAfterResampling) {
		this.uiCumulativeReceiveBytesAfterResampling += uiCumulativeReceiveBytesAfterResampling;
		return this.uiCumulativeReceiveBytesAfterResampling;
	}
	
	public int getUiCumulativePacketsReceived() {
		return uiCumulativePacketsReceived;
	}
	public void setUiCumulativePacketsReceived(int uiCumulativePacketsReceived) {
		this.uiCumulativePacketsReceived = uiCumulativePacketsReceived;
	}
	/**
	 * Same add-and-return pattern as the byte counters; pass the number of packets in the batch.
	 */
	public int addUiCumulativePacketsReceived(int uiCumulativePacketsReceived) {
		this.uiCumulativePacketsReceived += uiCumulativePacketsReceived;
		return this.uiCumulativePacketsReceived;
	}
	
	public int getUiCumulativeSendPacketsLost() {
		return uiCumulativeSendPacketsLost;
	}
	public void setUiCumulativeSendPacketsLost(int uiCumulativeSendPacketsLost) {
		this.uiCumulativeSendPacketsLost = uiCumulativeSendPacketsLost;
	}
	/**
	 * Send and receive losses are kept apart; add to the counter that matches the direction.
	 */
	public int addUiCumulativeSendPacketsLost(int uiCumulativeSendPacketsLost) {
		this.uiCumulativeSendPacketsLost += uiCumulativeSendPacketsLost;
		return this.uiCumulativeSendPacketsLost;
	}
	
	public int getUiCumulativeReceivePacketsLost() {
		return uiCumulativeReceivePacketsLost;
	}
	public void setUiCumulativeReceivePacketsLost(int uiCumulativeReceivePacketsLost) {
		this.uiCumulativeReceivePacketsLost = uiCumulativeReceivePacketsLost;
	}	
	public int addUiCumulativeReceivePacketsLost(int uiCumulativeReceivePacketsLost) {
		this.uiCumulativeReceivePacketsLost += uiCumulativeReceivePacketsLost;
		return this.uiCumulativeReceivePacketsLost;
	}	
	
	public int getUiCumulativeSendBytesAfterEncoding() {
		return uiCumulativeSendBytesAfterEncoding;
	}
	public void setUiCumulativeSendBytesAfterEncoding(
			int uiCumulativeSendBytesAfterEncoding) {
		this.uiCumulativeSendBytesAfterEncoding = uiCumulativeSendBytesAfterEncoding;
	}
	public int addUiCumulativeSendBytesAfterEncoding(int uiCumulativeSendBytesAfterEncoding) {
		this.uiCumulativeSendBytesAfterEncoding += uiCumulativeSendBytesAfterEncoding;
		return this.uiCumulativeSendBytesAfterEncoding;
	}
	
	public int getUiCumulativeSendBytesBeforeResampling() {
		return uiCumulativeSendBytesBeforeResampling;
	}
	public void setUiCumulativeSendBytesBeforeResampling(
			int uiCumulativeSendBytesBeforeResampling) {
		this.uiCumulativeSendBytesBeforeResampling = uiCumulativeSendBytesBeforeResampling;
	}
	public int addUiCumulativeSendBytesBeforeResampling(int uiCumulativeSendBytesBeforeResampling) {
		this.uiCumulativeSendBytesBeforeResampling += uiCumulativeSendBytesBeforeResampling;
		return this.uiCumulativeSendBytesBeforeResampling;
	}
	
	public int getUiCumulativeSendBytesAfterResampling() {
		return uiCumulativeSendBytesAfterResampling;
	}
	public void setUiCumulativeSendBytesAfterResampling(
			int uiCumulativeSendBytesAfterResampling) {
		this.uiCumulativeSendBytesAfterResampling = uiCumulativeSendBytesAfterResampling;
	}
	public int addUiCumulativeSendBytesAfterResampling(int uiCumulativeSendBytesAfterResampling) {
		this.uiCumulativeSendBytesAfterResampling += uiCumulativeSendBytesAfterResampling;
		return this.uiCumulativeSendBytesAfterResampling;
	}
	
	public int getUiCumulativeSendBytesBeforeEncoding() {
		return uiCumulativeSendBytesBeforeEncoding;
	}
	public void setUiCumulativeSendBytesBeforeEncoding(
			int uiCumulativeSendBytesBeforeEncoding) {
		this.uiCumulativeSendBytesBeforeEncoding = uiCumulativeSendBytesBeforeEncoding;
	}
	public int addUiCumulativeSendBytesBeforeEncoding(int uiCumulativeSendBytesBeforeEncoding) {
		this.uiCumulativeSendBytesBeforeEncoding += uiCumulativeSendBytesBeforeEncoding;
		return this.uiCumulativeSendBytesBeforeEncoding;
	}
		
	public byte getUcSystemCpuUsage() {
		return ucSystemCpuUsage;
	}
	public void setUcSystemCpuUsage(byte ucSystemCpuUsage) {
		this.ucSystemCpuUsage = ucSystemCpuUsage;
	}
	
	public byte getUcProcessCpuUsage() {
		return ucProcessCpuUsage;
	}
	public void setUcProcessCpuUsage(byte ucProcessCpuUsage) {
		this.ucProcessCpuUsage = ucProcessCpuUsage;
	}
		
	public int getMaxJitterInMs() {
		return maxJitterInMs.get();
	}
	public void setMaxJitterInMs(int maxJitterInMs) {
		// Overwrites the stored value without comparing it to the current one, so keeping a
		// maximum is left to the caller.
		this.maxJitterInMs.set(maxJitterInMs);
	}
	
	public int getUiServerCumulativePacketsReceived() {
		return uiServerCumulativePacketsReceived;
	}
	public void setUiServerCumulativePacketsReceived(int uiServerCumulativePacketsReceived) {
		this.uiServerCumulativePacketsReceived = uiServerCumulativePacketsReceived;
	}

	public int getUiServerCumulativePacketsLost() {
		return uiServerCumulativePacketsLost;
	}
	public void setUiServerCumulativePacketsLost(int uiServerCumulativePacketsLost) {
		this.uiServerCumulativePacketsLost = uiServerCumulativePacketsLost;
	}
	
	public int getwJitterBufferSizeInMs() {
		return jitterBufferSizeInMs;
	}
	public void setwJitterBufferSizeInMs(int jitterBufferSizeInMs) {
		this.jitterBufferSizeInMs = jitterBufferSizeInMs;
	}
	
	public byte getUcBatteryLevel() {
		return ucBatteryLevel;
	}
	public void setUcBatteryLevel(byte ucBatteryLevel) {
		this.ucBatteryLevel = ucBatteryLevel;
	}
	
	public LorlelioDefines.BatteryState getUcBatteryState() {
		return ucBatteryState;
	}
	public void setUcBatteryState(LorlelioDefines.BatteryState ucBatteryState) {
		this.ucBatteryState = ucBatteryState;
	}
		
	public GeoMappingPosition getGeoMappingPosition() {
		// Returns the held object itself, so changes made through this reference show up in later
		// calls.
		return geoMappingPosition;
	}
	public void setGeoMappingPosition(GeoMappingPosition geoMappingPosition) {
		// Stores the reference as given; null is accepted.
		this.geoMappingPosition = geoMappingPosition;
	}
}
