/*
 * Handles a bridge action: for an eventType of loadcomplete it stores the ext parameter in the
 * TitleHtmlStore singleton and ignores any other event.
 */
package app.jsbridge;

import app.infra.TitleHtmlStore;
import app.jsbridge.action.JsAction;

import java.util.Map;

public class LoadCompleteAction extends JsAction {


    @Override
    public void prepare(Map<String, String> params) {

        String type = params.get("eventType");
        if("loadcomplete".equals(type)){
            String html = params.get("ext");
            TitleHtmlStore.getInstance().setValue(html);
        }
    }
}
