// Stand-in for the valvadex agent (the host that loads this module): one transaction's trace.
package valvadex.agent.trace;

import java.util.List;
import java.util.Vector;

import valvadex.util.KeyGen;

public class TraceContext {
	private static final String POID = Long.toHexString(KeyGen.next());

	public final String serviceName;
	public final long txid = KeyGen.next();
	private final long startTime = System.currentTimeMillis();
	public final List<Object> profile = new Vector<Object>();
	public long mtid;
	public boolean mtid_build_checked;
	public long mcaller_txid;
	public long mcaller_stepId;
	public String mcaller_poid;
	public String mcaller_url;
	public String mcallerTraceparentValue;

	public TraceContext(String serviceName) {
		this.serviceName = serviceName;
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	public void setCallerPOID(String poid) {
		mcaller_poid = poid;
	}

	// "mtid,txid,stepId" in hex
	public String transferMTID_CALLERTX(long stepId) {
		return Long.toHexString(mtid) + "," + Long.toHexString(txid) + "," + Long.toHexString(stepId);
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] v = value.split(",");
		mtid = Long.parseUnsignedLong(v[0], 16);
		mcaller_txid = Long.parseUnsignedLong(v[1], 16);
		mcaller_stepId = Long.parseUnsignedLong(v[2], 16);
		if (mtid != 0)
			mtid_build_checked = true;
	}

	public String transferSPEC_URL1() {
		return serviceName;
	}

	public void setTransferSPEC_URL1(String url) {
		mcaller_url = url;
	}

	// W3C traceparent: the trace id ends with the mtid, the parent id is the step id.
	public String trasferMTID_TRACEPARENT(long stepId) {
		if (mtid == 0)
			return null;
		String v = mcallerTraceparentValue;
		String high = v != null && v.length() == 32 ? v.substring(0, 16) : "0000000000000000";
		return String.format("00-%s%016x-%016x-01", high, mtid, stepId);
	}

	public static String transferPOID() {
		return POID;
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}
}
