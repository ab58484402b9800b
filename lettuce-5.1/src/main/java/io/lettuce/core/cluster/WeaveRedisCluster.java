/*
 * Attaches a cluster node to a connection once its connection future completes, by chaining a
 * whenComplete stage that writes the node into StatefulRedisConnectionImpl.weaveClusterNode. The
 * read and write variants do the same work. The class holds no state, so callers create a fresh
 * instance per lookup.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.StatefulRedisConnectionImpl;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import valvadex.lettuce5_1.WeaveConf;

public class WeaveRedisCluster<K, V> {

    public CompletableFuture<StatefulRedisConnection<K, V>> getWriteConnectionWrapper(final CompletableFuture<StatefulRedisConnection<K, V>> future, final int slot, final RedisClusterNode redisClusterNode) {
        // A null future or null node returns the input unchanged, so callers always get a usable
        // future or the same null.
        if (future !=null && redisClusterNode !=null) {
            BiConsumer<StatefulRedisConnection<K, V>, Throwable> consumer = new BiConsumer<StatefulRedisConnection<K, V>, Throwable>() {
                @Override
                public void accept(StatefulRedisConnection<K, V> connection, Throwable error) {
                    try {
                        // On a failed completion the connection is null, so the instanceof check
                        // fails and nothing is written. Other connection implementations are left
                        // alone.
                        if (connection instanceof StatefulRedisConnectionImpl) {
                            ((StatefulRedisConnectionImpl) connection).weaveClusterNode = redisClusterNode;
                        }
                    } catch (Throwable t) {
                        WeaveConf.logLettuceException(t);
                    }
                }
            };
            // whenComplete returns a new stage that finishes with the same value or exception
            // after the callback runs. Code waiting on the returned future therefore sees the node
            // already set.
            return future.whenComplete(consumer);
        }
        return future;
    }


    public CompletableFuture<StatefulRedisConnection<K, V>> getReadConnectionWrapper(final CompletableFuture<StatefulRedisConnection<K, V>> future, final int slot, final RedisClusterNode redisClusterNode) {
        // Same guards and callback as the write variant.
        if (future !=null && redisClusterNode !=null) {
            BiConsumer<StatefulRedisConnection<K, V>, Throwable> consumer = new BiConsumer<StatefulRedisConnection<K, V>, Throwable>() {
                @Override
                public void accept(StatefulRedisConnection<K, V> connection, Throwable error) {
                    try {
                        if (connection instanceof StatefulRedisConnectionImpl) {
                            ((StatefulRedisConnectionImpl) connection).weaveClusterNode = redisClusterNode;
                        }
                    } catch (Throwable t) {
                        WeaveConf.logLettuceException(t);
                    }
                }
            };
            return future.whenComplete(consumer);
        }
        return future;
    }
}
