package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.types.AudioPacket;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handle re-sequencing of audio packets, primarily used by received audio
 * packets. Given a sequential packet ID, this object will return the correct
 * packet in the re-sequenced ring.  It does not actually buffer any audio,
 * it simply stores packets that arrive out of sequence and retrieves them.
 */
public class AudioPacketResequencer {
    /**
     * Packets whose first frame is larger than this are refused, not stored.
     */
    public static final int MAX_FRAME_SIZE = 1400;
    /**
     * Default capacity: at most 10 stored packets.
     */
    public static final int MAX_RESEQUENCER_DEPTH = 10;
    private ArrayList<AudioPacket> audioPacketList;
    /**
     * Caps the stored count. saveOutOfSequencePacket refuses new packets once size reaches depth.
     */
    private int depth = MAX_RESEQUENCER_DEPTH;

    public AudioPacketResequencer()    { audioPacketList = new ArrayList<AudioPacket>(depth);}

    /**
     * Constructor, initializing a ring with depth spaces.
     * @param depth the depth of the packet list
     */
    public AudioPacketResequencer(byte depth) {
        this.depth = depth;
        audioPacketList = new ArrayList<AudioPacket>(this.depth);
    }

    public int getDepth()              { return depth; }
    public int getNumSavedPackets()    { return audioPacketList.size(); }

    /**
     * Given a sequential packet ID, check to see if it is in this object's ring.  Return the
     * packet if found, or return null if not.
     *
     * @param sequenceID the desired packet sequence ID
     * @return the packet or null of not found
     */
    public AudioPacket findExactPacket(short sequenceID) {
        //  Try to find the exact audio sequence number in the list.
        for (AudioPacket packet: audioPacketList) {
            if (packet.getAudioframe(0).getSequentialPacketId() == sequenceID) {
                audioPacketList.remove(packet);
                return packet;
            }
        }

        //  If here, packet was not found, return null.
        return null;
    }

    /**
     * Search the ring for the packet whose sequence number has the smallest signed (wrapping)
     * difference from the key packet ID coming in.  Return that packet, or null if the ring
     * is empty.
     *
     * @param sequenceID the desired packet sequence ID
     * @return the packet or null of not found
     */
    public AudioPacket findClosestPacket(short sequenceID) {
        //  Go through the list of packets, looking for closest sequence number.
        short closestDiff = Short.MAX_VALUE;
        // The search starts at the largest short, so the first stored packet is always taken.
        int closestIter = -1;
        for (int i=0; i<audioPacketList.size(); i++) {
            // The difference wraps in short arithmetic. Stored -32768 against wanted 32767 gives
            // (short)-65535 = 1, one packet ahead.
            short diff = (short)(audioPacketList.get(i).getAudioframe(0).getSequentialPacketId() - sequenceID);
            // The smallest signed value wins, not the smallest distance. With 5 and 12 stored and
            // 10 wanted, the diffs are -5 and 2, so 5 is returned. On ties the earlier entry is
            // kept.
            if (diff < closestDiff) {
                closestDiff = diff;
                closestIter = i;
            }
        }

        //  If we found something, return it.
        if (closestIter != -1) {
            AudioPacket thePacket = audioPacketList.get(closestIter);
            audioPacketList.remove(thePacket);
            return thePacket;
        }

        //  Nothing found, return null.
        return null;
    }

    /**
     * Put the incoming packet, sequential in or not, into the packet ring.
     *
     * @param sourcePacket the packet to store/save
     */
    public void saveOutOfSequencePacket(AudioPacket sourcePacket) {
        //  Add the packet to the end of the list if there is room and it is not too large.
        boolean success = false;
        // When the ring is full the new packet is dropped. Older ones are never evicted.
        if (audioPacketList.size() < depth) {
            if (sourcePacket.getAudioframe(0).getFrameSize() <= MAX_FRAME_SIZE) {
                audioPacketList.add(sourcePacket);
                success = true;
            } else {
                Debug.outputDebugMessage("ERROR: Source packet size too large!");
            }
        }

        if (success == false) {
            // Every stored ID is logged to show what is filling the ring.
            Debug.outputDebugMessage("ERROR: Unable to save out of sequence packet!");
            for (int i=0; i<audioPacketList.size(); i++) {
                Debug.outputDebugMessage(String.format("Postion: %d:, Packet ID: %d", i, audioPacketList.get(i).getAudioframe(0).getSequentialPacketId()));
            }
        }
    }

    /**
     * Clear out the ring
     */
    public void flush() {
        // Removes all stored packets. Depth is unchanged.
        audioPacketList.clear();
    }
}
