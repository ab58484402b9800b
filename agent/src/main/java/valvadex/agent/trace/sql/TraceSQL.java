package valvadex.agent.trace.sql;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import valvadex.lang.ref.BYTE;

public class TraceSQL {
	/** The parameter text's UTF-8 bytes; crc gets their check byte. */
	public static byte[] toParamBytes(String param, BYTE crc) {
		byte[] b = param.getBytes(StandardCharsets.UTF_8);
		CRC32 c = new CRC32();
		c.update(b, 0, b.length);
		// Only the low 8 bits of the CRC32 are kept.
		crc.value = (byte) c.getValue();
		return b;
	}
}
