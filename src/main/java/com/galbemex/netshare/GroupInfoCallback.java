/*
 * When this device already owns a Wi-Fi Direct group at activity start, puts the app into the same
 * state a fresh group creation would.
 */
package com.galbemex.netshare;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

final class GroupInfoCallback implements WifiP2pManager.GroupInfoListener {
    final WifiDirectManager wifi;

    GroupInfoCallback(WifiDirectManager wifi) {
        this.wifi = wifi;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (group != null) {
            // A group this device joined only as a client leaves the state untouched.
            if (group.isGroupOwner()) {
                Intent intent = new Intent("com.galbemex.netshare.p2p_group_created_intent");
                this.wifi.context.sendBroadcast(intent);
                this.wifi.groupCreated = true;
                this.wifi.fetchGroupInfo();
            }
        }
    }
}
