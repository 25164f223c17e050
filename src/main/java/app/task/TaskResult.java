/*
 * Holds a request outcome: a numeric code (HttpRequestTask uses 0, -1 and 8888) and the response
 * text or error message.
 */
package app.task;

public class TaskResult {

    public int code;
    public String value;

    public TaskResult(int code, String value){
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TaskResult{" +
                "code=" + code +
                ", value='" + value + '\'' +
                '}';
    }
}
