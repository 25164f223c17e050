/*
 * Pushes the listener's shared layout params onto the holder's container and asks the whole view
 * tree to redraw. One task is posted per animation frame.
 */
package app.card.holder;

public class LayoutRefreshTask implements Runnable {

    public final HeightAnimatorListener listener;

    public LayoutRefreshTask(HeightAnimatorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.holder.container.setLayoutParams(listener.params);
        listener.holder.recyclerView.getRootView().postInvalidate();
    }
}
