/*
 * Holds the Wi-Fi Direct manager, channel and group state shared by the activity and the group
 * callbacks. stateReceiver tracks whether Wi-Fi Direct is enabled, obtaining a manager and channel
 * when it becomes enabled and clearing them, with a disabled broadcast, otherwise. removeGroup and
 * fetchGroupInfo issue asynchronous requests whose results update groupCreated and groupInfo and
 * reach the activity as the app's own broadcast actions.
 */
package com.galbemex.netshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class WifiDirectManager {
    WifiP2pManager manager;
    WifiP2pManager.Channel channel;
    /**
     * Set only by fetchGroupInfo's listener and cleared on successful removal; the activity reads
     * name and passphrase from it.
     */
    WifiP2pGroup groupInfo = null;
    /**
     * True after a successful create, or an owned group found at startup, until removal or a
     * disabled state; fetchGroupInfo does nothing while false.
     */
    boolean groupCreated = false;
    /**
     * Set from the P2P state broadcast; the activity's button does nothing while false.
     */
    boolean wifiEnabled = false;
    IntentFilter intentFilter = new IntentFilter();
    List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    Context context;

    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // 当前Wi-Fi直连是否可用
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    WifiDirectManager.this.wifiEnabled = true;
                    //Wi-Fi直连可用时，初始化Wi-Fi直连，并获得相应的对象
                    if (WifiDirectManager.this.manager == null)
                        //获得WifiP2pManager实例，该类负责Wi-Fi P2P的连接、数据传输
                        WifiDirectManager.this.manager = (WifiP2pManager) WifiDirectManager.this.context.getSystemService(Context.WIFI_P2P_SERVICE);
                    if (WifiDirectManager.this.channel == null)
                        //将本应用注册到Wi-Fi
                        WifiDirectManager.this.channel = manager.initialize(context, Looper.getMainLooper(), null);
                } else {
                    // Any state other than enabled, including the -1 default for a missing extra,
                    // counts as disabled: the group is treated as gone and the activity stops the
                    // proxy.
                    wifiEnabled = false;
                    groupCreated = false;
                    Intent stop_intent = new Intent("com.galbemex.netshare.p2p_group_disabled_intent");
                    context.sendBroadcast(stop_intent);
                    // Nulled so the enabled branch obtains fresh ones next time.
                    WifiDirectManager.this.manager = null;
                    WifiDirectManager.this.channel = null;
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action) && WifiDirectManager.this.manager != null) {
                //通过Wi-Fi直连请求可用的连接设备
                WifiDirectManager.this.manager.requestPeers(WifiDirectManager.this.channel, WifiDirectManager.this.peerListListener);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            }
        }
    };
    /**
     * Replaces peers with a copy of each new list rather than merging.
     */
    WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        /**
         * 实现WifiP2pManager.PeerListListener接口，从而处理Wi-Fi请求到的设备
         */
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {
            //获得每次请求到的设备列表
            WifiDirectManager.this.peers = new ArrayList<WifiP2pDevice>(peerList.getDeviceList());
        }
    };

    public WifiDirectManager(Context context) {
        this.context = context;
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        this.manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Obtained eagerly so the activity can request group info in onCreate before any state
        // broadcast arrives.
        this.channel = this.manager.initialize(context, Looper.getMainLooper(), null);
    }

    public final void removeGroup() {
        if (manager != null) {
            // Success clears group state and broadcasts disabled, which makes the activity stop
            // the proxy and reset its views; failure leaves groupCreated true.
            manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    WifiDirectManager.this.groupCreated = false;
                    WifiDirectManager.this.groupInfo = null;
                    Intent intent = new Intent("com.galbemex.netshare.p2p_group_disabled_intent");
                    WifiDirectManager.this.context.sendBroadcast(intent);
                }

                @Override
                public void onFailure(int reason) {

                }
            });
        }
    }

    public final void fetchGroupInfo() {
        // Callers set groupCreated first, as both group callbacks do.
        if (groupCreated) {
            manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    if (group != null) {
                        WifiDirectManager.this.groupInfo = group;
                        // Tells the activity to read name and passphrase from groupInfo.
                        Intent intent = new Intent("com.galbemex.netshare.P2P");
                        WifiDirectManager.this.context.sendBroadcast(intent);
                    } else {
                        // A null group triggers another request, repeating until one arrives or
                        // groupCreated becomes false.
                        WifiDirectManager.this.fetchGroupInfo();
                    }
                }
            });
        }
    }
}
