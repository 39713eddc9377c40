/*
 * Listens for proxy clients on fixed port 44355 and hands each accepted socket to a new
 * ProxyConnection thread. The constructor binds the socket, broadcasts the port and the device's
 * IPv4 addresses for the activity, then starts the accept loop; shutdown stops it by closing the
 * socket.
 */
package com.galbemex.netshare;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProxyServer extends Thread {
    /**
     * Stays 0 if binding failed.
     */
    int port;
    private volatile boolean running = true;
    private boolean started = false;
    private Context context;
    private ArrayList<String> addresses = new ArrayList<>();
    private ServerSocket serverSocket;

    public ProxyServer(Context context) {
        this.context = context;
        try {
            // If binding throws, nothing is broadcast and the accept thread is not started.
            this.serverSocket = new ServerSocket(44355);
            this.collectAddresses();
            this.port = this.serverSocket.getLocalPort();
            Intent intent = new Intent("com.galbemex.netshare.ProxyServer_port_intent");
            intent.putExtra("PORT", this.port);
            this.context.sendBroadcast(intent);
            this.start();
            this.started = true;
        } catch (IOException e) {

        }
    }

    private void collectAddresses() {
        this.addresses.clear();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (isIPv4)
                            this.addresses.add(sAddr);
                    }
                }
            }
            Intent intent = new Intent("com.galbemex.netshare.ProxyServer_addresses_intent");
            intent.putStringArrayListExtra("ADDRESSES", this.addresses);
            this.context.sendBroadcast(intent);
        } catch (IOException e) {
        }
    }

    public final void shutdown() {
        this.running = false;
        try {
            // Closing makes a blocked accept throw, so run rechecks running, sees false and exits.
            this.serverSocket.close();
        } catch (IOException e) {

        }
    }

    @Override
    public final void run() {
        while (this.running) {
            try {
                // Accept failures, including the one shutdown causes, are ignored and the loop
                // rechecks running.
                new ProxyConnection(this.serverSocket.accept());
            } catch (IOException e) {

            }
        }
    }
}
