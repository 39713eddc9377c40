/*
 * Stand-in for the phone's Wi-Fi Direct device, beside Robolectric's ShadowWifiP2pManager,
 * which lacks requestPeers: it answers with the peers that setPeers gave, none at first.
 */
package com.galbemex.netshare;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pManagerWithPeers extends ShadowWifiP2pManager {
    private ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    public void setPeers(WifiP2pDevice... peers) {
        this.peers = new ArrayList<WifiP2pDevice>(Arrays.asList(peers));
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        // Ignores the channel and answers from setPeers, unlike the real manager, which gets the
        // peer list from the system service.
        final WifiP2pDeviceList list = new WifiP2pDeviceList(this.peers);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(list);
            }
        });
    }
}
