package com.lorvidex.vcom.library.messaging;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * @Description A thread-safe queue of VCOM messages that only accepts 
 * new messages while it is enabled.
 */
public class MessageQueue {
	
	protected ConcurrentLinkedQueue<MessageStructure_v3> m_messageInfoQueue = null;
	
	/**
	 * Starts false, so every message is dropped until enableMessageQueue() is called.
	 */
	private volatile boolean m_isMessageQueueEnabled = false;
	
	/**
	 * 
	 * @Description Sole constructor for the MessageQueue class. Initializes the 
	 * message information queue.
	 */
	public MessageQueue() {
		m_messageInfoQueue = new ConcurrentLinkedQueue<>();
	}
	
	/**
	 * 
	 * @Description Immediately disables the message queue. Subsequent 
	 * calls to queue a message will result in rejection.
	 */
	public void disableMessageQueue()
	{
		m_isMessageQueueEnabled = false;
	}
	
	/**
	 * 
	 * @Description Immediately enables the message queue. Subsequent calls to 
	 * queue a message will result in acceptance.
	 */
	public void enableMessageQueue()
	{
		m_isMessageQueueEnabled = true;
	}
	
	/**
	 * 
	 * @Description Returns whether the message queue is not empty.
	 * @return True: If the message queue is not empty. 
	 * False: otherwise.
	 */
	public boolean isMessageReady()
	{
		// Another consumer can empty the queue between this check and getNextMessage(), so callers
		// must still handle a null result.
		return (m_messageInfoQueue.size() > 0);
	}
	
	/**
	 * 
	 * @Description Returns the next message from the queue. The returned 
	 * value will be null if the message queue is empty.
	 * @return The next message in the queue or null if the queue is 
	 * empty.
	 */
	public MessageStructure_v3 getNextMessage()
	{
		return m_messageInfoQueue.poll();
	}
	
	/**
	 * 
	 * @Description Queues a message with the provided message id and 
	 * data. This will result in the creation and addition of a 
	 * MessageStructure_v3 object to the queue.
	 * @param messageId The NetworkMessageID value of the request.
	 * @param msgDetail The message detail provided with the request.
	 * @param msgData The byte array data associated with the provided 
	 * message information.
	 */
	public void queueMessageCopy(NetworkMessageID messageId, short msgDetail, byte[] msgData)
	{
		// Rejected messages are only logged; the caller gets no signal that nothing was queued.
		if (!m_isMessageQueueEnabled)
		{
			Debug.outputDebugMessage("Message queue disabled, did not queue message");
			return;
		}
		
		int messageSize = 0;
		
		// Null data yields a header-only message.
		if (msgData != null)
		{
			messageSize = msgData.length;
		}
		
		messageSize = messageSize + MessageStructure_v3.HEADER_SIZE;
		// msgData is stored by reference, so later changes to the caller's array show up in the
		// queued message.
		m_messageInfoQueue.add(new MessageStructure_v3(messageId, msgDetail, messageSize, msgData));
	}
	
	/**
	 * 
	 * @Description Queues a message provided the structure which houses all of the necessary 
	 * information.
	 * @param serializedMessage The MessageStructure_v3 which contains information 
	 */
	public void queueMessageCopy(MessageStructure_v3 serializedMessage)
	{
		if (!m_isMessageQueueEnabled)
		{
			Debug.outputDebugMessage("Message queue disabled, did not queue message");
			return;
		}
		
		// Stored as given, not copied. A null argument throws NullPointerException from
		// ConcurrentLinkedQueue.
		m_messageInfoQueue.add(serializedMessage);
	}
}
