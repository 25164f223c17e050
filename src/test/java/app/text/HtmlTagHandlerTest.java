/*
 * Checks how HtmlFormatter, given an HtmlTagHandler, turns span styles, del and links into Android
 * spans. Each test parses a small HTML string and reads the spans back from the Spanned result by
 * type and position.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import org.robolectric.RuntimeEnvironment;

import com.solsator.base.R;
import com.solsator.base.component.SDDURLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlTagHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void spanStyleGivesSizeAndColourOverItsText() {
        Spanned text = HtmlFormatter.fromHtml("a<span style=\"font-size:20;color:red\">bc</span>d", new HtmlTagHandler(context));
        assertEquals("abcd", text.toString());
        AbsoluteSizeSpan size = text.getSpans(0, text.length(), AbsoluteSizeSpan.class)[0];
        // font-size:20 maps to the sp_20 dimension resource, cast to int to match the span's
        // integer size.
        assertEquals((int) context.getResources().getDimension(R.dimen.sp_20), size.getSize());
        ForegroundColorSpan colour = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        // The colour name red maps to 0xffcc0000, not to 0xffff0000.
        assertEquals(0xffcc0000, colour.getForegroundColor());
        // The span covers only bc: it starts at 1, after a, and ends at 3, before d.
        assertEquals(1, text.getSpanStart(colour));
        assertEquals(3, text.getSpanEnd(colour));
    }

    @Test
    public void unknownColourAndBadSizeFallBack() {
        Spanned text = HtmlFormatter.fromHtml("<span style=\"color:pink\">x</span><span style=\"font-size:14px\">y</span>", new HtmlTagHandler(context));
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, colours.length);
        // An unknown colour name falls back to opaque black, so x still gets one colour span.
        assertEquals(0xff000000, colours[0].getForegroundColor());
        // "14px" is no bare integer: y gets no size span (and no colour span), only x its default size
        AbsoluteSizeSpan[] sizes = text.getSpans(0, text.length(), AbsoluteSizeSpan.class);
        assertEquals(1, sizes.length);
        // The single size span ends at 1, so it covers x only.
        assertEquals(1, text.getSpanEnd(sizes[0]));
    }

    @Test
    public void delStrikesAndLinkCarriesHref() {
        Spanned text = HtmlFormatter.fromHtml("<del>old</del> <a href=\"sdd://open_mini_app?id=55555\">go</a>", new HtmlTagHandler(context));
        StrikethroughSpan strike = text.getSpans(0, text.length(), StrikethroughSpan.class)[0];
        assertEquals(0, text.getSpanStart(strike));
        // The strike covers old, characters 0 to 3, and not the space after it.
        assertEquals(3, text.getSpanEnd(strike));
        SDDURLSpan[] links = text.getSpans(0, text.length(), SDDURLSpan.class);
        assertEquals(1, links.length);
        // The link becomes an SDDURLSpan whose URL keeps the query with the id.
        assertTrue(links[0].getURL().contains("55555"));
    }
}
