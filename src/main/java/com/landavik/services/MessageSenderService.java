/*
 * Bound service that sends Wearable messages to a remote node and reports how the sends turn out.
 * At creation it registers for capability changes and, on a background thread, looks up nodes with
 * the "loner_mobile" capability; the chosen node id is kept both in the nodeId field and in the
 * "node_id" preference. The send methods read the stored preference, and the ack and alert senders
 * fall back to a fresh lookup when none is stored yet. Send results go to the NetworkNotifier set
 * through setListener or setListeners, and node status goes to the optional ForegroundHelper.
 */
package com.landavik.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import r1.ForegroundHelper;
import r1.NetworkNotifier;

import app.prefs.PreferenceStore;

import u1.Logger;

public class MessageSenderService extends Service implements CapabilityClient.OnCapabilityChangedListener {
    // prefix for log tags
    public final String logTag = "Wearable_log:: ";
    /**
     * Written from background lookup threads and read from the delayed timer task, so it holds
     * whichever node was found most recently.
     */
    private String nodeId = null;

    /**
     * Used without a null check in the send callbacks, so a client must set it before any
     * sendMessage result arrives.
     */
    NetworkNotifier listener;

    ForegroundHelper statusCallback;

    // binding interface
    public class LocalBinder extends Binder {
        public MessageSenderService getService() {
            // Lets an in-process client that binds to the service reach this instance directly.
            return MessageSenderService.this;
        }
    }

    private final IBinder binder = new LocalBinder();


    /**
     * Finds first nearby node or returns last in list if no nearby nodes
     */
    private String findNodeId(Set<Node> nodes) {
        // Returns the first node that reports isNearby. Otherwise it returns the last node in the
        // set's iteration order, or null for an empty set. For example, with nodes A (not nearby),
        // B (nearby) and C, it returns B's id.
        String theNodeId = null;
        for (Node node : nodes) {
            if (node.isNearby()) {
                return node.getId();
            } else {
                theNodeId = node.getId();
            }
        }

        return theNodeId;
    }

    /**
     * Updates local nodeID var and notifies of UI of success or failure
     */
    private void updateNodeAndNotify(CapabilityInfo capabilityInfo) {
        // On a null id the preference keeps its old value; only the field is overwritten.
        nodeId = findNodeId(capabilityInfo.getNodes());

        // show the node status of the service
        Logger.log(logTag + "MessageSenderService: ", "NODE " + nodeId);
        // statusCallback is null until a client has called setListeners.
        if (nodeId != null) {
            if (statusCallback != null) statusCallback.showSearching();
            PreferenceStore.putString(MessageSenderService.this, "node_id", nodeId);
            // When monitoring has not started, /MONITOR-START-RECEIVE is sent with no payload
            // after a 1000 ms delay. The task reads the nodeId field when it runs, so a lookup
            // finishing in that second changes the target. Each call creates a new Timer with its
            // own thread.
            if (!PreferenceStore.getBoolean(MessageSenderService.this, "Monitor_Start", false)) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        Task<Integer> sendTask = Wearable.getMessageClient(MessageSenderService.this).sendMessage(nodeId, "/MONITOR-START-RECEIVE", null);
                        sendTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                Logger.log("MessageSenderService", "UartService ::Failed to send message with status code: " + exception.toString());
                            }
                        });
                        sendTask.addOnSuccessListener(new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer param) {
                                // The success result is not used; only failures are logged.
                                param.intValue();
                            }
                        });

                    }
                }, 1000);
            }
        } else {
            if (statusCallback != null) statusCallback.showNoNode();
        }


    }

    /**
     * Sends a message with the given path and payload to a node and reports the result to the listener.
     */
    public void sendMessage(final String nodeId, final String rpcPath, final String payload, final int requestId) {
        // payload must be non-null. getBytes uses the platform default charset.
        byte[] msg = payload.getBytes();
        Task<Integer> sendTask = Wearable.getMessageClient(this).sendMessage(nodeId, rpcPath, msg);
        sendTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Logger.log("MessageSenderService", "UartService ::Failed to send message with status code: " + exception.toString());
                // requestId is passed back unchanged so the listener can match the result to its
                // request.
                listener.onSendFailed(requestId);
            }
        });
        sendTask.addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer param) {
                listener.onSendSucceeded(requestId);
            }
        });
    }

    public void sendMonitorStartReceive() {
        // Unlike the ack and alert senders, this never starts a node lookup; it relies entirely on
        // the stored preference.
        String storeNodeId = null;
        // Before any node is stored, nothing is sent.
        if (PreferenceStore.getString(this, "node_id", null) != null) {
            storeNodeId = PreferenceStore.getString(this, "node_id", null);
            Task<Integer> sendTask = Wearable.getMessageClient(this).sendMessage(storeNodeId, "/MONITOR-START-RECEIVE", null);
            sendTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    Logger.log("MessageSenderService", "UartService ::Failed to send message with status code: " + exception.toString());
                }
            });
            sendTask.addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer param) {
                    param.intValue();
                }
            });
        }
    }

    /**
     * Called when the capabilities of connected nodes change; only the first node is checked.
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo nodeInfo) {
        // Only the first node in iteration order is checked: if it is nearby the status is
        // connected, otherwise it is disconnected. An empty set also gives disconnected.
        if (nodeInfo.getNodes().size() > 0) {
            Iterator<Node> iterator = nodeInfo.getNodes().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            if (iterator.next().isNearby()) {
                if (statusCallback != null) statusCallback.showConnected();
                return;
            }
        }
        if (statusCallback != null) statusCallback.showDisconnected();
    }


    public void setListener(NetworkNotifier listen) {
        // Replaces only the send listener and leaves any statusCallback set earlier unchanged.
        listener = listen;
    }

    public void setListeners(NetworkNotifier listen, ForegroundHelper statusCallback) {
        listener = listen;
        this.statusCallback = statusCallback;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // MARK: Networking code

    @Override
    public void onCreate() {
        super.onCreate();
        connectAndFindNode();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the capability listener that connectAndFindNode registered.
        Wearable.getCapabilityClient(this).removeListener(this);
        Logger.log(logTag + "MessageSenderService: ", "GOOGLEAPICLIENT DISCONNECT");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log(logTag + "MessageSenderService: ", "GOOGLEAPICLIENT DISCONNECT");

        return super.onUnbind(intent);
    }

    /**
     * Registers for capability changes and looks up the reachable node on a background thread
     */
    public void connectAndFindNode() {

        Wearable.getCapabilityClient(this).addListener(this, Uri.parse("wear://"), 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Tasks.await blocks, so the lookup runs on its own thread. Any failure is
                    // swallowed, which leaves nodeId and the status callbacks untouched.
                    CapabilityInfo capabilityInfo = Tasks.await(Wearable.getCapabilityClient(MessageSenderService.this).getCapability("loner_mobile",
                            1));
                    updateNodeAndNotify(capabilityInfo);
                } catch (Exception exception) {
                }
            }
        }).start();


    }


    /**
     * Looks up the reachable node again on a background thread.
     */
    public void refreshNode() {
        // Repeats the lookup from connectAndFindNode without registering the capability listener
        // again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CapabilityInfo capabilityInfo = Tasks.await(Wearable.getCapabilityClient(MessageSenderService.this).getCapability("loner_mobile",
                            1));
                    updateNodeAndNotify(capabilityInfo);
                } catch (Exception exception) {

                }
            }
        }).start();

    }

    /**
     * Sends an acknowledgement message to the wearable
     */
    public void sendAckMessage(final String path, final String alert, final int requestId) {

        // Before any node is stored, the lookup below finds one first.
        if (PreferenceStore.getString(this, "node_id", null) != null) {
            Logger.log(logTag + "MessageSenderService: ", "Ack send path and alert type " + path + " " + alert);
            // The preference is read a second time for the send, so the id checked above is the
            // one used unless another thread changes it in between.
            sendMessage(PreferenceStore.getString(this, "node_id", null), path, alert, requestId);
        } else {

            // If the lookup fails or finds no node, the message is dropped and the listener gets
            // neither a success nor a failure callback.
            new Thread(new Runnable() {

                public void run() {
                    try {
                        CapabilityInfo capabilityInfo = Tasks.await(Wearable.getCapabilityClient(MessageSenderService.this).getCapability("loner_mobile",
                                1));
                        Set<Node> connectedNodes = capabilityInfo.getNodes();
                        // Stores the node like updateNodeAndNotify does, but calls no status
                        // callback and does not schedule a monitor-start message.
                        nodeId = findNodeId(connectedNodes);
                        // show the node status of the service
                        Logger.log(logTag + "MessageSenderService: ", "NODE " + nodeId);
                        if (nodeId != null) {
                            PreferenceStore.putString(MessageSenderService.this, "node_id", nodeId);
                            sendMessage(nodeId, path, alert, requestId);
                        }
                    } catch (Exception exception) {


                    }
                }
            }).start();
        }
    }

    /**
     * Sends an alert message to the wearable
     */
    public void sendAlertMessage(final String path, final String alert, final int requestId) {
        // Works like sendAckMessage, including the lookup fallback that drops the message when no
        // node is found; only the log text differs.
        if (PreferenceStore.getString(this, "node_id", null) != null) {
            Logger.log(logTag + "MessageSenderService: ", "Alert send path and alert type " + path + " " + alert);
            sendMessage(PreferenceStore.getString(this, "node_id", null), path, alert, requestId);
        } else {


            new Thread(new Runnable() {

                public void run() {
                    try {
                        CapabilityInfo capabilityInfo = Tasks.await(Wearable.getCapabilityClient(MessageSenderService.this).getCapability("loner_mobile",
                                1));
                        Set<Node> connectedNodes = capabilityInfo.getNodes();
                        nodeId = findNodeId(connectedNodes);
                        // show the node status of the service
                        Logger.log(logTag + "MessageSenderService: ", "NODE " + nodeId);
                        if (nodeId != null) {
                            PreferenceStore.putString(MessageSenderService.this, "node_id", nodeId);
                            sendMessage(nodeId, path, alert, requestId);
                        }
                    } catch (Exception exception) {

                    }
                }
            }).start();
        }

    }

}
