/*
 * Tags Redis cluster commands with the calling thread's trace context and records each command as
 * a profiled step when it is written to a node. doWrite stores the current context on a
 * ClusterCommand before the original write logic runs. getCommandToSend copies that context onto
 * any new ClusterCommand the original code builds. writeCommand then reads the context back from
 * the command, which may happen on another thread. If the context is still open, it pushes a step
 * holding the command type and optional arguments, and registers a completion callback that
 * receives the start time, step and connection.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.WeaveRedisCommandConsumer;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

@Weaving
class ClusterDistributionChannelWriter {
    private <K, V, T> RedisCommand<K, V, T> doWrite(RedisCommand<K, V, T> command) {
        // Only ClusterCommand has the _ctx_ field, so other command types get no context here and
        // are not profiled later in writeCommand.
        if (command instanceof ClusterCommand) {
            ((ClusterCommand<K, V, T>) command)._ctx_ = TraceContextManager.getLocalContext();
        }
        return (RedisCommand<K, V, T>) OriginMethod.call();
    }

    private <K, V, T> ClusterCommand<K, V, T> getCommandToSend(RedisCommand<K, V, T> command) {
        // The original may return a new ClusterCommand that wraps the given command; that new
        // object lacks the context stored by doWrite, so it is copied across. When the same
        // instance comes back, it already has the context.
        ClusterCommand<K, V, T> out = (ClusterCommand<K, V, T>) OriginMethod.call();
        try {
            if (out != command) {
                out._ctx_ = TraceContextManager.getLocalContext();
            }
        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }
        return out;
    }

    private static <K, V> void writeCommand(final RedisCommand<K, V, ?> command, boolean asking,
                                            final StatefulRedisConnection<K, V> connection, Throwable throwable) {
        // ctx stays null for commands that are not ClusterCommand, so nothing is recorded, but the
        // original write at the end still runs.
        TraceContext ctx = null;
        try {
            if (command instanceof ClusterCommand) {
                ctx = ((ClusterCommand<K, V, ?>) command)._ctx_;
            }
            // Wall-clock start in milliseconds from nanoTime, handed to the completion consumer
            // together with the step.
            final long stime = System.nanoTime() / 1000000l;
            if (ctx != null && !ctx.closed) {

                try {
                    // The step text is the command type name, for example "GET", or "UNKNOWN" when
                    // the command or its type is null.
                    String sql =  (command == null || command.getType() == null) ? "UNKNOWN" : command.getType().toString();
                    String param = null;
                    // Arguments are extracted only when both the global parameter switch and the
                    // Lettuce-specific switch are on; an extraction failure leaves param null and
                    // the step is still recorded.
                    if (ConfTrace.trace_sql_param_enabled && WeaveConf.trace_redis_lettuce_args_enabled && command != null && command.getArgs() != null) {
                        try {
                            param = command.getArgs().extractAllParams();
                        } catch (Throwable t) {
                            WeaveConf.logLettuceException(t);
                        }
                    }

                    SqlStepX sqlStep = new SqlStepX();
                    // The text is registered under its hash so the step itself carries only the
                    // hash.
                    sqlStep.hash = HashUtil.hash(sql);
                    DataTextAgent.SQL.add(sqlStep.hash, sql);
                    sqlStep.xtype = 48;
                    if (ConfTrace.trace_sql_param_enabled && StringUtil.isNotEmpty(param)) {
                        final BYTE crc = new BYTE();
                        sqlStep.p2 = TraceSQL.toParamBytes(param, crc);
                        sqlStep.pcrc = crc.value;
                    }
                    // start_time is relative to the trace context, unlike stime above.
                    sqlStep.start_time = ctx.getElapsedTime();
                    ctx.profile.push(sqlStep);

                    // The callback is attached only for these three command types, checked in this
                    // order; the first match wins.
                    if (command instanceof AsyncCommand) {
                        ((AsyncCommand<?, ?, ?>) command).onComplete(new WeaveRedisCommandConsumer(command, ctx, stime, sqlStep, connection));
                    } else if (command instanceof CompleteableCommand) {
                        ((CompleteableCommand<?>) command).onComplete(new WeaveRedisCommandConsumer(command, ctx, stime, sqlStep, connection));
                    } else if (command instanceof CommandWrapper) {
                        ((CommandWrapper<?, ?, ?>) command).onComplete(new WeaveRedisCommandConsumer(command, ctx, stime, sqlStep, connection));
                    }
                } catch (Throwable t) {
                    WeaveConf.logLettuceException(t);
                }
            }
        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }
        // The original write always runs, after tracing setup, whether tracing succeeded, failed
        // or was skipped.
        OriginMethod.call();
    }
}
