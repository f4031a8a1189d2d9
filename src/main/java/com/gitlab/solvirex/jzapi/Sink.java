/*
 * Receives ZeroMQ subscription messages on a background thread and passes each to handleMessage,
 * which prints it; start launches the receive loop and stop ends it, and endpoint and filter must
 * be set before start.
 */
package com.gitlab.solvirex.jzapi;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class Sink {

    private class MessageThread extends Thread {
        private Sink sink;
        /**
         * Volatile so that stop's write on another thread reaches the loop.
         */
        private volatile boolean running;

        MessageThread(Sink s) {
            sink = s;
            running = true;
        }

        public void run() {
            try (ZContext context = new ZContext()) {
                ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
                subscriber.connect(endpoint);
                subscriber.subscribe(filter.getBytes(ZMQ.CHARSET));
                subscriber.setReceiveTimeOut(100);
                // The flag is checked after each message, or 100 ms with none.
                while (running) {
                    String address = subscriber.recvStr();
                    // Null means the 100 ms timeout passed without a message, so the flag gets
                    // rechecked.
                    if (address == null) {
                        continue;
                    }
                    String contents = subscriber.recvStr();
                    // Example: frames "A" and "hello" become "A:hello".
                    String message = address + ":" + contents;
                    sink.handleMessage(message);
                }
            }
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    private String endpoint;
    private String filter;
    private MessageThread thread;

    public Sink() {
    }

    public Sink(String endpoint, String filter) {
        this.endpoint = endpoint;
        this.filter = filter;
    }

    /**
     * Called on the message thread; subclasses can override it to consume messages.
     */
    public void handleMessage(String message) {
        System.out.println(message);
    }

    public void start() {
        thread = new MessageThread(this);
        thread.start();
    }

    public void stop() {
        // Requires a prior start, since thread is null until then; the loop exits within about 100
        // ms.
        thread.setRunning(false);
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

}
