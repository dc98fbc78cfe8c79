/*
 * Stand-in for com.symbol.emdk.barcode.ScannerException of the Zebra EMDK for Android, which no
 * package registry serves: thrown when a Scanner is used in a state that does not allow it.
 */
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {

    public ScannerException(String message) {
        super(message);
    }
}
