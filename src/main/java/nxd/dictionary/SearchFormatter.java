/*
 * Translates between category IDs and display names using two maps filled by addEntry. toNames
 * turns a bit set into a comma-joined list of names, and toBitSet parses such a list back. Lookups
 * of unknown IDs or names fall back to the configured unclassified label or to 0.
 */
package nxd.dictionary;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import app.core.AppConfig;
import nxd.util.CommonUtil;

public class SearchFormatter {
    private static SearchFormatter instance = null;

    private AppConfig settings = null;

    private Map<Integer, String> idToName = null;
    private Map<String, Integer> nameToId = null;

    private SearchFormatter() {
        this.settings = AppConfig.getInstance();

        this.idToName = new HashMap<Integer, String>();
        this.nameToId = new HashMap<String, Integer>();
    }

    public static SearchFormatter getInstance() {
        if (instance == null) instance = new SearchFormatter();
        return instance;
    }

    public void clear() {
        this.idToName.clear();
        this.nameToId.clear();
    }

    public void addEntry(int id, String name) {
        this.idToName.put(id, name);
        // Re-adding an ID or a name overwrites its mapping; if one name is given two IDs, nameToId
        // keeps only the last while idToName keeps both.
        this.nameToId.put(name, id);
    }

    public String toNames(BitSet categories) {
        if (categories == null || categories.isEmpty()) return this.settings.getUnclassifiedLabel();
        StringBuilder builder = new StringBuilder();

        // Join all of the names using commas.
        for(int i = categories.nextSetBit(0); i >= 0; i = categories.nextSetBit(i + 1)) {
            // Bits are visited in ascending order and IDs without a name are skipped: bits {2, 5}
            // with only 2 named "News" give "News", and if no bit has a name the unclassified
            // label is returned.
            String name = this.idToName.get(i);
            if (name != null) {
                if (builder.length() > 0) builder.append(',');
                builder.append(name);
            }
        }

        if (builder.length() == 0) return this.settings.getUnclassifiedLabel();

        return builder.toString();
    }

    public String format(BitSet categories) { return this.toNames(categories); }

    public BitSet toBitSet(String names) {
        BitSet bitSet = new BitSet();

        if (CommonUtil.isEmpty(names)) return bitSet;

        String[] array = names.split(",");
        Integer id = null;

        for(String name : array) {
            name = name.trim();
            // Each trimmed name is looked up exactly, so " News , Sports" sets both IDs, while
            // unknown names are silently ignored.
            id = this.nameToId.get(name);

            if (id != null) {
                bitSet.set(id);
            }
        }

        return bitSet;
    }

    public String nameOf(int id) {
        String name = this.idToName.get(id);
        if (CommonUtil.isEmpty(name)) return this.settings.getUnclassifiedLabel();
        else return name;
    }

    public int idOf(String name) {
        Integer id = this.nameToId.get(name);
        if (id == null) return 0;
        return id;
    }
}
