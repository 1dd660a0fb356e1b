/*
 * Sends and receives plain-string messages on one fixed Redis channel through a Jedis pool.
 * publish borrows a pooled connection for each message, while subscribe starts a daemon thread
 * that holds one pooled connection blocked in the subscription and passes each message to the
 * caller's handler. That connection is kept in a volatile field so close, called from another
 * thread, can disconnect it and end the blocked subscription.
 */
package dev.norbelix.storage;

import java.net.URI;
import java.util.function.Consumer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

public final class RedisPubSubService implements AutoCloseable {
    private static final String CHANNEL = "norbelix:sync";
    private final JedisPool pool;
    private Thread subscriberThread;
    private volatile Jedis subscriberConnection;

    public RedisPubSubService(String redisUrl) {
        this.pool = new JedisPool(URI.create(redisUrl));
    }

    public void publish(String message) {
        try (Jedis jedis = pool.getResource()) {
            jedis.publish(CHANNEL, message);
        }
    }

    public void subscribe(Consumer<String> handler) {
        subscriberThread = new Thread(() -> {
            // Blocks this thread until the subscription ends
            try (Jedis jedis = pool.getResource()) {
                subscriberConnection = jedis;
                jedis.subscribe(new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                        // The handler runs on the subscriber thread, so a slow handler delays
                        // later messages.
                        handler.accept(message);
                    }
                }, CHANNEL);
            }
        }, "NorbeLix Redis Subscriber");
        // As a daemon thread it does not keep the JVM running on shutdown.
        subscriberThread.setDaemon(true);
        subscriberThread.start();
    }

    @Override
    public void close() {
        // The pool is closed first, so it does not replace the broken connection that the
        // subscriber thread hands back once its socket is closed below.
        pool.close();
        if (subscriberConnection != null) {
            subscriberConnection.disconnect();
        }
        if (subscriberThread != null) {
            subscriberThread.interrupt();
        }
    }
}
