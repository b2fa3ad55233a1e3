package fr.fenbelix.crosswords.data.model.seven;

import java.util.Comparator;

public class SevenLettersComparator implements Comparator<String> {

    @Override
    public int compare(final String s, final String s2) {
        // Shorter strings sort first. Strings of equal length are then ordered alphabetically,
        // ignoring case.
        if (s.length() != s2.length()) {
            return s.length() - s2.length();
        }
        return s.compareToIgnoreCase(s2);
    }
}
