/*
 * Weave declared under Lettuce's own ClusterCommand name; it adds a public TraceContext field,
 * _ctx_, and its constructor keeps the original signature, only passing command to CommandWrapper.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.RedisChannelWriter;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving
class ClusterCommand<K, V, T> extends CommandWrapper<K, V, T> implements RedisCommand<K, V, T> {
    public TraceContext _ctx_;

    ClusterCommand(RedisCommand<K, V, T> command, RedisChannelWriter retry, int maxRedirections) {
        super(command);
    }
}
