package nxd.data;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

import nxd.util.CommonUtil;

/**
 * The iOS mobile config template. It is stored Base64-encoded, as Main stores it: decode() turns
 * the stored text into the template after a read, sanitize() turns it back before a write.
 */
public class MobileConfigData {
	public String template = "";

	public void decode() {
		// Not idempotent: each call decodes or encodes once more, so call decode() exactly once
		// after a read and sanitize() exactly once before a write.
		template = new String(Base64.decodeBase64(CommonUtil.toStr(template)), StandardCharsets.UTF_8);
	}

	public void sanitize() {
		template = Base64.encodeBase64String(CommonUtil.toStr(template).getBytes(StandardCharsets.UTF_8));
	}
}
