package com.app.tracking;

/**
 * Checked exception for tracking failures. It carries either a message or the underlying cause.
 */
public class TrackingException extends Exception {

    public TrackingException() {

    }

    /**
     * message : exception được ném đi
     * @param message
     */
    public TrackingException(String message) {
        super(message);
    }

    /**
     * throwable: lỗi xảy ra trong khối code này
     * @param throwable
     */
    public TrackingException(Throwable throwable) {
        super(throwable);
    }
}
