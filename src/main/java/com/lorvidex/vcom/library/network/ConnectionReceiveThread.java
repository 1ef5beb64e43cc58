package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Handles incoming socket traffic and appends to a buffer queue for processing of messages.
 *
 */
public class ConnectionReceiveThread implements Runnable {
	
	protected BufferQueue m_bufferQueue;
	protected DataInputStream m_dataInputStream;
	
	protected boolean running = true;
	
	/**
	 * Constructs a receive thread with the buffer and DataInputStream it should use in handling socket traffic.
	 * 
	 * @param buffQueue - Buffer to append data to at the end.
	 * @param dataIn - Input stream to read socket traffic from.
	 */
	public ConnectionReceiveThread(BufferQueue buffQueue, DataInputStream dataIn) {
		this.m_bufferQueue = buffQueue;
		this.m_dataInputStream = dataIn;
	}
	
	/**
	 * Checks whether receive thread is running.
	 * 
	 * @return running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Sets the state of whether the receive thread is running.
	 * 
	 * @param running - Running state of the thread. 
	 * Setting to false will signal thread to close.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		//create 4096 byte read buffer
		byte buff [] = new byte[4096];
		int len = 0;
	
		while(running) {
		
			//Receive available data and buffer it
			try
			{
				len = m_dataInputStream.read(buff);
				if(len == -1)
				{
					Debug.outputDebugMessage("End of input stream detected. closing ConnectionReceiveThread");
					running = false;
					continue;
				}
			}
			catch (SocketTimeoutException ex)
			{
				ex.printStackTrace();
				Debug.outputDebugMessage("Closing receive connection due to communication failure");
				running = false;
				continue;
			}
			catch (SocketException ex)
			{
				Debug.outputDebugMessage("Socket was closed while reading from TCP socket. If logging out, not an error.");
				running = false;
				continue;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				//Input stream read failed, thread should be closed at this point, 
				running = false;
				continue;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			//Append received data to buffer
			if(len > 0) {
				m_bufferQueue.append(buff, 0, len);
			}
			
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				
			}
		}
		try {
			m_dataInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Debug.outputDebugMessage("Receive thread ended");
	}
}
