/*
 * Wraps the inflated main activity layout and exposes its root ConstraintLayout and its image
 * child as typed fields. Both inflate overloads inflate the layout without attaching it, add the
 * view to the parent themselves when asked, and then pass it to bind. bind casts the root, finds
 * the child by ID and fails at once if that child is missing.
 */
package com.velnoto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnoto.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout activityMain;

  @NonNull
  public final ImageView imageView;

  private ActivityMainBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final ConstraintLayout activityMain, @NonNull final ImageView imageView) {
    this.rootView = rootView;
    this.activityMain = activityMain;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflating with attach set to false makes this call return the layout root instead of the
    // parent. When attachToParent is true the view is attached below, and parent must then not be
    // null.
    final View view = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull final View rootView) {
    // The root is cast directly, so a root of any other type throws ClassCastException. The same
    // root instance later fills both rootView and activityMain.
    final ConstraintLayout activityMain = (ConstraintLayout) rootView;

    final int imageViewId = R.id.imageView;
    final ImageView imageView = ViewBindings.findChildViewById(rootView, imageViewId);
    if (imageView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(imageViewId)));
    }

    return new ActivityMainBinding(activityMain, activityMain, imageView);
  }
}
