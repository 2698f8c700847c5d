/*
 * Finds the required R.id.webView view in the source and stores it in the fragment's webView field
 * during inject, and sets that field back to null in reset.
 */
package co.mitera.mydlinkaccess.photo;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class PhotoMapFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhotoMapFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'webView'");
    target.webView = (WebView) view;
  }

  public static void reset(PhotoMapFragment target) {
    target.webView = null;
  }
}
