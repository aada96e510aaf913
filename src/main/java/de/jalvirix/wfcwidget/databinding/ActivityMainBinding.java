/*
 * Wraps the activity_main layout so callers get typed references to its close button, fullscreen
 * container, fullscreen web view and main web view. Both inflate overloads inflate the layout,
 * optionally add it to a parent, and pass the root to bind. bind looks up each child by id in a
 * fixed order and builds the holder only when all four are found; otherwise it throws, naming the
 * first id that was missing.
 */
package de.jalvirix.wfcwidget.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.jalvirix.wfcwidget.R;

/**
 * View binding for {@code activity_main}.
 */
public final class ActivityMainBinding implements ViewBinding {

    private final @NonNull FrameLayout rootView;
    public final @NonNull Button fullscreenCloseButton;
    public final @NonNull FrameLayout fullscreenContainer;
    public final @NonNull WebView fullscreenWebView;
    public final @NonNull WebView webView;

    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull Button fullscreenCloseButton,
            @NonNull FrameLayout fullscreenContainer,
            @NonNull WebView fullscreenWebView,
            @NonNull WebView webView
    ) {
        this.rootView = rootView;
        this.fullscreenCloseButton = fullscreenCloseButton;
        this.fullscreenContainer = fullscreenContainer;
        this.fullscreenWebView = fullscreenWebView;
        this.webView = webView;
    }

    @Override
    public @NonNull FrameLayout getRoot() {
        return rootView;
    }

    public static @NonNull ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent is never dereferenced here because attachToParent is false, so the view is
        // inflated standalone.
        return inflate(inflater, null, false);
    }

    public static @NonNull ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Attaching is always false in this call because LayoutInflater would otherwise return the
        // parent rather than the layout's own root, and bind needs that root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // A caller passing true must supply a non-null parent, or addView fails with a
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static @NonNull ActivityMainBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so when a check fails it still holds the id being
        // searched. For example, if fullscreenContainer is absent, the error below names
        // R.id.fullscreenContainer.
        int id = R.id.fullscreenCloseButton;
        Button fullscreenCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
        if (fullscreenCloseButton != null) {
            id = R.id.fullscreenContainer;
            FrameLayout fullscreenContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (fullscreenContainer != null) {
                id = R.id.fullscreenWebView;
                WebView fullscreenWebView = (WebView) ViewBindings.findChildViewById(rootView, id);
                if (fullscreenWebView != null) {
                    id = R.id.webView;
                    WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
                    if (webView != null) {
                        // A root that is not a FrameLayout fails here with a ClassCastException
                        // rather than the missing-view error.
                        return new ActivityMainBinding((FrameLayout) rootView,
                                fullscreenCloseButton, fullscreenContainer, fullscreenWebView, webView);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
