package com.selnerix;

/**
 * Receives the progress of a long task.
 */
public interface IObservable {

    void update(Progress progress);
}
