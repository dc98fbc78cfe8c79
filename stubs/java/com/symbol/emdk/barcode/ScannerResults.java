/*
 * Stand-in for com.symbol.emdk.barcode.ScannerResults of the Zebra EMDK for Android, which no
 * package registry serves: the outcome of a read.
 */
package com.symbol.emdk.barcode;

public enum ScannerResults {
    SUCCESS
}
