/*
 * Builds an IntentFilter for one action that matches a given URI, adding the scheme, authority and
 * path only for the parts the URI has.
 */
package app.wear;

import android.content.IntentFilter;
import android.net.Uri;

public final class UriIntentFilters
{
  public static IntentFilter buildIntentFilter(String action, Uri uri, int pathType)
  {
    IntentFilter filter = new IntentFilter(action);
    if (uri.getScheme() != null) {
      filter.addDataScheme(uri.getScheme());
    }
    if (uri.getAuthority() != null) {
      // Without an explicit port, getPort() returns -1 and the string "-1" is passed.
      filter.addDataAuthority(uri.getAuthority(), Integer.toString(uri.getPort()));
    }
    if (uri.getPath() != null) {
      filter.addDataPath(uri.getPath(), pathType);
    }
    return filter;
  }
}
