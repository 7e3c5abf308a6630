/*
 * Supplies list rows built from AnswerHolder items. The adapter inflates or reuses a row view and
 * hands it to the caller's ISetViewValueForAnswer, which fills in the widgets. This keeps the
 * adapter free of any knowledge of the row layout.
 */
package com.raltarex.moaracuvintelor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class AnswersAdapter extends ArrayAdapter<AnswerHolder> {

    private final Activity context;
    private final List<AnswerHolder> listOfAnswers;
    private final ISetViewValueForAnswer iSetViewValueForAnswer;
    private final int layoutId;

    public AnswersAdapter(Activity context, int layoutId, List<AnswerHolder> listOfAnswers, ISetViewValueForAnswer iSetViewValueForAnswer) {
        super(context, layoutId, listOfAnswers);
        this.context = context;
        this.layoutId = layoutId;
        this.listOfAnswers = listOfAnswers;
        this.iSetViewValueForAnswer = iSetViewValueForAnswer;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // The row is inflated with no parent, so it is not attached here; the list attaches
            // the returned view itself.
            view = context.getLayoutInflater().inflate(layoutId, null);
        }

        // This runs for new and recycled views alike, so the callback must set every field, or a
        // reused row keeps the values of an earlier answer.
        iSetViewValueForAnswer.setViewValueForAnswer(view, listOfAnswers.get(position));
        return view;
    }
}
