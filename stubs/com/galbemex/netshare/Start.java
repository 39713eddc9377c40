/*
 * Stand-in for the phone that hosts the app: starts MainActivity under Robolectric, then reads
 * one command a line from standard input and prints the screen after each:
 *   on, off  the Wi-Fi Direct device reports that it is enabled or disabled
 *   tap      the user taps the button (the device creates the group DIRECT-ab-NetShare)
 *   peers    the device reports that its peers changed
 *   quit     the user leaves the app (so does the end of the input)
 * An empty line prints the screen again.
 */
package com.galbemex.netshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The device's answer to a group request on the app's channel: DIRECT-ab-NetShare, which it owns. */
    static void setGroup(WifiDirectManager wifi) {
        WifiP2pGroup group = new WifiP2pGroup();
        shadowOf(group).setNetworkName("DIRECT-ab-NetShare");
        shadowOf(group).setPassphrase("passphrase1");
        shadowOf(group).setIsGroupOwner(true);
        shadowOf(wifi.manager).setGroupInfo(wifi.channel, group);
    }

    @Test
    public void run() throws IOException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WifiDirectManager wifi = ReflectionHelpers.getField(activity, "wifiDirect");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line = "";
        while (line != null && !line.equals("quit")) {
            if (line.equals("on") || line.equals("off")) {
                activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                        line.equals("on") ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED));
            } else if (line.equals("tap")) {
                if (wifi.manager != null)
                    setGroup(wifi);
                activity.findViewById(R.id.control_button).performClick();
            } else if (line.equals("peers")) {
                activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (int id : new int[] {R.id.ssid, R.id.password, R.id.port, R.id.addresses, R.id.control_button})
                System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                        + ((TextView) activity.findViewById(id)).getText().toString().replace("\n", ", "));
            System.out.println("peers: " + wifi.peers.size() + "\n> on | off | tap | peers | quit");
            line = input.readLine();
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
