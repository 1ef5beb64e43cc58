/*
 * Reads a label id as a two-byte short, using the buffer's byte order, which is big-endian by
 * default.
 */
package com.lorvidex.vcom.library.messaging.structures.messages;

import java.nio.ByteBuffer;

public class CallNotificationMessage {
    protected short labelId;

    public short getLabelId() {
        return labelId;
    }

    public CallNotificationMessage(ByteBuffer bf) {
        this.labelId = bf.getShort();
    }

    public void setLabelId(short labelId) {
        this.labelId = labelId;
    }
}
