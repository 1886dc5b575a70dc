/*
 * Three capture phases: document front, document back, and face.
 */
package eu.wellevex.sdk.video.contract.control;

public enum Phase {
    FRONT, BACK, FACE
}
