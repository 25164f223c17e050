/*
 * Outcome object that pairs a success flag with a code and a message, where code 0 means success.
 */
package app.util;

public class SDDReturnResult {

    public boolean success = false;
    public int code = -1;
    public String message;
    
    /**
     * Success sets code to 0; failure keeps the default of -1.
     */
    public SDDReturnResult(boolean success, String message){
        this.success = success;
        this.message = message;
        if(success){
            this.code = 0;
        }
    }

    public SDDReturnResult(boolean success, int code, String message){
        // Requires success exactly when code is 0 (&& binds before ||). (true, 0) and (false, 3)
        // are accepted; (true, 3) and (false, 0) throw.
        if(success && code != 0 || !success && code == 0){
            throw new RuntimeException("invalidate code");
        }
        this.success = success;
        this.message = message;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "SDDReturnResult{" +
                "success=" + success +
                ", code=" + code +
                ", msg='" + message + '\'' +
                '}';
    }
}
