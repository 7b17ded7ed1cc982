package com.quarania.and;

/**
 * Receives the data of a request opened with
 * ProtocolHandler#openRequest(ResultCallback, String).
 */

public interface ResultCallback {

/**
 * Called with the data received for a request.
 * @param w contains the received data
 * @param requestChannel is the name of the request
 */
public void onResult(ObjectHashMap w, String requestChannel);
}
