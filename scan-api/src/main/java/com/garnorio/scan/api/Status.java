package com.garnorio.scan.api;

/**
 * The state of a scan on the server: a new scan is unstarted; a scan that failed or was stopped is in error.
 */
public enum Status {
    UNSTARTED,
    ERROR
}
