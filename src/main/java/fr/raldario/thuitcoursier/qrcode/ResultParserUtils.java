package fr.raldario.thuitcoursier.qrcode;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilitaire qui permet le parsage de flux
 */
public class ResultParserUtils {
	/**
	 * Recherche toutes les occurrences d'un préfixe et renvoie le texte qui le suit jusqu'au terminateur
	 *
	 * @param prefix The target prefix.
	 * @param rawText The raw text to match.
	 * @param terminator The terminator character of the field.
	 * @param trim If {@code true}, trim the match.
	 * @return The matched fields if found. Will return null if no matches foumd.
	 */
	public static String[] matchPrefixedField(String prefix, String rawText, char terminator, boolean trim) {
	    // Collects every non-empty value that follows the prefix up to an unescaped terminator.
	    // With prefix "N:" and ';', "N:a\;b;N:;N:c;" gives ["a;b", "c"]. The escaped ';' stays
	    // inside the value and the empty field is dropped.
	    int rawLength = rawText.length();
        // Stays null until the first kept value, so the method returns null, never an empty array,
        // when nothing is found.
        List<String> matches = null;
        int i = 0;
        while (i < rawLength) {
            // On cherche une instance du préfixe en partant de 'i'
            i = rawText.indexOf(prefix, i);

            // On s'arrête si on ne trouve pas le préfixe
            if (i < 0)
                break;

            // On a trouvé une occurrence du préfixe
            i += prefix.length(); // On passe au caractéres d'après
            int start = i;
            // Loops until an active terminator or the end of the text is reached. Escaped
            // terminators are stepped over one at a time.
            boolean searchingTerminator = true;

            /*
             On cherche le terminateur de buffer sans être précédé d'un "\" d'échappement
             */
            while (searchingTerminator) {
                // On cherche le prochain "terminateur" à partir de l'index 'i' (après le prefixe)
                i = rawText.indexOf(terminator, i);

                if (i < 0) { // Il ne reste plus aucun terminateur... On arêre là la recherche !
                    // No terminator? Appropriate this the end of the data
                    i = rawLength; // l'indice 'i' est positionné à la fin,
                    searchingTerminator = false;
                } else if (countPrecedingBackslashes(rawText, i) % 2 != 0) {
                    // Nombre impair de slashes: le terminateur est échappé, on passe
                    i++;
                } else {
                    // Nombre pair de slashes: c'est un terminateur "actif" et le buffer est terminé
                    searchingTerminator = false;

                    if (matches == null)
                        matches = new ArrayList<>(3); // lazy init

                    // Unescaping happens only after the end is found. So "x\\;" (two backslashes)
                    // ends the field at ';' and yields "x\".
                    String substring = unescapeBackslash(rawText.substring(start, i));

                    // On copie le "buffer" associé au "terminator"
                    if (trim)
                        substring = substring.trim();
                    // Checked after the optional trim, so a field of only spaces is dropped when
                    // trim is true.
                    if (!substring.isEmpty()) {
                        matches.add(substring);
                    }
                    // Steps past the terminator, so the next prefix search starts after this
                    // field.
                    i++;
                }
            }
        }

		if (matches == null || matches.isEmpty()) {
			return null;
		} else {
			return matches.toArray(new String[matches.size()]);
		}
	}
	
	
    /**
     * Compte le nombre de backslashes qui précèdent immédiatement la position donnée
     * @param text le texte à parcourir
     * @param position la position avant laquelle compter
     * @return le nombre de backslashes consécutifs
     */
    public static int countPrecedingBackslashes(CharSequence text, int position) {
        int backslashCount = 0;
        // Walks left from position - 1 and stops at the first other character or at index 0.
        // position 0 gives 0.
        for (int i = position - 1; i >= 0; i--) {
            if (text.charAt(i) == '\\') {
                backslashCount++;
            } else {
                break;
            }
        }
        return backslashCount;
    }

    /**
    * Se differencie de #matchPrfixedField par le retour qui ne contient qu'une seule valeur.
    * @param prefix le préfixe à chercher
    * @param rawText le buffer dans lequel chercher
    * @param terminator le terminateur a chercher dans le buffer, en partant du préfixe
    * @param trim If {@code true}, trim the match.
    * @return La valeur trouvé proche du préfixe, null sinon
    */
    public static String matchSinglePrefixedField(String prefix, String rawText, char terminator, boolean trim) {
        String[] matches = matchPrefixedField(prefix, rawText, terminator, trim);
        // Only the first kept value is returned, although every later field is still parsed.
        // Returns null when nothing is found.
        return matches == null ? null : matches[0];
    }

    /**
     * @param raw input, potentiall with backslash escapes
     * @return raw, with each escaping backslash removed
     */
    public static String unescapeBackslash(String raw) {

        int firstBackslash = raw.indexOf('\\');
        // With no backslash, the input string itself is returned.
        if (firstBackslash < 0) {
            return raw;
        }
        int rawLength = raw.length();
        // The capacity assumes at least one backslash is removed.
        StringBuilder unescaped = new StringBuilder(rawLength - 1);
        unescaped.append(raw.toCharArray(), 0, firstBackslash);
        boolean nextIsEscaped = false;
        for (int i = firstBackslash; i < rawLength; i++) {
            char c = raw.charAt(i);
            // A backslash is dropped and the next character is kept as is, even another backslash.
            // So "a\\\\b" becomes "a\\b", and a lone trailing backslash disappears.
            if (nextIsEscaped || c != '\\') {
                unescaped.append(c);
                nextIsEscaped = false;
            } else {
                nextIsEscaped = true;
            }
        }
        return unescaped.toString();
    }
}
