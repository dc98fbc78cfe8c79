/*
 * Outcomes of a reconnection, one for each Reconnect constructor.
 */
package fr.raldario.thuitcoursier.util;

enum ReconnectState {
    SUCCESS,
    LOGIN_FAIL,
    RESOURCE_ACCESS_ERROR,
    ERROR
}
