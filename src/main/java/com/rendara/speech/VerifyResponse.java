/*
 * Holds a verification result as a numeric code, a message and a value.
 */
package com.rendara.speech;

public class VerifyResponse {
    public int code;
    public String message;
    public String value;
}
