/*
 * Registers a broadcast receiver for the system date-change action on the context passed to init.
 * An atomic flag makes register and unregister idempotent, so repeated calls neither register
 * twice nor unregister a receiver that is not registered. init must run before register, because
 * register uses the stored context.
 */
package app.infra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicBoolean;

public class DateChangeMonitor {
    private Context context;
    private DateChangeReceiver receiver;
    private AtomicBoolean registered = new AtomicBoolean(false);


    public void init(Context context) {
        this.context = context;
        register();
    }

    public void register() {
        // Only the call that flips the flag from false to true builds and registers a receiver.
        if(registered.compareAndSet(false, true)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            receiver = new DateChangeReceiver(this);
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if(registered.compareAndSet(true,false)) {
            if(receiver != null) {
                context.unregisterReceiver(receiver);
                // Clearing the field means the next register builds a new receiver.
                receiver = null;
            }
        }
    }

    private static class DateChangeReceiver extends BroadcastReceiver {

        public DateChangeReceiver(DateChangeMonitor monitor) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_DATE_CHANGED.equals(action)) {

            }
        }
    }

    private DateChangeMonitor() {
    }

    public  static DateChangeMonitor getInstance() {
        return DateChangeMonitor.DateChangeMonitorHolder.getInstance();
    }

    private static class DateChangeMonitorHolder {
        /**
         * Created once, when getInstance first loads the holder class.
         */
        private static DateChangeMonitor instance = new DateChangeMonitor();

        private static DateChangeMonitor getInstance() {
            return instance;
        }
    }
}
