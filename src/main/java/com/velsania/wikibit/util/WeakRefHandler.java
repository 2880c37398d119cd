package com.velsania.wikibit.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that passes its messages to a weakly held HandleMessageImpl, so a pending
 * message does not keep an activity alive.
 */
public class WeakRefHandler extends Handler {
    private final WeakReference<HandleMessageImpl> reference;

    public WeakRefHandler(HandleMessageImpl handleMessage) {
        super(Looper.getMainLooper());
        reference = new WeakReference<>(handleMessage);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        HandleMessageImpl handleMessage = reference.get();
        if (handleMessage != null) {
            handleMessage.onHandleMessage(msg);
        }
    }

    public interface HandleMessageImpl {
        void onHandleMessage(@NonNull Message message);
    }
}
