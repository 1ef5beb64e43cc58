// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.common.client;

/**
 * Marker of every API manager ApiClient hands out.
 */
public interface IApi {
}
