/*
 * Resolves an event name to the handler that serves it. Five handlers are built once in the static
 * block and are shared by every caller. Every other known name gets a freshly constructed handler
 * on each lookup, found by testing the name against a fixed chain of exact, case-sensitive
 * comparisons in order. Names that match nothing give null. Unlike JsAction.create, this lookup
 * never ignores case.
 */
package app.jsbridge.action.event;

import app.jsbridge.action.JsActionHandler;
import app.jsbridge.action.event.handler.AppListHandler;
import app.jsbridge.action.event.handler.EventAdHandler;
import app.jsbridge.action.event.handler.FeaturePosterHandler;
import app.jsbridge.action.event.handler.GetClipboardHandler;
import app.jsbridge.action.event.handler.FetchUserHandler;
import app.jsbridge.action.event.handler.GetSessionHandler;
import app.jsbridge.action.event.handler.LaunchWebViewHandler;
import app.jsbridge.action.event.handler.LogoutHandler;
import app.jsbridge.action.event.handler.MiniAppMountedHandler;
import app.jsbridge.action.event.handler.NativeKeyboardHandler;
import app.jsbridge.action.event.handler.OpenLinkHandler;
import app.jsbridge.action.event.handler.PermissionCheckHandler;
import app.jsbridge.action.event.handler.PermissionRequestHandler;
import app.jsbridge.action.event.handler.RateAppHandler;
import app.jsbridge.action.event.handler.RecentUseChangeHandler;
import app.jsbridge.action.event.handler.RemoteUrlHandler;
import app.jsbridge.action.event.handler.RequestServiceHandler;
import app.jsbridge.action.event.handler.SaveImageHandler;
import app.jsbridge.action.event.handler.SetClipboardHandler;
import app.jsbridge.action.event.handler.SetWebViewResultHandler;
import app.jsbridge.action.event.handler.SharedPreferencesHandler;
import app.jsbridge.action.event.handler.ShareImageHandler;
import app.jsbridge.action.event.handler.ShareLinkHandler;
import app.jsbridge.action.event.handler.StorageHandler;
import app.jsbridge.action.event.handler.TabHostHandler;
import app.jsbridge.action.event.handler.TitleHtmlHandler;
import app.jsbridge.action.event.handler.UserIdentityHandler;
import app.jsbridge.action.event.handler.WxGroupHandler;

import com.solsator.base.manager.KSC;

import java.util.HashMap;
import java.util.Map;

public class NativeEventRegistry {
    /**
     * This map is consulted before the chain, so an entry placed here for a name shadows any
     * handler the chain would create for that name.
     */
    public static Map<String, JsActionHandler> registry;

    static {
        // The handlers stored here are single shared instances, so they must not keep per-request
        // state between handle calls.
        registry = new HashMap<>();
        registry.put("mini_app_mounted", new MiniAppMountedHandler());
        registry.put("event_get_applist", new AppListHandler());
        registry.put(KSC.E_R_SDD_S, new RequestServiceHandler());
        registry.put(KSC.E_U_U_I, new UserIdentityHandler());
        registry.put("event_get_feature_poster", new FeaturePosterHandler());
    }

    /**
     * The first match wins. For example, mini_app_mounted is answered from the map and never
     * reaches the comparisons below.
     */
    public static JsActionHandler lookup(String eventName) {
        JsActionHandler actionHandler = registry.get(eventName);

        if (actionHandler != null) {
            return actionHandler;
        }

        // Each branch below builds a new handler, so two lookups of storage return two distinct
        // instances.
        if ("storage".equals(eventName)) {
            return new StorageHandler();
        }
        if ("event_logout".equals(eventName)) {
            return new LogoutHandler();
        }
        if (KSC.E_SDD_P.equals(eventName)) {
            return new PermissionRequestHandler();
        }
        if (KSC.E_G_U_I.equals(eventName)) {
            return new GetSessionHandler();
        }
        if (KSC.E_R_U_I.equals(eventName)) {
            return new FetchUserHandler();
        }
        if ("event_shared_preferences".equals(eventName)) {
            return new SharedPreferencesHandler();
        }
        if ("event_ad".equals(eventName)) {
            return new EventAdHandler();
        }
        if ("event_invite_wx_group".equals(eventName)) {
            return new WxGroupHandler();
        }
        if ("native_keyboard_show".equals(eventName)) {
            return new NativeKeyboardHandler();
        }
        if ("event_launch_nativewebview".equals(eventName)) {
            return new LaunchWebViewHandler();
        }
        if ("event_lacks_permissions".equals(eventName)) {
            return new PermissionCheckHandler();
        }
        if ("event_score".equals(eventName)) {
            return new RateAppHandler();
        }
        if ("event_get_title_html".equals(eventName)) {
            return new TitleHtmlHandler();
        }
        if ("event_open_link".equals(eventName)) {
            return new OpenLinkHandler();
        }
        if ("event_tabhost".equals(eventName)) {
            return new TabHostHandler();
        }
        if ("event_save_img".equals(eventName)) {
            return new SaveImageHandler();
        }
        if ("event_share_img".equals(eventName)) {
            return new ShareImageHandler();
        }
        if ("event_share_link".equals(eventName)) {
            return new ShareLinkHandler();
        }
        if ("event_recent_use_change".equals(eventName)) {
            return new RecentUseChangeHandler();
        }
        if ("request_remote_url".equals(eventName)) {
            return new RemoteUrlHandler();
        }
        if ("set_webview_result".equals(eventName)) {
            return new SetWebViewResultHandler();
        }
        if ("event_getclipboard".equals(eventName)) {
            return new GetClipboardHandler();
        }
        if ("event_setclipboard".equals(eventName)) {
            return new SetClipboardHandler();
        }

        // Unknown names reach this point, and WebViewEventAction then ignores the request.
        return null;
    }
}
