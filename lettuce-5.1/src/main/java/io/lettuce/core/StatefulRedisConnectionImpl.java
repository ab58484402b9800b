/*
 * Times each command sent over a connection as a SQL-like step in the current trace. dispatch
 * creates a step named by the command type, pushes it onto the trace profile, and registers a
 * WeaveRedisCommandConsumer that closes the step when the command completes. The public fields
 * hold the connection's target address, which that consumer reads to label the step. When no
 * target is known, a CLUSTER NODES reply is parsed to learn the node's own host and port.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

@Weaving
public class StatefulRedisConnectionImpl<K, V> {
    /**
     * Fallback context, used by dispatch when the calling thread has none.
     */
    public TraceContext wCtx;
    public RedisURI weaveRedisURI;
    public RedisClusterNode weaveClusterNode;
    public LocalContext weaveDbcContext;
    public LocalContext weaveMethodContext;

    public String weaveRedisUrl;

    public <T> RedisCommand<K, V, T> dispatch(RedisCommand<K, V, T> command) {
        // Records whether dispatch attached wCtx itself, so only that attachment is detached
        // afterwards.
        boolean attached = false;
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if(ctx==null && wCtx!=null) {
                ctx = wCtx;
                TraceContextManager.attach(ctx);
                attached = true;
            }
            if(command!=null && ctx!=null && !ctx.closed) {
                // Milliseconds derived from nanoTime; the consumer subtracts this from its own
                // nanoTime reading in the same units.
                long stime = System.nanoTime()/1000000L;
                SqlStepX sqlStep = null;
                // A step is pushed only in a branch that also registers the closing callback; a
                // command of any other type gets no step, so none is left open on the profile.
                if(command instanceof AsyncCommand) {
                    sqlStep = createAndPushSqlStep(command, ctx);
                    AsyncCommand<K, V, T> asyncCmd = (AsyncCommand<K, V, T>) command;
                    asyncCmd.onComplete(new WeaveRedisCommandConsumer<K, V, T>
                            (command, ctx, stime, sqlStep, this));
                } else if(command instanceof CompleteableCommand) {
                    sqlStep = createAndPushSqlStep(command, ctx);
                    CompleteableCommand<T> completeCmd = (CompleteableCommand<T>) command;
                    completeCmd.onComplete(new WeaveRedisCommandConsumer<K, V, T>
                            (command, ctx, stime, sqlStep, this));
                } else if(command instanceof CommandWrapper) {
                    sqlStep = createAndPushSqlStep(command, ctx);
                    CommandWrapper<K, V, T> commandWrapper = (CommandWrapper<K, V, T>)command;
                    commandWrapper.onComplete(new WeaveRedisCommandConsumer<K, V, T>
                            (command, ctx, stime, sqlStep, this));
                }
            }
            // This check runs whether or not a trace is active, so node detection also covers
            // untraced connections.
            if(command.getType() !=null && "CLUSTER".equals(command.getType().toString())
                 && weaveRedisURI == null && weaveClusterNode == null) {
                 attachNodeDetection(command);
            }
        } catch(Throwable t) {
            WeaveConf.logLettuceException(t);
        }
        try{
            // The finally block runs even if sending throws, and undoes only the attachment made
            // above.
            return (RedisCommand<K, V, T>)OriginMethod.call();
        } finally{
            if(attached) {
                TraceContextManager.detach();
            }
        }
    }

    private <T> SqlStepX createAndPushSqlStep(RedisCommand<?, ?, T> command, TraceContext ctx) {
        // Steps are named by the command type alone, e.g. GET or SET; keys and values go only into
        // the parameter bytes, and a command with no type becomes UNKNOWN.
        final String sql = command.getType() != null ? command.getType().toString() : "UNKNOWN";
        String param = null;
        // Arguments are read only when both the global SQL-parameter switch and the Lettuce switch
        // are on; a failure while reading them leaves param null, and the step is still recorded.
        if (ConfTrace.trace_sql_param_enabled && WeaveConf.trace_redis_lettuce_args_enabled  
                && command.getArgs() != null) {
            try {
                param = command.getArgs().extractAllParams();
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }
        }

        SqlStepX sqlStep = new SqlStepX();
        sqlStep.hash = HashUtil.hash(sql);
        DataTextAgent.SQL.add(sqlStep.hash, sql);
        sqlStep.xtype = 48;
        if (ConfTrace.trace_sql_param_enabled && StringUtil.isNotEmpty(param)) {
            BYTE crc = new BYTE();
            sqlStep.p2 = TraceSQL.toParamBytes(param, crc);
            sqlStep.pcrc = crc.value;
        }
        // start_time is relative to the trace start; the step stays on the profile stack until the
        // consumer pops it.
        sqlStep.start_time = ctx.getElapsedTime();
        ctx.profile.push(sqlStep);
        return sqlStep;
    }

    /**
     * Only AsyncCommand instances get the callback; other command types leave the address unset.
     */
    private <T> void attachNodeDetection(RedisCommand<K, V, T> command) {
        final StatefulRedisConnectionImpl<K, V> connInstance = this;
        if (command instanceof AsyncCommand) {
            AsyncCommand<K, V, T> asyncCmd = (AsyncCommand<K, V, T>) command;
            asyncCmd.onComplete((result, error) -> {
                if (result != null && command.getArgs() != null) {
                    try {
                        String params = command.getArgs().extractAllParams();
                        if("NODES".equals(params)) {
                            String response = result.toString();
                            if(response.contains("myself")) {
                                for(String line : response.split("\n")) {
                                    if(line.contains("myself")) {
                                        String[] parts = line.split(" ");
                                        if(parts.length>1) {
                                            String addr = parts[1];
                                            String[] hostPort = addr.split("@")[0].split(":");
                                            if(hostPort.length == 2) {
                                                String host = hostPort[0];
                                                String port = hostPort[1];
                                                connInstance.weaveRedisURI = RedisURI.create("redis://"+host+":"+port);
                                            }
                                        }
                                        // Only the first line marked myself is used.
                                        break;
                                    }
                                }
                            }
                        }
                    } catch(Throwable e) {
                    }
                }
            });
        }
    }

}
