/*
 * Decodes a selector configuration block, a 28-byte header followed by selector descriptors, and
 * merges the newly parsed descriptors into the caller's shared list. The constructor carries state
 * over from matching old descriptors through copyFrom. For each old descriptor that is gone and
 * was receiving or transmitting, it calls the client's modifyListenOn or modifyTalkOn with -1.
 * toByteArray writes the header back in little-endian order, then the client's master selector
 * list rather than the parsed list.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.network.Client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelectorConfiguration {

    private byte selectorActivationMethod;
    private short selectorActivationDetail;
    /**
     * Only bit 0 of the wire byte is kept; toByteArray writes back 1 or 0, so the byte's other
     * bits do not survive a round trip.
     */
    boolean bLatchDisableAllTalkSelectors;

    /**
     * Nineteen reserved header bytes, read by the constructor and written back unchanged by
     * toByteArray.
     */
    private byte[] ucReserved;

    /**
     * Taken from the header as sent; it is not recounted from the descriptors parsed, and
     * setNumSelectors or incrementNumSelectors can change it later.
     */
    private short numSelectors;
    private short buttonsPerRow;
    /**
     * Becomes true when any parsed descriptor is a call-notification formatter; nothing here sets
     * it back to false.
     */
    private boolean usingCallNotificationSelector;

    // Reference back to client
    private Client client;

    /**
     * Reads the header fields in wire order from bb's current position, using whatever byte order
     * the caller set on bb, then uses the rest of the buffer as descriptors. paramSelectors is
     * cleared and refilled in place, so every holder of that list sees the new descriptors.
     */
    public SelectorConfiguration(ByteBuffer bb, CopyOnWriteArrayList<ClientSelectorDescriptor> paramSelectors, Client client) {
        ucReserved = new byte[19];
        this.client = client;

        selectorActivationMethod = bb.get();
        bb.get(); // ucReserved1
        selectorActivationDetail = bb.getShort();
        bLatchDisableAllTalkSelectors = (bb.get() & 1) == 1;
        bb.get(ucReserved);
        numSelectors = bb.getShort();
        buttonsPerRow = bb.getShort();

        // Get label info map
        LinkedHashMap<Short, String> labelInfo = (LinkedHashMap<Short, String>) client.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null);

        // Leave old list to compare
        CopyOnWriteArrayList<ClientSelectorDescriptor> oldParamSelectorList = (CopyOnWriteArrayList<ClientSelectorDescriptor>) paramSelectors.clone();
        // The clone is a shallow copy taken before clearing, so it still holds the old descriptor
        // objects and their state for the matching below.
        paramSelectors.clear();

        // Every remaining byte is treated as descriptor data, so bb's limit must sit at the end of
        // the last descriptor.
        while(bb.remaining() > 0) {
            ClientSelectorDescriptor selectorDescriptor = new ClientSelectorDescriptor(bb);

            if(selectorDescriptor.isCallNotification())
                usingCallNotificationSelector = true;

            paramSelectors.add(selectorDescriptor);
        }

        // Find matching from oldList and set any states
        for (ClientSelectorDescriptor selector_new : paramSelectors) {
            // contains and indexOf both use the descriptors' equals, so the old entry found is the
            // first one equal to the new one.
            if (oldParamSelectorList.contains(selector_new)) {
                ClientSelectorDescriptor selector_old = oldParamSelectorList.get(oldParamSelectorList.indexOf(selector_new));

                selector_new.copyFrom(selector_old);

                // Only always-on selectors keep their locked state
                if (selector_new.isLocked() && !selector_new.alwaysOnInvisible && !selector_new.alwaysOnVisible)
                    selector_new.setLocked(false);
            }
        }

        // Clean-up selectors that have gone
        for (ClientSelectorDescriptor selector_old : oldParamSelectorList) {
            // Old descriptors with no equal in the new list no longer exist; a receiving one calls
            // modifyListenOn(-1) and a transmitting one calls modifyTalkOn(-1).
            if( !paramSelectors.contains(selector_old)) {
                if (selector_old.isRxOn())
                    client.modifyListenOn(-1);

                if (selector_old.isTxOn())
                    client.modifyTalkOn(-1);
            }
        }
    }

    public byte getSelectorActivationMethod() {
        return selectorActivationMethod;
    }
    public short getSelectorActivationDetail() {
        return selectorActivationDetail;
    }

    public boolean getLatchDisableAllTalkSelectors() {
        return bLatchDisableAllTalkSelectors;
    }

    public byte[] getUcReserved() {
        return ucReserved;
    }

    public short getNumSelectors() {
        return numSelectors;
    }
    public void setNumSelectors(short numSelectors) {
        this.numSelectors = numSelectors;
    }

    public short getButtonsPerRow() {
        return buttonsPerRow;
    }
    public void setButtonsPerRow(short buttonsPerRow) {
        this.buttonsPerRow = buttonsPerRow;
    }

    public boolean isUsingCallNotificationSelector() { return usingCallNotificationSelector; }
    public void incrementNumSelectors() { numSelectors++; }

    public byte[] toByteArray() {
        // Get total size
        int capacity = 28;

        // 28 is the header size, 1+1+2+1+19+2+2 bytes, as read by the constructor; each
        // master-list entry adds NUM_BYTES, so 4 selectors give 28 + 4*NUM_BYTES.
        capacity += client.getMasterSelectorList().size() * ClientSelectorDescriptor.NUM_BYTES;

        ByteBuffer bb = ByteBuffer.allocate(capacity);
        // Output is always little-endian, while the constructor reads in whatever order its buffer
        // was given.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(selectorActivationMethod);
        bb.put((byte) 0); // ucReserved1
        bb.putShort(selectorActivationDetail);
        bb.put((byte) (bLatchDisableAllTalkSelectors ? 1:0));
        bb.put(ucReserved);
        // Written as stored, not taken from the master list size.
        bb.putShort(numSelectors);
        bb.putShort(buttonsPerRow);

        // Writes the client's master list, not the descriptors parsed into paramSelectors; each
        // entry's bytes must fit in the NUM_BYTES reserved for it, or put throws
        // BufferOverflowException.
        for(ClientSelectorDescriptor selector :  client.getMasterSelectorList())
            bb.put(selector.toByteArray());

        return bb.array();
    }
}
