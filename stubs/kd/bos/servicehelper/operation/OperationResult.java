// Stand-in for the host platform's operation result: success, or the failure message.
package kd.bos.servicehelper.operation;

public class OperationResult {

    private final boolean success;

    private final String message;

    OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
