/*
 * Stand-in for com.honeywell.aidc.ScannerNotClaimedException of the Honeywell AIDC SDK, which no
 * package registry serves: thrown when a reader that does not hold the claim drives the imager.
 */
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {

    public ScannerNotClaimedException(String message) {
        super(message);
    }
}
