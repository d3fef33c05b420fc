package app.core.service;

/** What a service call gives back. */
public class ServiceResult {
    public static class Result<T> {
        public boolean success;
        /** The server's message, if it gave one. */
        public String message;
        public T data;
    }
}
