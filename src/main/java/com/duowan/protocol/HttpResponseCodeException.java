/*
 * Checked exception with no members, thrown by WupMaster.performRequest for HTTP statuses of 400
 * or above.
 */
package com.duowan.protocol;

public class HttpResponseCodeException extends Exception {
}
