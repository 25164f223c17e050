/*
 * Card holder for the search area: one rotating hint text and up to three icon/title shortcuts.
 * startRotation builds a list of hint entries from the repository's search config and mini apps. A
 * Timer then shows one entry every five seconds and records it in currentItem, which
 * SearchClickListener reads to decide where a tap goes. bind fills the shortcut slots from an
 * ItemList and sets model and visibleCount, which ItemClickListener uses to open the tapped card.
 * currentIndex and currentItem are shared between the Timer thread and the UI click handlers.
 */
package app.card.holder;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import com.solsator.base.R;
import com.solsator.base.activity.MainActivity;
import com.solsator.base.activity.SDDActivity;
import com.solsator.base.miniapp.MiniAppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ActivityHolder;
import app.card.adapter.MultiTypeCardAdapter;
import app.card.model.BaseItem;
import app.card.model.CardData;
import app.card.model.CardInfo;
import app.card.model.ItemList;
import app.database.ResourceLoader;
import app.miniapp.MiniAppRepository;
import app.jsbridge.ThreadUtils;
import app.util.JsonUtils;

public class SearchViewHolder extends BaseViewHolder {
    /**
     * Exactly three slots are created in the constructor, one per icon/title id pair, and bind
     * never uses more than three.
     */
    private final List<ItemViewHolder> itemViews = new ArrayList<>(3);
    /**
     * Size of searchItems at the moment rotation last started. The timer does nothing while it is
     * 0.
     */
    private int itemCount = 0;
    /**
     * Position of the next hint to show. It is kept across rotation restarts and wrapped to 0 when
     * it reaches itemCount. For example, an index of 4 becomes 0 if the rebuilt list has only 2
     * entries.
     */
    private int currentIndex = 0;
    /**
     * Stays null until the timer first fires, so taps on the search text before then do nothing.
     */
    private JSONObject currentItem = null;
    private TextView searchTextView;
    private List<JSONObject> searchItems;
    private Timer refreshTimer;
    private ItemList model;
    /**
     * Number of shortcut slots filled by the last bind. It is 0 before any bind, so every item tap
     * is ignored until then.
     */
    private int visibleCount = 0;

    public SearchViewHolder(View itemView, MultiTypeCardAdapter adapter) {
        super(itemView, adapter.getActivity(), R.color.colorPrimary);
        this.searchTextView = itemView.findViewById(R.id.search_text_view);
        Drawable drawable = ContextCompat.getDrawable(adapter.getActivity(), R.drawable.ic_search);
        // setCompoundDrawables draws the drawable at its own bounds, so the bounds must be set
        // first or the icon has no size.
        drawable.setBounds(0, 0, (int) activity.getResources().getDimension(R.dimen.dp_24), (int) activity.getResources().getDimension(R.dimen.dp_24));
        searchTextView.setCompoundDrawables(drawable, null, null, null);
        searchTextView.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.dp_3));
        searchTextView.setTypeface(Typeface.create(searchTextView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        SearchClickListener clickListener = new SearchClickListener();
        searchTextView.setOnClickListener(clickListener);
        itemViews.add(createItemViewHolder(itemView, R.id.icon_image_view1, R.id.title_text_view1));
        itemViews.add(createItemViewHolder(itemView, R.id.icon_image_view2, R.id.title_text_view2));
        itemViews.add(createItemViewHolder(itemView, R.id.icon_image_view3, R.id.title_text_view3));
        // The slot index is fixed in each listener, and the title and icon of one slot share the
        // same listener.
        for (int index = 0; index < itemViews.size(); index++) {
            ItemViewHolder itemViewHolder = itemViews.get(index);
            ItemClickListener itemClickListener = new ItemClickListener(index);
            itemViewHolder.getTitle().setOnClickListener(itemClickListener);
            itemViewHolder.getIcon().setOnClickListener(itemClickListener);
        }
        // Rotation starts when the holder is created, before any bind, and each holder instance
        // owns its own Timer. It stops while the card is off the window and starts again when the
        // card comes back.
        startRotation();
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The constructor already started a timer, so a first attach while that timer is
                // running must not start a second one.
                if (refreshTimer == null) startRotation();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The timer is cancelled and cleared so the next attach builds a new timer and a
                // fresh hint list.
                refreshTimer.cancel();
                refreshTimer = null;
            }
        });

    }

    protected class ItemViewHolder {
        private ImageView icon;
        private TextView title;

        public ItemViewHolder(ImageView icon, TextView title) {
            this.icon = icon;
            this.title = title;
        }

        public ImageView getIcon() {
            return icon;
        }

        public TextView getTitle() {
            return title;
        }

    }

    protected class ItemClickListener implements View.OnClickListener {
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Slots past the bound item count are ignored. For example, with 2 bound items, a tap
            // on slot index 2 returns here.
            if (position >= visibleCount) {
                return;
            }
            // The slot index matches the item index used by bind, so slot i opens the card shown
            // in it.
            CardInfo cardInfo = model.getItems().get(position);
            SDDActivity.openIndexPage(activity, cardInfo.getId());
        }

    }

    protected class SearchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (currentItem == null) {
                return;
            }
            // Entries without a goto_appid fall back to 55555 and therefore to the main-page
            // branch below.
            int goto_appid = currentItem.optInt("goto_appid", 55555);
            String goto_pagename = currentItem.optString("goto_pagename", "index.sdd");
            String ext = currentItem.optString("ext", "");
            // The target gets a JSON string holding the hint text and the entry's raw ext value.
            JSONObject extJson = new JSONObject();
            JsonUtils.putString(extJson, "search_text", currentItem.optString("search_text", ""));
            JsonUtils.putString(extJson, "ext", ext);
            String extString = extJson.toString();
            // 55555 与 66666 切换到主页的标签页 1 和 2
            if (goto_appid == 55555 || goto_appid == 66666) {
                // This uses the globally tracked current activity, not the holder's own. If that
                // activity is not a MainActivity, the tap does nothing.
                Activity activity = ActivityHolder.getInstance().getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    int tabIndex = goto_appid == 66666 ? 2 : 1;
                    mainActivity.selectTab(tabIndex);
                    mainActivity.sendToFragment(tabIndex, "search_text_click", extString);
                }
            } else {
                SDDActivity.openMiniApp(activity, goto_appid, goto_pagename, extString);
            }
        }

    }

    public ItemViewHolder createItemViewHolder(View parent, int iconId, int titleId) {
        return new ItemViewHolder(parent.findViewById(iconId), parent.findViewById(titleId));
    }

    /**
     * True when appId appears in the comma-separated id list of any index group whose style is 20,
     * 30 or 70.
     */
    private boolean isAppFiltered(int appId) {
        // Each comma piece is compared exactly against the decimal appId. For example, data
        // "12,34" matches 34, but "12, 34" yields the piece " 34", which does not.
        List<CardData> groups = MiniAppRepository.getInstance().getIndexGroups();
        for (int idx = 0, size = groups.size(); idx < size; idx++) {
            final CardData appGroupItem = groups.get(idx);
            int groupStyle = appGroupItem.getStyle();
            if (groupStyle == 20 || groupStyle == 30 || groupStyle == 70) {
                String groupData = appGroupItem.getData();
                String[] appIds = groupData.split(",");
                for (int i = 0; i < appIds.length; i++) {
                    if (appIds[i].equals(appId + "")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Appends one hint entry to searchItems for each mini app with available 1, type "10" and no
     * id in a filtered group. Apps whose name is already in appearedText are skipped. Every added
     * entry targets 55555 with page index.sdd. The method returns the names it added so the caller
     * can deduplicate. searchItems must already be initialized.
     */
    private List<String> addMiniAppEntries(List<String> appearedText) {
        List<MiniAppInfo> miniApps = MiniAppRepository.getInstance().getMiniApps();
        List<String> appTitle = new ArrayList<>();
        for (int i = 0, icount = miniApps.size(); i < icount; ++i) {
            MiniAppInfo miniAppInfo = miniApps.get(i);
            if (appearedText != null && appearedText.contains(miniAppInfo.getAppName())) {
                continue;
            }
            boolean isFiltered = isAppFiltered(miniAppInfo.getAppId());
            if (miniAppInfo.getAvailable() == 1 && "10".equals(miniAppInfo.getMiniAppType()) && !isFiltered) { // 可用且在主页没有入口的小程序
                JSONObject jObject = new JSONObject();
                JsonUtils.putString(jObject, "search_text", miniAppInfo.getAppName());
                JsonUtils.putLong(jObject, "goto_appid", 55555L);
                JsonUtils.putString(jObject, "goto_pagename", "index.sdd");
                searchItems.add(jObject);
                appTitle.add(miniAppInfo.getAppName());
            }
        }
        return appTitle;
    }

    /**
     * Appends each object from the config's search_text_items array unchanged, so it keeps its own
     * goto fields. Objects whose search_text is already in appeared are skipped. The method
     * returns the texts it added. It adds nothing when the key is absent.
     */
    private List<String> addSearchTextItems(JSONObject config, List<String> appeared) {
        List<String> searchText = new ArrayList<>();
        if (config.has("search_text_items")) {
            JSONArray jsonArray = JsonUtils.getJsonArray(config, "search_text_items");
            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                JSONObject jsonObject = JsonUtils.getJsonObjectAt(jsonArray, i1);
                String text = jsonObject.optString("search_text", "");
                if (appeared != null && appeared.contains(text)) {
                    continue;
                }
                searchItems.add(jsonObject);
                searchText.add(text);
            }
        }
        return searchText;
    }

    /**
     * Builds the hint list each time rotation starts. Later changes to the repository's config or
     * mini apps are picked up only then.
     */
    private void startRotation() {
        JSONObject config = MiniAppRepository.getInstance().getIndexPageSearchTextConfig();
        // A new list replaces the old one, and the timer below reads only this new list.
        searchItems = new ArrayList<>();
        if (config == null) {
            addMiniAppEntries(null);
        } else {
            // mode: 1 小程序后接配置文案, 2 仅小程序, 3 仅配置文案, 4 配置文案后接小程序
            int mode = config.optInt("mode", 1);
            // In mode 1, config texts that equal a mini app name already added are dropped. Mode 4
            // does the reverse. Any other mode value leaves the list empty, so no hint is ever
            // shown.
            if (mode == 1) {
                List<String> missApps = addMiniAppEntries(null);
                addSearchTextItems(config, missApps);
            } else if (mode == 2) {
                addMiniAppEntries(null);
            } else if (mode == 3) {
                addSearchTextItems(config, null);
            } else if (mode == 4) {
                List<String> textFound = addSearchTextItems(config, null);
                addMiniAppEntries(textFound);
            }
        }
        // The count is fixed here. Entries are added only inside this method, before the timer is
        // scheduled.
        itemCount = searchItems.size();
        refreshTimer = new Timer();
        // The first tick runs after 100 ms and later ticks every 5000 ms, on the Timer's own
        // thread. The text change is therefore posted to the UI thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (itemCount == 0) {
                    return;
                }
                if (currentIndex >= itemCount) {
                    currentIndex = 0;
                }
                currentItem = searchItems.get(currentIndex);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchTextView.setText(currentItem.optString("search_text", ""));
                    }
                });
                // The index advances after each display. With 3 entries the hints cycle 0, 1, 2,
                // 0, 1, and so on.
                currentIndex++;
            }
        }, 100, 5000);
    }

    @Override
    public void bind(BaseItem baseItem) {
        // The item must be an ItemList. The slot count is capped at three: 5 cards fill all three
        // slots, and 2 cards fill slots 0 and 1.
        this.model = (ItemList) baseItem;
        visibleCount = model.getItems().size();
        visibleCount = visibleCount > 3 ? 3 : visibleCount;
        for (int i = 0; i < visibleCount; i++) {
            ItemViewHolder holder = itemViews.get(i);
            CardInfo cardInfo = model.getItems().get(i);
            try {
                // The cover is read through ResourceLoader, parsed as SVG and rendered to a
                // Picture. A parse error only prints the trace and leaves the old icon, and the
                // title is still set.
                holder.getIcon().setImageDrawable(new PictureDrawable(SVG.getFromInputStream(ResourceLoader.getInstance().openPlainStream(cardInfo.getCover())).renderToPicture()));
            } catch (SVGParseException e) {
                e.printStackTrace();
            }
            holder.getTitle().setText(cardInfo.getTitle());
        }

    }
}
