/*
 * Copies the next 20 bytes of a system record into an array that has no accessor, advancing the
 * buffer past them.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata.system;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class Type implements Serializable {
    private byte[] packetSize = new byte[20];

    public Type() {
    }

    public Type(ByteBuffer bf) {
        bf.get(packetSize);
    }
}
