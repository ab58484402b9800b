/*
 * Watches the future returned by channel initialisation and, if it completes with an error,
 * reports that error to the trace context that was active on the calling thread. The future is
 * returned as produced, and errors raised by this extra handling are logged rather than thrown.
 */
package io.lettuce.core;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public class AbstractRedisClient {
    @SuppressWarnings({"all"})
    protected <K, V, T extends RedisChannelHandler<K, V>> ConnectionFuture<T> initializeChannelAsync(ConnectionBuilder connectionBuilder) {
        ConnectionFuture<T> future = (ConnectionFuture)OriginMethod.call();
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if(future!=null && ctx != null) {
                // ctx was read on the caller's thread and is captured here, because handleAsync
                // may run the callback later on another thread.
                future.handleAsync((result, throwable) -> {
                    try{
                        if(throwable != null) {
                            ctx.handleMethodErrorStack(throwable);
                        }
                    }catch(Throwable t1) {
                        WeaveConf.logLettuceException(t1);
                    }
                    return result;
                });
            }
        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }
        return future;
    }

}
