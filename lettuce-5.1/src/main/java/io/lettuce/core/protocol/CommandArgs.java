/*
 * Adds a way to render a command's arguments as comma-separated text for tracing. extractAllParams
 * walks the argument list up to a configured count and maps each argument through extractArgValue
 * by its type. Raw bytes pass through handleByteArray, which reports serialized or binary data as
 * a marker and returns printable data as text. Text results are shortened by
 * WeaveConf.cutRedisParam. The nested argument classes are marked SkipLoad and declare only the
 * fields and toString methods this code reads.
 */
package io.lettuce.core.protocol;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.SkipMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public class CommandArgs<K, V> {

	/**
	 * The command's argument list in order, read by extractAllParams.
	 */
	final List<SingularArgument> singularArguments = new ArrayList<>(10);

	/**
	 * Extract all command parameters as a comma-separated string.
	 * This method is called by ValvaDex agent to capture command arguments for monitoring.
	 * 
	 * @return comma-separated string of command parameters, or null if no parameters
	 */
	public String extractAllParams() {
		if (singularArguments == null || singularArguments.isEmpty()) {
			return null;
		}

		List<String> params = new ArrayList<>();
		int cnt = 0;
		// Upper bound on how many arguments are examined; zero or less yields no parameters, and
		// the method returns null.
		int maxParams = WeaveConf.trace_redis_lettuce_args_count;

		for (SingularArgument arg : singularArguments) {
			// cnt counts every argument examined, including ones that render empty. With a maximum
			// of 3 and arguments [k, "", v2, v3], only the first three are examined and the result
			// is "k,v2".
			if (cnt++ >= maxParams) {
				break;
			}

			String value = extractArgValue(arg);
			if (value != null && !value.isEmpty()) {
				params.add(value);
			}
		}

		// Returns null rather than an empty string when no argument produced text.
		return params.isEmpty() ? null : String.join(",", params);
	}

	private String extractArgValue(SingularArgument arg) {
		if (arg == null) {
			return null;
		}

		try {
			// Handle different argument types using instanceof checks
			if (arg instanceof KeyArgument) {
				KeyArgument keyArg = (KeyArgument) arg;

				// Handle ByteBuffer keys
				if (keyArg.key instanceof ByteBuffer) {
					ByteBuffer buffer = (ByteBuffer) keyArg.key;
					// Copies the remaining bytes and then restores the position so the command can
					// still write the buffer. For example, position 4 and limit 10 copies 6 bytes,
					// and the position returns to 4.
					int position = buffer.position();
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes);
					buffer.position(position); // Reset buffer position
					return handleByteArray(bytes);
				}

				// Handle byte[] keys
				if (keyArg.key instanceof byte[]) {
					return handleByteArray((byte[]) keyArg.key);
				}

				// For other types (String, etc.), use codec if available
				if (keyArg.codec != null && keyArg.key != null) {
					// Non-byte keys are encoded with their own codec and decoded back to a String,
					// so the text matches what is sent.
					String decoded = new StringCodec().decodeValue(keyArg.codec.encodeValue(keyArg.key));
					return WeaveConf.cutRedisParam(decoded);
				}

				return null;

			} else if (arg instanceof ValueArgument) {
				ValueArgument valArg = (ValueArgument) arg;

				// Handle ByteBuffer values
				if (valArg.val instanceof ByteBuffer) {
					ByteBuffer buffer = (ByteBuffer) valArg.val;
					int position = buffer.position();
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes);
					buffer.position(position); // Reset buffer position
					return handleByteArray(bytes);
				}

				// Handle byte[] values
				if (valArg.val instanceof byte[]) {
					return handleByteArray((byte[]) valArg.val);
				}

				// For other types (String, etc.), use codec if available
				if (valArg.codec != null && valArg.val != null) {
					String decoded = new StringCodec().decodeValue(valArg.codec.encodeValue(valArg.val));
					return WeaveConf.cutRedisParam(decoded);
				}

				return null;

			} else if (arg instanceof BytesArgument) {
				BytesArgument bytesArg = (BytesArgument) arg;
				// A null byte array falls through to the final null return.
				if (bytesArg.val != null) {
					return handleByteArray(bytesArg.val);
				}
			} else if (arg instanceof StringArgument) {
				StringArgument strArg = (StringArgument) arg;
				return WeaveConf.cutRedisParam(strArg.val);
			} else if (arg instanceof ProtocolKeywordArgument) {
				return arg.toString();
			} else {
				// Try generic toString for IntegerArgument, DoubleArgument and other types
				return arg.toString();
			}
		} catch (Throwable t) {
			// Any failure renders this argument as null, so only it is skipped and the rest are
			// still collected.
			WeaveConf.logLettuceException(t);
		}

		return null;
	}

	private String handleByteArray(byte[] bytes) {
		// Null or empty arrays give null, which extractAllParams drops.
		if (bytes == null || bytes.length == 0) {
			return null;
		}

		// Check for Java serialized object
		if (bytes.length >= 2 && bytes[0] == (byte)0xAC && bytes[1] == (byte)0xED) {
			return "[Serialized]";
		}

		// Check whether the leading bytes are printable ASCII text
		boolean isPrintable = true;
		// Only the first 100 bytes are inspected, and tab, LF and CR count as printable. A
		// 200-byte array whose first bad byte is at index 150 is still treated as text.
		for (int i = 0; i < Math.min(bytes.length, 100); i++) {
			byte b = bytes[i];
			if ((b < 32 || b > 126) && b != 9 && b != 10 && b != 13) {
				isPrintable = false;
				break;
			}
		}

		if (isPrintable) {
			// Decodes with the platform default charset before shortening.
			String text = new String(bytes);
			return WeaveConf.cutRedisParam(text);
		} else {
			// Binary data
			return "[Binary]";
		}
	}

	@SkipLoad
	abstract static class SingularArgument {

		SingularArgument() {
		}
	}

	@SkipLoad
	static class KeyArgument<K, V> extends SingularArgument {
		K key;
		RedisCodec<K, V> codec;

		KeyArgument() {
		}
	}

	@SkipLoad
	static class ValueArgument<K, V> extends SingularArgument {
		V val;
		RedisCodec<K, V> codec;

		ValueArgument() {
		}
	}

	@SkipLoad
	static class BytesArgument extends SingularArgument {
		byte[] val;

		@Override
		@SkipMethod
		public String toString() {
			return (String) OriginMethod.call();
		}
	}

	@SkipLoad
	static class ProtocolKeywordArgument extends BytesArgument {

		@Override
		@SkipMethod
		public String toString() {
			return (String) OriginMethod.call();
		}
	}

	@SkipLoad
	static class StringArgument extends SingularArgument {
		String val;

		@Override
		@SkipMethod
		public String toString() {
			return (String) OriginMethod.call();
		}
	}

	/**
	 * Integer and double arguments are rendered by the generic toString branch in extractArgValue.
	 */
	@SkipLoad
	static class IntegerArgument extends SingularArgument {

		@Override
		@SkipMethod
		public String toString() {
			return (String) OriginMethod.call();
		}
	}

	@SkipLoad
	static class DoubleArgument extends SingularArgument {

		@Override
		@SkipMethod
		public String toString() {
			return (String) OriginMethod.call();
		}
	}

}
