/*
 * Immutable value for one answer option: the option's word and position, the correct word and
 * position for the same item, an HTML form of the answer, and whether this option is the right
 * one.
 */
package com.raltarex.moaracuvintelor;

public class AnswerHolder {
    public final String word;
    public final String millDataId;
    public final int correctIndex;
    public final int currentIndex;
    public final String correctWord;
    public final boolean isCorrect;
    public final String html;

    public AnswerHolder(String millDataId, int correctIndex, String correctWord, int currentIndex, String word, String html, boolean isCorrect) {
        this.millDataId = millDataId;
        this.correctIndex = correctIndex;
        this.currentIndex = currentIndex;
        this.correctWord = correctWord;
        this.word = word;
        this.html = html;
        this.isCorrect = isCorrect;
    }

    @Override
    public String toString() {
        // Debug text only; it leaves out millDataId and both indexes.
        return " word:" + word +
                " isCorrect:" + isCorrect +
                " correctWord:" + correctWord +
                " html:" + html;
    }
}
