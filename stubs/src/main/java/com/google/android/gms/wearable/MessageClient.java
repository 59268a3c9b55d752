// Stand-in for the Wear data layer of Google Play services: a message sent to a node starts, in this
// process, each WearableListenerService of that node (declared with an intent filter for action
// com.google.android.gms.wearable.MESSAGE_RECEIVED) with the path and data as extras. An unknown node
// id fails the task.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageClient {

    static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    private static final AtomicInteger requestIds = new AtomicInteger();

    private final Context context;

    MessageClient(Context context) {
        this.context = context;
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        Node target = Node.byId(nodeId);
        if (target == null) {
            return Tasks.forException(new ApiException(new Status(4000, "TARGET_NODE_NOT_CONNECTED")));
        }
        Intent query = new Intent(ACTION_MESSAGE_RECEIVED).setPackage(context.getPackageName());
        // Messages are delivered at once by starting this package's services on the target node;
        // nothing crosses devices.
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(query, PackageManager.GET_META_DATA)) {
            if (Node.of(service.serviceInfo.metaData) == target) {
                context.startService(new Intent(ACTION_MESSAGE_RECEIVED)
                        .setClassName(service.serviceInfo.packageName, service.serviceInfo.name)
                        .putExtra("path", path).putExtra("data", data));
            }
        }
        return Tasks.forResult(requestIds.incrementAndGet());
    }
}
