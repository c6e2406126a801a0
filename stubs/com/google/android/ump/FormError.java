package com.google.android.ump;

/** Stand-in for the User Messaging Platform's form error (UMP isn't served). */
public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() { return message; }
}
