/*
 * Completion callback that closes a profile step opened by dispatch. It records the elapsed time,
 * a label for the target server and any error, feeds the SQL meter and statistics, adds to the
 * trace's command count and total time, and then pops the step. The label comes from the
 * connection's cluster node, else its RedisURI, else a String passed as the connection, else a
 * fixed unknown value.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.RedisCommand;

import java.util.function.BiConsumer;

import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.util.HashUtil;

public class WeaveRedisCommandConsumer<K, V, T> implements BiConsumer<T, Throwable> {
    private final RedisCommand<K, V, ?> command;
    private final TraceContext ctx;
    private final long startTime;
    private final SqlStepX sqlStep;
    /**
     * Typed as Object so a prebuilt label String can be passed in place of a connection;
     * buildDbString handles both.
     */
    private final Object connection;

    public WeaveRedisCommandConsumer(RedisCommand<K, V, ?> command, TraceContext ctx, long startTime, SqlStepX sqlStep, Object connection) {
        this.command = command;
        this.ctx = ctx;
        this.startTime = startTime;
        this.sqlStep = sqlStep;
        this.connection = connection;
    }

    @Override
    public void accept(T result, Throwable error) {
        try{
            long endTime = System.nanoTime()/1000000L;
            // Both times are milliseconds from nanoTime, so a start of 1000 and an end of 1042
            // give 42; the difference is narrowed to int.
            int elapsed = (int)(endTime - startTime);
            String dbStr = buildDbString();
            // Without a step or a context nothing is recorded, although the label has already been
            // built.
            if(sqlStep!=null && ctx!=null) {
                int dbc = HashUtil.hash(dbStr);
                DataTextAgent.dbc(dbc, dbStr);
                sqlStep.dbc = dbc;
                sqlStep.elapsed = elapsed;
                if(error != null) {
                    ErrorArg arg = new ErrorArg();
                    arg.exception = error;
                    arg.message = error.getMessage();
                    arg.setTraceCtx(ctx);
                    arg.appendSql(sqlStep.hash);
                    // addError's returned id marks the step as failed; the meter and statistics
                    // calls below treat a non-zero value as an error.
                    sqlStep.error = StatError.getInstance().addError(arg);
                    ctx.handleSqlErrorStack(error);
                }
                MeterSQL.getInstance().add(sqlStep.dbc, sqlStep.elapsed, sqlStep.error != 0L);
                StatSql.getInstance().addSqlTime(ctx.service_hash, ctx.txid, sqlStep.dbc, sqlStep.hash, sqlStep.elapsed, sqlStep.error != 0L);
                ctx.sql_count++;
                ctx.sql_time+=sqlStep.elapsed;
                // The step is popped last, once all of its fields are filled.
                ctx.profile.pop(sqlStep);
            }
        }catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }
    }

    private String buildDbString() {
        if(connection == null) return "redis://unknown";
        if(connection instanceof StatefulRedisConnectionImpl) {
            StatefulRedisConnectionImpl impl = (StatefulRedisConnectionImpl) connection;
            if(impl.weaveClusterNode != null && impl.weaveClusterNode.getUri() != null) {
                RedisClusterNode node = impl.weaveClusterNode;
                StringBuilder sb = new StringBuilder();
                sb.append("redis://");
                sb.append( node.getUri().getHost());
                sb.append(":");
                sb.append(node.getUri().getPort());
                sb.append("/");
                sb.append( node.getUri().getDatabase());
                if(node.getFlags() != null && !node.getFlags().isEmpty()) {
                    sb.append(" (");
                    boolean first = true;
                    for(Object flag : node.getFlags()) {
                        if(!first) {
                            sb.append(",");
                        }
                        sb.append(flag.toString());
                        first = false;
                    }
                    sb.append(")");
                }
                return sb.toString();
            } else if(impl.weaveRedisURI != null) {
                RedisURI uri = impl.weaveRedisURI;
                return "redis://"+uri.getHost()+":"+uri.getPort()+"/"+ uri.getDatabase();
            }
        }
        if(connection instanceof String){
            return (String)connection;
        }
        return "redis://unknown";
    }
}
