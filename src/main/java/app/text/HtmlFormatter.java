/*
 * Converts HTML to a Spanned through HtmlCompat and lets a caller's TagHandler intercept tags. The
 * content is wrapped in an unknown root tag. When Html reports that tag, the reader's content
 * handler is replaced with a wrapper. The wrapper asks the caller's handler about each element
 * start and end first, and falls back to Html's own handler. Every other SAX event goes straight
 * to Html's handler, so text and entities still reach it in order.
 */
package app.text;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Html.fromHtml that hands each opening and closing tag, with its attributes, to a TagHandler
 * before Html's own handling; a tag the handler returns true for is not handled further.
 */
public class HtmlFormatter {

    /**
     * Return true to consume the tag so Html never sees it; output is the text built so far.
     */
    public interface TagHandler {
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    // unknown to Html, so Html hands it to the TagHandler before any tag of the content is parsed
    private static final String ROOT_TAG = "html_formatter_root";

    /**
     * Gives null when the attribute is absent. Closing tags pass null attributes, so use this only
     * on opening tags.
     */
    public static String getAttributeValue(Attributes attributes, String name) {
        return attributes.getValue(name);
    }

    /** Null html (e.g. a title not yet stored) gives null, which ETextView.setCustomText ignores. */
    public static Spanned format(String html, TagHandler handler) {
        return html == null ? null : fromHtml(html, handler);
    }

    /**
     * Wrapping makes the root tag the first tag Html meets, so the swap happens before any content
     * tag is parsed.
     */
    public static Spanned fromHtml(String html, final TagHandler handler) {
        return HtmlCompat.fromHtml("<" + ROOT_TAG + ">" + html + "</" + ROOT_TAG + ">", HtmlCompat.FROM_HTML_MODE_LEGACY, null, new Html.TagHandler() {
            // Keeps the swap to one time per call.
            private boolean installed;

            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                // After the swap, unknown tags still reach this handler through Html's own
                // handler. The flag and the opening check stop the wrapper from being wrapped
                // again.
                if (opening && !installed && ROOT_TAG.equalsIgnoreCase(tag)) {
                    installed = true;
                    // The handler returned here is Html's converter; the wrapper keeps it as the
                    // fallback for every event.
                    xmlReader.setContentHandler(new TagContentHandler(xmlReader.getContentHandler(), handler, output));
                }
            }
        });
    }

    private static class TagContentHandler implements ContentHandler {
        private final ContentHandler wrapped;
        private final TagHandler handler;
        private final Editable output;

        TagContentHandler(ContentHandler wrapped, TagHandler handler, Editable output) {
            this.wrapped = wrapped;
            this.handler = handler;
            this.output = output;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // The caller sees localName; uri and qName go only to the wrapped handler.
            if (!handler.handleTag(true, localName, output, atts)) {
                wrapped.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // SAX end events carry no attributes, so null is passed.
            if (!handler.handleTag(false, localName, output, null)) {
                wrapped.endElement(uri, localName, qName);
            }
        }

        /**
         * This and the following methods forward unchanged, keeping Html's document boundaries,
         * text and entities intact.
         */
        @Override
        public void setDocumentLocator(Locator locator) {
            wrapped.setDocumentLocator(locator);
        }

        @Override
        public void startDocument() throws SAXException {
            wrapped.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            wrapped.endDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            wrapped.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            wrapped.endPrefixMapping(prefix);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            wrapped.characters(ch, start, length);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            wrapped.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            wrapped.processingInstruction(target, data);
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            wrapped.skippedEntity(name);
        }
    }
}
