package com.lorvidex.vcom.library.messaging.structures;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * GeoMappingPosition is a data structure used for saving and transmitting geo position data.
 */
public class GeoMappingPosition {

	// Private fields
	private double dblLatitude;
	private double dblLongitude;
	/**
	 * Altitude, heading and speed are 16-bit signed, so each holds -32768 to 32767.
	 */
	private short siAltitudeInMeters;
	private short siHeadingInDegrees;
	private short siSpeedInMetersPerSecond;
	
	/**
	 * Two 8-byte doubles plus three 2-byte shorts = 22; toByteArray fills exactly this many.
	 */
	public static final int STRUCT_SIZE = 22;
	
	/**
	 * 
	 * @return The latitude of the GeoMapping position.
	 */
	public double getDblLatitude() {
		return dblLatitude;
	}
	
	
	/**
	 * 
	 * @param the latitude of the GeoMapping position.
	 */
	public void setDblLatitude(double dblLatitude) {
		this.dblLatitude = dblLatitude;
	}


	/**
	 * 
	 * @return The longitude of the GeoMapping position.
	 */
	public double getDblLongitude() {
		return dblLongitude;
	}

	/**
	 * 
	 * @param the longitude of the GeoMapping position.
	 */
	public void setDblLongitude(double dblLongitude) {
		this.dblLongitude = dblLongitude;
	}


	/**
	 * 
	 * @return The Geo altitude in meters.
	 */
	public short getSiAltitudeInMeters() {
		return siAltitudeInMeters;
	}


	/**
	 * 
	 * @param The Geo altitude in meters.
	 */
	public void setSiAltitudeInMeters(short siAltitudeInMeters) {
		this.siAltitudeInMeters = siAltitudeInMeters;
	}


	/**
	 * 
	 * @Description Returns the heading of the GeoMapping position in 
	 * degrees.
	 * @return The heading of the GeoMapping position in degrees.
	 */
	public short getSiHeadingInDegrees() {
		return siHeadingInDegrees;
	}

	/**
	 * 
	 * @Description Sets the geo mapping heading in degrees
	 * @param siHeadingInDegrees The desired Geo heading in degrees.
	 */
	public void setSiHeadingInDegrees(short siHeadingInDegrees) {
		this.siHeadingInDegrees = siHeadingInDegrees;
	}


	/**
	 * 
	 * @Description Returns the GeoMapping speed in meters per second.
	 * @return The GeoMapping speed in meters per second.
	 */
	public short getSiSpeedInMetersPerSecond() {
		return siSpeedInMetersPerSecond;
	}


	/**
	 * 
	 * @Description Sets the Geomapping position's speed in meters per second.
	 * @param siSpeedInMetersPerSecond The desired speed in meters per second for 
	 * the GeoMapping position.
	 */
	public void setSiSpeedInMetersPerSecond(short siSpeedInMetersPerSecond) {
		this.siSpeedInMetersPerSecond = siSpeedInMetersPerSecond;
	}


	/**
	 * 
	 * @Description Returns the GeoMapping position data in a byte array (little-endian).
	 */
	public final byte[] toByteArray()
	{
		ByteBuffer netbuf = ByteBuffer.allocate(STRUCT_SIZE);
		// Byte order and put order define the wire layout: latitude at offset 0, longitude 8,
		// altitude 16, heading 18, speed 20.
		netbuf.order(ByteOrder.LITTLE_ENDIAN);
		
		netbuf.putDouble(dblLatitude);
		netbuf.putDouble(dblLongitude);
		netbuf.putShort(siAltitudeInMeters);
		netbuf.putShort(siHeadingInDegrees);
		netbuf.putShort(siSpeedInMetersPerSecond);

		// A new array is built on each call, so changing it does not affect this object.
		return netbuf.array();
	}
}
