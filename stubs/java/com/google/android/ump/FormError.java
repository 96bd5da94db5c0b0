// Stand-in for Google UMP consent (not served by any registry): the error of a consent form; no
// form is shown, so none is ever made.
package com.google.android.ump;

public final class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
