package fr.raldario.thuitcoursier.scanner.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the serial (SPP) connection to a Bluetooth barcode reader. It connects on its own thread,
 * then reads what the reader sends and posts to the handler, with BluetoothSppScanner's message
 * types: MESSAGE_STATE_CHANGE (arg1 = the new state), MESSAGE_DEVICE_NAME (obj = the device name,
 * once connected) and MESSAGE_READ (obj = the bytes of one code, arg1 = their count).
 */
public class BluetoothConnector {

    private static final String TAG = "fr.raldario.thuitcoursier.scanner.bluetooth.BluetoothConnector";

    // Connection states
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * A code with no line end is handed over once the reader has sent nothing more for this long.
     */
    private static final long READ_IDLE_MS = 100;

    private final BluetoothDeviceData mDeviceData;
    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;

    private int mState;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    public BluetoothConnector(BluetoothDeviceData pDeviceData, Handler pHandler) {
        mDeviceData = pDeviceData;
        mHandler = pHandler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Each change is posted to the handler as MESSAGE_STATE_CHANGE with the new state in arg1.
     */
    private synchronized void setState(int pState) {
        mState = pState;
        mHandler.obtainMessage(BluetoothSppScanner.MESSAGE_STATE_CHANGE, pState, -1).sendToTarget();
    }

    /**
     * Starts connecting to the device; any earlier attempt or connection is dropped first.
     */
    public synchronized void connect() {
        cancelThreads();
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread();
        mConnectThread.start();
    }

    /**
     * Closes the connection. The state goes back to STATE_NONE.
     */
    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket pSocket, ConnectThread pFrom) {
        // A stop() or a new connect() meanwhile has dropped this attempt.
        if (mConnectThread != pFrom) {
            close(pSocket);
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(pSocket);
        mConnectedThread.start();

        mHandler.obtainMessage(BluetoothSppScanner.MESSAGE_DEVICE_NAME, mDeviceData.getName()).sendToTarget();
        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread pFrom) {
        if (mConnectThread == pFrom) {
            mConnectThread = null;
            setState(STATE_NONE);
        }
    }

    private synchronized void connectionLost(ConnectedThread pFrom) {
        if (mConnectedThread == pFrom) {
            mConnectedThread = null;
            setState(STATE_NONE);
        }
    }

    /**
     * Posts one code. The bytes are copied, so the message never shares the read buffer.
     */
    private void read(byte[] pCode) {
        if (pCode.length > 0) {
            mHandler.obtainMessage(BluetoothSppScanner.MESSAGE_READ, pCode.length, -1, pCode).sendToTarget();
        }
    }

    private static void close(BluetoothSocket pSocket) {
        try {
            pSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
    }

    private class ConnectThread extends Thread {

        private volatile BluetoothSocket mSocket;

        @Override
        public void run() {
            // Discovery slows the connection down.
            if (mAdapter != null) {
                mAdapter.cancelDiscovery();
            }
            try {
                mSocket = mDeviceData.getDevice().createRfcommSocketToServiceRecord(mDeviceData.getUuid());
                mSocket.connect();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "connect", e);
                if (mSocket != null) {
                    close(mSocket);
                }
                connectionFailed(this);
                return;
            }
            connected(mSocket, this);
        }

        void cancel() {
            if (mSocket != null) {
                close(mSocket);
            }
        }
    }

    private class ConnectedThread extends Thread {

        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket pSocket) {
            mSocket = pSocket;
        }

        /**
         * A reader ends each code with CR and/or LF: the bytes before it make one code. A code
         * without a line end is handed over when the reader goes quiet.
         */
        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream code = new ByteArrayOutputStream();
            try {
                InputStream in = mSocket.getInputStream();
                while (true) {
                    int count = in.read(buffer);
                    if (count < 0) {
                        throw new IOException("Fin du flux");
                    }
                    for (int i = 0; i < count; i++) {
                        if (buffer[i] == '\r' || buffer[i] == '\n') {
                            read(code.toByteArray());
                            code.reset();
                        } else {
                            code.write(buffer[i]);
                        }
                    }
                    if (code.size() > 0 && !waitForMore(in)) {
                        read(code.toByteArray());
                        code.reset();
                    }
                }
            } catch (IOException e) {
                // Also the way out after cancel(), which closes the socket.
                Log.e(TAG, "read", e);
                connectionLost(this);
            } catch (InterruptedException e) {
                connectionLost(this);
            }
        }

        private boolean waitForMore(InputStream pIn) throws IOException, InterruptedException {
            long end = System.currentTimeMillis() + READ_IDLE_MS;
            while (pIn.available() == 0) {
                if (System.currentTimeMillis() >= end) {
                    return false;
                }
                Thread.sleep(10);
            }
            return true;
        }

        void cancel() {
            interrupt();
            close(mSocket);
        }
    }
}
