/*
 * Keeps one bound UDP socket with a read timeout for receiving. Each send uses its own short-lived
 * socket.
 */
package com.example.modulebluetooth.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;

public class UDP {
    DatagramSocket datagramSocket = null;
    public boolean isClosed(){
        return datagramSocket == null || datagramSocket.isClosed();
    }
    public void stop(){
        Utils.close(datagramSocket);
        datagramSocket = null;
    }

    public void bind(int port, int timeOut) throws SocketException {
        // The socket is rebuilt only when the port differs, so calling again on the same port
        // keeps the old timeout.
        if (datagramSocket == null || datagramSocket.getLocalPort() != port){
            stop();
            datagramSocket = new DatagramSocket(port);
            datagramSocket.setSoTimeout(timeOut);
        }
    }

    public DatagramPacket get(int len) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[len], len);
        // Requires a prior `bind`. It blocks until a datagram arrives or the timeout throws
        // `SocketTimeoutException`, and bytes beyond `len` are discarded.
        datagramSocket.receive(packet);
        return packet;
    }
    public void send(SocketAddress address,byte[] data) throws IOException {
        // Each send opens a new socket on an ephemeral port and closes it via try-with-resources,
        // so replies do not arrive on the bound socket.
        try (DatagramSocket client = new DatagramSocket()) {
            client.connect(address);
            client.send(new DatagramPacket(data,data.length));
        }
    }
}
