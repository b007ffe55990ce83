// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry serves here:
// the read loop that hands a port's data to a listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/** Reads a serial port in a loop (run it on a thread) and passes what arrives to the listener. */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        running = true;
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int len = port.read(buffer, 200);
                if (len > 0 && listener != null) listener.onNewData(Arrays.copyOf(buffer, len));
            }
        } catch (IOException e) {
            running = false;
            if (listener != null) listener.onRunError(e);
        }
    }
}
