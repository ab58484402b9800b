/*
 * Integration tests that start real redis-server processes on free loopback ports, run
 * dist/example.jar in a child JVM under the agent, and parse the trace it prints. They need
 * redis-server and redis-cli on the PATH and a built dist folder. The example helper gives the
 * child its own valvadex.home, with the dist weaving jars and argument tracing on, and steps keeps
 * the indented SQL lines, one per Redis command. The tests check the steps against one server, a
 * refused connection, which cluster node served each key, and, in this JVM, how command arguments
 * are shortened. Every server started by redis is destroyed after each test.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.protocol.CommandArgs;

/** Runs dist/example.jar under the agent against redis-servers of its own. */
public class RedisAppIT {
	/**
	 * Relative to the working directory, so dist must sit beside the folder the tests run from.
	 */
	static final File DIST = new File("../dist").getAbsoluteFile();

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	List<Process> servers = new ArrayList<Process>();

	@After
	public void stopServers() {
		for (Process p : servers) {
			p.destroy();
		}
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is closed again so the caller can bind
		// it.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** A redis-server on a free loopback port, its files in a folder of its own; returns the port. */
	int redis(String... options) throws Exception {
		int port = freePort();
		File home = dir.newFolder();
		List<String> cmd = new ArrayList<String>();
		// An empty --save turns off snapshots, and --dir keeps each server's files in a folder of
		// its own.
		for (String s : new String[] { "redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "", "--dir", home.getPath() }) {
			cmd.add(s);
		}
		for (String s : options) {
			cmd.add(s);
		}
		// Output goes to a log file rather than a pipe nobody reads, so the server cannot block on
		// writing it.
		servers.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "log")).start());
		// Polls up to 100 times at 100 ms, about 10 seconds, until the port accepts a connection.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("redis-server did not start on " + port);
	}

	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The \A delimiter makes next() return the whole stream; it is read before waitFor so a
		// full pipe cannot stall the child.
		Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
		String out = s.hasNext() ? s.next() : "";
		p.waitFor();
		return out;
	}

	/** The example under the agent, with a valvadex.home that traces the commands' arguments. */
	String example(String... args) throws Exception {
		File home = dir.newFolder();
		new File(home, "weaving").mkdir();
		// Copies each weave jar from dist, so the child's agent finds them under its own home.
		for (File jar : new File(DIST, "weaving").listFiles()) {
			Files.copy(jar.toPath(), new File(home, "weaving/" + jar.getName()).toPath());
		}
		Files.write(new File(home, "valvadex.conf").toPath(),
				"trace_sql_param_enabled=true\ntrace_redis_lettuce_args_enabled=true\n".getBytes());
		List<String> cmd = new ArrayList<String>();
		for (String s : new String[] { System.getProperty("java.home") + "/bin/java", "-javaagent:" + DIST + "/valvadex.agent.jar",
				"-Dvalvadex.home=" + home, "-jar", DIST + "/example.jar" }) {
			cmd.add(s);
		}
		for (String s : args) {
			cmd.add(s);
		}
		String out = run(cmd.toArray(new String[0]));
		// Echoed so the test log shows the child's output.
		System.out.println(out);
		return out;
	}

	static List<String> steps(String out) {
		List<String> steps = new ArrayList<String>();
		for (String line : out.split("\n")) {
			// Steps are printed as lines indented by two spaces and starting with SQL.
			if (line.startsWith("  SQL ")) {
				steps.add(line.trim());
			}
		}
		return steps;
	}

	@Test
	public void commandsAreStepsOfTheTransaction() throws Exception {
		int port = redis();
		String out = example("redis://127.0.0.1:" + port);
		assertTrue(out, out.contains("oid="));
		assertTrue(out, out.contains("TX example.RedisApp.run "));
		String dbc = " redis://127.0.0.1:" + port + "/0 \\d+ms";
		// INCR on a text value fails in Redis, so that step carries the error, and the GET after
		// it shows the run goes on.
		String[] expected = { "SQL SET \\[user:1,alice\\]" + dbc, "SQL SET \\[user:3,carol\\]" + dbc, "SQL GET \\[user:1\\]" + dbc,
				"SQL GET \\[user:3\\]" + dbc, "SQL INCR \\[user:1\\]" + dbc + " error=.*ERR value is not an integer.*",
				"SQL GET \\[user:3\\]" + dbc };
		List<String> steps = steps(out);
		assertEquals(out, expected.length, steps.size());
		for (int i = 0; i < expected.length; i++) {
			assertTrue(steps.get(i), steps.get(i).matches(expected[i]));
		}
	}

	@Test
	public void connectionErrorIsReported() throws Exception {
		String out = example("redis://127.0.0.1:" + freePort());
		// (?s) lets .* cross lines, while [^\n]* keeps the error on the TX line itself.
		assertTrue(out, out.matches("(?s).*TX example.RedisApp.run [^\n]* error=[^\n]*Connection refused.*"));
	}

	@Test
	public void clusterStepsShowTheNodeThatServedThem() throws Exception {
		int[] ports = new int[3];
		for (int i = 0; i < 3; i++) {
			// An empty name for --rename-command disables the COMMAND command on each node.
			ports[i] = redis("--cluster-enabled", "yes", "--cluster-config-file", "nodes.conf", "--rename-command", "COMMAND", "");
		}
		// Spreads the slots over the three masters with no replicas; --cluster-yes answers the
		// confirmation prompt.
		run("redis-cli", "--cluster", "create", "127.0.0.1:" + ports[0], "127.0.0.1:" + ports[1], "127.0.0.1:" + ports[2],
				"--cluster-replicas", "0", "--cluster-yes");
		// Waits up to about 10 seconds for the first node to report cluster_state:ok.
		for (int i = 0; i < 100 && !run("redis-cli", "-p", "" + ports[0], "cluster", "info").contains("cluster_state:ok"); i++) {
			Thread.sleep(100);
		}
		String out = example("redis://127.0.0.1:" + ports[0], "cluster");
		// Group 1 is the key and group 2 the port of the node that served it; the node's
		// description in parentheses must mention MASTER.
		Pattern dbc = Pattern.compile("SQL (?:SET|GET) \\[(user:\\d)[^\\]]*\\] redis://127.0.0.1:(\\d+)/0 \\(.*MASTER.*\\) \\d+ms");
		List<String> keyPorts = new ArrayList<String>();
		for (String step : steps(out)) {
			Matcher m = dbc.matcher(step);
			// Each distinct key@port pair is counted once, since a key can be set and read more
			// than once.
			if (m.matches() && !keyPorts.contains(m.group(1) + "@" + m.group(2))) {
				keyPorts.add(m.group(1) + "@" + m.group(2));
			}
		}
		// Exactly two pairs on different ports show that the two keys were served by different
		// nodes.
		assertEquals(out, 2, keyPorts.size());
		assertTrue(out, !keyPorts.get(0).split("@")[1].equals(keyPorts.get(1).split("@")[1]));
	}

	/** Runs in this JVM, which the agent weaves too (see the failsafe argLine). */
	@Test
	public void extractAllParamsRules() throws Exception {
		Class<?> conf = Class.forName("valvadex.lettuce5_1.WeaveConf");
		// At most 4 arguments of at most 5 characters each, so the fifth argument, 42, is dropped.
		conf.getField("trace_redis_lettuce_args_count").set(null, 4);
		conf.getField("trace_redis_lettuce_args_max_length").set(null, 5);
		ByteArrayOutputStream serialized = new ByteArrayOutputStream();
		new ObjectOutputStream(serialized).writeObject("x");
		CommandArgs<byte[], byte[]> args = new CommandArgs<byte[], byte[]>(ByteArrayCodec.INSTANCE).addKey("abcdefgh".getBytes())
				.addValue(new byte[] { 1, 2, 3 }).addValue(serialized.toByteArray()).add("text").add(42);
		// "abcdefgh" cut at 5 gives "abcde...", the bytes 1, 2, 3 show as [Binary], the
		// Java-serialized value as [Serialized], and the text stays as it is.
		assertEquals("abcde...,[Binary],[Serialized],text", CommandArgs.class.getMethod("extractAllParams").invoke(args));
	}
}
