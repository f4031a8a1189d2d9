/*
 * Tests Sink against an XPUB socket that is bound to a random loopback port before each test, in a
 * context closed after each. Collector records each handled message in a blocking queue, along
 * with the thread that handled it, so tests can poll with timeouts and join that thread after
 * stop(). The first two tests wait for the sink's subscription to reach the publisher before
 * publishing. The last test only checks that start() followed at once by stop() leaves no extra
 * live thread.
 */
package com.gitlab.solvirex.jzapi;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class SinkTest {

    private final ZContext context = new ZContext();
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    private Thread handler;
    private ZMQ.Socket publisher;
    private String endpoint;

    private class Collector extends Sink {
        Collector(String endpoint, String filter) {
            super(endpoint, filter);
        }

        @Override
        public void handleMessage(String message) {
            // Kept so a test can join the thread that ran the handler once stop() is called.
            handler = Thread.currentThread();
            received.add(message);
        }
    }

    @Before
    public void bind() {
        // XPUB receives the subscription, so sending waits out the slow joiner.
        publisher = context.createSocket(SocketType.XPUB);
        // Bounds each recv() in start() to one second, so a subscription that never arrives yields
        // null instead of blocking.
        publisher.setReceiveTimeOut(1000);
        endpoint = "tcp://127.0.0.1:" + publisher.bindToRandomPort("tcp://127.0.0.1");
    }

    @After
    public void close() {
        context.close();
    }

    // jeromq 0.6.0 now and then leaves a new connection unserved for good; start() connects afresh.
    private void start(Sink sink) {
        for (int tries = 0; tries < 5; tries++) {
            sink.start();
            if (publisher.recv() != null) {
                return;
            }
        }
        fail("no subscription");
    }

    private void publish(String topic, String contents) {
        publisher.sendMore(topic);
        publisher.send(contents);
    }

    @Test
    public void handlesMessagesOnItsTopicInOrder() throws Exception {
        start(new Collector(endpoint, "temp"));
        publish("temp", "21");
        publish("wind", "5");
        publish("temp", "22");
        // The "wind" message sits between these two, so getting "temp:22" next shows it never
        // reached the handler.
        assertEquals("temp:21", received.poll(5, SECONDS));
        assertEquals("temp:22", received.poll(5, SECONDS));
    }

    @Test
    public void stopEndsTheLoopWithNoFurtherMessage() throws Exception {
        Sink sink = new Collector(endpoint, "temp");
        start(sink);
        publish("temp", "1");
        assertEquals("temp:1", received.poll(5, SECONDS));
        sink.stop();
        handler.join(5000);
        assertFalse(handler.isAlive());
    }

    @Test
    public void stopRightAfterStartEndsTheLoop() throws Exception {
        int threads = Thread.activeCount();
        Sink sink = new Sink(endpoint, "temp");
        sink.start();
        sink.stop();
        // Polls up to 50 times at 100 ms, about five seconds, for the thread count to fall back.
        for (int i = 0; i < 50 && Thread.activeCount() > threads; i++) {
            Thread.sleep(100);
        }
        assertTrue(Thread.activeCount() <= threads);
    }
}
