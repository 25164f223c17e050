/*
 * Checks that the index logo and a mini-app page's event_invite_wx_group both reach the
 * customer-service chat through the WeChat SDK's content-provider query, and which link each
 * passes. PageHost's installWeChat lets the SDK see WeChat installed. A ChatQuery cursor set on
 * the resolver records the selection arguments of each query. The same recorder serves both
 * checks, so the second assertion sees only the page's call.
 */
package app.infra;

import static app.infra.PageHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.solsator.base.R;
import com.solsator.base.activity.MainActivity;
import com.solsator.base.activity.SDDActivity;
import com.solsator.base.manager.KSC;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    /** Records the query by which the SDK asks WeChat's provider to open the customer-service chat. */
    static class ChatQuery extends BaseCursor {
        /**
         * Overwritten by every query, so it holds the latest call's arguments only.
         */
        String[] args;

        @Override
        public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            args = selectionArgs;
        }

        /**
         * Empty, so the querying code can close the cursor without failing.
         */
        @Override
        public void close() {
        }
    }

    @Test
    public void logoOpensDefaultChatAndInviteWxGroupOpensPageLink() throws Exception {
        // Without this, the logo tap only toasts that WeChat is missing, as the index test sees.
        installWeChat();
        ChatQuery chat = new ChatQuery();
        MainActivity main = AppHost.startToMain();
        // Registered on the started activity's resolver, for the URI the SDK queries.
        shadowOf(main.getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/openCustomerServiceChat"), chat);
        main.findViewById(R.id.sdd_logo_image_view).performClick();
        // With no link from a page, the logo passes the default link as the third argument.
        assertArrayEquals(new String[]{KSC.WX_id, "YOUR_CORP_ID", "https://work.weixin.qq.com/kfid/YOUR_KFID_DEFAULT"}, chat.args);

        SDDActivity sdd = openPage(main);
        // The page's wx_cs_link replaces the default link; the other two arguments stay the same.
        post(sdd, "event_invite_wx_group", "wx_cs_link", "https://work.weixin.qq.com/kfid/page_kf");
        assertArrayEquals(new String[]{KSC.WX_id, "YOUR_CORP_ID", "https://work.weixin.qq.com/kfid/page_kf"}, chat.args);
    }
}
