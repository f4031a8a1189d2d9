/*
 * Runs a Sink against a local XPUB publisher. It binds a random loopback port, starts the sink on
 * "temp" and blocks until its subscription arrives. It then publishes four temp readings and one
 * wind reading before stopping the sink.
 */
package com.gitlab.solvirex.jzapi;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class SinkExample {

    public static void main(String[] args) throws InterruptedException {
        try (ZContext context = new ZContext()) {
            // XPUB also receives the subscription: waits out the slow joiner.
            ZMQ.Socket publisher = context.createSocket(SocketType.XPUB);
            int port = publisher.bindToRandomPort("tcp://127.0.0.1");
            Sink sink = new Sink("tcp://127.0.0.1:" + port, "temp");
            sink.start();
            publisher.recv();
            for (int i = 20; i < 24; i++) {
                publisher.sendMore("temp");
                publisher.send(Integer.toString(i));
            }
            // No subscription matches "wind", so XPUB drops this message.
            publisher.sendMore("wind");
            publisher.send("5");
            // Time to print before stop().
            Thread.sleep(500);
            sink.stop();
        }
    }
}
