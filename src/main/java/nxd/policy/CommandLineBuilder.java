/*
 * Produces the argument string for a filtering client. setBlockList normalizes a block-list text,
 * buildCommandLine caches a line built from enabled, cacheTtl and the block list, and
 * getCommandLine appends per-call fd: filter ids taken from WhiteRuleSet. When enabled is false,
 * both build and lookup yield only the default flags.
 */
package nxd.policy;

import java.util.ArrayList;
import java.util.List;

import nxd.dictionary.WhiteRuleSet;
import nxd.util.CommonUtil;

public class CommandLineBuilder {

    public boolean enabled = false;
    public int cacheTtl = 0;
    public int opId = 0;
    private String blockList = "";
    private String commandLine = "";

    public CommandLineBuilder() {

    }

    /**
     * Each line is trimmed and kept unless it starts with #, then joined with single spaces:
     * "a.com\n#x\nb.com" becomes "a.com b.com". Blank lines add extra spaces, which
     * buildCommandLine later collapses.
     */
    public synchronized void setBlockList(String content) {

        // remove comments
        String[] lines = content.split("\\n");
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            line = line.trim();
            if (!line.startsWith("#")) {
                builder.append(line).append(" ");
            }
        }

        this.blockList = builder.toString().trim();
    }

    public String getDefaultFlags() {
        return "-df";
    }

    /**
     * Must be called after enabled, cacheTtl and blockList change, or getCommandLine returns the
     * stale line.
     */
    public synchronized void buildCommandLine() {

        if (!this.enabled) {
            this.commandLine = this.getDefaultFlags();
            return;
        }

        List<String> args = new ArrayList<>();
        if (this.enabled) {
            args.add("-ef");
        }
        if (this.cacheTtl > 0) {
            args.add("ct:" + this.cacheTtl);
        }

        // The field itself is rewritten in semicolon form, so repeated builds give the same
        // result. "a.com b.com" becomes "a.com;b.com", and with cacheTtl 300 the line is "-ef
        // ct:300 bk:a.com;b.com". An empty list still emits "bk:".
        this.blockList = this.blockList.replaceAll("\\s+", "\\;");
        args.add("bk:" + this.blockList);

        this.commandLine = String.join(" ", args);
    }

    /**
     * The cached line is used as is, so fd: ids apply per call and are never stored. Policy ids
     * come first, and the block's ids are appended after a comma only when blockId > 0.
     */
    public synchronized String getCommandLine(int blockId, int policyId) {
        if (!this.enabled) {
            return this.getDefaultFlags();
        }

        WhiteRuleSet ruleSet = WhiteRuleSet.getInstance();
        String fids = ruleSet.getPolicyIdString(policyId);
        if (blockId > 0) {
            String fids2 = ruleSet.getPolicyBlocks(blockId);
            if (CommonUtil.isEmpty(fids)) {
                fids = fids2;
            } else {
                fids += "," + fids2;
            }
        }

        String line = this.commandLine;
        if (!CommonUtil.isEmpty(fids)) {
            line += " fd:" + fids;
        }
        return line;
    }
}
