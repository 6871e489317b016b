package com.zenrivio.network;

/**
 * Outcome of a network request.
 */
public enum NetworkError {

    NO_ERROR,

    NOT_AVAILABLE
}
