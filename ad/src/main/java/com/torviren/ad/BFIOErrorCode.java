package com.torviren.ad;

/**
 * Why an ad request failed.
 */
public enum BFIOErrorCode {
	ID_NOT_FOUND, INTERNAL_ERROR, SERVER_ERROR, NO_FILL
}
