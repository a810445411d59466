/*
 * Carries the details of one blocked lookup (domain, user key, client address, policy, categories,
 * groups, reason and operator id) under the key "clientIp,domain". It is filled from a Request,
 * read back from a pipe-separated line by parse, or built as a placeholder by createFor. serialize
 * writes the eight fields in the same order that parse reads them, so the two must change
 * together.
 */
package nxd.lookup;

import nxd.util.CommonUtil;
import nxd.util.DateUtil;

public class NxError 
{
	public String key = "";
	public String domain = "";
	public String userName = "";
	public String clientIp = "";
	
	public String policyName = "";
	public String categoryLine = "";
	public String groupLine = "";
	public String reasonDetail = "";
	
	public int createTime = 0;
	
	public int opId = 0;
	
	public NxError()
	{
		this.createTime = DateUtil.now();
	}
		
	/**
	 * Reads req.policy, req.user and req.category directly, so all three must be set before an
	 * error is built. clientIp is the address passed in, which may differ from the request's own
	 * client address.
	 */
	public NxError(Request req, String relayIp)
	{
		this.createTime = DateUtil.now();
		
		this.domain = req.domain;
		this.userName = req.getUserKey();
		this.clientIp = relayIp;
		
		this.policyName = req.policy.name;
		this.categoryLine = CommonUtil.toStr(req.categoryNames);
		this.groupLine = req.user.getGroupLine();
		this.reasonDetail = req.reasonDetail;
		this.opId = req.category.id;
		
		this.key = String.format("%s,%s", this.clientIp, this.domain);
	}
	
	/**
	 * Uses the request's own client address for both clientIp and the key.
	 */
	public NxError(Request req)
	{
		this(req, req.clientAddress);
	}	
	
	public String serialize()
	{
		// Fields are joined with '|' and are not escaped. opId comes last and is never empty, so
		// String.split keeps empty text fields in the middle and parse still sees eight parts.
		return String.format("%s|%s|%s|%s|%s|%s|%s|%s", this.domain, this.userName, 
					this.clientIp, this.policyName, this.categoryLine, 
					this.groupLine, this.reasonDetail, this.opId);
	}
	
	/**
	 * A placeholder that holds only the address, the domain and the MASTER_DOWN reason text; the
	 * other text fields stay empty and opId stays 0.
	 */
	public static NxError createFor(String cltIp, String domain)
	{
		NxError nxerr = new NxError();
		
		nxerr.domain = domain;
		nxerr.clientIp = cltIp;
		
		nxerr.reasonDetail = BlockReason.describe(BlockReason.MASTER_DOWN);
		
		return nxerr;
	}
	
	public static NxError parse(String s)
	{
		String[] parts = s.split("\\|");
		// Any other field count, such as a value that contained '|', makes the whole line
		// rejected.
		if (parts.length != 8) {
			return null;
		}
		
		NxError nxerr = new NxError();
		nxerr.domain = parts[0];
		nxerr.userName = parts[1];
		nxerr.clientIp = parts[2];
		
		nxerr.policyName = parts[3];
		nxerr.categoryLine = parts[4];
		nxerr.groupLine = parts[5];
		nxerr.reasonDetail = parts[6];
		
		nxerr.opId = CommonUtil.parseInt(parts[7]);
		
		// Rebuilt the same way as in the constructor, so a parsed error replaces a local one for
		// the same address and domain.
		nxerr.key = String.format("%s,%s", nxerr.clientIp, nxerr.domain);
		return nxerr;
	}
	
	@Override
	public String toString() 
	{
		return "NxError{" + "kw=" + this.key + ", domain=" + this.domain 
				+ ", uname=" + this.userName + ", cltIp=" + this.clientIp
				+ ", policyName=" + this.policyName + ", catnameline=" + this.categoryLine
				+ ", grpline=" + this.groupLine + ", reasonDetail=" + this.reasonDetail 
				+ ", opId=" + this.opId + '}';
    }
}
