// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry serves here:
// only the members the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {

    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Reads up to dest.length bytes, waiting at most timeoutMillis; returns the count read. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean getCD() throws IOException;

    boolean getCTS() throws IOException;

    boolean getDSR() throws IOException;

    boolean getDTR() throws IOException;

    boolean getRI() throws IOException;

    boolean getRTS() throws IOException;
}
