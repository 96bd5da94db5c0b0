/*
 * Wraps the command_ad_item layout, a LinearLayout containing a TemplateView from the Google
 * native ad templates library. Both inflate overloads inflate the layout and call bind, which
 * requires the TemplateView to be present and otherwise throws a NullPointerException naming its
 * id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.ads.nativetemplates.TemplateView;

import eu.dranovo.hackendebug.R;

public final class CommandAdItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TemplateView adTemplateView;

  private CommandAdItemBinding(@NonNull LinearLayout rootView,
      @NonNull TemplateView adTemplateView) {
    this.rootView = rootView;
    this.adTemplateView = adTemplateView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommandAdItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays detached and gets no container-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommandAdItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.command_ad_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommandAdItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    missingId: {
      id = R.id.ad_template_view;
      // This is the only lookup, so any missing-view exception from this class names
      // ad_template_view.
      TemplateView adTemplateView = ViewBindings.findChildViewById(rootView, id);
      if (adTemplateView == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout, and any other root type throws
      // ClassCastException.
      return new CommandAdItemBinding((LinearLayout) rootView, adTemplateView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
