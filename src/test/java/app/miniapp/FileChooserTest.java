/*
 * Drives a web page's file input through the engine's chrome client, answers the image picker it
 * starts, and checks what reaches the page's callback. choose opens one chooser and feeds it one
 * picker result. chooseImageThenCancel runs choose twice, once with an image and once cancelled.
 * The test repeats that on the second tab's view and then on a page opened in SDDActivity.
 */
package app.miniapp;

import static app.jsbridge.PageScript.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solsator.base.activity.MainActivity;
import com.solsator.base.activity.SDDActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.index.fragment.MiniAppFragment;
import app.jsbridge.PooledWebView;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    /** The page's file input opens the chooser; the picker answers with data (null: cancelled); what the page's callback got. */
    static List<Uri[]> choose(Activity activity, PooledWebView view, Intent data) {
        List<Uri[]> answers = new ArrayList<>();
        // onShowFileChooser must return true, which means the client takes over the chooser. The
        // callback is answers::add, so each value handed to the page lands in the list.
        assertTrue(engine(view).getWebChromeClient().onShowFileChooser(view.getWebView(), answers::add, null));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // A null data stands for a cancelled picker and gives RESULT_CANCELED with no intent. Any
        // other data gives RESULT_OK carrying the chosen Uri.
        shadowOf(activity).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return answers;
    }

    /** A chosen image reaches the page's callback, and a cancelled picker gives null, each once. */
    static void chooseImageThenCancel(Activity activity, PooledWebView view) {
        Uri image = Uri.parse("content://media/external/images/media/4711");
        List<Uri[]> answers = choose(activity, view, new Intent().setData(image));
        // Exactly one answer per chooser: a second callback call would make the size 2.
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{image}, answers.get(0));
        answers = choose(activity, view, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void fileInputOnTabAndSddActivityPagesGetsTheChosenImageOrNull() {
        MainActivity main = AppHost.startToMain();
        MiniAppFragment tab = (MiniAppFragment) main.fragments.get(1);
        // The tab's loader and its host appear later, so until keeps asking the supplier, within
        // the given limit, until it returns non-null.
        chooseImageThenCancel(main, AppHost.until(10000, () -> tab.loader == null ? null : tab.loader.getHost()));
        // Opens the page of app 10005 in SDDActivity, so the same check runs outside the tabs.
        ActivityController<SDDActivity> page = open(main, 10005);
        chooseImageThenCancel(page.get(), view(page));
    }
}
