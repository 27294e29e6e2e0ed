/*
 * Wraps the web view layout, whose root is itself the WebView, and exposes that view as a typed
 * field. inflate inflates without attaching, adds the view to the parent when asked and passes it
 * to bind.
 */
package com.velnoto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velnoto.R;

public final class ActivityWebViewBinding implements ViewBinding {
  @NonNull
  private final WebView rootView;

  @NonNull
  public final WebView web;

  private ActivityWebViewBinding(@NonNull final WebView rootView, @NonNull final WebView web) {
    this.rootView = rootView;
    this.web = web;
  }

  @Override
  @NonNull
  public WebView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View view = inflater.inflate(R.layout.activity_web_view, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static ActivityWebViewBinding bind(@NonNull final View rootView) {
    // A null root fails here with a message naming the parameter, because casting null would
    // succeed without error.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the only view, so the same instance fills both rootView and web.
    final WebView web = (WebView) rootView;

    return new ActivityWebViewBinding(web, web);
  }
}
