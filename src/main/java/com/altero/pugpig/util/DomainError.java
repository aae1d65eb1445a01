package com.altero.pugpig.util;

/**
 * An error with a domain and a code, such as an HTTP status ("HTTP", 404).
 */
public class DomainError extends Exception {
    private final String domain;
    private final int code;

    public DomainError(String domain, int code) {
        // The message reads like "HTTP error 404" for ("HTTP", 404).
        super(domain + " error " + code);
        this.domain = domain;
        this.code = code;
    }

    public String domain() {
        return domain;
    }

    public int code() {
        return code;
    }
}
