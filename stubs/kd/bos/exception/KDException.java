// Stand-in for the platform's KDException: an error code and the details passed with it.
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : errorCode.getMessage() + " " + Arrays.toString(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
