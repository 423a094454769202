// Stand-in for the platform's KDBizException: a business fault told by its message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
}
