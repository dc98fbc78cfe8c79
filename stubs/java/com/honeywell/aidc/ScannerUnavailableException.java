/*
 * Stand-in for com.honeywell.aidc.ScannerUnavailableException of the Honeywell AIDC SDK, which no
 * package registry serves. The stand-in imager is always available, so it is only declared.
 */
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {

    public ScannerUnavailableException(String message) {
        super(message);
    }
}
