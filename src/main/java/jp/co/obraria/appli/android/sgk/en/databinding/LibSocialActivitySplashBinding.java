/*
 * Binds the views of the lib_social_activity_splash layout to typed final fields. inflate builds
 * the layout, optionally adds it to a parent, and passes the root to bind. bind takes the root
 * itself as one field, then looks up six required children by ID. It returns a binding only when
 * every child is found; otherwise it throws NullPointerException naming the first missing ID.
 */
package jp.co.obraria.appli.android.sgk.en.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.obraria.appli.android.sgk.en.R;

public final class LibSocialActivitySplashBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final RelativeLayout libSocialActivitySplash;

    @NonNull
    public final ImageButton libSocialBtnInquiry;

    @NonNull
    public final ImageButton libSocialBtnRecovery;

    @NonNull
    public final ImageButton libSocialBtnStart;

    @NonNull
    public final ImageView libSocialImageview;

    @NonNull
    public final ImageView libSocialSplashscreen;

    @NonNull
    public final TextView libSocialVersion;

    /**
     * Private, so instances come only from bind once every lookup has succeeded; rootView and
     * libSocialActivitySplash receive the same object.
     */
    private LibSocialActivitySplashBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout libSocialActivitySplash,
            @NonNull ImageButton libSocialBtnInquiry, @NonNull ImageButton libSocialBtnRecovery,
            @NonNull ImageButton libSocialBtnStart, @NonNull ImageView libSocialImageview,
            @NonNull ImageView libSocialSplashscreen, @NonNull TextView libSocialVersion) {
        this.rootView = rootView;
        this.libSocialActivitySplash = libSocialActivitySplash;
        this.libSocialBtnInquiry = libSocialBtnInquiry;
        this.libSocialBtnRecovery = libSocialBtnRecovery;
        this.libSocialBtnStart = libSocialBtnStart;
        this.libSocialImageview = libSocialImageview;
        this.libSocialSplashscreen = libSocialSplashscreen;
        this.libSocialVersion = libSocialVersion;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        // Returns the same RelativeLayout that is also exposed as libSocialActivitySplash.
        return rootView;
    }

    @NonNull
    public static LibSocialActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and no attach, the returned root has no parent layout params until the
        // caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LibSocialActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached and added afterwards if requested. Passing true
        // with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.lib_social_activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LibSocialActivitySplashBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view ID so a missing view can be reported by name.
        int id;
        // Each break leaves this block for the error path below, carrying the ID that was last
        // assigned. Falling through all six lookups returns from inside the block instead.
        missingId: {
            // The root itself is the splash layout, so it needs no lookup and cannot be reported
            // missing. A root that is not a RelativeLayout throws ClassCastException here, before
            // any child is searched.
            RelativeLayout libSocialActivitySplash = (RelativeLayout) rootView;

            id = R.id.lib_social_btn_inquiry;
            // Lookups run in a fixed order, so only the first absent view is reported even if
            // several are missing.
            ImageButton libSocialBtnInquiry = ViewBindings.findChildViewById(rootView, id);
            if (libSocialBtnInquiry == null) {
                break missingId;
            }

            id = R.id.lib_social_btn_recovery;
            ImageButton libSocialBtnRecovery = ViewBindings.findChildViewById(rootView, id);
            if (libSocialBtnRecovery == null) {
                break missingId;
            }

            id = R.id.lib_social_btn_start;
            ImageButton libSocialBtnStart = ViewBindings.findChildViewById(rootView, id);
            if (libSocialBtnStart == null) {
                break missingId;
            }

            id = R.id.lib_social_imageview;
            ImageView libSocialImageview = ViewBindings.findChildViewById(rootView, id);
            if (libSocialImageview == null) {
                break missingId;
            }

            id = R.id.lib_social_splashscreen;
            ImageView libSocialSplashscreen = ViewBindings.findChildViewById(rootView, id);
            if (libSocialSplashscreen == null) {
                break missingId;
            }

            id = R.id.lib_social_version;
            TextView libSocialVersion = ViewBindings.findChildViewById(rootView, id);
            if (libSocialVersion == null) {
                break missingId;
            }

            // The root is passed twice, once as the binding's root and once as the named splash
            // layout field; both fields refer to one view.
            return new LibSocialActivitySplashBinding((RelativeLayout) rootView,
                    libSocialActivitySplash, libSocialBtnInquiry, libSocialBtnRecovery,
                    libSocialBtnStart, libSocialImageview, libSocialSplashscreen, libSocialVersion);
        }
        // The numeric ID becomes its package:type/entry name, so a missing version label reports a
        // name ending in id/lib_social_version.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
