/*
 * Handles the reply to a Wi-Fi Direct group creation request: on success it marks the group
 * created, requests the group's details and broadcasts the created action that starts the proxy.
 */
package com.galbemex.netshare;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

final class GroupCreateCallback implements WifiP2pManager.ActionListener {
    final WifiDirectManager wifi;

    GroupCreateCallback(WifiDirectManager wifi) {
        this.wifi = wifi;
    }

    @Override
    public void onSuccess() {
        // Must be set before fetchGroupInfo, which does nothing while groupCreated is false.
        this.wifi.groupCreated = true;
        this.wifi.fetchGroupInfo();
        Intent intent = new Intent("com.galbemex.netshare.p2p_group_created_intent");
        this.wifi.context.sendBroadcast(intent);
    }

    @Override
    public void onFailure(int reason) {

    }
}
