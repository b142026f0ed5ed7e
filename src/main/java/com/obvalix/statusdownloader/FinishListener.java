/*
 * Callback with a single no-argument method, onFinished, for signalling completion.
 */
package com.obvalix.statusdownloader;

interface FinishListener {
    void onFinished();
}
