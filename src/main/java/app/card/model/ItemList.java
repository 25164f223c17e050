/*
 * Outer-list item holding an ordered list of CardInfo, which CardListHolder passes to its inner
 * adapter. insert, append and removeAt change the list at once and then post the listener callback
 * to the main thread, so the notice arrives after the change. add changes the list without
 * notifying anyone.
 */
package app.card.model;

import app.jsbridge.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemList extends BaseItem {
    public List<CardInfo> items;

    public interface ItemListener {
        void onItemInserted(int pos);
        void onItemRemoved(int pos);
    }

    public ItemListener listener;

    public ItemList(int type, int capacity) {
        super(type);
        items = new ArrayList<>(capacity);
    }

    public void setListener(ItemListener l) {
        listener = l;
    }

    public void add(CardInfo item) {
        items.add(item);
    }

    public void insert(int pos, CardInfo item) {

        // A position at or past the end is ignored, so adding at the end must go through append.
        if (pos >= items.size()) {
            return;
        }

        items.add(pos, item);
        if (listener != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onItemInserted(pos);
                }
            });
        }
    }

    public void append(CardInfo item) {

        // The position is read before the add, so with 3 items the new one is reported at position
        // 3.
        int pos = items.size();
        items.add(item);
        if (listener != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onItemInserted(pos);
                }
            });
        }
    }

    public List<CardInfo> getItems() {
        return items;
    }

    public void removeAt(int pos) {

        // A position at or past the end is ignored, and no callback is posted.
        if (pos >= items.size()) {
            return;
        }

        items.remove(pos);
        if (listener != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onItemRemoved(pos);
                }
            });
        }
    }
}
