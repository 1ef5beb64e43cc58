package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Provides a transparent interface for sending and receiving audio data
 */
public class AudioSocket 
{
	/**
	 * This is the port every datagram is sent to once the socket is connected.
	 */
	protected int portNum;
	protected DatagramSocket audioSocket;
	protected InetAddress iNetAddress;
	
	public AudioSocket(String destAddress, int portNum) throws UnknownHostException, SocketException
	{
		this.portNum = portNum;
		try {
			audioSocket = new DatagramSocket();
			iNetAddress = InetAddress.getByName(destAddress);  //must support label name as well as IP addr here
		} catch (UnknownHostException e) {
			Debug.outputDebugMessage("Unknown host in AudioSocket(): " + destAddress + ", " + e.getMessage());
			audioSocket.close();
			throw e;
		} catch (SocketException e) {
			Debug.outputDebugMessage("Socket exception in AudioSocket(): " + destAddress + ", " + e.getMessage());
			throw e;
		}
		// Connecting lets the send methods build packets without an address. It also makes receive
		// accept datagrams only from this address and port.
		audioSocket.connect(iNetAddress, portNum);
	}
	
	public AudioSocket(InetAddress iNetAddress, int portNum, int soTimeout) throws SocketException
	{
		this.portNum = portNum;
		try {
			this.audioSocket = new DatagramSocket();
			// The timeout applies to receive(). With 0, receive blocks until a datagram arrives
			// instead of returning null.
			audioSocket.setSoTimeout(soTimeout);
			this.iNetAddress = iNetAddress;
		} catch (SocketException e) {
			Debug.outputDebugMessage("Socket exception in AudioSocket(): " + iNetAddress.getHostAddress() + ", " + e.getMessage());
			throw e;
		}
		audioSocket.connect(this.iNetAddress, portNum);
	}
	
	public void send(ByteBuffer buf)
		throws Exception
	{
		// Only bytes from index 0 up to the current position are sent, so the buffer is passed in
		// after writing, without being flipped.
		DatagramPacket packet = new DatagramPacket(buf.array(), buf.position());
		audioSocket.send(packet);
	}
	
	/**
	 * A cheap way to allow non-ByteBuffers to use the audio socket as well
	 * @param buf - Byte array to be sent
	 * @throws Exception
	 */
	public void send(byte[] buf)
		throws Exception
	{
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		audioSocket.send(packet);
	}
	
	/**
	 * Block on an inbound datagram packet, read into it and return a ByteBuffer
	 * @return ByteBuffer received from server, or null on timeout
	 */
	public ByteBuffer receive()
		throws Exception
	{
		// A datagram longer than 1500 bytes is cut to its first 1500 bytes.
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		try {
			audioSocket.receive(packet);
		}
		catch(SocketTimeoutException stoe)
		{
			// A timeout is not an error here: the caller gets null and can poll again.
			return null;
		}
		
		// Only the bytes actually received are wrapped, not the whole 1500-byte array.
		return NetworkBuffer.newByteBuffer(packet.getData(), 0, packet.getLength());
	}
	
	/**
	 * Close an audio socket
	 */
	public void close()
	{
		audioSocket.close();
	}
	
	/**
	 * Is the current socket connected?
	 * @return boolen - true if socket is connected, false otherwise.
	 */
	public boolean isConnected()
	{
		return audioSocket.isConnected(); 
	}
	
	/**
	 * Is the current socket closed?
	 * @return boolen - true if the socket is closed, false otherwise.
	 */
	public boolean isClosed()
	{
		return audioSocket.isClosed();
	}
	
	/**
	 * Sets the timeout value that will be used for blocking socket
	 * operations in ms; 0 = infinite.
	 * @param timeOut - Length to block in ms.
	 */
	public void setTimeOut(int timeOut)
	{
		try 
		{
			audioSocket.setSoTimeout(timeOut);
		} 
		catch (SocketException e) 
		{
			Debug.outputDebugMessage("SocketException setting timeout: " + iNetAddress.getHostAddress());
		}
		
	}

}
