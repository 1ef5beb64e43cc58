/*
 * Runs one connected socket end to end, with a ConnectionReceiveThread filling a shared
 * BufferQueue from the socket while this thread takes whole framed messages off it. Each pass of
 * the loop hands at most one message to the attached ConnectionHandler, calls its processState and
 * processStateless, and writes one queued outgoing message or a keep-alive. The loop ends on a
 * local kill, a global kill from stopAllConnectionThreads, the receive thread stopping, or the
 * handler asking for termination. Shutdown then writes out the handler's remaining queue, closes
 * the streams and sockets, updates the static thread count, detaches the handler and fires a
 * normal or unexpected disconnect event.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.messaging.MessageQueue;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.event.NetworkEventType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/*
 * Handles a socket connection: reads incoming messages for the connection
 * handler and sends queued messages and keep-alives
 *
 */
public class ConnectionThread implements Runnable {
	
	// control	
	protected ConnectionReceiveThread m_receiveRunnable;
	/**
	 * Per-instance stop flag, written only by the constructor and run; failures set it together
	 * with receivedDisconnect.
	 */
	protected boolean m_killConnectionThread = false;
	/**
	 * Shared by every instance's loop condition; stopAllConnectionThreads sets it until the count
	 * reaches zero and then clears it so later threads can run.
	 */
	protected static volatile boolean killAllConnectionThreads = false;
	/**
	 * Incremented in the constructor and decremented at the end of run, both under the
	 * ConnectionThread class lock; other reads take no lock.
	 */
	protected static volatile int numActiveConnectionThreads = 0;

	// message queue
	protected MessageQueue m_messageQueue = null;
	
	// data
	private Socket m_socket;

	protected String m_connectionId;
	/**
	 * True when no handler was supplied; detachConnectionHandler then drops the reference, so no
	 * disconnect event is fired.
	 */
	protected boolean m_connectionHandlerCreated;
    protected ConnectionHandler m_connectionHandler;
    protected InetAddress m_destinationIpAddress;
    protected int m_destinationIpPort;
    protected InetAddress m_sourceIpAddress;
    protected int m_sourceIpPort;
    protected Client client;
    /**
     * Appended to by the receive thread and peeked or read by this thread.
     */
    protected BufferQueue m_bufferQueue;
	
	// read only
	public final static int CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION = 3500;
	
    public static boolean getKillAllConnectionThreads()
    {
    	return ConnectionThread.killAllConnectionThreads;
    }
	
    /*
     * constructor
     * 
     * sets IP Address so the connection handler can be notified
     * leaves the connection handler unset if one is not specified
     */
	public ConnectionThread(Socket socket, ConnectionHandler connectionHandler, Client client)
	{
		// data
		m_socket = socket;
		this.client = client;

		// The socket must already be connected, because getInetAddress returns null otherwise and
		// the log line that follows would throw.
		m_destinationIpAddress = m_socket.getInetAddress();
		m_destinationIpPort = m_socket.getPort();
		Debug.outputDebugMessage("Remote address: " + m_destinationIpAddress.getHostAddress() + ":" +  m_destinationIpPort);
		m_sourceIpAddress = m_socket.getLocalAddress();
		m_sourceIpPort = m_socket.getLocalPort();
		Debug.outputDebugMessage("Local address: " + m_sourceIpAddress.getHostAddress() + ":" +  m_sourceIpPort);
		
		// A supplied handler is attached at once (addresses set, queue enabled, marked active) and
		// kept after detach so run can fire its disconnect event.
		if (connectionHandler != null)
		{
			attachConnectionHandler(connectionHandler);
			m_connectionHandlerCreated = false;
		}
		else
		{
			m_connectionHandler = null;
			m_connectionHandlerCreated = true;
		}

		m_killConnectionThread = false;
		// Same lock as the decrement at the end of run, so concurrent starts and stops keep the
		// count exact.
		synchronized (ConnectionThread.class)
		{
			ConnectionThread.numActiveConnectionThreads++;
		}

		m_bufferQueue = new BufferQueue(200000);
	}

	/*
	 * Stops all active connection threads in a separate thread 
	 */
	public static void stopAllConnectionThreads()
	{
		// Runs on its own thread so the caller never blocks; it polls every 100 ms until every
		// running loop has seen the flag and decremented the count, and does nothing when the
		// count is already zero.
		new Thread(){
			@Override
			public void run()
			{
				if(ConnectionThread.numActiveConnectionThreads > 0)
				{
					Debug.outputDebugMessage(String.format("Forcing shutdown of %d Connection threads ...", ConnectionThread.numActiveConnectionThreads));
				
					// time to die
					ConnectionThread.killAllConnectionThreads = true;
					
					// wait
					while (ConnectionThread.numActiveConnectionThreads != 0)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					
					// reset
					ConnectionThread.killAllConnectionThreads = false;
					Debug.outputDebugMessage("Done killing threads");
				}
			}
		}.start();
	}

	/*
	 * Method that runs in each thread handling updating connection handler states.
	 * 
	 */
	@Override
	public void run()
	{		
		Debug.outputDebugMessage(String.format("[%s]: Connection thread started", m_connectionId));
		boolean receivedDisconnect = false;
		DataOutputStream dataOut = null;
		ElapsedTime keepAliveTimer = new ElapsedTime(1500);
		MessageStructure keepAliveMessage = new MessageStructure_v3(NetworkMessageID.KEEP_ALIVE, (short) 0 , 0, null);
		
		try
		{
			// SO_TIMEOUT is in milliseconds, so a read that waits 3500 ms without data throws
			// SocketTimeoutException in the receive thread, which ends it and in turn this loop.
			updateConnectionTimeout(CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION);
			
			//Used for receiving messages from the client
			DataInputStream dataIn = new DataInputStream(m_socket.getInputStream());
			m_receiveRunnable = new ConnectionReceiveThread(m_bufferQueue, dataIn);
			
			//Used for sending messages to the client
			dataOut = new DataOutputStream(m_socket.getOutputStream());
		}
		catch (IOException e)
		{
			// Setting both flags skips the main loop and sends shutdown down the
			// unexpected-disconnect path.
			e.printStackTrace();
			m_killConnectionThread = true;
			receivedDisconnect = true;
		}
	
		//Start listening thread
		new Thread(m_receiveRunnable).start();
		Debug.outputDebugMessage(String.format("[%s]: Receive thread started", m_connectionId));

		while (!m_killConnectionThread && !ConnectionThread.killAllConnectionThreads)
		{

			//Check that receive thread is still running
			if(!(m_receiveRunnable.isRunning()))
			{
				m_killConnectionThread = true;
				receivedDisconnect = true;
				continue;
			}	
				
			boolean didWork = false;

			if(m_bufferQueue.getCount() > 0)
			{
				// wait for a complete 20 byte header before reading the message size
				if(m_bufferQueue.getCount() >= MessageStructure_v3.HEADER_SIZE)
				{
					// The header is peeked, not consumed, so if the full message has not yet
					// arrived the bytes stay queued for a later pass.
					byte headerData [] = new byte[MessageStructure_v3.HEADER_SIZE];
					m_bufferQueue.peek(headerData);

					MessageStructure_v3 msgHeader = new MessageStructure_v3(true, headerData);

					// A declared size smaller than the header cannot frame a message, so the
					// stream cannot be resynchronised and the connection is closed.
					if(msgHeader.getMessageSize() < MessageStructure_v3.HEADER_SIZE)
					{
						Debug.outputDebugMessage(String.format("[%s:%s]: Invalid Message size: %d, closing connection", m_sourceIpAddress, m_sourceIpPort, msgHeader.getMessageSize()));
						m_killConnectionThread = true;
						receivedDisconnect = true;
						continue;
					}

					// Example: the header declares 48 bytes but only 30 are buffered, so nothing
					// is read this pass; once 48 or more are buffered exactly 48 are consumed,
					// leaving any following message in place.
					if(m_bufferQueue.getCount() >= msgHeader.getMessageSize())
					{
						byte data [] = new byte[msgHeader.getMessageSize()];
						m_bufferQueue.read(data);

						MessageStructure_v3 currentMessage = new MessageStructure_v3(false, data);
						
						// A message with a bad start marker is still consumed, then dropped
						// without closing the connection.
						if(currentMessage.getMessageStartMarker() != MessageStructure_v3.MESSAGE_START_MARKER)
						{
							Debug.outputDebugMessage(String.format("[%s:%s]: Invalid Message: iMessageId: %s, iMessageSize: %d", m_sourceIpAddress, m_sourceIpPort, currentMessage.getMessageId(), currentMessage.getMessageSize()));
							currentMessage = null;
						}
					
						if(m_connectionHandler != null && currentMessage != null)
						{
							m_connectionHandler.processMessage(currentMessage.getMessageId(), currentMessage.getMessageDetail(), currentMessage.getMessageData());
						}
					}
				}
				// Set whenever bytes are buffered, even a partial header, so the loop keeps
				// polling without its 10 ms sleep while data is arriving.
				didWork = true;
			}

			if(m_connectionHandler != null)
			{
				m_connectionHandler.processState();
				m_connectionHandler.processStateless();				
			}
			
			MessageStructure messageToSend = null;
			
			if(m_connectionHandler != null)
			{
				// Fetched again on every pass because the handler's replaceMessageQueue can swap
				// the queue object.
				m_messageQueue = m_connectionHandler.getMessageQueue();
						
				// Queued messages take priority, and a keep-alive goes out only when none is ready
				// and the timer has elapsed.
				if(m_messageQueue != null && m_messageQueue.isMessageReady())
				{
					messageToSend = m_messageQueue.getNextMessage();
				}
				else if(keepAliveTimer.isElapsed())
				{
					messageToSend = keepAliveMessage;
				}
			}
				
			if(messageToSend != null)
			{
				byte [] data = messageToSend.toByteBuffer();

				try
				{
					dataOut.write(data);
					// Reset only after a successful write, so any outgoing message postpones the
					// next keep-alive.
					keepAliveTimer.reset();
				}
				catch (SocketTimeoutException ex)
				{
					
				}
				catch (IOException ex)
				{
					// kill this connection
					m_killConnectionThread = true;

					// log
					ex.printStackTrace();
					receivedDisconnect = true;
				}
				catch (Exception ex)
				{
					// kill this connection
					m_killConnectionThread = true;

					// log
					ex.printStackTrace();
					receivedDisconnect = true;
				}
					
				// pulse
				didWork = true;
			}
			
			// Skips the termination check and sleep; the loop condition then sees the kill flag
			// and exits.
			if(receivedDisconnect)
			{
				continue;
			}

			// A termination request leaves receivedDisconnect false, so the pending queue is
			// flushed and a normal disconnect is fired.
			if(m_connectionHandler != null && m_connectionHandler.isTerminationPending())
			{
				Debug.outputDebugMessage(String.format("[%s:%s]: Closing connection by request of Client Handler !", m_sourceIpAddress, m_sourceIpPort));
				break;
			}

			//Yield thread
			if (!didWork)
			{
				try
				{
					Thread.sleep(10);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Messages queued before a shutdown (the talk releases of a logout) go out before the socket closes
		MessageQueue pending = m_connectionHandler != null ? m_connectionHandler.getMessageQueue() : null;
		try
		{
			// Writes every ready message without the one-per-pass limit, but not after an
			// unexpected disconnect, when the stream may already be broken.
			while (!receivedDisconnect && pending != null && pending.isMessageReady())
			{
				dataOut.write(pending.getNextMessage().toByteBuffer());
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			if (m_receiveRunnable != null)
			{
				// The receive thread may still be blocked in read; closing the socket below makes
				// that read throw SocketException, which ends it and lets it close its input
				// stream.
				m_receiveRunnable.setRunning(false);
			}
			if (dataOut != null)
			{
				dataOut.close();
			}
			
			m_socket.close();
			
			// Requires a non-null client; its audio socket is closed along with this connection.
			AudioSocket audioSocket = client.getAudioSocket();
			if(audioSocket != null){
				audioSocket.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();	
		}
		finally
		{
			// control
			synchronized (ConnectionThread.class)
			{
				// In finally so the count drops even when a close throws, or
				// stopAllConnectionThreads would wait for ever.
				ConnectionThread.numActiveConnectionThreads--;
			}
		    Debug.outputDebugMessage("Closed connection thread, numActiveConnectionThreads = " + ConnectionThread.numActiveConnectionThreads);
		}
		
		if (ConnectionThread.numActiveConnectionThreads == 0)
		{
			ConnectionThread.stopAllConnectionThreads();
		}
		
		Debug.outputDebugMessage("Detaching connection handler");
		// Detach disables the handler's queue and clears its active flag, which releases any
		// caller waiting in waitForConnectionToDeactivate.
		detachConnectionHandler();
		
		if (m_connectionHandler == null)
		{
			return;
		}
		// The handler must be a ServerConnectionHandler, or this cast throws ClassCastException.
		if (receivedDisconnect == true)
		{
			((ServerConnectionHandler) m_connectionHandler).fireMessage(NetworkEventType.UNEXPECTED_DISCONNECT, null);
		}
		else
		{
			((ServerConnectionHandler) m_connectionHandler).fireMessage(NetworkEventType.NORMAL_DISCONNECT, null);
		}
	}

	/**
	 * sets IP Address so the connection handler can be notified
	 */
	protected void attachConnectionHandler(ConnectionHandler connectionHandler)
	{
	    // data
		m_connectionHandler = connectionHandler;

		// interface
		Debug.outputDebugMessage("Setting IP Address to " + m_destinationIpAddress + ":" + m_destinationIpPort);
		// Addresses are set before attach, which enables the queue, clears termination pending and
		// marks the handler active.
		m_connectionHandler.setDestinationIpAddress(m_destinationIpAddress, m_destinationIpPort);
		m_connectionHandler.setSourceIpAddress(m_sourceIpAddress, m_sourceIpPort);
		m_connectionHandler.attach();
	}
	
	/**
	 * detach the connection handler and drop it if it was not supplied to this thread
	 */
	protected void detachConnectionHandler()
	{
		// same connection?
		if (m_connectionHandler != null)
		{
			// detach and terminate
			m_connectionHandler.detach();

			if (m_connectionHandlerCreated == true)
			{
				m_connectionHandler = null;
			}
		}
		else
		{
			// log
			Debug.outputDebugMessage(String.format("[%s]: Connection Thread terminated prior to Connection Handler creation",this.m_connectionId));
		}
	}

	/**
	 * Applied only to an open socket; a value of 0 means reads never time out, and a
	 * SocketException is logged rather than thrown.
	 */
	public void updateConnectionTimeout(int newTimeoutValue)
	{
		try
		{
			if(m_socket != null && !m_socket.isClosed()){
				m_socket.setSoTimeout(newTimeoutValue);
				Debug.outputDebugMessage(String.format("Updated connection timeout to %d", newTimeoutValue));
			}
		}
		catch (SocketException e)
		{
			Debug.outputDebugMessage(String.format("Error updating connection timeout to %d: %s", newTimeoutValue, e.getMessage()));
		}
	}

}
