/*
 * Runs one RFCOMM serial-port link at a time on worker threads. start() listens for an incoming
 * connection and connect() dials a chosen device; whichever succeeds hands its socket to
 * connected(), which stops the other role and starts the reader. The three thread slots and mState
 * are guarded by this object's monitor, and each change, read, write and notice is posted to the
 * Handler as a message. When a dial fails or a live link drops, connectionEnded() empties the
 * slots, posts a notice and calls start(), so the service is listening again.
 */
package seltafen.reika_manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Collegamento SPP con il modulo: ascolto, connessione e scambio dati su thread dedicati.
 * Stati: 0 nessuno, 1 in ascolto, 2 connessione in corso, 3 connesso.
 * Messaggi all'Handler: 1 cambio stato (arg1), 2 lettura (arg1 byte, obj buffer),
 * 3 scrittura (obj byte), 4 nome dispositivo ("device_name"), 5 avviso ("toast").
 */
public class BluetoothChatService {

    /**
     * The same UUID is used for the listening service record and for outgoing sockets, so both
     * directions match the standard Serial Port Profile.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String NAME = "REIKA_SPP";

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private final Context mContext;
    /**
     * A null slot means that role is idle. Worker threads compare themselves with these slots to
     * learn whether they have been cancelled or replaced.
     */
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = 0;

    public BluetoothChatService(Context context, Handler handler) {
        mContext = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * Posts message 1 with the new state in arg1. The post is made while the lock is held, so the
     * UI receives state messages in the order the changes happened.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    // In ascolto di connessioni in ingresso
    public synchronized void start() {
        // Drops any pending dial or open link first, so calling start() after a loss leaves no
        // second socket open. An existing AcceptThread is kept, so repeated calls never create a
        // second listener.
        cancelConnecting();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(1);
    }

    /**
     * Cancels a pending dial or live link but leaves the listener running, so an incoming
     * connection can still win; connected() later stops whichever role lost.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelConnecting();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        setState(2);
    }

    /**
     * Called from a worker thread, which must already be out of its slot so the socket it hands
     * over is not closed here. ConnectThread empties mConnectThread itself. For AcceptThread,
     * cancelAccept() closes only the server socket, not the accepted one.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnecting();
        cancelAccept();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // Message 4 carries the peer name under "device_name", possibly null. It is queued before
        // the state-3 message, so the name is known by the time the UI sees the connected state.
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device != null ? device.getName() : null);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(3);
    }

    /**
     * Leaves every slot null. A reader cut off here still calls connectionEnded(), but it is no
     * longer registered, so it neither posts a notice nor restarts listening.
     */
    public synchronized void stop() {
        cancelConnecting();
        cancelAccept();
        setState(0);
    }

    /**
     * The reader is fetched under the lock but written to outside it, so a slow socket write does
     * not block state changes. Outside state 3 the bytes are dropped without any message.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != 3) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Unsynchronized because it is called only from synchronized methods. Closing a socket makes
     * the blocking connect() or read() in its thread throw, which ends that thread.
     */
    private void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * text is a string resource id, resolved through the Context; message 5 carries the resulting
     * text under "toast".
     */
    private void sendToast(int text) {
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", mContext.getString(text));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    // Connessione fallita o persa: avvisa e torna in ascolto
    private void connectionEnded(int text, Thread ended) {
        // Only a thread still registered in a slot may report; a thread that was cancelled on
        // purpose or replaced by a newer one returns silently here.
        synchronized (this) {
            if (ended != mConnectedThread && ended != mConnectThread) return;
            mConnectedThread = null;
            mConnectThread = null;
        }
        sendToast(text);
        start();
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        public void run() {
            try {
                // accept() blocks until a peer connects; cancel() closing this socket is what
                // makes it throw and end the thread.
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
                while (!isInterrupted()) {
                    BluetoothSocket socket = mmServerSocket.accept();
                    if (socket != null) {
                        // connected() cancels this thread's server socket, so each listen accepts
                        // exactly one link.
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
            } catch (IOException e) {
                // ascolto terminato
            }
        }

        /**
         * interrupt() alone does not wake a blocked accept(); closing the socket does.
         * mmServerSocket is still null if this runs before run() has opened it.
         */
        void cancel() {
            interrupt();
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) {
                // già chiuso
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
        }

        public void run() {
            // An ongoing device scan slows a connection attempt, so it is stopped before
            // connecting.
            mAdapter.cancelDiscovery();
            try {
                // secure selects an authenticated, encrypted socket; otherwise a socket that needs
                // no pairing is used.
                mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                // Closes the half-open socket before reporting. If this thread has already been
                // replaced, connectionEnded() ignores the report.
                cancel();
                connectionEnded(R.string.bt_connection_failed, this);
                return;
            }
            // A newer connect() or stop() may have replaced this thread while connect() was
            // blocked; only the current thread proceeds. It empties its slot first so connected()
            // does not close its socket.
            synchronized (BluetoothChatService.this) {
                if (mConnectThread != this) return;
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice);
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                // già chiuso
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        public void run() {
            // The 1024-byte buffer is reused by the next read, so each result is copied to its
            // exact length before posting. Example: a 7-byte read posts message 2 with arg1 7 and
            // a 7-element array.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                int bytes;
                // read() returns -1 when the peer closes the stream. That, or an IOException,
                // falls through to connectionEnded().
                while ((bytes = in.read(buffer)) != -1) {
                    mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                // collegamento interrotto
            }
            connectionEnded(R.string.bt_connection_lost, this);
        }

        /**
         * Runs on the caller's thread, not the reader thread. A failed write is not reported here;
         * the lost link is reported by the reader's failing read instead.
         */
        void write(byte[] buffer) {
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write(buffer);
                out.flush();
                // Message 3 carries the same array that was written, not a copy.
                mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                // la lettura segnala la perdita del collegamento
            }
        }

        /**
         * Closing the socket unblocks read() in run(), ending the thread.
         */
        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                // già chiuso
            }
        }
    }
}
