/*
 * Groups the answer options that belong to one item id and prints them for debugging.
 */
package com.raltarex.moaracuvintelor;

import java.util.ArrayList;
import java.util.List;

public class Question {
    public List<AnswerHolder> list;
    public final String millDataId;

    Question(String millDataId, List<AnswerHolder> list) {
        this.millDataId = millDataId;
        // The list is copied, so later changes to the caller's list do not reach the question.
        this.list = new ArrayList<>(list);
    }

    @Override
    public String toString() {
        // The header reads the first answer, so an empty list throws here.
        String result = "\n" + list.get(0).word + " " + list.get(0).correctIndex + "\n";
        for (int i = 0; i < list.size(); i++) {
            result += i + ". " + list.get(i) + "\n";
        }
        return result;
    }
}
