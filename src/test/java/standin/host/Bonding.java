package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part of the stand-in Bluetooth devices: bonds a named device to the default adapter
 * through Robolectric's Bluetooth shadows, and serves each RFCOMM socket the app opens to it by the
 * device's peer, on a thread of its own, over the socket's streams. Each socket gets streams of its
 * own, so several devices can be connected at once.
 * <p/>
 * Tests that use it run with {@code @Config(shadows = Bonding.Sockets.class)}.
 */
public final class Bonding {
    /**
     * A stand-in device's side of one connection.
     */
    public interface Peer {
        /**
         * Serves the connection; returning or throwing ends it.
         */
        void serves(InputStream fromHost, OutputStream toHost) throws IOException;
    }

    private static final Map<String, Peer> sPeers = new ConcurrentHashMap<>();
    private static final Map<String, Closeable[]> sLinks = new ConcurrentHashMap<>();

    private Bonding() {
    }

    /**
     * Bonds the device, so that it is among the adapter's bonded devices (the adapter is switched
     * on), and lets peer serve each connection made to it.
     */
    public static BluetoothDevice bond(String name, String mac, Peer peer) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (!(Shadow.extract(device) instanceof Sockets))
            throw new IllegalStateException("Run the test with @Config(shadows = Bonding.Sockets.class)");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = adapter.getBondedDevices() == null ? new HashSet<BluetoothDevice>()
                : new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        sPeers.put(mac, peer);
        return device;
    }

    /**
     * Cuts the device's current connection, as when it goes out of range: the host's writes fail,
     * its reads see the end, and the peer's reads fail.
     */
    public static void cut(String mac) throws IOException {
        Closeable[] link = sLinks.remove(mac);
        if (link != null)
            for (Closeable stream : link)
                stream.close();
    }

    private static BluetoothSocket link(String mac) throws IOException {
        final Peer peer = sPeers.get(mac);
        if (peer == null)
            throw new IOException("No device answers at " + mac);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        final InputStream fromHost = shadow.getOutputStreamSink();
        final OutputStream toHost = shadow.getInputStreamFeeder();
        sLinks.put(mac, new Closeable[]{fromHost, toHost});
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    peer.serves(fromHost, toHost);
                } catch (IOException e) {
                    // the connection ended
                }
            }
        }, "stand-in " + mac);
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /**
     * Robolectric's BluetoothDevice shadow, with an RFCOMM socket per connection served by the
     * device's peer.
     */
    @Implements(BluetoothDevice.class)
    public static class Sockets extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice mDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return Bonding.link(mDevice.getAddress());
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return Bonding.link(mDevice.getAddress());
        }
    }
}
