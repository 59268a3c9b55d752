package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Wear support library's ProviderUpdateRequester (not served by the registry):
 * asks the watch's complication manager to update every complication of one provider, by the
 * broadcast the library sends.
 */
public class ProviderUpdateRequester {
    public static final String ACTION_REQUEST_UPDATE_ALL = "android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL";
    public static final String EXTRA_PROVIDER_COMPONENT = "android.support.wearable.complications.EXTRA_PROVIDER_COMPONENT";
    private final Context context;
    private final ComponentName providerComponent;

    public ProviderUpdateRequester(Context context, ComponentName providerComponent) {
        this.context = context;
        this.providerComponent = providerComponent;
    }

    public void requestUpdateAll() {
        Intent intent = new Intent(ACTION_REQUEST_UPDATE_ALL);
        intent.setPackage("com.google.android.wearable.app");
        intent.putExtra(EXTRA_PROVIDER_COMPONENT, providerComponent);
        context.sendBroadcast(intent);
    }
}
