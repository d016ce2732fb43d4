/*
 * Binds the views of the lib_social_activity_main layout to typed final fields. inflate builds the
 * view tree from that layout, optionally adds it to a parent, and hands the root to bind. bind
 * looks up ten required child views by ID and builds the binding only when all are found;
 * otherwise it throws NullPointerException naming the first missing ID. The root must be a
 * LinearLayout, because bind casts it when constructing the binding.
 */
package jp.co.obraria.appli.android.sgk.en.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.obraria.appli.android.sgk.en.R;

public final class LibSocialActivityMainBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout globalmenu;

    @NonNull
    public final ImageButton libSocial00;

    @NonNull
    public final ImageButton libSocial01;

    @NonNull
    public final ImageButton libSocial02;

    @NonNull
    public final ImageButton libSocial03;

    @NonNull
    public final ImageButton libSocial04;

    @NonNull
    public final ProgressBar libSocialProgressBar;

    @NonNull
    public final Button libSocialReloadButton;

    @NonNull
    public final RelativeLayout libSocialReloadLayout;

    @NonNull
    public final WebView libSocialWebview;

    private LibSocialActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout globalmenu,
            @NonNull ImageButton libSocial00, @NonNull ImageButton libSocial01,
            @NonNull ImageButton libSocial02, @NonNull ImageButton libSocial03,
            @NonNull ImageButton libSocial04, @NonNull ProgressBar libSocialProgressBar,
            @NonNull Button libSocialReloadButton, @NonNull RelativeLayout libSocialReloadLayout,
            @NonNull WebView libSocialWebview) {
        this.rootView = rootView;
        this.globalmenu = globalmenu;
        this.libSocial00 = libSocial00;
        this.libSocial01 = libSocial01;
        this.libSocial02 = libSocial02;
        this.libSocial03 = libSocial03;
        this.libSocial04 = libSocial04;
        this.libSocialProgressBar = libSocialProgressBar;
        this.libSocialReloadButton = libSocialReloadButton;
        this.libSocialReloadLayout = libSocialReloadLayout;
        this.libSocialWebview = libSocialWebview;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // This is the outermost LinearLayout of the inflated layout, the view to hand to
        // setContentView or add to a container.
        return rootView;
    }

    @NonNull
    public static LibSocialActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with false leaves the root detached and without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LibSocialActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches here; the parent, when given, only supplies layout params for
        // the root's layout attributes. Adding is done separately below, so attachToParent true
        // with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.lib_social_activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LibSocialActivityMainBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view ID so a missing view can be reported by name.
        int id;
        // The labelled block gives every failed lookup one shared error path: a break jumps past
        // the return to the code that reports id. Finishing all ten lookups returns from inside
        // the block, so the throw is reached only on a miss.
        missingId: {
            id = R.id.globalmenu;
            // A null result means the inflated layout has no view with this ID, so the search
            // stops at the first absent view and later views are not checked.
            LinearLayout globalmenu = ViewBindings.findChildViewById(rootView, id);
            if (globalmenu == null) {
                break missingId;
            }

            id = R.id.lib_social_00;
            ImageButton libSocial00 = ViewBindings.findChildViewById(rootView, id);
            if (libSocial00 == null) {
                break missingId;
            }

            id = R.id.lib_social_01;
            ImageButton libSocial01 = ViewBindings.findChildViewById(rootView, id);
            if (libSocial01 == null) {
                break missingId;
            }

            id = R.id.lib_social_02;
            ImageButton libSocial02 = ViewBindings.findChildViewById(rootView, id);
            if (libSocial02 == null) {
                break missingId;
            }

            id = R.id.lib_social_03;
            ImageButton libSocial03 = ViewBindings.findChildViewById(rootView, id);
            if (libSocial03 == null) {
                break missingId;
            }

            id = R.id.lib_social_04;
            ImageButton libSocial04 = ViewBindings.findChildViewById(rootView, id);
            if (libSocial04 == null) {
                break missingId;
            }

            id = R.id.lib_social_progress_bar;
            ProgressBar libSocialProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (libSocialProgressBar == null) {
                break missingId;
            }

            id = R.id.lib_social_reload_button;
            Button libSocialReloadButton = ViewBindings.findChildViewById(rootView, id);
            if (libSocialReloadButton == null) {
                break missingId;
            }

            id = R.id.lib_social_reload_layout;
            RelativeLayout libSocialReloadLayout = ViewBindings.findChildViewById(rootView, id);
            if (libSocialReloadLayout == null) {
                break missingId;
            }

            id = R.id.lib_social_webview;
            WebView libSocialWebview = ViewBindings.findChildViewById(rootView, id);
            if (libSocialWebview == null) {
                break missingId;
            }

            // The cast happens only after all lookups succeed, so a root that is not a
            // LinearLayout fails with ClassCastException rather than the missing-view error.
            return new LibSocialActivityMainBinding((LinearLayout) rootView, globalmenu, libSocial00,
                    libSocial01, libSocial02, libSocial03, libSocial04, libSocialProgressBar,
                    libSocialReloadButton, libSocialReloadLayout, libSocialWebview);
        }
        // getResourceName turns the numeric ID into its package:type/entry name. For example, if
        // the webview is absent, the message ends with id/lib_social_webview.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
