/*
 * Holds the agent's identity, built from the configured access key and from host details: product
 * code, object id and name, IP and MAC hash, and a cipher made from the key's secret. init runs
 * update once and registers it with ConfObserver, so a changed access key rebuilds the license
 * state. When the key's product code has a positive high half (BitUtil.getHigh), PCODE is rebuilt
 * from that half, PLATFORM and a system id kept by WsSysConf. decideAgentOnameOid picks the object
 * name from a system property or from a name template, then publishes OID and name to Configure,
 * Logger and system properties.
 */
package valvadex.agent;

import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.WsKey;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.slog.SLog;
import valvadex.util.AnsiPrint;
import valvadex.util.BitUtil;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class SecurityMaster {

	public long PCODE;

	public int OID;
	public String ONAME;

	public int IP;
	public int MAC_HASH;

	public byte[] SECURE_KEY;
	public Cypher cypher;
	/**
	 * Eagerly created singleton; every caller shares these public fields.
	 */
	private static SecurityMaster instance = new SecurityMaster();

	public final static SecurityMaster getInstance() {
		return instance;
	}

	/**
	 * Key last passed to resetLicense, so a config notification carrying the same key does not
	 * rebuild the cipher.
	 */
	String lastAccessKey = null;

	public void init() {
		update();
		ConfObserver.add("SecurityMaster", new Runnable() {
			public void run() {
				update();
			}
		});
	}

	private void update() {

		Configure conf = Configure.getInstance();
		String thisAccessKey = conf.accessKey;

		// A blank key returns at once and leaves PCODE and cypher as they were.
		if (StringUtil.isNotEmpty(thisAccessKey) == false) {
            return;
        }
		// The null-cypher test matters when resetLicense threw: lastAccessKey is already set but
		// cypher stays null, so the next notification with the same key tries again.
		if (cypher == null || thisAccessKey.equals(lastAccessKey) == false) {
			lastAccessKey = thisAccessKey;
			update(thisAccessKey);
		}		
	}

	/**
	 * Failures are logged, not thrown, so init and the observer callback keep running.
	 */
	private void update(String thisAccessKey) {
		try {
			resetLicense(thisAccessKey);
		} catch (Exception e) {
			Logger.println(AnsiPrint.red("ValvaDex AccessKey Error :" + e.getMessage()));
		}

	}


	/**
	 * WSID stays 0 unless the key's high half is positive; isWorkspace depends on this.
	 */
	public int WSID = 0;
	public short SYS_ID = 0;
	public final short PLATFORM = 101;

	private void resetLicense(String lic) {
		License.Key key = License.getKey(lic);

		int wsid = BitUtil.getHigh(key.pcode);
		// Example: wsid 5 gives PCODE = composite(5, composite(101, SYS_ID)); if sysid.conf has no
		// positive entry, SYS_ID keeps its prior value, 0 at first.
		if (wsid > 0) {
			short sysid = WsSysConf.read(PLATFORM);
			if (sysid > 0) {
                SYS_ID = sysid;
            }
			this.WSID = wsid;
			this.PCODE = BitUtil.composite(wsid, BitUtil.composite(PLATFORM, this.SYS_ID));
		} else {
			this.PCODE = key.pcode;
		}
		Configure.PCODE = this.PCODE;
		Logger.green("PCODE=" + WsKey.toString(PCODE));
		this.SECURE_KEY = key.security_key;
		this.cypher = new Cypher(this.SECURE_KEY, 0);
	}

	/**
	 * A non-positive sysid is still stored in SYS_ID and PCODE but is not written to sysid.conf;
	 * WSID is used as it is, even when 0.
	 */
	public long resetWsid(short sysid) {
		if (sysid > 0) {
			WsSysConf.reset(PLATFORM, sysid);
		}
		this.SYS_ID = sysid;
		this.PCODE = BitUtil.composite(WSID, BitUtil.composite(PLATFORM, this.SYS_ID));
		Configure.PCODE = this.PCODE;
		Logger.green("PCODE=" + WsKey.toString(this.PCODE));
		return PCODE;
	}

	/**
	 * Only used to log the OID/ONAME line once for each new OID.
	 */
	private long lastOid = 0;

	public void decideAgentOnameOid(String myIp, int mac) {
		System.setProperty("valvadex.ip", myIp);
		// An address containing ':' does not fit four bytes, so it is hashed to an int; an IPv4
		// string is packed from its bytes.
		if (myIp != null && myIp.indexOf(":") >= 0) {
			this.IP = HashUtil.hash(myIp);
		} else {
			this.IP = DataInputX.toInt(IPUtil.toBytes(myIp), 0);
		}
		this.MAC_HASH = mac;
		String oname = StringUtil.trim(System.getProperty("valvadex.oname"));
			
		// An explicit valvadex.oname wins and returns early, so this path never sets valvadex.pid
		// or lastOid.
		if (StringUtil.isNotEmpty(oname)) {
			this.OID = OidUtil.mkOid(oname);
			this.ONAME = oname;
			Configure.OID = this.OID;
			System.setProperty("valvadex.oid", Integer.toString(OID));
			Logger.setProcName(oname);
			Logger.println(AnsiPrint.red("OID: " + this.OID + " ONAME: " + this.ONAME + " IP: " + IPUtil.toString(this.IP))
					+ " PID: " + SysJMX.getProcessPID());
			return;
		}
		Configure conf = Configure.getInstance();
		// load from conf
		OidUtil ou = new OidUtil();
		ou.setIp(IPUtil.toString(this.IP));
		int service_port = CastUtil.cint(System.getProperty("valvadex.port"));
		ou.setPort(service_port);
		ou.setPid(SysJMX.getProcessPID());
		System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
		ou.setHostName(SysJMX.getHostName());
		ou.setType(JavaTypeEnum.getShortName(System.getProperty("valvadex.type", "AP")));
		ou.setCmd(System.getProperty("sun.java.command"));
		ou.setAttr("okind", conf.OKIND_NAME);
		String defName;
		// Micro mode names by okind; otherwise a positive valvadex.port selects the port template
		// and anything else selects the pid template.
		if (conf.VALVADEX_MICRO_ENABLED) {
			defName = conf.getValue("valvadex.name.default", "{okind}-{ip2}-{ip3}");
		} else {
			if (service_port > 0) {
				defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{port}");
			} else {
				defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{pid}");
			}
		}
		// valvadex.name overrides the chosen default; OidUtil.mkOname fills the {…} placeholders
		// from the values set above.
		oname = ou.mkOname(conf.getValue("valvadex.name", defName));
		this.OID = OidUtil.mkOid(oname);
		this.ONAME = oname;
		Configure.OID = this.OID;
		Logger.setProcName(oname);
		System.setProperty("valvadex.oid", Integer.toString(OID));
		System.setProperty("valvadex.oname", ONAME);
		if (lastOid != this.OID) {
			this.lastOid = this.OID;
			Logger.println(SLog.n("oid", this.OID).a("oname", this.ONAME).a("ip", IPUtil.toString(this.IP)).a("pid", SysJMX.getProcessPID()).cyan());
		}
	}

	
	public boolean isWorkspace() {
		return this.WSID > 0;
	}

}
