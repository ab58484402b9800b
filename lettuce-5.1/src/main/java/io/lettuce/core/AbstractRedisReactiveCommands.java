package io.lettuce.core;

import io.lettuce.core.protocol.RedisCommand;

import java.util.function.Supplier;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public abstract class AbstractRedisReactiveCommands<K, V>{

    /**
     * Puts the current trace context into the subscriber context of the created {@link Mono}.
     *
     * @param commandSupplier the command supplier.
     * @param <T> response type.
     * @return the {@link Mono} instance.
     */
    public <T> Mono<T> createMono(Supplier<RedisCommand<K, V, T>> commandSupplier){
        // Read before the original call so the context comes from the calling thread, not from
        // whatever thread later subscribes.
        TraceContext ctx = TraceContextManager.getLocalContext();
        Mono<T> result = (Mono<T>) OriginMethod.call();
        try{
            if(ctx == null){
                return result;
            }

            // The key "WTP-TXID" must match the key RedisPublisher reads back from the subscriber
            // context.
            return result.subscriberContext(Context.of("WTP-TXID", ctx));
        } catch(Throwable t){
            // If tracing fails, the unwrapped publisher is still returned, so the command behaves
            // as without tracing.
            WeaveConf.logLettuceException(t);
            return result;
        }
    }

    /**
     * Puts the current trace context into the subscriber context of the created {@link Flux}.
     *
     * @param commandSupplier the command supplier.
     * @param <T> response type.
     * @return the {@link Flux} instance.
     */
    protected <T> Flux<T> createDissolvingFlux(Supplier<RedisCommand<K, V, T>> commandSupplier){
        TraceContext ctx = TraceContextManager.getLocalContext();
        Flux<T> result = (Flux<T>) OriginMethod.call();
        try{
            if(ctx == null){
                return result;
            }
            // Same key and fallback as createMono; both must change together.
            return result.subscriberContext(Context.of("WTP-TXID", ctx));
        } catch(Throwable t){
            WeaveConf.logLettuceException(t);
            return result;
        }
    }
}
