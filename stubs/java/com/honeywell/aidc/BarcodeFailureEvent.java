/*
 * Stand-in for com.honeywell.aidc.BarcodeFailureEvent of the Honeywell AIDC SDK, which no package
 * registry serves. HoneywellScanner only names the type (its onFailureEvent ignores it).
 */
package com.honeywell.aidc;

public final class BarcodeFailureEvent {
}
