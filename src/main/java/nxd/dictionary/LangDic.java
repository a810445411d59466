/*
 * Builds the maps behind translate from a base dict.txt and a per-language dict.txt. From the base
 * file, each alias (the text after "->", or the word itself when that is empty) is mapped to its
 * word, and "+" lines collect extension text for the current word. The language file then sets
 * each word's extension text from its own "->" lines and appends its own "+" lines. translate maps
 * an input through alias to word and returns that word's extension text, or returns the input when
 * no alias matches. loadDictionaries replaces both maps, so calling it again switches language.
 */
package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import app.core.AppConfig;
import app.core.AppPaths;
import nxd.util.CommonUtil;
import nxd.util.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LangDic {
    private static LangDic instance = null;
    private Logger log = null;
    private AppConfig appConfig = null;
    private String dictPath = "";
    private String langDictPath = "";
    private Map<String, String> aliasToWord = null;
    private Map<String, String> extensions = null;

    private final int maxLength = 64;

    private LangDic()
    {
        log = LoggerFactory.getLogger(this.getClass());
        appConfig = AppConfig.getInstance();

        loadDictionaries(appConfig.guiLang);
    }

    public static LangDic getInstance()
    {
        if (instance == null) instance = new LangDic();
        return instance;
    }

    private String truncate(String s)
    {
        // Aliases at load time and words in translate go through the same cut and trim, so both
        // sides of the map are normalised alike.
        return CommonUtil.cut(s, maxLength).trim();
    }

    public final void loadDictionaries(String lang)
    {
        aliasToWord = new HashMap<>();
        extensions = new HashMap<>();

        String[] lines;
        String word = "";
        String alias;
        String[] fields;
        String value;

        dictPath = AppPaths.langPath + "/dict.txt";
        // Without the base file both maps stay empty and no file is read.
        if (!FileUtil.exists(dictPath)) {
            log.error("LangDic.readFiles, {} not exists!", dictPath);
            return;
        }

        langDictPath = AppPaths.langPath + "/" + lang + "/dict.txt";
        // A missing language file is only logged, and not at all for the en path; the base file is
        // then read in its place.
        if (!FileUtil.exists(langDictPath) && !langDictPath.contains("/en/")) {
            log.error("LangDic.readFiles, {} not exists!", langDictPath);
        }

        // read default
        lines = FileUtil.readLines(dictPath, "UTF-8");
        for (String line : lines) {
            line = line.trim();

            if (CommonUtil.isEmpty(line) || line.startsWith("#")) continue;

            // extension line (+ ...), appended to the current word
            if (line.startsWith("+")) {
                value = line.substring(1).trim();
                // "+" lines accumulate with spaces. For example, "apple -> fruit", "+ red", "+
                // round" gives extensions["apple"] = "red round". "+" lines before any word line
                // attach to the empty word "".
                value = (CommonUtil.nullToEmpty(extensions.get(word)) + " " + value).trim();
                extensions.put(word, value);
                continue;
            }

            // word line (word -> alias)
            if (line.contains("->")) {
                // A line with nothing after "->" keeps its empty second field.
                fields = CommonUtil.trimAll(line.split("->", -1));
                alias = truncate(fields[1]);
                word = fields[0];
                if (CommonUtil.isEmpty(alias)) alias = word;
                // With a repeated alias, the later line wins.
                aliasToWord.put(alias, word);
                continue;
            }
        }

        // read lang overrides
        if (!FileUtil.exists(langDictPath)) langDictPath = dictPath;
        lines = FileUtil.readLines(langDictPath, "UTF-8");
        // word is reset so that "+" lines at the top of the language file do not attach to the
        // last base word.
        word = "";
        for (String line : lines) {
            line = line.trim();

            if (CommonUtil.isEmpty(line) || line.startsWith("#")) continue;

            // extension line (+ ...), appended to the current word
            if (line.startsWith("+")) {
                value = line.substring(1).trim();
                value = (CommonUtil.nullToEmpty(extensions.get(word)) + " " + value).trim();
                extensions.put(word, value);
                continue;
            }

            if (line.contains("->")) {
                fields = CommonUtil.trimAll(line.split("->", -1));
                word = fields[0];
                value = fields[1];
                // The right side replaces the base extension text for that word, and the following
                // "+" lines append to it. When the base file is reread here, "apple -> fruit" then
                // "+ red" ends as "fruit red".
                extensions.put(word, value);    // make word hit, ignore existence
                continue;
            }
        }
    }

    public String translate(String word)
    {
        // Example: with base line "apple -> fruit" and language line "apple -> pomme",
        // translate("fruit") finds word "apple" and returns "pomme".
        String alias = aliasToWord.get(truncate(word));
        if (CommonUtil.isEmpty(alias)) return word;
        return CommonUtil.toStr(extensions.get(alias));
    }
}
