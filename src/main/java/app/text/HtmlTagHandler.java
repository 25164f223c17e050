/*
 * Tag handler for HtmlFormatter that styles span, del and a elements in the Editable being built.
 * An opening tag records the current output length on startIndexStack; for span and a it also
 * pushes the parsed style map (plus href for links) on attributeStack. The matching closing tag
 * pops these and sets spans over the text appended in between. Both stacks are created lazily and
 * shared by all tags, so open and close calls must nest properly for each pop to pair with its
 * push. Font size and color come from the style map, with defaults of 16 and black.
 */
package app.text;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;

import app.util.SpDimenMapper;
import com.solsator.base.component.SDDURLSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

public class HtmlTagHandler implements HtmlFormatter.TagHandler {

    public Context context;
    /**
     * One entry per open span or a; del pushes nothing here.
     */
    public Stack<Map<String, String>> attributeStack; // for span、font...
    /**
     * One output length per open span, del or a, each popped by the matching closing tag.
     */
    public Stack<Integer> startIndexStack;

    /**
     * Only these names are recognized as colors. Any other value, such as a hex code, falls back
     * to the caller's default.
     */
    public static final Map<String,Integer> COLORS = new HashMap<String,Integer>();
    static{
        COLORS.put("gray", 0xffa9a9a9);
        COLORS.put("red", 0xffcc0000);
        COLORS.put("green", 0xff669900);
        COLORS.put("blue", 0xff0099cc);
        COLORS.put("black", 0xff000000);
    }

    public HtmlTagHandler(Context context){
        this.context = context;
    }

    // returns whether the tag is one of the inline tags handled here
    @Override
    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
        // Logs every tag at error level.
        Log.e("TAG", "handleTag:"+tag);
        if(opening){
            startTag(tag, output, attributes);
        }else{
            endTag(tag, output, attributes);
        }

        return isInlineTag(tag);
    }

    public final boolean isInlineTag(String htmlTag) {
        return htmlTag.equalsIgnoreCase("del") ||
                htmlTag.equalsIgnoreCase("span") ||
                htmlTag.equalsIgnoreCase("a");
    }

    public final void endStrikethrough(Editable output) {
        // Pops with no checks, so a closing del needs an earlier opening del to have pushed its
        // index.
        int startIndex = startIndexStack.pop();
        // Covers the text appended since the opening tag; EXCLUSIVE_EXCLUSIVE keeps text inserted
        // later at either edge outside the span.
        output.setSpan(new StrikethroughSpan(),
                startIndex,
                output.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public final void endSpan(Editable output){
        // With no pending style map the closing tag is ignored, and startIndexStack is left as it
        // is.
        if(isStackEmpty(attributeStack)){
            return;
        }
        try{
            Map<String,String> styles = attributeStack.pop();
            int startIndex = startIndexStack.pop();
            // A non-numeric font-size such as "14px" makes parseInt throw. By then both stacks are
            // already popped, so the catch below only logs it, and neither size nor color is
            // applied.
            int fontSize = this.getFontSize(styles, "font-size", 16);
            // SpDimenMapper maps the parsed size to a dimension resource id. getDimension returns
            // that dimension in pixels, and the int cast truncates it.
            int sizeDimenId = SpDimenMapper.getSpDimen(fontSize);
            output.setSpan(new AbsoluteSizeSpan((int)context.getResources().getDimension(sizeDimenId)),
                    startIndex,
                    output.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // default color
            int color = this.getColor(styles, "color", 0xff000000);
            output.setSpan(new ForegroundColorSpan(color),
                    startIndex,
                    output.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public final void endLink (Editable output){
        if(isStackEmpty(attributeStack)){
            return;
        }
        try{
            Map<String,String> styles = attributeStack.pop();
            int startIndex = startIndexStack.pop();
            // startLink always stores an href key, but its value can still be null; an empty
            // string is used then.
            String url = styles.get("href");
            if(url == null){
                url = "";
            }
            // The link span is set first, and then size and color over the same range, with the
            // same defaults as span.
            output.setSpan(new SDDURLSpan(this.context, url),
                    startIndex,
                    output.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int fontSize = this.getFontSize(styles, "font-size", 16);
            int sizeDimenId = SpDimenMapper.getSpDimen(fontSize);
            output.setSpan(new AbsoluteSizeSpan((int)context.getResources().getDimension(sizeDimenId)),
                    startIndex,
                    output.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

             int color = this.getColor(styles, "color", 0xff000000);
            output.setSpan(new ForegroundColorSpan(color),
                    startIndex,
                    output.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Matching is case-insensitive; any other tag does nothing here.
     */
    public final void endTag(String htmlTag, Editable output, Attributes attributes) {
        if(htmlTag.equalsIgnoreCase("span")){
            this.endSpan(output);
        }else if(htmlTag.equalsIgnoreCase("del")){
            this.endStrikethrough(output);
        }else if(htmlTag.equalsIgnoreCase("a")){
            this.endLink(output);
        }
    }

    public final void startTag(String htmlTag, Editable output, Attributes attributes) {
        if(htmlTag.equalsIgnoreCase("span")){
            this.startSpan(output, attributes);
        }else if(htmlTag.equalsIgnoreCase("del")){
            this.startStrikethrough(output);
        }else if(htmlTag.equalsIgnoreCase("a")){
            this.startLink(output, attributes);
        }
    }

    /**
     * Only a start index is pushed, so del never shifts attributeStack.
     */
    public final void startStrikethrough(Editable output) {
        if(this.startIndexStack == null){
            startIndexStack = new Stack();
        }
        int startIndex = output.length();
        startIndexStack.push(startIndex);
    }

    public final void startLink(Editable output, Attributes attributes){
        if(this.startIndexStack == null){
            this.startIndexStack = new Stack<Integer>();
        }
        int startIndex = output.length();
        this.startIndexStack.push(startIndex);
        if(this.attributeStack == null){
            this.attributeStack = new Stack<Map<String,String>>();
        }
        String styleString = HtmlFormatter.getAttributeValue(attributes, "style");
        Map<String,String> styles = parseStyle(styleString);
        // parseStyle returns null when there is no style attribute; a fresh map is made so that
        // href can always be stored.
        if(styles == null){
            styles = new HashMap<String,String>();
        }
        // href goes into the same map as the style properties, so a style property named href is
        // overwritten.
        styles.put("href", HtmlFormatter.getAttributeValue(attributes, "href"));
        attributeStack.push(styles);
    }

    public final void startSpan(Editable output, Attributes attributes) {
        if(this.startIndexStack == null){
            this.startIndexStack = new Stack<Integer>();
        }
        int startIndex = output.length();
        this.startIndexStack.push(startIndex);
        if(this.attributeStack == null){
            this.attributeStack = new Stack<Map<String,String>>();
        }

        String styleString = HtmlFormatter.getAttributeValue(attributes, "style");
        Map<String,String> styles = parseStyle(styleString);
        // The pushed map is null when there is no style attribute; getStyleValue treats that as
        // missing, which gives the defaults.
        attributeStack.push(styles);

    }

    /**
     * Splits on ";" and then on ":", keeping only pieces with exactly one colon and trimming both
     * sides. "color: red; font-size:14" gives {color=red, font-size=14}, while
     * "background:url(a:b)" has three parts and is dropped. Null input gives null.
     */
    public final Map<String,String> parseStyle(String styleString) {
        if (styleString == null){
            return null;
        }
        Map<String,String> styles = new HashMap<String,String>();
        String[] styleArr = styleString.split(";");
        for (int i = 0; i < styleArr.length; i++) {
            String[] styleItem = styleArr[i].split(":");
            if(styleItem != null && styleItem.length == 2){
                styles.put(styleItem[0].trim(), styleItem[1].trim());
            }
        }
        return styles;
    }

    /**
     * Maps a color name to ARGB through COLORS: "red" gives 0xffcc0000, while "#f00" or a missing
     * key gives defaultValue.
     */
    public final int getColor(Map<String,String> styles, String key, int defaultValue){
        String value = getStyleValue(styles, key, null);
        if(value == null){
            return defaultValue;
        }
        Integer color = COLORS.get(value);
        if(color == null){
            return defaultValue;
        }else{
            return color;
        }
    }

    /**
     * Nothing is caught here, so a NumberFormatException reaches the caller.
     */
    public final int getFontSize(Map<String,String> styles, String key, int defaultValue){
        String value = getStyleValue(styles, key, null);
        if(value == null){
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * A null map or null key gives defaultValue. The key is trimmed before lookup, matching the
     * trimmed keys that parseStyle stores.
     */
    public final String getStyleValue(Map<String,String> styles, String key, String defaultValue){
        if(styles == null || key == null ){
            return defaultValue;
        }
        String value = styles.get(key.trim());
        if(value == null){
            return defaultValue;
        }
        return value;
    }

    /**
     * A stack that has not been created yet counts as empty.
     */
    public final boolean isStackEmpty(Stack<Map<String,String>> stack) {
        if(stack == null){
            return true;
        }
        return stack.isEmpty();
    }

}
