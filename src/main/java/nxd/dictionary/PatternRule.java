package nxd.dictionary;

import java.util.regex.Pattern;

/**
 * One compiled pattern and the category ID it assigns.
 */
class PatternRule {
    public Pattern pattern = null;
    public int category = 0;

    public PatternRule(Pattern pattern, int category) {
        this.pattern = pattern;
        this.category = category;
    }
}
