/*
 * Marker interface that adds no members to AndroidActivityWrapper.ActivityResultCallback;
 * implementers take on only that contract.
 */
package com.adobe.air;

public interface IAIRLarixActivityResultCallback extends AndroidActivityWrapper.ActivityResultCallback {
}
