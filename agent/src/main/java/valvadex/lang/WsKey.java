package valvadex.lang;

import valvadex.util.BitUtil;

public class WsKey {
	/** wsid-platform-sysid for a workspace pcode, else the number. */
	public static String toString(long pcode) {
		int wsid = BitUtil.getHigh(pcode);
		int low = (int) pcode;
		// E.g. high 7 and low 0x00650005 give "7-101-5".
		return wsid > 0 ? wsid + "-" + (low >>> 16) + "-" + (low & 0xffff) : Long.toString(pcode);
	}
}
