/*
 * Turns free text into a lowercase slug-like form. Accents are removed first; then punctuation and
 * separators become single dashes or vanish, and a few letters without a decomposition are spelled
 * out in ASCII. simplifiedString runs stripDiacritics before stripNonDiacritics, so a letter such
 * as é is already a plain e when the map lookup happens.
 */
package com.velderex.TMZ_Den_Haag;

import com.google.common.collect.ImmutableMap;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class StringSimplifier {
    /** Default replace character in case of badchar in a string */
    public static final char DEFAULT_REPLACE_CHAR = '-';
    
    /**
     * String form of the dash, used as a map value and to compare against each emitted piece.
     */
    public static final String DEFAULT_REPLACE = String.valueOf(DEFAULT_REPLACE_CHAR);
    
    /** Replacement rules for characters that are not diacritics */
    private static final ImmutableMap<String, String> NONDIACRITICS = new ImmutableMap.Builder<String, String>()
            .put(".", "")
            .put("\"", "")
            .put("'", "")
            .put(" ", DEFAULT_REPLACE)
            .put("]", DEFAULT_REPLACE)
            .put("[", DEFAULT_REPLACE)
            .put(")", DEFAULT_REPLACE)
            .put("(", DEFAULT_REPLACE)
            .put("=", DEFAULT_REPLACE)
            .put("!", DEFAULT_REPLACE)
            .put("/", DEFAULT_REPLACE)
            .put("\\", DEFAULT_REPLACE)
            .put("&", DEFAULT_REPLACE)
            .put(",", DEFAULT_REPLACE)
            .put("?", DEFAULT_REPLACE)
            .put("°", DEFAULT_REPLACE)
            .put("|", DEFAULT_REPLACE)
            .put("<", DEFAULT_REPLACE)
            .put(">", DEFAULT_REPLACE)
            .put(";", DEFAULT_REPLACE)
            .put(":", DEFAULT_REPLACE)
            .put("_", DEFAULT_REPLACE)
            .put("#", DEFAULT_REPLACE)
            .put("~", DEFAULT_REPLACE)
            .put("+", DEFAULT_REPLACE)
            .put("*", DEFAULT_REPLACE)
            .put("Ł", "l")
            .put("ł", "l")
            .put("ß", "ss")
            .put("æ", "ae")
            .put("ø", "o")
            .put("©", "c")
            .put("Ð", "d")
            .put("ð", "d")
            .put("Đ", "d")
            .put("đ", "d")
            .put("Ɖ", "d")
            .put("ɖ", "d")
            .put("Þ", "th")
            .put("þ", "th")
            .build();

    /** Pattern matching combining diacritical marks, modifier letters and modifier symbols */
    public static final Pattern DIACRITICS_AND_FRIENDS = Pattern.compile("[\\p{InCombiningDiacriticalMarks}\\p{Lm}\\p{Sk}]+");           
       
    /** Main conversion method, simplifying strings */
    public static String simplifiedString(String orig) {
        if (orig == null) 
            return null;
        
        // Example: "Café (Den Haag)" becomes "Cafe (Den Haag)" after stripping accents, then
        // "Cafe-Den-Haag", and finally "cafe-den-haag".
        String ret = stripNonDiacritics(stripDiacritics(orig));          
        // If everything was removed, e.g. "...", the untouched original is returned, not
        // lowercased.
        return ret.length() == 0 ? orig : ret.toLowerCase();       
    }
    
    /** For each element which is not in the hash map, put the element itself inside */
    private static String stripNonDiacritics(String orig) {      
        StringBuffer ret = new StringBuffer();
        // Last appended piece, used to collapse runs of dashes; it also records empty pieces, so
        // two dashes separated by a removed character such as a dot are both kept.
        String lastchar = null;
        
        String source, replace, toReplace;
       
        for (int i = 0; i < orig.length(); i++) {
            // Works one UTF-16 char at a time, matching the single-character map keys.
            source = orig.substring(i, i + 1);

            replace = NONDIACRITICS.get(source);
            if (replace == null)
                replace = source;

            toReplace = replace;
            // A dash right after a dash is dropped, so "a ( b" yields "a-b".
            if (DEFAULT_REPLACE.equals(lastchar) && DEFAULT_REPLACE.equals(toReplace)) {
                toReplace = "";
            }
            else {
                lastchar = toReplace;
            }
            ret.append(toReplace);
        }
        
        // Removes at most one trailing dash; leading dashes stay, e.g. " a " gives "-a".
        if (ret.length() > 0 && (DEFAULT_REPLACE_CHAR == ret.charAt(ret.length() - 1))) {
            ret.deleteCharAt(ret.length() - 1);        
        }
        
        return ret.toString();
    }
    
    /** Remove diacritics and retrieve the ASCII representation from a string */
    private static String stripDiacritics(String str) {
        // NFD splits an accented letter into its base letter and a combining mark, e.g. é into e
        // and U+0301, so the pattern below can delete the mark.
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = DIACRITICS_AND_FRIENDS.matcher(str).replaceAll("");
        return str;
    }
}
