/*
 * Abstract Runnable that carries an Android Context for subclasses; TaskExecutor.execute runs
 * their run() on its shared pool.
 */
package app.task;

import android.content.Context;

/**
 * 上下文服务
 */

public abstract class ContextTask implements Runnable{

    public Context context;

    public ContextTask(Context context){
        this.context = context;
    }
    /**
     * The no-argument constructor leaves context null.
     */
    public ContextTask(){}

}
