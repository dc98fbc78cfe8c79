/*
 * Stand-in for com.symbol.emdk.barcode.ScannerInfo of the Zebra EMDK for Android, which no package
 * registry serves: the description of a scanner, handed back to BarcodeManager.getDevice.
 */
package com.symbol.emdk.barcode;

public final class ScannerInfo {

    ScannerInfo() {
    }
}
