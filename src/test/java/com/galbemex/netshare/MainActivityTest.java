/*
 * Drives MainActivity under Robolectric through its lifecycle, Wi-Fi Direct broadcasts and button
 * taps, then checks the screen fields. It also checks whether a proxy listens on local port 44355,
 * and how that proxy forwards HTTP requests and tunnels CONNECT to real local sockets. The helpers
 * share the controller, the activity and its WifiDirectManager, so create must run before any
 * helper that uses them. The fake device takes its group answer from Start.setGroup and its peer
 * list from ShadowWifiP2pManagerWithPeers. Helpers that send broadcasts or clicks idle the main
 * looper afterwards, so queued callbacks have run before the asserts.
 */
package com.galbemex.netshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Text the info fields show when nothing is shared; assertStopped expects it in all four of
     * them.
     */
    private static final String NONE = "无可奉告";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WifiDirectManager wifi;

    @After
    public void leave() {
        // Destroys only an activity that is still alive, so a test that already destroyed it is
        // not torn down twice; it also skips a test that failed before create.
        if (this.activity != null && !this.activity.isDestroyed())
            this.controller.destroy();
    }

    private void create() {
        this.controller = Robolectric.buildActivity(MainActivity.class).create();
        this.activity = this.controller.get();
        // Read by reflection from the private field, because the tests need its manager, peers and
        // groupCreated.
        this.wifi = ReflectionHelpers.getField(this.activity, "wifiDirect");
    }

    private void launch() {
        this.create();
        this.controller.start().resume().visible();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWifiP2pManagerWithPeers device() {
        // Gives the shadow behind the activity's WifiP2pManager, typed so tests can set peers and
        // make the next action fail.
        return Shadow.extract(this.wifi.manager);
    }

    private void setWifiDirect(int state) {
        // Imitates the system's state broadcast; the activity's receiver handles it once the
        // looper idles.
        this.activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
        idle();
    }

    private void tap() {
        this.activity.findViewById(R.id.control_button).performClick();
        idle();
    }

    private void startSharing() {
        this.launch();
        this.setWifiDirect(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // The sharing screen shows the SSID and passphrase from this group answer, so the answer
        // must be in place before the tap.
        Start.setGroup(this.wifi);
        this.tap();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private void assertScreen(String ssid, String password, String port, String button) {
        assertEquals(ssid, this.text(R.id.ssid));
        assertEquals(password, this.text(R.id.password));
        assertEquals(port, this.text(R.id.port));
        assertEquals(button, this.text(R.id.control_button));
    }

    private void assertSharing() {
        // The values come from Start.setGroup, and 44355 is the same port that listening probes.
        this.assertScreen("DIRECT-ab-NetShare", "passphrase1", "44355", "停止共享");
        assertFalse(NONE.equals(this.text(R.id.addresses)));
        assertTrue(listening());
    }

    private void assertStopped() {
        this.assertScreen(NONE, NONE, NONE, "开始共享");
        assertEquals(NONE, this.text(R.id.addresses));
        assertFalse(listening());
    }

    private static boolean listening() {
        // A connection that succeeds means something listens on 44355; a refusal surfaces as
        // IOException and counts as not listening.
        try (Socket socket = new Socket("127.0.0.1", 44355)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends a request through the proxy, its segments apart, and returns all that comes back before it closes. */
    private static String proxy(String... segments) throws Exception {
        try (Socket client = new Socket("127.0.0.1", 44355)) {
            // The five-second limit on each read makes a proxy that never closes fail the test
            // with a timeout instead of hanging it.
            client.setSoTimeout(5000);
            for (String segment : segments) {
                client.getOutputStream().write(segment.getBytes(StandardCharsets.ISO_8859_1));
                // The pause gives the proxy time to read each segment on its own, so the test
                // covers a request that arrives in pieces.
                Thread.sleep(300);
            }
            return read(client.getInputStream());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Reads until the other side closes; a proxy that closes without writing yields an empty
        // string.
        in.transferTo(all);
        return all.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void launchShowsNothingSharedAndListens() {
        this.launch();
        this.assertStopped();
        assertTrue(shadowOf(this.activity.getApplication()).hasReceiverForIntent(new Intent("com.galbemex.netshare.P2P")));
        assertTrue(shadowOf(this.activity.getApplication()).hasReceiverForIntent(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)));
    }

    @Test
    public void launchWithOwnedGroupSharesIt() {
        this.create();
        // Setting the group before start shows that a group the device already owns is shared at
        // resume, with no tap.
        Start.setGroup(this.wifi);
        this.controller.start().resume().visible();
        idle();
        this.assertSharing();
    }

    @Test
    public void wifiDirectDisabledStopsSharing() {
        this.startSharing();
        this.setWifiDirect(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        this.assertStopped();
    }

    @Test
    public void tapStartsSharingOnlyWithWifiDirectAndAGroup() {
        this.launch();
        // Without an enabled-state broadcast the tap leaves the screen stopped, even though a
        // group answer is ready.
        Start.setGroup(this.wifi);
        this.tap();
        this.assertStopped();

        this.setWifiDirect(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // The shadow fails only the next action with BUSY, so this tap fails and the following one
        // succeeds.
        this.device().setNextActionFailure(WifiP2pManager.BUSY);
        this.tap();
        this.assertStopped();

        this.tap();
        this.assertSharing();
    }

    @Test
    public void secondTapStopsSharing() {
        this.startSharing();
        this.tap();
        this.assertStopped();
    }

    @Test
    public void peersChangedKeepsThePeers() {
        this.launch();
        WifiP2pDevice first = new WifiP2pDevice();
        first.deviceAddress = "02:00:00:00:00:01";
        WifiP2pDevice second = new WifiP2pDevice();
        second.deviceAddress = "02:00:00:00:00:02";
        this.device().setPeers(first, second);
        this.activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
        assertEquals(2, this.wifi.peers.size());
        assertTrue(this.wifi.peers.contains(first) && this.wifi.peers.contains(second));

        // After Wi-Fi Direct is disabled, a peers broadcast still leaves two peers, so disabling
        // does not clear the kept list.
        this.setWifiDirect(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        this.activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
        assertEquals(2, this.wifi.peers.size());
    }

    @Test
    public void leavingRemovesGroupAndStopsProxy() {
        this.startSharing();
        this.controller.pause().stop().destroy();
        idle();
        assertFalse(this.wifi.groupCreated);
        assertFalse(listening());
        assertFalse(shadowOf(this.activity.getApplication()).hasReceiverForIntent(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)));
    }

    @Test
    public void proxyForwardsHttpRequests() throws Exception {
        this.startSharing();
        // Port 0 lets the system pick a free port for the fake site, which both requests name in
        // their absolute URLs.
        try (ServerSocket server = new ServerSocket(0)) {
            int port = server.getLocalPort();
            String get = "GET http://127.0.0.1:" + port + "/path HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n";
            String post = "POST http://127.0.0.1:" + port + "/path HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nContent-Length: 6\r\n\r\n";
            String body = "\u00e9\u00ffbody"; // as ISO-8859-1, its first bytes are no UTF-8
            String[] received = new String[2];
            Thread site = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket peer = server.accept()) {
                        peer.setSoTimeout(5000);
                        // Reads exactly the expected byte count, one byte per char in ISO-8859-1;
                        // the six-char body matches Content-Length: 6, so a dropped or re-encoded
                        // byte fails the compare or times out.
                        received[i] = new String(peer.getInputStream().readNBytes(i == 0 ? get.length() : post.length() + body.length()), StandardCharsets.ISO_8859_1);
                        peer.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        // Keeping the exception text lets the later equality check report it
                        // instead of losing it on this thread.
                        received[i] = e.toString();
                    }
                }
            });
            site.start();
            // proxy reads until close, so this passes only when the proxy closes the client after
            // the site closes its side.
            assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", proxy(get));
            // the header in two segments, the body's first bytes with its end, the rest in a third
            assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", proxy(post.substring(0, 20), post.substring(20) + body.substring(0, 2), body.substring(2)));
            // Joining first makes the site thread's writes to received visible here.
            site.join();
            assertEquals(get, received[0]);
            assertEquals(post + body, received[1]);
        }
    }

    @Test
    public void proxyTunnelsConnect() throws Exception {
        this.startSharing();
        try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", 44355)) {
            Thread echo = new Thread(() -> {
                try (Socket peer = server.accept()) {
                    peer.getInputStream().transferTo(peer.getOutputStream());
                } catch (IOException e) {
                }
            });
            echo.start();
            client.setSoTimeout(5000);
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();
            out.write(("CONNECT 127.0.0.1:" + server.getLocalPort() + " HTTP/1.1\r\nHost: 127.0.0.1:" + server.getLocalPort() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            String reply = "HTTP/1.1 200 Connection established\r\nProxy-agent: LocalHost/1.0\r\n\r\n";
            // Reading exactly the length of the fixed reply leaves any relayed bytes for the ping
            // check that follows.
            assertEquals(reply, new String(in.readNBytes(reply.length()), StandardCharsets.UTF_8));
            out.write("ping".getBytes(StandardCharsets.UTF_8));
            assertEquals("ping", new String(in.readNBytes(4), StandardCharsets.UTF_8));
            // Half-closing makes the echo see end of stream and close, and the proxy then closes
            // toward the client, so nothing more arrives.
            client.shutdownOutput();
            assertEquals("", read(in));
        }
    }

    @Test
    public void proxyClosesMalformedRequestUnanswered() throws Exception {
        this.startSharing();
        // A one-word first line gets no reply; the proxy just closes the connection.
        assertEquals("", proxy("HELLO\r\nHost: 127.0.0.1\r\n\r\n"));
    }
}
