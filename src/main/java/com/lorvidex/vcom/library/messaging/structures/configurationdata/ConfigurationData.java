package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.system.SystemList;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelType;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contains data required for the current configuration
 */
public class ConfigurationData {
	private UserInterfaceOptions userInterfaceOptions;
	private SystemList systemList;
	private ClientOptions clientOptions;
	private AudioOptions audioOptions;
	private SelectorConfiguration selectorConfiguration;
	private SystemOptions systemOptions;
	private Client client;

	/**
	 *  Convert an IP address from a long (as supplied by Nucleus) to a string
	 */
	private static String convertIpToString(long ip) {
		return (ip & 0xff) + "." + 
		((ip >> 8) & 0xff)  + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}
	
	/**
	 * A static method for populating a list of all labels
	 */
	public static void updateLabelMap(short index, ByteBuffer buffer, LinkedHashMap<Short, LabelInfo> labelInfoList, Client client){
		// LabelInfo reads its bytes from buffer, so the buffer advances even when the label is
		// then skipped for an id of -1.
		try {
			LabelInfo label = new LabelInfo(buffer);
			Debug.outputDebugMessage("Processing label: " + label.getLabelId() + ", name = " + label.getSelectorName());
		    if(label.getLabelId() != -1){
		    	// The person logging in requested a label index (see "sign in server" message)
				// Check to see if the label at this index is this client
				// The first check filters out labels that are not for this system type (ie. SIP matching Lorlelio)
				if((label.getSystemType().equals(LabelInfo.SystemType.LORLELIO))
						// The second check filters out other types of labels
						// This addresses a potential conflict if the VCOM server is configured
						// with more than one system type for the same label index
						&& (label.getLabelCategory() == LabelInfo.VcomLabelCategory.VCOM_CLIENT.getValue())
						// The third check looks to see if the label at this index
						// matches the client requesting it
						&& (label.getLabelIndex() == client.getClientLabelIndex())){
					Debug.outputDebugMessage("Found this client's label at label index " + label.getLabelIndex() + ", name = " + label.getSelectorName());
					// Return this name and label id to the client
					client.setClientSelectorName(label.getSelectorName());
					client.setClientLabelId(label.getLabelId());
				}
				// A repeated labelId replaces the earlier entry but keeps that entry's original
				// position in the LinkedHashMap's order.
				labelInfoList.put(label.getLabelId(), label);
		    }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load in user interface size and style immediately because those options
	 * are used to set up the display programmatically. Other options, such as
	 * speaker volume and hidden selectors, are loaded from Nucleus and then
	 * used to manage the display.
	 */
	public ConfigurationData(Client client, UserInterfaceOptions.SelectorStyle style, UserInterfaceOptions.SelectorSize size){
		this.client = client;
		systemOptions = new SystemOptions();	
		systemList = new SystemList();
		// clientOptions, audioOptions and selectorConfiguration stay null until their setters run.
		// The getters, the byte-array methods and the gain methods need those setters called
		// first.
		userInterfaceOptions = new UserInterfaceOptions(style, size);
	}
	
	public SelectorConfiguration getSelectorConfiguration() {
		return selectorConfiguration;
	}
	
	public AudioOptions getAudioOptions(){
		return audioOptions;
	}
	
	public byte[] getClientAudioData(){
		return audioOptions.toByteArray();
	}
	
	public byte[] getClientOptionData(){
		return clientOptions.toByteArray();
	}
	
	public ClientOptions getClientOptions(){
		return clientOptions;
	}
	
	public UserInterfaceOptions getUserInterfaceOptions() {
		return userInterfaceOptions;
	}

	public long getIpAddress() {
		return systemOptions.dwIpAddress;
	}
	
	public String getIpAddressAsString() {
		return convertIpToString(systemOptions.dwIpAddress);
	}

	public long getIpAddressForSecondaryServer() {
		return systemOptions.dwIpAddressForSecondaryServer;
	}
	
	public String getIpAddressForSecondaryServerAsString() {	
		return convertIpToString(systemOptions.dwIpAddressForSecondaryServer);
	}

	public int getIpPortForAudio() {
		return systemOptions.wIpPortForAudio;
	}

	public int getIpPortForData() {
		return systemOptions.wIpPortForData;
	}

	public int getIpPortForSecondaryServerAudio() {
		return systemOptions.wIpPortForSecondaryServerAudio;
	}

	public int getIpPortForSecondaryServerData() {
		return systemOptions.wIpPortForSecondaryServerData;
	}

	public SystemList getSystemList() {
		return systemList;
	}
	
	/**
	 * Used to get options for the Nucleus system
	 */
	public SystemOptions getSystemOptions(){
		return systemOptions;
	}
	
	public void setSelectorConfiguration(SelectorConfiguration selectorConfiguration) {
		this.selectorConfiguration = selectorConfiguration;
	}
	
	public void setAudioOptions(ByteBuffer audioOptionsBuffer){
		audioOptions = new AudioOptions(audioOptionsBuffer);
	}

	public void setClientOptions(ByteBuffer clientOptionsBuffer){
		clientOptions = new ClientOptions(clientOptionsBuffer);
	}
	
	public void setSystemList(short systemTypeCount, ByteBuffer systemTypeBuffer){
		systemList = new SystemList(systemTypeCount, systemTypeBuffer);
	}
	
	public void setHideDisabledSelectors(boolean hide){
		clientOptions.setHideDisabledSelectors(hide);
	}

	public void setHideSelectorLegends(boolean hide){
		clientOptions.setHideSelectorLegends(hide);
	}

	/**
	 * Used to set the IP address in Nucleus that the client connects to - it expects the address to be sent
	 * as an integer, which means the bytes are specific in a specific order
	 */
	public void setIpAddress(int address){
		systemOptions.dwIpAddress = address;
	}
	
	/**
	 * Used to set the Nucleus IP address from a string or hostname
	 * @return true if the host could not be resolved
	 */
	public boolean setIpAddress(String hostname){
		
		InetAddress address;
		// When the string yields a byte address, no name lookup is done. Otherwise it goes through
		// DNS resolution.
		byte[] byteAddress = Client.getByteAddress(hostname);
		
		try {
			if (byteAddress != null){
				address = InetAddress.getByAddress(byteAddress);
			} else {
				address = InetAddress.getByName(hostname);
			}
		} catch (UnknownHostException e) {
			Debug.outputDebugMessage(e.getMessage());
			return true;
		}
		
		// Only the first four bytes are read. They are packed with the first octet lowest, the
		// same order convertIpToString expects.
		byte[] octets = address.getAddress();
		int packedAddress = Integer.valueOf(octets[0] & 0xff);
		packedAddress += Integer.valueOf(octets[1] & 0xff) << 8;
		packedAddress += Integer.valueOf(octets[2] & 0xff) << 16;
		packedAddress += Integer.valueOf(octets[3] & 0xff) << 24;
		systemOptions.dwIpAddress = packedAddress;
		return false;
	}

	public void setIpAddressForSecondaryServer(int address){
		systemOptions.dwIpAddressForSecondaryServer = address;
	}
	
	public void setIpAddressForSecondaryServer(String address){
		
		String delims = "[.]";
		// Needs exactly dotted-decimal input. Fewer than four parts throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		String[] tokens = address.split(delims);
		
		int packedAddress = Integer.valueOf(tokens[0]);
		packedAddress += Integer.valueOf(tokens[1]) << 8;
		packedAddress += Integer.valueOf(tokens[2]) << 16;
		packedAddress += Integer.valueOf(tokens[3]) << 24;
		systemOptions.dwIpAddressForSecondaryServer = packedAddress;
	}

	public void setIpPortForAudio(int portForAudio){
		systemOptions.wIpPortForAudio = portForAudio;
	}
	
	public void setIpPortForData(int portForData){
		systemOptions.wIpPortForData = portForData;
	}
	
	public void setIpPortForSecondaryServerAudio(int portForSecondaryServerAudio){
		systemOptions.wIpPortForSecondaryServerAudio = portForSecondaryServerAudio;
	}

	public void setIpPortForSecondaryServerData(int portForSecondaryServerData){
		systemOptions.wIpPortForSecondaryServerData = portForSecondaryServerData;
	}
	
	/**
	 * Label data received from the server
	 */
	public void setLabelList(short labelCount, ByteBuffer labelList){	
		Debug.outputDebugMessage("Creating " + labelCount + " labels");
		// Each iteration reads one whole label from the buffer in sequence. A count of zero reads
		// nothing.
		for(int i = 0; i < labelCount; i++){
			try {
				LabelInfo label = new LabelInfo(labelList);
				Debug.outputDebugMessage(label.getSelectorName());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setSystemOptions(ByteBuffer systemOptionsBuffer){
		// The fields are read in fixed wire order, 157 bytes in all, so no read can be reordered
		// or skipped. A short buffer throws BufferUnderflowException partway, after the earlier
		// fields have already been overwritten. The masks make the values unsigned, so a short of
		// -1 becomes 65535.
		this.systemOptions.wIpPortForAudio = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.wAudioMixSampleRateInHz = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.dwVoiceActivityIndicationTextColor = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.dwVoiceActivityIndicationBackgroundColor = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.wIpPortForData = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.dwIpAddress = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.wIpPortForSecondaryServerData = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.dwIpAddressForSecondaryServer = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.cAudioOutputLevelGainStep = systemOptionsBuffer.get();
		this.systemOptions.wIpPortForSecondaryServerAudio = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.wIpPortForSip = systemOptionsBuffer.getShort() & 0x0000FFFF;
		byte[] szSipDomainName = new byte[51];
		systemOptionsBuffer.get(szSipDomainName);
		// The whole 51-byte field is decoded with the platform default charset, so any padding
		// bytes remain in the string.
		this.systemOptions.szSipDomainName = new String(szSipDomainName);
		this.systemOptions.wIpPortForRtpAudioBase = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.wIpPortForFailoverData = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.dwIpAddressOfNatForPrimaryServer = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.dwIpAddressOfNatForSecondaryServer = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.dwIpAddressOfInterfaceForTelexTrunkMaster = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.dwIpAddressForTelexTrunkMasterMain = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.wIpPortForTelexTrunkMasterMain = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.dwIpAddressOfInterfaceForDelecOratis = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.dwIpAddressForDelecOratis = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.wIpPortForDelecOratisData = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.dwIpAddressForMasterVcomTrunkingServer = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.wIpPortForMasterVcomTrunkingServerData = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.wFailoverActivationDelay = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.eAutomaticFailbackType = SystemOptions.AutomaticFailbackType.get(systemOptionsBuffer.get());
		this.systemOptions.wAutomaticFailbackTimeHours = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.wAutomaticFailbackTimeMinutes = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.dwIpAddressForVcomVideoRouter = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.wIpPortForVcomVideoRouterRtsp = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.wIpPortForVcomVideoRouterRtspAndRtpOverHttp = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.dwIpAddressForTelexTrunkMasterBackup = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.wIpPortForTelexTrunkMasterBackup = systemOptionsBuffer.getShort() & 0x0000FFFF;
		this.systemOptions.dwIpAddressForGeoMappingServer = systemOptionsBuffer.getInt() & 0xFFFFFFFFL;
		this.systemOptions.wIpPortForGeoMappingServer = systemOptionsBuffer.getShort() & 0x0000FFFF;
		byte[] szGeoMappingMissionName = new byte[11];
		systemOptionsBuffer.get(szGeoMappingMissionName);
		this.systemOptions.szGeoMappingMissionName = new String(szGeoMappingMissionName);
		// Only the low four bits are defined. Any other bits are ignored.
		byte optionFlags = systemOptionsBuffer.get();
		this.systemOptions.bSipDomainAuthenticationState = ((optionFlags & 0x01) == 0x01);
		this.systemOptions.bIgnoreExternalNameLong = ((optionFlags & 0x02) == 0x02);
		this.systemOptions.bAllowSelectorAssignmentForSelf = ((optionFlags & 0x04) == 0x04);
		this.systemOptions.bLatchDisableAllTalkSelectorAssignments = ((optionFlags & 0x08) == 0x08);
	}
	
	/**
	 * Change the receive gain of a selector by delta. If the selector is already at the bound in
	 * that direction, all other displayed selectors are moved the opposite way instead.
	 * Return true if the other selectors were changed instead of this one.
	 */
	public boolean changeSelectorAudioReceiveLevelGain(ClientSelectorDescriptor selector, short delta) {
		// Request the label map client data object
		@SuppressWarnings("unchecked")
		LinkedHashMap<Short, LabelInfo> labelMap = (LinkedHashMap<Short, LabelInfo>)client.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null);
		// This is the current set of selectors displayed
		CopyOnWriteArrayList<ClientSelectorDescriptor> displayedSelectorList = client.getDisplayedSelectorList();
		
		// Set up our starting value
		boolean canChangeAll = true;
		// Total gain is the system step plus the output level plus the selector's own step, kept
		// within -3..3. For example, a base of 1 and a step of 2 give 3, the upper bound.
		int baseGain = systemOptions.cAudioOutputLevelGainStep + audioOptions.cAudioOutputLevel;
		int lastGain = baseGain + selector.audioReceiveLevelGainStep;
		
		// We advance up
		if(delta > 0){
			// Still below the upper bound, so only this selector changes
			if(lastGain < LorlelioDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP) {
				canChangeAll = false;
			}

		} 
		// We advance down
		else if(delta < 0){
			// At the upper bound the other selectors may be raised instead, unless another group
			// is already at or above zero.
			if(lastGain >= LorlelioDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP) {
				// A group with the same labelId as the clicked selector is not counted as another
				// group.
				for(int i = 0; i < displayedSelectorList.size(); i++) {	
					
					// If this selector is not the one or group we're testing against...
					if((displayedSelectorList.get(i) != selector) 
							&& (displayedSelectorList.get(i).labelId != selector.labelId)){

						// Get its gain
						int lastGroupGain = displayedSelectorList.get(i).audioReceiveLevelGainStep;
								
						// Test for offset
						if(lastGroupGain >= 0){
							canChangeAll = false;
							break;
						}
					}
				}
			} else {
				canChangeAll = false;
			}
		} else {
			canChangeAll = false;
		}
		
		// If it's ok, then we're going to move all other selectors in the opposite direction
		if(canChangeAll){
			// Raising a selector already at +3 lowers every other selector by delta instead. A
			// selector at -3 is left where it is.
			short inverseDelta = (short) -delta;
			// Change the audio of all other selectors except the one being clicked
			for(int i = 0; i < displayedSelectorList.size(); i++) {
				// If this selector is not the selector being clicked...
				if(displayedSelectorList.get(i) != selector){
					// Selectors sharing the clicked selector's labelId are shifted here too, but
					// the final loop overwrites them.
					int currentGain = baseGain + displayedSelectorList.get(i).audioReceiveLevelGainStep;
					
					// Keep each selector within bounds
					if((inverseDelta < 0 && currentGain > LorlelioDefines.MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP) || (inverseDelta > 0 && currentGain < LorlelioDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP)){
						displayedSelectorList.get(i).audioReceiveLevelGainStep += inverseDelta;
					}
				}
			}
			
		} else {
			// Only change self, within bounds
			if((delta < 0 && lastGain > LorlelioDefines.MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP)
					|| (delta > 0 && lastGain < LorlelioDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP)){
				selector.audioReceiveLevelGainStep += delta;
			} 

		}
		
		// Now we take the value of our selector and force everything that matches it
		for(int i = 0; i < displayedSelectorList.size(); i++) {
			// If this selector is not the one we're operating on AND it matches this group
			// (ie. it matches this labelId)
			if((displayedSelectorList.get(i) != selector) && (displayedSelectorList.get(i).labelId == selector.labelId)){
				// Every selector with the same labelId ends with the same step as the clicked one.
				displayedSelectorList.get(i).audioReceiveLevelGainStep = selector.audioReceiveLevelGainStep;
			}
		}
		
		return canChangeAll;
	}
	
	/**
	 * Sets every displayed selector's own step back to zero. The system and output levels are
	 * unchanged.
	 */
	public void resetAudioReceiveLevelGain() {
		CopyOnWriteArrayList<ClientSelectorDescriptor> displayedSelectorList = client.getDisplayedSelectorList();
		for(ClientSelectorDescriptor selector : displayedSelectorList){
			selector.audioReceiveLevelGainStep = 0;
		}
	}
	
	/**
	 * Determine if a label type belongs to a SIP device
	 */
	public static boolean IsSipDevice(LabelType labelType) {
		return labelType.equals(LabelType.SIP_HARDPHONE) || 
				labelType.equals(LabelType.SIP_SOFTPHONE) || 
				labelType.equals(LabelType.SIP_TELEPHONE_ADAPTER) || 
				labelType.equals(LabelType.SIP_TELEPHONE_INTERFACE) ? true : false;
	}
	
	/**
	 * Get the selector name of a selector (the name to be displayed)
	 */
	public static String getLabelSelectorName(SelectorDescriptor selectorDesc, LabelInfo labelInfo)
	{
		// Formatting selectors get their name before the null check, so they need no LabelInfo.
		if(selectorDesc.selectorType.equals(SelectorType.FORMATTING_SELECTOR))
		{
			return selectorDesc.formattingSelectorType.getName();
		}
		
		if(labelInfo == null)
		{
			return null;
		}
		
		// The listen-only name is used only for LISTEN selectors, and only when it is non-empty.
		// Otherwise the normal fallback applies.
		if(selectorDesc.selectorType.equals(SelectorType.LISTEN))
		{
			if(!labelInfo.getSelectorListenOnlyName().isEmpty())
			{
				return labelInfo.getSelectorListenOnlyName();
			}
		}
		
		if(!labelInfo.getSelectorName().isEmpty())
		{
			return labelInfo.getSelectorName();
		}
		else
		{
			// A long external name of four characters or fewer falls back to the short name. For
			// example, "Desk" gives the short name.
			if(labelInfo.getExternalNameLong().length() > 4)
			{
				return labelInfo.getExternalNameLong();
			}
			else
			{
				return labelInfo.getExternalNameShort();
			}
		}
	}
}
