/*
 * Process-wide executor that runs ContextTask instances on a fixed pool of two threads, so at most
 * two run at once and the rest wait in its queue. The nested holder class creates the shared
 * instance when getInstance first touches it.
 */
package app.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 *
 * A @Singleton, 负责线程调度，即：限制线程池大小
 */

public class TaskExecutor {

    public ExecutorService executor;

    public static TaskExecutor getInstance(){
        return TaskExecutor.SingletonHolder.getInstance();
    }

    public static class SingletonHolder{
        public static TaskExecutor INSTANCE = new TaskExecutor();
        public static TaskExecutor getInstance(){
            return INSTANCE;
        }
    }

    public TaskExecutor(){
        this.createPool();
    }

    public void execute(ContextTask task){
        try{
            executor.execute(task);
        }catch(RejectedExecutionException e){
            e.printStackTrace();
        }

    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public final void createPool() {
        executor = Executors.newFixedThreadPool(2);
    }
}
