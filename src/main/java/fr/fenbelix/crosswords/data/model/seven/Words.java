package fr.fenbelix.crosswords.data.model.seven;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class Words {
    public static final String TABLE_NAME = "words";

    public static final String COLUMN_ID = "id";
    private static final String COLUMN_WORD = "word";
    private static final String COLUMN_POSSIBLE = "words";

    private String word;
    private List<String> possible;
    private int id;

    private Words() {
    }

    public Words(String word, List<String> possible) {
        this.word = word;
        this.possible = possible;
    }

    /**
     * Reads the "word" and "words" keys. The id keeps its default of 0.
     */
    public static Words newInstance(Hashtable<String, String> values) {

        Words words = new Words();

        words.word = values.get(COLUMN_WORD);
        words.possible = new ArrayList<>();

        // StringTokenizer skips empty tokens, so "a,,b" gives [a, b]. A missing "words" key makes
        // the constructor throw.
        StringTokenizer st = new StringTokenizer(values.get(COLUMN_POSSIBLE), ",");
        while (st.hasMoreTokens()) {
            words.possible.add(st.nextToken());
        }

        return words;
    }

    public int getId() {
        return id;
    }

    public String getWord() {
        return word;
    }

    public List<String> getPossible() {
        return possible;
    }

    /**
     * Puts the word on its own line, then each possible word followed by a space, including a
     * trailing space after the last one.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(word);
        sb.append("\n");
        for (String possibleWord : possible) {
            sb.append(possibleWord);
            sb.append(" ");
        }
        return sb.toString();
    }
}
