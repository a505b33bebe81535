package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts on behalf of the service, whose work runs on other threads: each toast is posted
 * to the main thread.
 */
public class UiFromService {

    private final Handler mHandler;

    /**
     * @param a_Context the service context
     */
    public UiFromService(Context a_Context) {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Shows a toast from any thread.
     * @param a_Context the context of the toast
     * @param a_Text the text to show
     * @param a_Duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public void makeText(final Context a_Context, final CharSequence a_Text, final int a_Duration) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(a_Context, a_Text, a_Duration).show();
            }
        });
    }
}
