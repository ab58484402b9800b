/*
 * Carries the trace context across the reactive path that executes a command. A publisher takes
 * the context of the thread that builds it or, failing that, the one stored under WTP-TXID in the
 * subscriber's Reactor context, and makes it the thread's current context while subscribe runs.
 * RedisSubscription finds a context the same way when subscribed and attaches it around each
 * dispatchCommand call, first rebinding it to the dispatching thread.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.protocol.RedisCommand;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.reactivestreams.Subscriber;

import reactor.core.CoreSubscriber;
import reactor.util.context.Context;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
class RedisPublisher<K, V, T> {
    /**
     * The field initialiser runs at construction, so this holds whatever context is current on the
     * building thread, or null when the publisher is built outside a trace.
     */
    private TraceContext wCtx = TraceContextManager.getLocalContext();

    public RedisPublisher(RedisCommand<K, V, T> staticCommand, StatefulConnection<K, V> connection, boolean dissolve, Executor publishOn) {
    }
    public RedisPublisher(Supplier<RedisCommand<K, V, T>> commandSupplier, StatefulConnection<K, V> connection, boolean dissolve, Executor publishOn) {
    }
    public void subscribe(Subscriber<? super T> subscriber) {
        // Once found, the context stays in the field, so later subscriptions reuse it without
        // looking again.
        if(wCtx == null && subscriber instanceof  CoreSubscriber) {
            try{
                CoreSubscriber coreSubscriber = (CoreSubscriber)subscriber;
                Context reactorContext = coreSubscriber.currentContext();
                wCtx = (TraceContext) reactorContext.getOrDefault("WTP-TXID", null);
            } catch (Throwable t){
                WeaveConf.logLettuceException(t);
            }
        }

        if(wCtx != null){
            TraceContextManager.attach(wCtx);
        }
        try{
            // Detaching in finally keeps the context from staying on this thread when the call
            // throws.
            OriginMethod.call();
        } finally{
            if(wCtx != null){
                TraceContextManager.detach();
            }
        }
    }

    @Weaving
    static class RedisSubscription<T>{
        private Executor executor;
        private TraceContext sCtx;

        void subscribe(Subscriber<? super T> subscriber){
            try{
                sCtx = TraceContextManager.getLocalContext();
                if(sCtx == null && subscriber instanceof CoreSubscriber){
                    @SuppressWarnings("rawtypes")
                    CoreSubscriber coreSubscriber = (CoreSubscriber)subscriber;
                    Context reactorContext = coreSubscriber.currentContext();
                    sCtx = (TraceContext) reactorContext.getOrDefault("WTP-TXID", null);
                }
            } catch(Throwable t){
                WeaveConf.logLettuceException(t);
            }
            OriginMethod.call();
        }

        void dispatchCommand(){
            try{
                if(sCtx != null){
                    Thread current = Thread.currentThread();
                    // When dispatch runs on a thread other than the one last recorded, the context
                    // is rebound to the current thread before being attached.
                    if(sCtx.threadId != current.getId()){
                        sCtx.thread = current;
                        sCtx.threadId = current.getId();
                    }
                    TraceContextManager.attach(sCtx);
                }
            } catch(Throwable t) {
                WeaveConf.logLettuceException(t);
            }
            try{
                OriginMethod.call();
            } finally{
                if(sCtx != null){
                    TraceContextManager.detach();
                }
            }
        }
    }
}
