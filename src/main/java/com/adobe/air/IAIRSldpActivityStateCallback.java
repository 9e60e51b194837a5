/*
 * Marker interface that adds no members to AndroidActivityWrapper.StateChangeCallback;
 * implementers take on only that contract.
 */
package com.adobe.air;

public interface IAIRSldpActivityStateCallback extends AndroidActivityWrapper.StateChangeCallback {
}
