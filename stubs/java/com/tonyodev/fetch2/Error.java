package com.tonyodev.fetch2;

/** Stand-in for Fetch2's com.tonyodev.fetch2.Error: why a request or download failed. */
public enum Error {
    UNKNOWN,
    REQUEST_ALREADY_EXIST,
    REQUEST_WITH_FILE_PATH_ALREADY_EXIST,
    HTTP_NOT_FOUND,
    UNKNOWN_HOST,
    CONNECTION_TIMED_OUT,
    FILE_NOT_CREATED
}
