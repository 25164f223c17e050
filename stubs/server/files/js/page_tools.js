// Script the server stand-in serves to pages (PageClient's rjs, MiniAppView.fetchRemoteScript): adds a back link.
(function () {
  var a = document.createElement('a');
  a.href = 'javascript:android.back()';
  a.id = 'page_tools_back';
  a.textContent = '\u8fd4\u56de';
  document.body.insertBefore(a, document.body.firstChild);
})();
