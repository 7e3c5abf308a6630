/*
 * Reports an error from a message resource id or text, plus an exception.
 */
package com.raltarex.cuvinteledexonline;

public interface IShowErrorMessage {
    void showErrorMessage(int toastMessageId, Exception exception);

    void showErrorMessage(String toastMessage, Exception exception);
}
