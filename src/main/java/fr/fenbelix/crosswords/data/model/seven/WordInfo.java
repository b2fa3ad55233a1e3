package fr.fenbelix.crosswords.data.model.seven;

public class WordInfo {

    private int total;
    private int guessed;

    /**
     * Goes negative if increaseGuessed is called more often than increaseTotal, since nothing
     * clamps it.
     */
    public int getRemaining() {
        return total - guessed;
    }

    public int getTotal() {
        return total;
    }

    public void increaseGuessed() {
        guessed++;
    }

    public void increaseTotal() {
        total++;
    }
}
