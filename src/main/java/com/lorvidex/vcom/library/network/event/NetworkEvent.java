package com.lorvidex.vcom.library.network.event;

import java.util.EventObject;

/**
 * One network event: its source (the connection handler firing it), its type and an optional
 * payload whose class depends on the type (for example the error text of LOGIN_FAILED).
 */
public class NetworkEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final NetworkEventType eventType;
	private final Object payload;

	public NetworkEvent(Object source, NetworkEventType eventType, Object payload)
	{
		super(source);
		this.eventType = eventType;
		this.payload = payload;
	}

	public NetworkEventType getEventType()
	{
		return(eventType);
	}

	public Object getPayload()
	{
		return(payload);
	}
}
