/*
 * Follows a standalone connection attempt. When the connection future completes, the target
 * RedisURI is stored on a StatefulRedisConnectionImpl result so later command timings can name
 * their server. A failed attempt is reported to the trace context that was active when connect
 * began, and the future is returned as produced.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.RedisCodec;

import java.time.Duration;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public class RedisClient {
    private <K, V> ConnectionFuture<StatefulRedisConnection<K, V>> connectStandaloneAsync(RedisCodec<K, V> codec, RedisURI redisURI, Duration timeout) {
        ConnectionFuture<StatefulRedisConnection<K, V>> future = (ConnectionFuture<StatefulRedisConnection<K, V>>)OriginMethod.call();

        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            
            // Without a URI no callback is registered, so a connection error also goes unrecorded
            // when redisURI is null.
            if(future!=null && redisURI != null) {
                future.whenComplete((connection, error) -> {
                    try {
                        if(connection instanceof StatefulRedisConnectionImpl) {
                            StatefulRedisConnectionImpl<?, ?> impl = (StatefulRedisConnectionImpl<?, ?>) connection;
                            impl.weaveRedisURI = redisURI;
                        }
                        // ctx is null when connect ran outside a trace; the URI is still stored in
                        // that case.
                        if(error != null && ctx!=null) {
                            ctx.handleMethodErrorStack(error);
                        }
                    } catch (Throwable t1) {
                        WeaveConf.logLettuceException(t1);
                    }
                });
            }
        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }
        return future;
    }

}
