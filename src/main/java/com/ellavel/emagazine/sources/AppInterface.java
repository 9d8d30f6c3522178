/*
 * Declares two callbacks: one takes a Boolean running flag, one signals readiness.
 */
package com.ellavel.emagazine.sources;

public interface AppInterface {
    void onServerIsRunning(Boolean isRunning);
    void onWebviewReady();
}
