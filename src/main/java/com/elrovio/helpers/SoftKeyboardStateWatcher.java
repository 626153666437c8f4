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
    // A window shrunk by more than this is taken for an open keyboard
    private static final int MIN_KEYBOARD_HEIGHT_PX = 100;

    private final View rootView;
    private final ArrayList<SoftKeyboardStateListener> listeners = new ArrayList<>();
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
        if (!isSoftKeyboardOpened && heightDiff > MIN_KEYBOARD_HEIGHT_PX) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners)
                listener.onSoftKeyboardOpened(heightDiff);
        } else if (isSoftKeyboardOpened && heightDiff < MIN_KEYBOARD_HEIGHT_PX) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners)
                listener.onSoftKeyboardClosed();
        }
    }
}
