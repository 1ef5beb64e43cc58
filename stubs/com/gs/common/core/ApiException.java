// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.common.core;

public class ApiException extends RuntimeException {

    public ApiException(String message) {
        super(message);
    }
}
