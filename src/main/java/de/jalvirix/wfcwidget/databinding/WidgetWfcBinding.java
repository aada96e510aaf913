/*
 * Gives typed access to the widget_wfc layout: the title, temperature, description, meta, updated
 * and refresh text views, the icon image view, and the root layout. The inflate overloads inflate
 * without attaching, optionally add the result to a parent, and hand it to bind. bind searches the
 * children by id in the order desc, icon, meta, refresh, temp, title and updated, and stops at the
 * first one not found. widgetRoot is not looked up by id. It is the root view itself, so rootView
 * and widgetRoot refer to the same LinearLayout.
 */
package de.jalvirix.wfcwidget.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.jalvirix.wfcwidget.R;

/**
 * View binding for {@code widget_wfc}.
 */
public final class WidgetWfcBinding implements ViewBinding {

    private final @NonNull LinearLayout rootView;
    public final @NonNull TextView widgetDesc;
    public final @NonNull ImageView widgetIcon;
    public final @NonNull TextView widgetMeta;
    public final @NonNull TextView widgetRefresh;
    /**
     * This is the same object as rootView, so changing it changes what getRoot returns.
     */
    public final @NonNull LinearLayout widgetRoot;
    public final @NonNull TextView widgetTemp;
    public final @NonNull TextView widgetTitle;
    public final @NonNull TextView widgetUpdated;

    private WidgetWfcBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView widgetDesc,
            @NonNull ImageView widgetIcon,
            @NonNull TextView widgetMeta,
            @NonNull TextView widgetRefresh,
            @NonNull LinearLayout widgetRoot,
            @NonNull TextView widgetTemp,
            @NonNull TextView widgetTitle,
            @NonNull TextView widgetUpdated
    ) {
        this.rootView = rootView;
        this.widgetDesc = widgetDesc;
        this.widgetIcon = widgetIcon;
        this.widgetMeta = widgetMeta;
        this.widgetRefresh = widgetRefresh;
        this.widgetRoot = widgetRoot;
        this.widgetTemp = widgetTemp;
        this.widgetTitle = widgetTitle;
        this.widgetUpdated = widgetUpdated;
    }

    @Override
    public @NonNull LinearLayout getRoot() {
        return rootView;
    }

    public static @NonNull WidgetWfcBinding inflate(@NonNull LayoutInflater inflater) {
        // Because attachToParent is false, the null parent is never used for addView.
        return inflate(inflater, null, false);
    }

    public static @NonNull WidgetWfcBinding inflate(
            @NonNull LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating with attach set to false keeps root as the layout's own LinearLayout. With
        // true, LayoutInflater would return the parent, and the cast in bind would be applied to
        // the wrong view.
        View root = inflater.inflate(R.layout.widget_wfc, parent, false);
        // attachToParent true requires a non-null parent, or addView throws.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static @NonNull WidgetWfcBinding bind(@NonNull View rootView) {
        // id always holds the id currently being searched, so a failed check leaves it naming the
        // missing view. For example, if widgetTemp is absent, the exception reports
        // R.id.widgetTemp, even though desc through refresh were found.
        int id = R.id.widgetDesc;
        TextView widgetDesc = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (widgetDesc != null) {
            id = R.id.widgetIcon;
            ImageView widgetIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (widgetIcon != null) {
                id = R.id.widgetMeta;
                TextView widgetMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (widgetMeta != null) {
                    id = R.id.widgetRefresh;
                    TextView widgetRefresh = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (widgetRefresh != null) {
                        // The root view itself is the widgetRoot layout
                        LinearLayout widgetRoot = (LinearLayout) rootView;
                        id = R.id.widgetTemp;
                        TextView widgetTemp = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (widgetTemp != null) {
                            id = R.id.widgetTitle;
                            TextView widgetTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (widgetTitle != null) {
                                id = R.id.widgetUpdated;
                                TextView widgetUpdated = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (widgetUpdated != null) {
                                    // widgetRoot is passed twice, once as the private root and
                                    // once as the public field. The root must be a LinearLayout:
                                    // once the first four views are found, the earlier cast throws
                                    // a ClassCastException for any other type.
                                    return new WidgetWfcBinding(widgetRoot,
                                            widgetDesc, widgetIcon, widgetMeta, widgetRefresh,
                                            widgetRoot, widgetTemp, widgetTitle, widgetUpdated);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The message carries the full resource name of the failing id, taken from the root view's
        // resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
