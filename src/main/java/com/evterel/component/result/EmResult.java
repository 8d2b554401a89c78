/*
 * Carries the status code and message shared with EmResult2, which extends it; the public fields
 * and the getter/setter pairs reach the same two values.
 */
package com.evterel.component.result;

/**
 * 接口返回的基础结构: {"code": 1, "message": "..."}; code 1 means success.
 */
public class EmResult {

    public int code;

    public String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
