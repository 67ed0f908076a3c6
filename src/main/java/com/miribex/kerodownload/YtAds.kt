/*
 * Removes ad data and ad elements from YouTube pages shown in a WebView. install registers the
 * script to run at document start on every origin when the WebView supports that, and docStart
 * records whether registration went through. The script then returns early on hosts other than
 * YouTube. Inside the page it prunes ad fields from player responses as they are assigned, parsed
 * or read from fetch responses. A 300 ms timer handles ads that still play, and a style sheet
 * hides ad containers.
 */
package com.miribex.kerodownload

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * تنظيف إعلانات يوتيوب:
 *  1) بيمسح adPlacements/playerAds/adSlots من ردود المشغّل (ytInitialPlayerResponse و JSON.parse و Response.json).
 *  2) لو الإعلان شغال، بيكتم الصوت ويقفز لآخره ويدوس زرار التخطي، وبعدين يرجّع الصوت زي ما كان.
 *  3) بيخفي عناصر الإعلانات بـ CSS.
 * install بيحقن السكريبت من بداية المستند لو DOCUMENT_START_SCRIPT مدعوم، و docStart بيبيّن نجح ولا لأ.
 */
object YtAds {

    /**
     * Volatile so a read on another thread sees what install wrote. false means the script was not
     * registered at document start.
     */
    @Volatile
    var docStart = false

    fun install(web: WebView) {
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The "*" rule matches every origin, so the host test inside the script decides
                // where it acts.
                WebViewCompat.addDocumentStartJavaScript(web, JS, setOf("*"))
                docStart = true
            }
        } catch (e: Throwable) {
            // Any Throwable, including failures inside the WebView library, is caught here instead
            // of reaching the caller.
            docStart = false
        }
    }

    /**
     * ${'$'} puts a literal dollar sign into the Kotlin raw string, so the regex anchors at the
     * end of the hostname. The getter/setter on ytInitialPlayerResponse prunes the value when the
     * page assigns it. wasMuted is saved only while it is null, so back-to-back ads keep the
     * original mute state until ad-showing disappears. The seek happens only when more than 0.1 s
     * remains, and the style element waits for DOMContentLoaded if there is no root yet.
     */
    val JS: String = """
(function(){
 if(window.__kdYt)return; var H=location.hostname;
 if(!/(^|\.)youtube(-nocookie)?\.com${'$'}/.test(H))return; window.__kdYt=1;
 var K=['adPlacements','playerAds','adSlots'];
 function prune(o){
  if(!o||typeof o!=='object')return o;
  if(Array.isArray(o)){for(var j=0;j<o.length;j++)prune(o[j]);return o}
  for(var i=0;i<K.length;i++){ if(K[i] in o){ try{delete o[K[i]]}catch(e){} } }
  if(o.playerResponse)prune(o.playerResponse);
  return o;
 }
 try{ var _ipr; Object.defineProperty(window,'ytInitialPlayerResponse',{configurable:true,get:function(){return _ipr},set:function(v){_ipr=prune(v)}}); }catch(e){}
 try{ var jp=JSON.parse; JSON.parse=function(){ var r=jp.apply(this,arguments); try{ if(r&&typeof r==='object')prune(r) }catch(e){} return r }; }catch(e){}
 try{ var rj=Response.prototype.json; Response.prototype.json=function(){ return rj.apply(this,arguments).then(function(r){ try{prune(r)}catch(e){} return r }); }; }catch(e){}
 var wasMuted=null;
 function tick(){ try{
  var pl=document.querySelector('.html5-video-player'); var v=document.querySelector('video.html5-main-video')||document.querySelector('video');
  if(pl&&pl.classList.contains('ad-showing')){
   if(v){ if(wasMuted===null)wasMuted=v.muted; v.muted=true; if(isFinite(v.duration)&&v.duration>0&&v.currentTime<v.duration-0.1)v.currentTime=v.duration; }
   var b=document.querySelector('.ytp-ad-skip-button,.ytp-ad-skip-button-modern,.ytp-skip-ad-button,.ytp-ad-skip-button-container button');
   if(b)b.click();
  } else if(wasMuted!==null){ if(v)v.muted=wasMuted; wasMuted=null; }
 }catch(e){} }
 setInterval(tick,300);
 var css='ytm-promoted-sticky-content-renderer,ytm-companion-ad-renderer,ytm-promoted-video-renderer,ytm-ad-slot-renderer,ad-slot-renderer,ytd-ad-slot-renderer,ytd-display-ad-renderer,ytd-promoted-sparkles-web-renderer,ytm-statement-banner-renderer,.ytp-ad-overlay-container,.ytp-ad-module,.video-ads,#player-ads,#masthead-ad,ytm-brand-video-singleton-renderer{display:none!important}';
 function addCss(){ try{ var s=document.createElement('style'); s.textContent=css; (document.head||document.documentElement).appendChild(s); }catch(e){} }
 if(document.documentElement)addCss(); else document.addEventListener('DOMContentLoaded',addCss);
})();
"""
}
