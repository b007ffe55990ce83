/*
 * Forwards text from a USB serial device to a local UDP port. start opens and configures the
 * serial port at 38400 baud and recreates the datagram socket. It then runs a
 * SerialInputOutputManager on a single background thread, whose listener buffers the incoming
 * bytes until a chunk contains CRLF. Everything up to the last CRLF is then sent as one datagram
 * to localhost on ExternalDataService.DAISY_PORT. stop undoes this in reverse order.
 */
package com.valtarel.nmea;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DaisyManager {

    private final String TAG = DaisyManager.class.getSimpleName();
    private UsbSerialPort serialPort = null;
    private SerialInputOutputManager ioManager;
    private UsbManager usbManager;
    private UsbDeviceConnection usbConnection;
    private UsbSerialDriver usbDriver;
    private boolean running = false;

    /**
     * One thread means at most one submitted io manager loop runs at a time; a restart stops the
     * old loop before submitting the new one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private String host = "localhost";
    private int port = ExternalDataService.DAISY_PORT;

    private InetAddress address;
    private DatagramSocket socket;
    private DatagramPacket packet;

    private boolean debug = false;

    //Used for multiline AIS messages
    private String message = "";


    /**
     * This will close the socket used for the UDP connection
     */
    public void closeSocketConnection() {
        // The isClosed check makes a second call do nothing.
        if(socket != null) if(!socket.isClosed()) {
            socket.close();
            Log.d(TAG,"Daisy DatagramSocket closed");
        }
    }

    public void initializeSocket() {
        // The socket and address lookup are made off the calling thread, so both stay unset for a
        // short while after start. onNewData checks both for null before sending.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Cleared first so that a failing constructor leaves null rather than a previously
                // closed socket.
                socket = null;
                try {
                    socket = new DatagramSocket();
                    address = InetAddress.getByName(host);
                    socket.setBroadcast(true);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public Boolean isRunning() {
        return running;
    }


    private final SerialInputOutputManager.Listener listener = new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(Exception e) {
            // The read loop has ended; it is only logged, and no reconnect is attempted from here.
            Log.d(TAG, "Runner stopped.");
        }

        @Override
        public void onNewData(byte[] data) {
            if (debug) {
                Log.i(TAG, "Received message: '" + readMessage(data) + "'");
                if (readMessage(data).contains("\r\n")) Log.i(TAG, "message string contains carriage return");
            }
            // A chunk containing CRLF ends the buffered message. The chunk up to its last CRLF is
            // appended and the buffer is sent as one datagram.
            if (readMessage(data).contains("\r\n")) {
                // Example: with "X" buffered and chunk "ABC\r\n!AI", the buffer becomes "XABC\r\n"
                // and is sent, then "!AI" is kept.
                message += readMessage(data).substring(0, readMessage(data).lastIndexOf("\r\n") + 2);
                if (address != null && socket != null) {
                    packet = new DatagramPacket(message.getBytes(), message.length(), address, port);
                    try {
                        socket.send(packet);
                        if (debug) Log.i(TAG, "Published AIS message: " + message);
                    } catch (IOException e) {
                        Log.e(TAG, "" + e.getMessage());
                    }
                }
                // The sent part is dropped even when the socket is not ready yet. Text after the
                // last CRLF stays buffered for the next message.
                message = readMessage(data).substring(readMessage(data).lastIndexOf("\r\n") + 2);
            } else {
                if (debug) Log.i(TAG, "Received data: '" + readMessage(data) + "'");
                message += readMessage(data);
            }
        }
    };

    /**
     * Stopping first ensures only one manager reads the port.
     */
    private void restartIoManager() {
        stopIoManager();
        startIoManager();
    }

    private void startIoManager() {
        // With no port nothing starts, and running stays false.
        if (serialPort != null) {
            Log.i(TAG, "Starting io manager ..");
            ioManager = new SerialInputOutputManager(serialPort, listener);
            executor.submit(ioManager);
            running = true;
        }
    }

    private void stopIoManager() {
        if (ioManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            ioManager.stop();
            ioManager = null;
            running = false;
        }
    }

    /**
     * Each byte is decoded on its own with the platform default charset, which maps ASCII NMEA
     * text to one char per byte.
     */
    public String readMessage(byte[] rawData) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rawData.length; i++) {
            sb.append(new String(rawData,i,1));
        }
        return sb.toString();
    }

    /**
     * Passing null only logs a message and then stops any running io manager through
     * restartIoManager.
     */
    public void start(Context mContext, UsbSerialPort port) {

        serialPort = port;

        if (serialPort == null) {
            Log.d(TAG, "No serial device.");
        } else {
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            // get(0) needs at least one attached driver; an empty list throws.
            usbDriver = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).get(0);

            usbConnection = usbManager.openDevice(serialPort.getDriver().getDevice());

            //Check if a serial device was connected properly
            if (usbConnection == null) {
                Log.d(TAG, "Opening device failed");
                return;
            }

            try {
                // Closes a port left open by an earlier start so it can be reopened; errors are
                // ignored because the port may not be open.
                serialPort.close();
            } catch (IOException e) {
            }

            try {
                serialPort.open(usbConnection);
                //baudrate 38400, 8 data bits, 1 stop bit, no parity
                serialPort.setParameters(38400, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                Log.d(TAG, "CD  - Carrier Detect: " + serialPort.getCD());
                Log.d(TAG, "CTS - Clear To Send: " + serialPort.getCTS());
                Log.d(TAG, "DSR - Data Set Ready: " + serialPort.getDSR());
                Log.d(TAG, "DTR - Data Terminal Ready: " + serialPort.getDTR());
                Log.d(TAG, "DSR - Data Set Ready: " + serialPort.getDSR());
                Log.d(TAG, "RI  - Ring Indicator: " + serialPort.getRI());
                Log.d(TAG, "RTS - Request To Send: " + serialPort.getRTS());

            } catch (IOException e) {
                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                try {
                    serialPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                // Returns before the socket and io manager are restarted, so a failed setup leaves
                // the port unset.
                serialPort = null;
                return;
            }

            Log.d(TAG, "Serial device: " + serialPort.getClass().getSimpleName());

            // The old socket is closed before a new one is created, so repeated starts do not leak
            // sockets.
            closeSocketConnection();
            initializeSocket();

        }
        // Runs whether or not a port was given, so a start without a device still stops the
        // previous reader.
        restartIoManager();
    }

    public void stop() {
        // The reader is stopped before the port closes so no reads hit a closed port; the socket
        // goes last.
        stopIoManager();
        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            serialPort = null;
        }
        closeSocketConnection();
    }
}
