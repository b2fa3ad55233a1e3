package fr.fenbelix.crosswords.data.model.fresh;

public class LetterInfo {

    public static final String TABLE_NAME = "words";

    public static final String COLUMN_WORD = "word";

    private int probability;
    private int points;

    /**
     * Both values stay zero, because no code in this class ever assigns them.
     */
    public int getProbability() {
        return probability;
    }

    public int getPoints() {
        return points;
    }
}
