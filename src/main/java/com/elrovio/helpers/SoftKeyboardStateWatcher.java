package com.elrovio.helpers;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Tells its listeners when the soft keyboard opens or closes, seen as the
 * watched view's window shrinking or growing back.
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    // A window shrunk by more than this (in dp, so the system bars stay below it) is taken for an open keyboard
    private static final int MIN_KEYBOARD_HEIGHT_DP = 200;

    private final View rootView;
    private final ArrayList<SoftKeyboardStateListener> listeners = new ArrayList<>();
    /**
     * Listeners hear only changes: further layouts while the keyboard stays open, or stays closed,
     * notify nobody.
     */
    private boolean isSoftKeyboardOpened = false;

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    public SoftKeyboardStateWatcher(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int heightDiff = rootView.getRootView().getHeight() - visible.height();
        // The threshold in pixels; at density 2.0, 200 dp gives 400 px.
        float minKeyboardHeight = MIN_KEYBOARD_HEIGHT_DP * rootView.getResources().getDisplayMetrics().density;
        // Both comparisons are strict, so a difference exactly at the threshold keeps the current
        // state.
        if (!isSoftKeyboardOpened && heightDiff > minKeyboardHeight) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners)
                listener.onSoftKeyboardOpened(heightDiff);
        } else if (isSoftKeyboardOpened && heightDiff < minKeyboardHeight) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners)
                listener.onSoftKeyboardClosed();
        }
    }
}
