package com.evterel.component.network;

/**
 * 接口返回了非成功码, or a local check in the chain failed; code is the server's code
 * ({@link ErrCode}) or {@link ErrCode#UNKNOWN_ERR} for a local failure.
 */
public class ApiException extends RuntimeException {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(String message) {
        this(ErrCode.UNKNOWN_ERR.getCode(), message);
    }

    public int getCode() {
        return code;
    }
}
