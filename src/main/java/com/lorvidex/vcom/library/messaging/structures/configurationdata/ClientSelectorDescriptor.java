/*
 * Adds client-side state flags to the selector configuration inherited from SelectorDescriptor:
 * transmit and receive, call notification, voice activity, enabled, highlighted, visible and
 * locked. The configuration fields arrive through the parent's buffer constructor or through
 * update, and the state flags are carried over separately by copyFrom. Fully syncing one selector
 * with another therefore needs both update and copyFrom.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class ClientSelectorDescriptor extends SelectorDescriptor implements Serializable{
	
	private boolean txOn;
	private boolean rxOn;
	private boolean callNotificationActive;
	private boolean callNotificationOn;
	private boolean voiceActive;
	private boolean enabled;
	/**
	 * Every flag starts false; only the buffer and SelectorDescriptor constructors switch visible
	 * on.
	 */
	private boolean highlighted = false;
	private boolean visible;
	private boolean locked;

	public ClientSelectorDescriptor() {
		super();
	}
	
	/**
	 * The parent constructor parses the configuration fields from the buffer. Visible is then
	 * forced true, while the no-argument constructor leaves it false.
	 */
	public ClientSelectorDescriptor(ByteBuffer b) {
		super(b);
		visible = true;
	}
	
	/**
	 * Gives the selector its own HotKey with key code 0 and no modifiers, which toByteArray writes
	 * as two zero bytes, meaning no hot key is assigned.
	 */
	public ClientSelectorDescriptor(short labelId, SelectorType selectorType)
	{
		super();
		this.labelId = labelId;
		this.selectorType = selectorType;
		this.hotKey = new HotKey();
	}

	/**
	 * Takes configuration from sd through update. All state flags stay false except visible.
	 */
	public ClientSelectorDescriptor(SelectorDescriptor sd) {
		super();
		update(sd);
		visible = true;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	public boolean isTxOn() {
		return txOn;
	}
	
	public void setTxOn(boolean txOn) {
		this.txOn = txOn;
	}
	
	public boolean isRxOn() {
		return rxOn;
	}
	
	public void setRxOn(boolean rxOn) {
		this.rxOn = rxOn;
	}

	/**
     * Call notification is active
     */
	public boolean isCallNotificationActive() {
		return callNotificationActive;
	}
	
	/**
     * Call notification is active
     */
	public void setCallNotificationActive(boolean callNotificationActive) {
		this.callNotificationActive = callNotificationActive;
	}
	
	/**
     * Call notification has been activated by the user
     */
	public boolean isCallNotificationOn() {
		return callNotificationOn;
	}
	
	/**
     * Call notification has been activated by the user
     */
	public void setCallNotificationOn(boolean callNotificationOn) {
		this.callNotificationOn = callNotificationOn;
	}

	public boolean isVoiceActive() {
		return voiceActive;
	}
	
	public void setVoiceActive(boolean talking) {
		this.voiceActive = talking;
	}
	
	public void flipRxState()
	{
		// Toggling inverts the current value, so two calls restore the original state.
		rxOn = !rxOn;
	}
	
	public void flipTxState()
	{
		txOn = !txOn;
	}
	
	public void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
	}
	
	public boolean isHighlighted()
	{
		return highlighted;
	}
	
	public void update(SelectorDescriptor selectorData) {
		// Copies configuration fields only and leaves every state flag untouched. The hotKey
		// object is shared by reference, so editing one selector's HotKey changes the other's too.
		labelId = selectorData.labelId;
		selectorType = selectorData.selectorType;
		latchDisable = selectorData.latchDisable;
		ifbDestination = selectorData.ifbDestination;
		isoDestination = selectorData.isoDestination;
		noSpeakerDim = selectorData.noSpeakerDim;
		alwaysOnVisible = selectorData.alwaysOnVisible;
		super.hotKey = selectorData.hotKey;
		audioReceiveLevelGainStep = selectorData.audioReceiveLevelGainStep;
		alwaysOnVisible = selectorData.alwaysOnVisible;
		alwaysOnInvisible = selectorData.alwaysOnInvisible;
		ucReserved = selectorData.ucReserved;
	}
	
	/**
	 * Used to sync this selector with another selector
	 */
	public void copyFrom(ClientSelectorDescriptor selectorData)
	{
		// Copies state flags only, not labelId or other configuration.
		txOn = selectorData.isTxOn();
		rxOn = selectorData.isRxOn();
		callNotificationActive = selectorData.isCallNotificationActive();
		callNotificationOn = selectorData.isCallNotificationOn();
		voiceActive = selectorData.isVoiceActive();
		enabled = selectorData.isEnabled();
		visible = selectorData.isVisible();
		locked = selectorData.locked;
		highlighted = selectorData.isHighlighted();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
	
	public void setLocked(boolean locked){
		this.locked = locked;
	}
	
	public boolean isLocked(){
		return locked;
	}

}
