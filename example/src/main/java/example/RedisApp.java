/*
 * Connects to Redis at the URI given as the first argument, using a cluster client when the second
 * argument is "cluster", then runs a fixed set of string commands. run picks the client and
 * connection type, and hands both synchronous and reactive command views to commands. The client
 * is shut down in a finally block whether or not the commands succeed.
 */
package example;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.reactive.RedisStringReactiveCommands;
import io.lettuce.core.api.sync.RedisStringCommands;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;

/**
 * Runs Redis commands in one call: java -javaagent:dist/valvadex.agent.jar -jar dist/example.jar redis://127.0.0.1:6379 [cluster]
 */
public class RedisApp {
	public static void main(String[] args) {
		new RedisApp().run(args[0], args.length > 1 && "cluster".equals(args[1]));
	}

	/** The transaction (see example.weave.RedisAppWeave). */
	public void run(String uri, boolean cluster) {
		// Starts null so the finally block skips shutdown when create itself throws.
		AbstractRedisClient client = null;
		try {
			if (cluster) {
				RedisClusterClient clusterClient = RedisClusterClient.create(uri);
				client = clusterClient;
				StatefulRedisClusterConnection<String, String> connection = clusterClient.connect();
				commands(connection.sync(), connection.reactive());
				// Runs only when the commands finish without throwing; otherwise only the client
				// shutdown below runs.
				connection.close();
			} else {
				RedisClient redisClient = RedisClient.create(uri);
				client = redisClient;
				StatefulRedisConnection<String, String> connection = redisClient.connect();
				commands(connection.sync(), connection.reactive());
				connection.close();
			}
		} finally {
			if (client != null) {
				client.shutdown();
			}
		}
	}

	private void commands(RedisStringCommands<String, String> sync, RedisStringReactiveCommands<String, String> reactive) {
		sync.set("user:1", "alice");
		sync.set("user:3", "carol");
		System.out.println("GET user:1 = " + sync.get("user:1"));
		System.out.println("GET user:3 = " + sync.get("user:3"));
		try {
			// Redis rejects INCR on "alice" because it is not an integer, so the error is printed
			// and the reactive GET still runs.
			sync.incr("user:1");
		} catch (RedisCommandExecutionException e) {
			System.out.println("INCR user:1: " + e.getMessage());
		}
		// block waits for the reactive result so it prints before run closes the connection.
		System.out.println("reactive GET user:3 = " + reactive.get("user:3").block());
	}
}
