/*
 * Reads a two-byte label id followed by one flag byte, three bytes in all, in the buffer's byte
 * order.
 */
package com.lorvidex.vcom.library.messaging.structures.messages;

import java.nio.ByteBuffer;

public class ClientVoiceActivityIndication {
    protected short labelId;
    protected boolean voiceActivity;

    public short getLabelId() {
        return labelId;
    }

    public boolean getVoiceActivity() {
        return voiceActivity;
    }

    public ClientVoiceActivityIndication(ByteBuffer bf) {
        labelId = bf.getShort();
        // Any nonzero flag byte counts as voice activity, not only 1.
        voiceActivity = (bf.get()!=0);
    }
}
