/*
 * Wraps the provider's slot-to-connection lookups so the returned connection future also tags the
 * connection with the cluster node that owns the slot. Both methods first run the original lookup,
 * then resolve the node from partitions and hand both to WeaveRedisCluster. Any failure falls back
 * to the original future unchanged.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.concurrent.CompletableFuture;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
class PooledClusterConnectionProvider<K,V> {
    /**
     * Slot-to-node topology read by both lookups; while it is null the futures are returned
     * untouched.
     */
    private Partitions partitions;

    private CompletableFuture<StatefulRedisConnection<K, V>> getWriteConnection(int slot) {
        CompletableFuture<StatefulRedisConnection<K, V>> tmpResult =  (CompletableFuture<StatefulRedisConnection<K, V>>)OriginMethod.call();
        try {
            if (partitions ==null) {
                return tmpResult;
            }
            // A slot with no node gives null, and the wrapper then returns the future as is.
            RedisClusterNode weaveClusterNode = partitions.getPartitionBySlot(slot);
            return new WeaveRedisCluster<K, V>().getWriteConnectionWrapper(tmpResult, slot, weaveClusterNode);
        } catch(Throwable t) {
            WeaveConf.logLettuceException(t);
        }
        return tmpResult;
    }

    /**
     * Same flow as getWriteConnection, using the read-side wrapper.
     */
    private CompletableFuture<StatefulRedisConnection<K, V>> getReadConnection(int slot) {
        CompletableFuture<StatefulRedisConnection<K, V>> tmpResult =  (CompletableFuture<StatefulRedisConnection<K, V>>)OriginMethod.call();
        try {
            if (partitions ==null) {
                return tmpResult;
            }
            RedisClusterNode weaveClusterNode = partitions.getPartitionBySlot(slot);
            return new WeaveRedisCluster<K, V>().getReadConnectionWrapper(tmpResult, slot, weaveClusterNode);
        } catch(Throwable t) {
            WeaveConf.logLettuceException(t);
        }
        return tmpResult;
    }

}
