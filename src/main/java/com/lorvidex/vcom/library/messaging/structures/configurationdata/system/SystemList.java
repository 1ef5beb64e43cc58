/*
 * Builds the list of systems for display. The default constructor holds only a placeholder local
 * entry named "(this system)". The parsing constructor reads each record in order, sets aside the
 * local system and the non-local entry with index 31, and sorts the remaining entries by name. It
 * then puts the local entry at the front, labelled with the index-31 entry's name.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata.system;

import com.lorvidex.vcom.library.types.LabelInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemList {
    private static int LOCAL_MATRIX_INDEX = 31;
    private static final int MAX_REMOTE_SYSTEMS_PER_TYPE = 32;
    private static final String localSystemIdentifier = "(this system)";

    private static final int MAX_REMOTE_SYSTEMS = 96;
    private List<SystemInfo> listSystemInfo;
    public short numberOfSystems;
    private short[] systemIdToSystemListIndexMap;

    public List<SystemInfo> getListSystemInfo() {
        return listSystemInfo;
    }

    public SystemList() {
        listSystemInfo = new ArrayList<>();
        SystemInfo localSystemInfo = new SystemInfo();
        localSystemInfo.getSettings().setSystemNameLong(localSystemIdentifier);
        localSystemInfo.getSettings().setSystemIndex((short)0);
        localSystemInfo.getSettings().setSystemType(LabelInfo.SystemType.LORLELIO);
        listSystemInfo.add(localSystemInfo);
    }

    public SystemList(short nbrOfSystems, ByteBuffer bf) {
        numberOfSystems = nbrOfSystems;
        // A negative count makes this throw IllegalArgumentException, and zero leaves the list
        // empty.
        listSystemInfo = new ArrayList<>(numberOfSystems);
        systemIdToSystemListIndexMap = new short[numberOfSystems];
        SystemInfo localMatrixSystem = null;
        SystemInfo localSystem = null;

        // Each pass consumes one 100-byte record, so the buffer must hold at least 100 times the
        // count.
        for (int i = 0; i < numberOfSystems; i++) {
            SystemInfo systemInfo = new SystemInfo(bf);
            // If several records qualify as local, only the last one read is kept.
            if (systemInfo.isLocalSystem()) {
                localSystem = systemInfo;
            }
            else {
                if (systemInfo.getSettings().getSystemIndex() != LOCAL_MATRIX_INDEX) {
                    listSystemInfo.add(systemInfo);
                }
                else {
                    // The index-31 entry is not listed itself; only its long name is used below.
                    localMatrixSystem = systemInfo;
                }
            }
        }

        // Sorting happens before the local entry is inserted, so that entry always ends up at
        // position 0.
        Collections.sort(listSystemInfo);
        if (localSystem != null) {
            if (localMatrixSystem != null) {
                String localMatrixName = localMatrixSystem.getSettings().getSystemNameLong();
                // A matrix name of "Main" gives "Main\n(this system)", while an empty name gives
                // just "(this system)".
                String localSystemName = localMatrixName + (localMatrixName.length() > 0 ? "\n" : "") + localSystemIdentifier;
                localSystem.getSettings().setSystemNameLong(localSystemName);
            }
            // With no local record, the list holds only the sorted remote entries, and the
            // index-31 entry is dropped.
            listSystemInfo.add(0, localSystem);
        }        
    }
}
