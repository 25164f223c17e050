/*
 * Represents one mini-app page shown in a pooled WebView and serves every resource that page
 * loads. The constructor records the app id, page name and query, and maps the app id to a
 * version. loadPage runs at most once: it binds the host, loads the app info, parses the page
 * file, installs a WebViewListener and injects the page through inject_mini_app. That listener
 * routes resource requests by file extension to jsResponse, cssResponse, assetResponse or the WASM
 * branch, and sends sdd: links to handleSchemeUri, which runs a JsAction. Calls that need the host
 * app go through an optional MiniAppBridge and return false, null or nothing when no bridge is
 * set. Methods that read appInfo depend on loadPage having run first.
 */
package app.miniapp;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.util.ActivityHolder;
import app.database.ResourceLoader;
import app.infra.KeyRegistry;
import app.infra.StatusBarStyle;
import app.jsbridge.PooledWebView;
import app.jsbridge.ThreadUtils;
import app.jsbridge.WebViewListener;
import app.jsbridge.WebViewPool;
import app.jsbridge.action.JsAction;
import app.net.GetHttpClient;
import app.net.StreamResponse;
import app.util.AesCipher;
import app.util.Base64Util;
import app.util.JsonUtils;
import app.util.Md5Util;

import com.solsator.base.R;
import com.solsator.base.activity.SDDActivity;
import com.solsator.base.miniapp.MiniAppInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MiniAppView{
    public MiniAppInfo appInfo;
    /**
     * The version the repository maps from appId in the constructor; it becomes a segment of every
     * page-local path.
     */
    public int version;
    public int appId;
    public String tag = "MiniAppView";
    public String pageName;
    /**
     * Holds the raw query until loadPage replaces it with its Base64 form.
     */
    public String pageQuery = "";
    /**
     * Data set from outside through setPageData, such as the JSON result of a payment.
     */
    public String pageData = null;
    public PooledWebView webContainer;
    public MiniAppCallback listener;
    public MiniAppBridge bridge;

    public PermissionCallback permissionCallback;
    /**
     * Flipped by tryStart so that only one caller starts the page.
     */
    public AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Flipped by loadPage so that a second call returns at once.
     */
    public AtomicBoolean initialized = new AtomicBoolean(false);

    public interface PermissionCallback {
        void onPermissionResult(String[] permissions, int[] grantResults);
    }


    /**
     * Because of compareAndSet, exactly one caller gets true, even across threads; every later
     * call gets false.
     */
    public boolean tryStart() {
        return started.compareAndSet(false, true);
    }

    public void postMessage(String data) {
        if (bridge != null) {
            bridge.sendMessage(data);
        }
    }

    public void postEvent(String data) {
        if (bridge != null) {
            bridge.sendEvent(data);
        }
    }

    /**
     * Returns null when the host has no context.
     */
    public ClipboardManager getClipboardManager() {
        ClipboardManager clipboard = null;
        if (this.webContainer.getContext() != null) {
            clipboard = (ClipboardManager) this.webContainer.getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
        }

        return clipboard;
    }

    public MiniAppView(int appId, String pageName, String query) {
        this.appId = appId;
        this.version = MiniAppRepository.getInstance().mapVersionAppId(this.appId);
        this.pageName = pageName;
        this.pageQuery = query;

        // A page name must be a single path segment, because getPagePath joins it after the
        // version.
        int pos = pageName.indexOf("/");
        if( pos != -1 ){
            throw new RuntimeException("invalid pageName="+pageName);
        }
    }

    /**
     * Joins the app path, version and page name; with version 3 and page index the result ends in
     * /3/index.
     */
    public String getPagePath(){
        return appInfo.getPath() + "/" + version +"/" + this.pageName;
    }

    public MiniAppCallback getListener() {
        return this.listener;
    }

    public String getAppConfigJson() {
        return appInfo.getOptions().toString();
    }

    public PooledWebView getHost() {
        return webContainer;
    }

    public WebView getWebView(){
        WebView webView = null;
        if(webContainer != null){
            webView = webContainer.getWebView();
        }

        return webView;
    }

    /**
     * 获取小程序其实页面开始携带的数据
     */
    public String getPageData(){
        return this.pageData;
    }

    /**
     * Reads max_page_count from the app options. A missing value gives 1, a non-numeric value is
     * logged and also gives 1, and "4" gives 4.
     */
    public int getMaxPageCount(){
        final String MAX_PAGE_COUNT = "max_page_count";
        int count = 1;

        String value = appInfo.getOptions().get(MAX_PAGE_COUNT);
        if( value != null ){
            try {
                count = Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    public boolean hasPermissions(String[] permissions) {
        boolean result = false;
        if (bridge != null) {
            result = bridge.hasPermissions(permissions);
        }
        return result;
    }

    /**
     * 加载小程序
     */
    public void loadPage(PooledWebView host, MiniAppCallback listener) {
        // Only the first call goes on. The flag is set before any work, so later calls return with
        // no effect even if the first call threw partway.
        if( this.initialized.compareAndSet(false, true) == false ) {
            return;
        }

        this.listener = listener;
        this.webContainer = host;
        // Links this page to the host's JavaScript interface before any loading starts.
        this.webContainer.getJsInterface().setMiniAppView(this);

        this.appInfo = MiniAppRepository.getInstance().getMiniApp(this.appId);
        if( this.appInfo == null) {
            throw new RuntimeException("invalid appId="+this.appId);
        }

        MiniAppPageParser parser = new MiniAppPageParser(this.version, this.pageName);
        parser.parse(getPagePath());

        // HTML and CSS are Base64-encoded before they go into the quoted inject_mini_app call
        // below; the script text is passed exactly as parsed.
        String htmlText = Base64Util.encode( parser.getHtml() );
        String cssText = Base64Util.encode( parser.getCss() );
        String scriptText = parser.getScript();

        String appConfig = getAppConfigJson();

        this.webContainer.setEventListener( new WebViewListener() {
            @Override
            public void onPageStarted(PooledWebView hostView, String url, Bitmap bm) {
            }

            @Override
            public WebResourceResponse interceptRequest(PooledWebView view, Uri fileUri){
                String requestPath = fileUri.getPath();
                if( requestPath == null ){
                    return null;
                }
                final String lowerPath = requestPath.toLowerCase();
                // Suffixes are tested top to bottom on the lower-cased path, so the first match
                // decides the MIME type; any other path returns null.
                if( lowerPath.endsWith(".js") ){// js特殊处理，解密
                    return jsResponse(fileUri);
                } else if( lowerPath.endsWith(".svg") ){
                    // For svg, jpg and png, a failure to open the file returns null; the other
                    // types let the exception through.
                    try {
                        return assetResponse( requestPath, "image/svg+xml" );
                    } catch (Exception e) {
                        return null;
                    }
                } else if( lowerPath.endsWith(".jpg") ){
                    try {
                        return assetResponse( requestPath, "image/jpeg" );
                    } catch (Exception e) {
                        return null;
                    }
                } else if( lowerPath.endsWith(".png") ){
                    try {
                        return assetResponse( requestPath, "image/png" );
                    } catch (Exception e) {
                        return null;
                    }
                } else if( lowerPath.endsWith(".base64") ){
                    // Files ending in .base64 are served with the audio/mp3 type.
                    return assetResponse( requestPath, "audio/mp3" );
                } else if( lowerPath.endsWith(".css") ){
                    return cssResponse( requestPath );
                } else if( lowerPath.endsWith(".webp") ){
                    return assetResponse( requestPath, "image/webp" );
                } else if( lowerPath.endsWith(".mp3") ){
                    return assetResponse( requestPath, "audio/mp3" );
                } else if( lowerPath.endsWith(".mp4") ){
                    return assetResponse( requestPath, "video/mp4" );
                } else if( lowerPath.endsWith(".ttf") ){
                    return assetResponse( requestPath, "font/ttf" );
                } else if( lowerPath.endsWith(".woff") ){
                    return assetResponse( requestPath, "application/font-woff" );
                } else if( lowerPath.endsWith("wasm_iframe.wasm") ){
                    String fullFileName = PooledWebView.getFileName(requestPath);
                    String wasmFile = MiniAppRepository.getInstance().getWasmFile( fullFileName );
                    String path = "assets/wasm/" + wasmFile + "/" + fullFileName;
                    InputStream stream = ResourceLoader.getInstance().openPlainStream(path);
                    return PooledWebView.createResponse(stream, "text/HTML");
                }else if( lowerPath.endsWith("wasm") ){
                    String fullFileName = PooledWebView.getFileName(requestPath);
                    String wasmFile = MiniAppRepository.getInstance().getWasmFile( fullFileName );
                    String path = "assets/wasm/" + wasmFile + "/" + fullFileName;
                    InputStream stream = ResourceLoader.getInstance().openPlainStream(path);
                    return PooledWebView.createResponse(stream, "application/wasm");
                }else{
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrl(PooledWebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only sdd: URLs are handled here; every other URL goes to the listener's default
                // behaviour.
                boolean isSddScheme = uri.getScheme().equals("sdd");
                if( isSddScheme ){
                    return handleSchemeUri(uri);
                } else {
                    return super.shouldOverrideUrl(view, url);
                }
            }

            @Override
            public void onFileChooser( ValueCallback<Uri[]> value){
                if( bridge != null ){
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*"); //选择图片
                    // Opens an image picker through the bridge with request code 201; the chosen
                    // URIs go to value.
                    bridge.startActivityForResult(value, intent, 201 );
                }
            }

        });

        // 页面打开的参数
        JSONObject pageInfoJson = appInfo.toJson();
        // The page info is the app info JSON plus the page name and app id, Base64-encoded for the
        // injection call.
        JsonUtils.putString(pageInfoJson, "pagename", this.pageName);
        JsonUtils.putLong(pageInfoJson ,"appid", this.appId);
        String pageInfo = pageInfoJson.toString();
        pageInfo = Base64Util.encode(pageInfo);

        this.pageQuery = Base64Util.encode(this.pageQuery);
        // WebView debugging is turned on only when an activity exists and the app is flagged
        // debuggable, and turned off otherwise.
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if( ActivityHolder.getInstance().getActivity() != null &&
                        ( ActivityHolder.getInstance().getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0){
                    WebView.setWebContentsDebuggingEnabled(true);
                } else {
                    WebView.setWebContentsDebuggingEnabled(false);
                }
            }
        });

        // 加载代码
        webContainer.executeJs("inject_mini_app('" + htmlText + "','"+cssText+"','"+scriptText+"','"+pageInfo+"','"+this.pageQuery+"')");

        int pageCount = this.getMaxPageCount();
        // Tells the pool how many pages to reserve, using getMaxPageCount.
        WebViewPool.getInstance().reserveForPageCount(pageCount);
    }

    /**
     * Downloads a script, checks it against the md5 query parameter, and stores it AES-encrypted
     * at webDir/relativePath. Returns true only once that file is in place. The download URL is
     * the request URL with its first seven characters replaced by the protocol query parameter
     * followed by "://".
     */
    public boolean fetchRemoteScript(Uri fileUri, String pluginDir, String relativePath){
        boolean retval = false;

        String loadProtocol = fileUri.getQueryParameter("protocol");
        String originMd5 = fileUri.getQueryParameter("md5");
        String newUrl = fileUri.toString();
        newUrl = loadProtocol + "://" + newUrl.substring(7);
        GetHttpClient httpClient = new GetHttpClient();
        byte[] contentBytes = null;

        InputStream in = null;
        try {
            StreamResponse response = httpClient.get(newUrl);
            // Only a 200 response is read. Any other code, or an exception, leaves contentBytes
            // null, so the method returns false.
            if( response.getCode() == 200 ){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in = response.getStream();

                byte[] buf = new byte[204800];
                int count = -1;
                while((count = in.read(buf)) != -1){
                    out.write(buf,0,count);
                }
                contentBytes = out.toByteArray();
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            ResourceLoader.closeInputQuietly(in);
            in = null;
        }

        if(contentBytes == null){
            return false;
        }

        // The do/while(false) lets each failed step break out with retval still false.
        do{
            if(!Md5Util.md5(new String(contentBytes)).equals(originMd5)){// md5校验失败
                break;
            }

            // The AES key is looked up for pluginDir, and its bytes encrypt the downloaded
            // content.
            String jsKey = KeyRegistry.getInstance().getDecryptedKey(pluginDir);
            byte[] keyBuf = jsKey.getBytes();
            byte[] encodeJsBuf = AesCipher.getInstance().encrypt(keyBuf, contentBytes);

            String originPath = ResourceLoader.getInstance().getWebDir()+"/"+relativePath;

            // The new content goes to a temporary file named with the current milliseconds, so the
            // existing file stays untouched if writing fails.
            String tempPath = originPath + "." + System.currentTimeMillis();
            FileOutputStream fileOutputStream = null;
            try{
                fileOutputStream = new FileOutputStream(tempPath, false);
                fileOutputStream.write(encodeJsBuf, 0, encodeJsBuf.length);
                fileOutputStream.flush();
            } catch (Exception e){
                e.printStackTrace();
                break;
            } finally {
                ResourceLoader.closeOutputQuietly(fileOutputStream);
                fileOutputStream = null;
            }

            // In the swap, the old file becomes .bak, the temporary file takes its name, and .bak
            // is then deleted. If that second rename fails, .bak is renamed back. When no file
            // exists yet, the temporary file is simply renamed.
            File deleteFile = new File(originPath + ".bak");
            if( deleteFile.exists()){
                deleteFile.delete();
            }

            File targetFile = new File( originPath );
            File tempFile = new File( tempPath );
            if(targetFile.exists()){
                boolean opRet = targetFile.renameTo(deleteFile);
                if(opRet == true){
                    File backupFile = new File( originPath + ".bak" );
                    opRet = tempFile.renameTo(targetFile);
                    if( opRet == true ) {
                        backupFile.delete();
                        retval = true;
                    }else{
                        backupFile.renameTo( new File(originPath) );
                    }
                }
            } else {
                boolean opRet = tempFile.renameTo(targetFile);
                if( opRet == true ) {
                    retval = true;
                }
            }
        } while(false);

        return retval;
    }

    public void callHost(String method, String params){
        if(this.getHost() != null){
            this.getHost().callNative(method, params);
        }
    }

    /**
     * Returns null when no bridge is set.
     */
    public JSONObject callBridge(Map<String, String> data) {
        if (bridge != null) {
            return bridge.invokeApi(data);
        }
        return null;
    }

    public void setBridge(MiniAppBridge bridge) {
        this.bridge = bridge;
    }

    public JsAction jsAction = null;
    /**
     * Builds a JsAction from the URI and runs it with the URI's query parameters. Returns false
     * when no action matches; the last action found stays in jsAction.
     */
    public boolean handleSchemeUri(Uri uri){
        boolean isHandle = false;

        final Map<String, String> mapData = PooledWebView.parseQueryParams( uri );

        do{
            jsAction = JsAction.fromUri(uri);

            if( jsAction != null ){
                jsAction.execute(this, mapData);
                isHandle = true;
                break;
            }
        } while(false);

        return isHandle;
    }

    public WebResourceResponse cssResponse( final String file ){

        final String fileName = PooledWebView.getFileName( file );
        String fullPath = null;

        int index = file.indexOf("assets/");
        // The compatibility stylesheet is generated from the status bar style rather than read
        // from storage.
        if (file.endsWith("sdd_compatible.css")) {
            String styleCss = StatusBarStyle.getInstance().buildStyleCss();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(styleCss.getBytes());
            return PooledWebView.createResponse(byteArrayInputStream, "text/css");
        }

        if(index != -1){// css内部引用的资源
            final String resource = PooledWebView.getFileName( file );
            String cssDir = MiniAppRepository.getInstance().getCssFile( resource );
            // Skipping assets/ (7 characters) and css/ (4) leaves the path under the CSS root. For
            // .../assets/css/x/y.css that is x/y.css, read from assets/css/<dir>/x/y.css, with dir
            // looked up by file name.
            index = index + 7;

            int pathIndex = index + 4;
            String cssFullPath = file.substring(pathIndex);
            fullPath = "assets/css/" + cssDir + "/" + cssFullPath;
        } else {
            // Any other stylesheet is a page-local file at app path/version/file name.
            fullPath = appInfo.getPath() + "/" + version +"/" + fileName;
        }

        PipedOutputStream pipedOutputStream = new PipedOutputStream();
        try {
            PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        InputStream stream = ResourceLoader.getInstance().openPlainStream(fullPath);
        return PooledWebView.createResponse(stream, "text/css");
    }

    public WebResourceResponse assetResponse(final String file, final String mime){
        String fullPath = null;

        // A path containing assets/ is served from that point on. Any other path is resolved under
        // the app's versioned directory, using the part that follows the app path.
        int index = file.indexOf("assets/");
        if( index != -1 ){
            fullPath = file.substring(index);
        } else {
            // 小程序自身目录下的资源
            String substr = file.substring(file.indexOf(appInfo.getPath())+appInfo.getPath().length());
            fullPath = appInfo.getPath()+"/"+this.version+"/"+substr;
        }

        InputStream stream = ResourceLoader.getInstance().openPlainStreamCached(fullPath, false);
        return PooledWebView.createResponse(stream, mime);
    }

    public WebResourceResponse jsResponse( final Uri fileUri ){
        final String reqFile = fileUri.getPath();
        int index = reqFile.indexOf("assets/");
        final String jsFileName = PooledWebView.getFileName(reqFile);

        JSONObject jsFile = null;
        boolean isShellFile = false;

        String assetName = null;
        String jsDir = null;
        String jsFullPath = null;
        String relativeDir = null;
        // For .../assets/js/a/b.js, moving past assets/ and js/ leaves a/b.js, the key into the
        // repository's JS list; an unknown key returns null. The entry's "v" field names the
        // directory, giving assets/js/<v>/a/b.js.
        if(index != -1){// 打包在插件内部的js文件
            index = index + 7;
            assetName = reqFile.substring(index+3);
            jsFile = MiniAppRepository.getInstance().getJsFile( assetName );
            if( jsFile == null ){
                return null;
            }

            jsDir = JsonUtils.getString(jsFile, "v");
            jsFullPath = "assets/js/" + jsDir + "/" + assetName;
            relativeDir = "assets/js/" + assetName;
            isShellFile = true;
        } else {
            // A page-local script lives in the app's versioned directory, and the app path acts as
            // its key directory for remote downloads.
            jsFullPath = appInfo.getPath() + "/" + version + "/" + jsFileName;
            jsDir = appInfo.getPath();
            relativeDir = version + "/" + jsFileName;
        }

        // 下载远程js
        String loadMethod = fileUri.getQueryParameter("load_method");
        // With load_method=remote, fetchRemoteScript refreshes the file before it is served, and a
        // failed fetch returns null.
        if( "remote".equals(loadMethod) ) {
            if( this.fetchRemoteScript(fileUri, jsDir, jsFullPath) == false ){
                return null;
            }
        }

        // Scripts excluded from encryption are read as plain bytes. If they have a manifest "m"
        // hash and it does not match, the response gets no stream.
        boolean isEncryptExcluded = MiniAppRepository.getInstance().isEncryptExcluded( relativeDir );
        InputStream stream = null;
        if( isEncryptExcluded == true){
            // 小程序自身的js在资源清单中没有md5，按原样提供
            String originMd5 = jsFile == null ? null : JsonUtils.getString(jsFile, "m");
            byte[] bytes = ResourceLoader.getInstance().readPlain(jsFullPath );
            String md5 = Md5Util.md5(new String(bytes));
            if( originMd5 == null || originMd5.equals(md5) ){
                stream = new ByteArrayInputStream(bytes);
            }
        } else {
            // All other scripts go through openStreamCached, flagged as shell files only when they
            // come from assets/js.
            stream = ResourceLoader.getInstance().openStreamCached(jsFullPath, isShellFile);
        }

        return PooledWebView.createResponse(stream, "text/javascript");
    }

    /**
     * Does nothing without a current activity. A redirect route also applies a slide-in/fade-out
     * transition.
     */
    public void openPage(Map<String, String> data) {
        Activity context = ActivityHolder.getInstance().getActivity();
        do{
            if( context == null){
                return;
            }

            SDDActivity.loadMiniApp(context, data);
            String routeType = data.get("route_type");
            if( "redirect".equals(routeType) ){
                context.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
            }
        } while(false);
    }

    /**
     * The callback is stored only when a bridge exists; handlePermissionResult calls it once and
     * then clears it.
     */
    public boolean requestPermissions(String[] permissions, PermissionCallback listener) {
        boolean result = false;
        if (bridge != null) {
            this.permissionCallback = listener;
            result = bridge.requestPermissions(permissions);
        }

        return result;
    }

    public void handlePermissionResult(String[] permissions, int[] grantResults) {
        if (this.permissionCallback != null) {
            this.permissionCallback.onPermissionResult(permissions, grantResults);
            this.permissionCallback = null;
        }
    }

    /**
     * Sends an app-wide broadcast through the host's context, and skips it when the host has no
     * context.
     */
    public void sendBroadcastIntent(Intent intent) {
        if (this.webContainer.getContext() != null) {
            this.webContainer.getContext().sendBroadcast(intent);
        }

    }

    /**
     * Stores data that getPageData later returns; the payment handler writes its result JSON here.
     */
    public void setPageData(String queryParam) {

        this.pageData = queryParam;
    }
}
