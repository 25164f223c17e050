/*
 * Loads one mini-app page file and splits it into HTML, CSS and script text. parse reads the file
 * bytes, checks their MD5 with the repository, and parses them as XML. It then keeps the text of
 * the elements whose id is sdd_htmlcode, sdd_css and sdd_script, which callers read through the
 * getters after parse returns.
 */
package app.miniapp;

import app.util.Md5Util;
import app.database.ResourceLoader;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MiniAppPageParser {
    /**
     * Shared by all parsers; each parse takes a new DocumentBuilder from it.
     */
    public static DocumentBuilderFactory documentBuilderFactory;

    static{
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
    }

    public int appId = 0;
    public String pageName = null;
    /**
     * Placeholder that getHtml returns until a parse succeeds.
     */
    public String htmlCode = "<div class=\"c1\">加载中</div>";
    public String cssCode = "";
    public String scriptCode = "";

    public MiniAppPageParser(int appId, String pageName){
        this.appId = appId;
        this.pageName = pageName;
    }

    public String getCss(){
        return cssCode;
    }

    public String getHtml(){
        return htmlCode;
    }

    public String getScript(){
        return scriptCode;
    }

    public final String getElementText(Element element){
        // A missing element yields an empty string, so a page without CSS or script still produces
        // values.
        if(element == null){
            return "";
        }

        return element.getTextContent();
    }


    /**
     * 按 id 属性查找：页面文件没有把 id 声明为 ID 类型的 DTD，Document.getElementById 找不到
     */
    public final Element getElementById(Document doc, String id){
        // Scans every element in document order and returns the first whose id attribute matches,
        // or null if none does.
        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            if (id.equals(element.getAttribute("id"))) {
                return element;
            }
        }
        return null;
    }

    public void parse(String pagePath){
        try {
            byte[] bytes = ResourceLoader.getInstance().readPlainCached(pagePath, false, false);
            // The hash is taken over the bytes decoded with the platform charset, before any XML
            // parsing.
            String md5 = Md5Util.md5(new String(bytes));

            boolean isMatched = MiniAppRepository.getInstance().isMiniAppMatch(this.appId, this.pageName, md5);
            if(!isMatched){
                // 页面文件md5校验失败
                throw new RuntimeException("invalid miniApp file:"+this.appId + "_" + this.pageName);
            }

            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(inputStream);

            Element htmlElement = this.getElementById(doc, "sdd_htmlcode");
            this.htmlCode = this.getElementText(htmlElement);

            Element cssElement = this.getElementById(doc, "sdd_css");
            this.cssCode = this.getElementText(cssElement);

            Element scriptElement = this.getElementById(doc, "sdd_script");
            this.scriptCode = this.getElementText(scriptElement);
        } catch ( Exception e) {
            // Every failure, including the MD5 mismatch thrown above, reaches the caller as a
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }


}
