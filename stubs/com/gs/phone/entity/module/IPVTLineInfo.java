// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.phone.entity.module;

public class IPVTLineInfo extends ModuleInfo {

    public IPVTLineInfo() {
    }

    public IPVTLineInfo(IPVTLineInfo other) {
    }
}
