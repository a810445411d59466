package nxd.data;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * The block, login and welcome pages. They are stored Base64-encoded, as Main stores them:
 * decode() turns the stored text into html after a read, sanitize() turns html back into the
 * stored text before a write.
 */
public class BlockPageData {
	public String blockPage = "";
	public String loginPage = "";
	public String welcomePage = "";

	public void decode() {
		// Run only on stored text: decoding html that was never encoded gives garbage.
		blockPage = new String(Base64.decodeBase64(blockPage), StandardCharsets.UTF_8);
		loginPage = new String(Base64.decodeBase64(loginPage), StandardCharsets.UTF_8);
		welcomePage = new String(Base64.decodeBase64(welcomePage), StandardCharsets.UTF_8);
	}

	public void sanitize() {
		// This encodes rather than cleans, and a second call encodes twice, so call it once per
		// write. A null page throws.
		blockPage = Base64.encodeBase64String(blockPage.getBytes(StandardCharsets.UTF_8));
		loginPage = Base64.encodeBase64String(loginPage.getBytes(StandardCharsets.UTF_8));
		welcomePage = Base64.encodeBase64String(welcomePage.getBytes(StandardCharsets.UTF_8));
	}
}
