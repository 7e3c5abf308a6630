package com.selnerix;

/**
 * One progress report: what happened (a code the observer knows), and index out of count done.
 * The count is 0 when there is none and -1 when it is unknown.
 */
public class Progress {

    public int what;
    public int index;
    public int count;

    public Progress(int what, int index, int count) {
        this.what = what;
        this.index = index;
        this.count = count;
    }

    /**
     * Sends the report to the observable, if there is one.
     */
    public static void notify(IObservable observable, int what, int index, int count) {
        if (observable != null)
            observable.update(new Progress(what, index, count));
    }

    public static void notify(IObservable observable, int what) {
        notify(observable, what, 0, 0);
    }

    @Override
    public String toString() {
        return "Progress " + what + ": " + index + "/" + count;
    }
}
