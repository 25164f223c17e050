/*
 * Builds the scrolling home list of mini-app groups and keeps it in step with recently used apps
 * and with data pushed from a web view. The constructor fills listItems from the repository's
 * index groups and the recent-use store. onCreate then inflates the layout and hands that list to
 * a MultiTypeCardAdapter. Reload broadcasts call updateRecommendedApps, which edits the adapter's
 * lists in place instead of rebuilding them. When onResume finds a MiniAppFragment with a web
 * view, it registers local receivers and runs scripts, and those receivers refresh the title text
 * or show a feature poster dialog once per poster id.
 */
package app.index.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.card.adapter.MultiTypeCardAdapter;
import app.card.holder.CardListHolder;
import app.card.model.AdItem;
import app.card.model.BaseItem;
import app.card.model.CardInfo;
import app.card.model.CardItem;
import app.card.model.CardData;
import app.card.model.ItemList;
import app.card.model.LinkItem;
import app.card.model.SpacerItem;
import app.infra.CommonParams;
import app.infra.FeaturePosterStore;
import app.infra.RecentUseStore;
import app.infra.StatusBarHeight;
import app.infra.ShareManager;
import app.infra.TitleHtmlStore;
import app.miniapp.MiniAppRepository;
import app.task.ImageLoadRequest;
import app.task.ImageLoadTask;
import app.task.TaskExecutor;
import app.text.HtmlFormatter;
import app.text.HtmlTagHandler;
import app.util.ActivityHolder;
import app.util.JsonUtils;
import app.util.PrefsHelper;
import app.jsbridge.PooledWebView;

import com.solsator.base.R;
import com.solsator.base.activity.MainActivity;
import com.solsator.base.activity.SDDActivity;
import com.solsator.base.component.CustomLinearLayoutManager;
import com.solsator.base.component.ETextView;
import com.solsator.base.miniapp.MiniAppInfo;
import com.solsator.base.receiver.SDDBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class IndexFragment extends Fragment {

    /**
     * Set in onCreate. onResume checks it for null before touching the visible holders.
     */
    public RecyclerView recyclerView;

    public ETextView solarDateTipsView;

    public ImageView brandImageView;

    /**
     * Inflated once in onCreate with no parent, and returned as is from onCreateView.
     */
    public View rootView;

    /**
     * onCreate takes this from getActivity() only if it is still null, so a value set earlier is
     * kept.
     */
    public Activity hostActivity;

    /**
     * Registered on the activity in onCreate, then unregistered and nulled in onDestroy.
     */
    public SDDBroadcastReceiver reloadReceiver;

    /**
     * Created by registerPosterReceiver. Its listener ignores the intent's contents and reads the
     * poster from FeaturePosterStore.
     */
    public SDDBroadcastReceiver posterReceiver;

    /**
     * Created by registerTitleReceiver. Its listener reads the text from TitleHtmlStore, not from
     * the intent.
     */
    public SDDBroadcastReceiver titleReceiver;

    /**
     * 首页列表数据
     */
    public List<BaseItem> listItems = new ArrayList<>();

    public MultiTypeCardAdapter indexAdapter;

    /**
     * Keyed by group id, so a later group with the same id replaces the earlier entry. Each
     * loadItems call adds entries, and this class never removes them.
     */
    public Map<Integer, CardData> groupsById = new HashMap<>();

    /**
     * Each reload broadcast sets this to true. compareAndSet leaves a value that is already true
     * unchanged.
     */
    public AtomicBoolean reloadPending = new AtomicBoolean(false);

    /**
     * The list is built here so that listItems is already filled when onCreate hands it to the
     * adapter.
     */
    public IndexFragment() {
        // This runs before any lifecycle call, so loadItems can only use the singleton stores and
        // the repository, not the fragment's context.
        loadItems();
    }

    /**
     * @param appInfo MiniAppInfo
     * @return 组装的CardInfo
     */
    public final CardInfo createAppItem(MiniAppInfo appInfo) {
        // The asset paths come from the app's icon name and id. For icon x and id 12, the icon is
        // assets/img/x.svg, the cover is assets/img/x_white.svg and the big image is
        // assets/img/big_12.webp.
        CardInfo cardInfo = new CardInfo();
        cardInfo.setId(appInfo.getAppId());
        cardInfo.setTitle(appInfo.getAppName());
        cardInfo.setDesc(appInfo.getDesc());
        cardInfo.setIcon("assets/img/" + appInfo.getIcon() + ".svg");
        cardInfo.setCover("assets/img/" + appInfo.getIcon() + "_white.svg");
        cardInfo.setBigImage("assets/img/big_" + appInfo.getAppId() + ".webp");
        return cardInfo;
    }

    public final void bindLogoClick() {
        brandImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens customer service and stores flag 1. After that, onResume clears the
                // logo pulse instead of restarting it.
                ShareManager.getInstance().openCustomerService(hostActivity);
                PrefsHelper.putInt(hostActivity, "SDD_WX_GROUP_FLAG", 1);
            }
        });
    }

    /**
     * 布局数据源
     */
    public final void loadItems() {
        // Groups with a style other than 10, 20, 30, 40, 60 or 70 add nothing. The spacer is
        // always appended last, even when there are no groups.
        listItems.clear();

        // Order matters here. The first eight usable ids fill the recent group, and
        // updateRecommendedApps treats position 0 as the app just used.
        List<Integer> recentAppIds = RecentUseStore.getInstance().getRecentAppIds();
        List<CardData> indexData = MiniAppRepository.getInstance().getIndexGroups();
        int indexSize = indexData.size();

        /*下面是组装列表数据*/
        for (int index = 0; index < indexSize; index++) {
            CardData indexDataItem = indexData.get(index);
            // Every group is recorded by id, whatever its style. updateRecommendedApps later reads
            // this map to refill lists.
            groupsById.put(indexDataItem.getId(), indexDataItem);
            int showType = indexDataItem.getStyle();

            /*下面是组装单个小程序卡片*/
            if (showType == 10) {
                // For style 10 the data field holds a single numeric app id. A non-numeric value
                // throws NumberFormatException.
                int appId = Integer.parseInt(indexDataItem.getData());
                MiniAppInfo appInfo = MiniAppRepository.getInstance().getMiniApp(appId);
                if (appInfo == null) {
                    Log.w("IndexFragment", "appInfo is null strAppId=" + appId);
                    continue;
                }
                CardItem cardItem = new CardItem(showType);
                cardItem.setActionType(indexDataItem.getActionType());
                cardItem.setTitle(indexDataItem.getName());
                cardItem.setId(indexDataItem.getId());
                cardItem.setCard(createAppItem(appInfo));
                // index is the group's position in indexData, not in listItems. If groups 0 and 1
                // add nothing, group 2 is first in the list but keeps index 2.
                cardItem.setIndex(index);
                listItems.add(cardItem);
            }

            /*下面是组装小程序列表*/
            else if (showType == 20 || showType == 30 || showType == 70) {
                String groupData = indexDataItem.getData();
                String[] appIds;
                // Group id 999999 marks the recent group. Its own data is ignored, and its ids
                // come from the recent-use store.
                if (indexDataItem.getId() == 999999) {// 最近使用
                    int listedCount = 0;
                    int recentAppIdCount = recentAppIds.size();
                    StringBuilder recentAppIdsForList = new StringBuilder();

                    // Recent apps that already appear in the first group are left out, but only
                    // when that first group has style 70.
                    List<String> excludeRecommendIds = null;
                    if (indexSize > 0) {
                        CardData firstGroup = indexData.get(0);
                        if (firstGroup.getStyle() == 70) {
                            excludeRecommendIds = Arrays.asList(firstGroup.getData().split(","));
                        }
                    }

                    // 最多取8个
                    for (int j = 0; j < recentAppIdCount && listedCount != 8; j++) {
                        Integer tempAppId = recentAppIds.get(j);
                        String recentAppId = tempAppId.toString();
                        if (excludeRecommendIds != null && excludeRecommendIds.contains(recentAppId)) {
                            // 如果在推荐列表中则跳过
                        } else {
                            recentAppIdsForList.append(tempAppId).append(",");
                            listedCount++;
                        }
                    }
                    // Trace: recent ids 5, 7, 9 with a style 70 first group "7,11" build "5,9,",
                    // and split drops the trailing empty string, leaving 5 and 9. With no recent
                    // ids the builder stays empty, and split gives one empty string, which the
                    // blank check below skips.
                    appIds = recentAppIdsForList.toString().split(",");
                } else {
                    appIds = groupData.split(",");
                }

                ItemList itemList = new ItemList(showType, appIds.length);
                itemList.setTitle(indexDataItem.getName());
                itemList.setActionType(indexDataItem.getActionType());
                itemList.setId(indexDataItem.getId());
                // These spans cap how many apps a list holds: 8 for style 30, 4 for 20 and 3 for
                // 70. The recent group is also capped by its span, so as style 20 it shows at most
                // 4 of its 8 ids.
                if (showType == 30) {
                    itemList.setSpan(8);
                } else if (showType == 20) {
                    itemList.setSpan(4);
                } else if (showType == 70) {
                    itemList.setSpan(3);
                }

                int addedCount = 0;
                for (String ids : appIds) {
                    // Blank entries, from a trailing comma or an empty recent list, add nothing.
                    // An id missing from the repository is logged and skipped without using up a
                    // span slot.
                    if (ids != null && !"".equals(ids.trim())) {
                        int mid = Integer.parseInt(ids);
                        MiniAppInfo appInfo = MiniAppRepository.getInstance().getMiniApp(mid);
                        if (appInfo == null) {
                            Log.w("IndexFragment", "appInfo is null strAppId=" + ids);
                            continue;
                        }
                        CardInfo appItem = createAppItem(appInfo);
                        if (indexDataItem.getId() == 999999) {// 最近使用
                            if (addedCount < itemList.getSpan()) {
                                itemList.add(appItem);
                                addedCount++;
                            }
                        } else if ((!recentAppIds.contains(mid) || showType != 20 && showType != 30)
                                && addedCount < itemList.getSpan()) {// 类型20和30的分组跳过最近使用过的
                            itemList.add(appItem);
                            addedCount++;
                        }
                    }
                }
                // The list is added even when no app made it in, so an empty group still becomes
                // an item.
                listItems.add(itemList);
            }
            else if (showType == 40) {
                String groupData = indexDataItem.getData();

                // 解析JSON格式的icon
                JSONObject miniAppConfig = JsonUtils.toJsonObject(groupData);
                // For style 40 the data is a JSON object whose keys imgurl, title, desc and url
                // fill one link card.
                LinkItem linkItem = new LinkItem();
                linkItem.setTitle(indexDataItem.getName());
                linkItem.setActionType(indexDataItem.getActionType());
                linkItem.setId(indexDataItem.getId());
                linkItem.setImageUrl(JsonUtils.getString(miniAppConfig, "imgurl"));  // 图片地址
                linkItem.setHeadline(JsonUtils.getString(miniAppConfig, "title"));    // 标题
                linkItem.setDescription(JsonUtils.getString(miniAppConfig, "desc"));  // 描述
                linkItem.setUrl(JsonUtils.getString(miniAppConfig, "url"));     // 链接

                linkItem.setIndex(index);
                listItems.add(linkItem);
            }
            else if (showType == 60) {
                // 广告组件
                String groupData = indexDataItem.getData();
                AdItem adItem = new AdItem();
                adItem.setTitle(indexDataItem.getName());
                adItem.setActionType(indexDataItem.getActionType());
                adItem.setId(indexDataItem.getId());
                // Style 60 passes its data string through unparsed as the ad item's data.
                adItem.setData(groupData);
                listItems.add(adItem);
            }
        }

        //底线
        SpacerItem baseLineCardInfo = new SpacerItem();
        baseLineCardInfo.setSubtitle("我是有底线的");
        listItems.add(baseLineCardInfo);

    }

    /**
     * 更新推荐小程序
     *
     * @param intentData 广播的Intent数据
     */
    public final void updateRecommendedApps(String intentData) {
        // Items are walked from the end. The id field holds the group id, and items whose
        // group id is 0 are skipped.
        List<Integer> recentAppIds = RecentUseStore.getInstance().getRecentAppIds();
        int recentAppIdCount = recentAppIds.size();

        // This works on the adapter's items, so indexAdapter must already be set, which happens in
        // onCreate.
        List<BaseItem> allItems = indexAdapter.getItems();
        int cardInfoSize = allItems.size();

        for (int i = cardInfoSize - 1; i >= 0; i--) {
            BaseItem item = allItems.get(i);
            int groupId = item.getId();// 组id

            if (groupId == 0) {
                continue;
            }

            // =======================最近使用(groupId == 999999)begin=======================
            else if (groupId == 999999) {
                if (recentAppIdCount == 0) {
                    // 最近使用列表为空
                    continue;
                }
                // The cast holds only if group 999999 was built as an ItemList, which loadItems
                // does for styles 20, 30 and 70.
                ItemList listItem = (ItemList) item;
                // appItems must reflect ItemList edits, because the trim loop below re-reads its
                // size after each removeAt in order to stop.
                List<CardInfo> appItems = listItem.getItems();
                // Only the "add" action changes the recent group. Any other action, including
                // null, leaves it alone and still runs the pass over the other groups.
                if ("add".equals(intentData)) {
                    // The id at position 0 is taken to be the newest recent app.
                    int recentId = recentAppIds.get(0);
                    List<CardData> indexData = MiniAppRepository.getInstance().getIndexGroups();
                    List<String> excludeIds = null;
                    if (indexData.size() > 0) {
                        CardData indexDataItem = indexData.get(0);
                        if (indexDataItem.getStyle() == 70) {
                            excludeIds = Arrays.asList(indexDataItem.getData().split(","));
                        }
                    }
                    // As in loadItems, an app listed in a style 70 first group is not added to the
                    // recent group.
                    if (excludeIds == null || !excludeIds.contains(String.valueOf(recentId))) {
                        MiniAppInfo appInfo = MiniAppRepository.getInstance().getMiniApp(recentId);
                        // If the repository does not know the app, nothing is added and the list
                        // is left unchanged.
                        if (appInfo != null) {
                            CardInfo appItem = createAppItem(appInfo);
                            if (appItems.size() > 0) {
                                // The new entry copies the edit mode of the current first entry.
                                appItem.setEditMode(appItems.get(0).getEditMode());
                                listItem.insert(0, appItem);
                            } else {
                                listItem.append(appItem);
                            }

                            // This removes the older copy of the same app after the insert. Trace:
                            // [5, 7, 9] with recent 7 becomes [7, 5, 7, 9] and then [7, 5, 9].
                            // Index 0 is skipped because it holds the new entry.
                            for (int i1 = appItems.size() - 1; i1 >= 1; i1--) {
                                CardInfo tempItem = appItems.get(i1);
                                if (tempItem.getId() == recentId) {// 小程序appID
                                    listItem.removeAt(i1);
                                    break;
                                }
                            }

                            // Entries are dropped from the end until eight remain, so an insert
                            // into a full list pushes out the last app.
                            int listItemsize = appItems.size();
                            while (listItemsize > 8) {
                                listItem.removeAt(listItemsize - 1);
                                listItemsize = appItems.size();
                            }
                        }
                    }
                }
            }
            // =======================最近使用(groupId == 999999)end=======================

            else {// 其他分组
                int itemType = item.getType();
                // Only style 20 and 30 lists hide recently used apps, so all other types are left
                // alone.
                if (itemType != 20 && itemType != 30) {
                    continue;
                }
                ItemList listItem = (ItemList) item;

                List<CardInfo> appItems = listItem.getItems();// 直接获取ItemList里面的数据
                int appItemSize = appItems.size();

                // Ids are collected from the end, but they are only looked up with contains, so
                // their order does not matter.
                List<Integer> allIndex = new ArrayList<>(appItemSize);// 所有的appId
                List<Integer> recentIndex = new ArrayList<>(appItemSize);// 最近使用的appId

                for (int j = appItemSize - 1; j >= 0; j--) {
                    CardInfo appItem = appItems.get(j);
                    int itemId = appItem.getId();
                    allIndex.add(itemId);
                    if (recentAppIds.contains(itemId)) {// 包含最近
                        recentIndex.add(itemId);
                    }
                }

                int span = listItem.getSpan();
                // The size here still counts recent apps that are removed below. Trace: with span
                // 4 showing [1, 2, 3, 4] and 2 now recent, there is no refill, and the list
                // shrinks to [1, 3, 4]. The next call refills it from the group data.
                if (appItems.size() < span) {// 当前展示的个数不足，填补，过滤最近
                    // groupsById must hold this group, and loadItems records every group it reads.
                    String groupData = groupsById.get(groupId).getData();
                    String[] appIds = groupData.split(",");
                    // The loop stops at span or at the end of the group data, and skips ids
                    // already shown or recent.
                    for (int i1 = 0, appIdCount = appIds.length; i1 < appIdCount && appItems.size() < span; i1++) {
                        String indexAppId = appIds[i1];
                        int indexAppIdInt = Integer.parseInt(indexAppId);
                        if (allIndex.contains(indexAppIdInt) || recentAppIds.contains(indexAppIdInt) || recentIndex.contains(indexAppIdInt)) {
                            continue;
                        }

                        MiniAppInfo miniApp = MiniAppRepository.getInstance().getMiniApp(indexAppIdInt);
                        if (miniApp == null) {
                            Log.w("IndexFragment", "MiniAppVerResolver not found appId=" + indexAppIdInt);
                            continue;
                        }

                        CardInfo appItem = createAppItem(miniApp);
                        // A new app goes to its position in the group data if the list reaches
                        // that far, otherwise to the end. Trace: span 4, data "1,2,3,4,6", shown
                        // [1, 3, 4]. Id 1 is skipped and id 2 is inserted at 1, giving [1, 2, 3,
                        // 4], which ends the loop.
                        if (appItems.size() < i1 + 1) {
                            listItem.append(appItem);
                        } else {
                            listItem.insert(i1, appItem);
                        }
                    }
                }

                // The loop starts from the size after the refill, since refill apps may have been
                // inserted before recent ones, and removes entries whose id was recent.
                for (int i1 = appItems.size() - 1; i1 >= 0; i1--) {
                    if (recentIndex.contains(appItems.get(i1).getId())) {
                        listItem.removeAt(i1);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only when the second fragment in this list is a MiniAppFragment with a web view are the
        // poster and title receivers registered (once, until onDestroy) and the two scripts run.
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        if (fragments.size() >= 2) {
            Fragment f = fragments.get(1);
            if (f instanceof MiniAppFragment) {
                PooledWebView webView = ((MiniAppFragment) f).getPooledWebView();
                if (webView != null) {
                    if (posterReceiver == null) registerPosterReceiver();
                    if (titleReceiver == null) registerTitleReceiver();
                    // The receivers are registered first, so any broadcast sent while these
                    // scripts run already has a listener.
                    webView.executeJs("get_title_html()");
                    webView.executeJs("get_feature_poster()");
                }
            }
        }
        if (recyclerView != null) {
            // getChildCount covers only the attached rows, so only holders now on screen are
            // flagged as animating before the rebind below.
            int visibleCount = recyclerView.getChildCount();
            for (int i = 0; i < visibleCount; i++) {
                View childView = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(childView);
                if (holder instanceof CardListHolder) {
                    ((CardListHolder) holder).setAnimating(true);
                }
            }
            if (indexAdapter != null) {
                indexAdapter.notifyDataSetChanged();
            }
        }

        // Flag 0, the default, starts the logo pulse, and 1, stored by a logo tap, stops it. Any
        // other value leaves the animation as it is.
        int i = PrefsHelper.getInt(hostActivity, "SDD_WX_GROUP_FLAG", 0);
        if (i == 0) {
            startLogoAnimation();
        }
        if (i == 1) {
            brandImageView.clearAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This stops the pulse while the fragment is hidden. onResume starts it again if the flag
        // is still 0.
        brandImageView.clearAnimation();
    }

    /**
     * message handle 处理广播消息
     */
    public class ReloadActionHandler implements SDDBroadcastReceiver.ReceiveListener {
        public String tag = "IndexDataRefreshMessageHandle";

        @Override
        public void onIntentReceived(Context context, Intent intent) {
            // The action extra decides what updateRecommendedApps does, and only "add" touches the
            // recent group.
            String action = intent.getStringExtra("action");
            updateRecommendedApps(action);

            reloadPending.compareAndSet(false, true);
        }
    }

    /**
     * 特色海报弹窗  按 id 显示1次
     */
    public final void showFeaturePoster() {
        // Each guard up to the JSON parse returns quietly. The poster is skipped when
        // MainActivity.frameUpdateShown is set, when the current activity is not a MainActivity,
        // or when an order info string is stored.
        if (MainActivity.frameUpdateShown) {
            return;
        }
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (!(activity instanceof MainActivity)) {
            return;
        }
        if (!"".equals(PrefsHelper.getString(getActivity(), "gpt_order_info", ""))) {
            return;
        }

        // The store holds raw JSON, and a null or blank value means there is no poster.
        String posterData = FeaturePosterStore.getInstance().getValue();
        String trimmedData = "";
        if (posterData != null) {
            trimmedData = posterData.trim();
        }
        if ("".equals(trimmedData)) {
            return;
        }

        JSONObject json = null;
        try {
            json = JsonUtils.toJsonObject(posterData);
        } catch (Exception e) {
            // A parse failure is only logged, and the call ends.
            e.printStackTrace();
            return;
        }

        if (!json.has("poster_file")) {
            return; // 必须有此字段, 否则不处理
        }

        // This stays 0 when miniapp_id is absent, and that 0 is what the image tap then passes on.
        int posterAppId = 0;
        if (json.has("miniapp_id")) {
            posterAppId = JsonUtils.getInt(json, "miniapp_id");
        }
        String posterFile = JsonUtils.getString(json, "poster_file");
        String posterId = JsonUtils.getString(json, "id");
        // There is one flag per poster id. For id a the key is FEATURE_POSTERa, so a new id shows
        // again even after an older poster was seen.
        String posterKey = "FEATURE_POSTER" + posterId;
        if (PrefsHelper.getInt(getActivity(), posterKey, 0) == 1) {
            return;
        }

        View contentView = getLayoutInflater().inflate(R.layout.sdd_feature_poster, null, false);
        contentView.setBackgroundColor(Color.TRANSPARENT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);
        final Dialog dialog = builder.create();
        // Back presses and outside taps do not close the dialog. Only the image or the close text
        // dismisses it.
        dialog.setCancelable(false);
        ImageView posterImageView = contentView.findViewById(R.id.poster_image_view);
        posterImageView.setBackgroundColor(Color.TRANSPARENT);
        ImageLoadTask task = new ImageLoadTask();
        String imgFile = "assets/img/poster/" + posterFile;
        // The image loads on the shared executor, so the dialog can appear before the picture
        // arrives.
        task.executeOnExecutor(TaskExecutor.getInstance().getExecutor(), new ImageLoadRequest(imgFile, posterImageView));

        // A final copy is needed because the anonymous listener can only capture effectively final
        // locals, and posterAppId is reassigned above.
        final int finalPosterAppId = posterAppId;
        posterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SDDActivity.openIndexPage(getActivity(), finalPosterAppId);
                dialog.dismiss();
            }
        });

        TextView closeDialogTextView = contentView.findViewById(R.id.poster_dialog_close);
        closeDialogTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // On a finishing activity the dialog is not shown and the poster is not marked, so a later
        // call can try again.
        if (getActivity().isFinishing()) {
            return;
        }
        dialog.show();
        // The poster is marked only after show(), so it counts as seen once it has appeared,
        // whether or not it was tapped.
        PrefsHelper.putInt(getActivity(), posterKey, 1);
    }

    /**
     * message handle 处理广播消息
     */
    public class TitleHtmlReceiver implements SDDBroadcastReceiver.ReceiveListener {
        @Override
        public void onIntentReceived(Context context, Intent intent) {
            // The view is null until onCreate has inflated the layout.
            if (solarDateTipsView != null) {
                // The text is read from the store when the broadcast arrives and formatted as in
                // onCreate, so the latest stored HTML wins.
                String titleHtml = TitleHtmlStore.getInstance().getValue();
                solarDateTipsView.setCustomText(HtmlFormatter.format(
                        titleHtml, new HtmlTagHandler(getContext())));
                solarDateTipsView.setMovementMethod(new LinkMovementMethod());
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view inflated in onCreate. It is null if onCreate has not run.
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hostActivity == null) {
            hostActivity = getActivity();
        }

        // Inflated with no parent, because onCreateView hands back this same view for the fragment
        // manager to attach.
        rootView = View.inflate(hostActivity, R.layout.fragment_index, null);

        solarDateTipsView = rootView.findViewById(R.id.solar_date_tips);
        brandImageView = rootView.findViewById(R.id.sdd_logo_image_view);
        String chn = CommonParams.getInstance().getChannel();
        // The googleplay channel swaps in a different logo drawable. Any other channel, or null,
        // keeps the layout's image.
        if (chn != null && "googleplay".equals(chn)) {
            brandImageView.setImageResource(R.drawable.sdd_logo_vip);
        }
        // The cast requires the tips view's parent to be a ConstraintLayout. The top margin equals
        // the status bar height, so the text starts below the status bar.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) solarDateTipsView.getLayoutParams();
        params.topMargin = StatusBarHeight.getInstance().getHeightPx();
        solarDateTipsView.setLayoutParams(params);

        String titleHtml = TitleHtmlStore.getInstance().getValue();
        solarDateTipsView.setCustomText(HtmlFormatter.format(
                titleHtml, new HtmlTagHandler(getContext())));
        solarDateTipsView.setMovementMethod(new LinkMovementMethod());// set movement method
        recyclerView = rootView.findViewById(R.id.index_recyclerView);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        indexAdapter = new MultiTypeCardAdapter(hostActivity, layoutManager);
        // listItems was filled in the constructor, so the adapter starts with the whole list.
        indexAdapter.addItems(listItems);

        recyclerView.setAdapter(indexAdapter);
        indexAdapter.notifyDataSetChanged();

        reloadReceiver = new SDDBroadcastReceiver();
        IntentFilter reloadFilter = new IntentFilter();
        reloadFilter.addAction("com.solsator.indexdata.reload");
        reloadReceiver.setListener(new ReloadActionHandler());
        // This receiver is registered on getActivity() directly and unregistered in onDestroy. The
        // poster and title receivers go through LocalBroadcastManager instead.
        getActivity().registerReceiver(reloadReceiver, reloadFilter);

        // This must come after the findViewById above, because the listener is set on
        // brandImageView.
        bindLogoClick();
    }

    public final void startLogoAnimation() {
        // The logo scales from 1 to 1.1 about its centre, 700 ms each way, and reverses forever,
        // so one grow and shrink takes 1.4 s.
        ScaleAnimation anim = new ScaleAnimation(
                1f, 1.1f, 1f, 1.1f,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5f,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5f);
        anim.setDuration(700L);
        anim.setRepeatMode(ScaleAnimation.REVERSE);
        anim.setRepeatCount(ScaleAnimation.INFINITE);
        // clearAnimation in onPause or onResume is what removes this endless animation.
        brandImageView.setAnimation(anim);
        brandImageView.startAnimation(anim);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered through the same manager that registered it, then nulled
        // so the null checks elsewhere see it as gone.
        if (reloadReceiver != null) {
            getActivity().unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
        if (posterReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(posterReceiver);
            posterReceiver = null;
        }
        if (titleReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(titleReceiver);
            titleReceiver = null;
        }
    }

    public final void registerPosterReceiver() {
        // This creates a new receiver on every call, and onResume calls it only while
        // posterReceiver is null.
        posterReceiver = new SDDBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solsator.event_get_feature_poster");
        posterReceiver.setListener(new FeaturePosterReceiver());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(posterReceiver, intentFilter);
    }

    public final void registerTitleReceiver() {
        titleReceiver = new SDDBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solsator.event_get_title_html");
        titleReceiver.setListener(new TitleHtmlReceiver());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(titleReceiver, intentFilter);
    }

    public class FeaturePosterReceiver implements SDDBroadcastReceiver.ReceiveListener {
        @Override
        public void onIntentReceived(Context context, Intent intent) {
            // The intent's contents are unused. showFeaturePoster reads FeaturePosterStore and
            // applies its own guards.
            showFeaturePoster();
        }
    }

}
