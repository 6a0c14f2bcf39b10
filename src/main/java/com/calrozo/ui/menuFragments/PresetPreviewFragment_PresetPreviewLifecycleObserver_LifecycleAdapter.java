/*
 * Forwards lifecycle events from an owner to a
 * PresetPreviewFragment.PresetPreviewLifecycleObserver: ON_RESUME calls its handleResume and
 * ON_PAUSE calls its handlePause. Any-event calls and every other event are ignored. When a
 * MethodCallsLogger is given, a handler runs only if the logger approves the call for that method
 * name.
 */
package com.calrozo.ui.menuFragments;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class PresetPreviewFragment_PresetPreviewLifecycleObserver_LifecycleAdapter implements GeneratedAdapter {
    final PresetPreviewFragment.PresetPreviewLifecycleObserver mReceiver;

    PresetPreviewFragment_PresetPreviewLifecycleObserver_LifecycleAdapter(PresetPreviewFragment.PresetPreviewLifecycleObserver receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("handleResume", 1)) {
                this.mReceiver.handleResume();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("handlePause", 1)) {
                this.mReceiver.handlePause();
            }
        }
    }
}
