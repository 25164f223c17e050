/*
 * A RecyclerView adapter for a mixed list of BaseItem objects. Each item's getType picks the
 * holder class and layout in onCreateViewHolder. The items list and positionById are kept in step:
 * addItems appends items and maps each id to its position, and removeAt drops one item and shifts
 * the later positions, so indexOfId is a map lookup. One WebView is created the first time a
 * type-60 holder is needed and is shared by every WebViewHolder. Holders reach the activity and
 * layout manager through this adapter.
 */
package app.card.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.card.holder.AdViewHolder;
import app.card.holder.BaseViewHolder;
import app.card.holder.CardListHolder;
import app.card.holder.MiniAppHolder;
import app.card.holder.SearchViewHolder;
import app.card.holder.TextViewHolder;
import app.card.holder.WebViewHolder;
import app.card.model.BaseItem;

import com.solsator.base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多类型列表适配器
 */
public class MultiTypeCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    // 数据源，列表子项集合
    public List<BaseItem> items = new ArrayList<>();
    // 快速定位子项的位置
    public Map<Integer, Integer> positionById = new HashMap<>();
    public Activity activity;
    public RecyclerView.LayoutManager layoutManager;
    public LayoutInflater inflater;
    public WebView webView = null;
    /**
     * Guards initWebView so the shared WebView is built at most once.
     */
    public AtomicBoolean webViewCreated = new AtomicBoolean(false);


    public MultiTypeCardAdapter(Activity activity, RecyclerView.LayoutManager layoutManager) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.layoutManager = layoutManager;
    }

    // 增加列表子项
    public void addItems(List<BaseItem> items) {
        // Keys are the getId() values. Each maps to the item's adapter position, counting the
        // items already listed, and a repeated key keeps the last index.
        int start = this.items.size();
        this.items.addAll(items);
        for(int i = 0; i < items.size(); ++i) {
            BaseItem item = items.get(i);
            this.positionById.put(item.getId(), start + i);
        }
        // Redraws the whole list, even though only the tail was added.
        this.notifyDataSetChanged();
    }

    /**
     * Removes the item at index. Its id is no longer listed, and the items after it move up one
     * place.
     */
    public void removeAt(int index) {
        // List.remove(int) shifts every later item down one place. The map is then fixed to match:
        // removing index 2 from five items moves the ids at positions 3 and 4 to 2 and 3.
        BaseItem removed = this.items.remove(index);
        this.positionById.remove(removed.getId());
        // Visits every entry, so each removal costs time in proportion to the number of mapped
        // ids.
        for (Map.Entry<Integer, Integer> entry : this.positionById.entrySet()) {
            if (entry.getValue() > index) entry.setValue(entry.getValue() - 1);
        }
        // The map is fixed before the notify call, so any lookup made during the change sees the
        // new positions.
        this.notifyItemRemoved(index);
    }

    public List<BaseItem> getItems() {
        return this.items;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return this.layoutManager;
    }

    // 快速定位子项的位置
    public int indexOfId(int id) {
        Integer index = this.positionById.get(id);
        // An unknown id gives -1, as the scan in CardAdapter does.
        return index == null ? -1 : index;
    }

    public final void initWebView() {
        // Only the first caller gets past compareAndSet; later calls keep the same WebView.
        if (!webViewCreated.compareAndSet(false, true)) return;
        webView = new WebView(activity);
        AtomicInteger locationInWindow = new AtomicInteger(0);
        // Sets the view's tag to a counter starting at 0, for code that reads the tag.
        webView.setTag(locationInWindow);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // 查询子项类型
    @Override
    public int getItemViewType(int position) {
        // The returned number must match a case in onCreateViewHolder.
        return this.items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final BaseItem info = items.get(position);
        ((BaseViewHolder)holder).bind(info);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // 10, 40, 60, 70 and 900 each have their own layout. 20 and 30 share CardListHolder, which
        // also receives the type.
        if (viewType == 10) {
            holder = new MiniAppHolder(inflater.inflate(R.layout.card_10, parent, false), this);
        } else if (viewType == 20 || viewType == 30) {
            holder = new CardListHolder(inflater.inflate(R.layout.card_20_30, parent, false), this, viewType);
        } else if (viewType == 40) {
            holder = new AdViewHolder(inflater.inflate(R.layout.card_40, parent, false), this);
        } else if (viewType == 60) {
            // Runs before the holder is built, so the holder is handed a WebView that is not null.
            initWebView();
            holder = new WebViewHolder(inflater.inflate(R.layout.card_60, parent, false), activity, webView);
        } else if (viewType == 70) {
            holder = new SearchViewHolder(inflater.inflate(R.layout.card_70, parent, false), this);
        } else if (viewType == 900) {
            holder = new TextViewHolder(inflater.inflate(R.layout.card_end_line, parent, false), activity);
        }

        return holder;
    }
}
