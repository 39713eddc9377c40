/*
 * Shows the shared group's name, passphrase, proxy port and local addresses, and toggles sharing
 * with one button. State arrives as broadcasts: WifiDirectManager, the group callbacks and
 * ProxyServer send actions that statusReceiver turns into view updates. The group-created action
 * is what builds a ProxyServer, and the disabled action shuts it down and resets the screen. Both
 * receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.galbemex.netshare;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends Activity {

    private TextView ssidView;
    private TextView passwordView;
    private TextView portView;
    private TextView addressesView;
    private Button controlButton;
    private WifiDirectManager wifiDirect;
    private ProxyServer proxyServer;
    private int notificationId = 1;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sent after fetchGroupInfo stores a group; a null groupInfo clears both fields.
            if (action.equals("com.galbemex.netshare.P2P")) {
                ssidView.setText(wifiDirect.groupInfo != null ? wifiDirect.groupInfo.getNetworkName() : null);
                passwordView.setText(wifiDirect.groupInfo != null ? wifiDirect.groupInfo.getPassphrase() : null);
            } else if (action.equals("com.galbemex.netshare.ProxyServer_port_intent")) {
                // Falls back to 0 if the extra is missing.
                int port = intent.getIntExtra("PORT", 0);
                portView.setText(String.valueOf(port));
            } else if (action.equals("com.galbemex.netshare.ProxyServer_addresses_intent")) {
                ArrayList<String> addresses = intent.getStringArrayListExtra("ADDRESSES");
                String addresses_text = "";
                for (String address : addresses) {
                    addresses_text += address + "\n";
                }
                if (addresses_text.endsWith("\n"))
                    addresses_text = addresses_text.substring(0, addresses_text.length() - 1);
                addressesView.setText(addresses_text);
            } else if (action.equals("com.galbemex.netshare.p2p_group_created_intent")) {
                // Each created broadcast builds a new ProxyServer and replaces the reference held
                // here; if its socket failed to bind, port is 0 and 0 is shown.
                proxyServer = new ProxyServer(context);
                portView.setText(String.valueOf(proxyServer.port));
                controlButton.setText("停止共享");
            } else if (action.equals("com.galbemex.netshare.p2p_group_disabled_intent")) {
                // proxyServer is null when the group is disabled before any server was built,
                // which the empty catch absorbs.
                try {
                    proxyServer.shutdown();
                }catch (NullPointerException err){

                }
                controlButton.setText("开始共享");
                ssidView.setText("无可奉告");
                passwordView.setText("无可奉告");
                portView.setText("无可奉告");
                addressesView.setText("无可奉告");
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.ssidView = (TextView) this.findViewById(R.id.ssid);
        this.passwordView = (TextView) this.findViewById(R.id.password);
        this.portView = (TextView) this.findViewById(R.id.port);
        this.addressesView = (TextView) this.findViewById(R.id.addresses);
        this.wifiDirect = new WifiDirectManager(this);

        this.controlButton = (Button) this.findViewById(R.id.control_button);
        this.controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until an enabled state broadcast has set wifiEnabled; otherwise
                // removes the current group or requests a new one, whose success starts the proxy
                // through GroupCreateCallback.
                if (wifiDirect.wifiEnabled) {
                    if (wifiDirect.groupCreated)
                        wifiDirect.removeGroup();
                    else if (wifiDirect.manager != null)
                        wifiDirect.manager.createGroup(wifiDirect.channel, new GroupCreateCallback(wifiDirect));
                }
            }
        });

        // The app's own status actions, sent by WifiDirectManager, the group callbacks and
        // ProxyServer.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galbemex.netshare.P2P");
        filter.addAction("com.galbemex.netshare.ProxyServer_port_intent");
        filter.addAction("com.galbemex.netshare.ProxyServer_addresses_intent");
        filter.addAction("com.galbemex.netshare.p2p_group_created_intent");
        filter.addAction("com.galbemex.netshare.p2p_group_disabled_intent");
        this.registerReceiver(statusReceiver, filter);

        // The P2P state action is sticky, so registering delivers the current state and sets
        // wifiEnabled.
        this.registerReceiver(wifiDirect.stateReceiver, wifiDirect.intentFilter);

        // Picks up a group this device already owns, so sharing resumes without pressing the
        // button.
        this.wifiDirect.manager.requestGroupInfo(this.wifiDirect.channel, new GroupInfoCallback(this.wifiDirect));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // removeGroup reports back asynchronously, so the proxy is also shut down directly below;
        // a null proxyServer is caught.
        if(wifiDirect.groupCreated)
            wifiDirect.removeGroup();
        try {
            this.proxyServer.shutdown();
        } catch(NullPointerException err) {

        }
        this.unregisterReceiver(this.statusReceiver);
        this.unregisterReceiver(this.wifiDirect.stateReceiver);
    }

}
