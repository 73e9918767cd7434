/*
 * Builds one card for the stack: a FrameLayout that inflates R.layout.item, shows a position label
 * and renders a document's HTML in a WebView, with a search script placed in front of that HTML.
 * Callers set the highlight term and the label through the setters, then call getView, which
 * inflates the layout and loads the page. When the page finishes, any stored term is passed to a
 * JavaScript highlight function. The view takes every touch itself, so the WebView acts only as a
 * display.
 */
package com.vellera.stickies2go.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.vellera.stickies2go.R
import com.vellera.stickies2go.model.StickyDocument
import com.vellera.stickies2go.session.SessionDataManager

class StickyView(context: Context?) : FrameLayout(context) {
    /**
     * Assigned only inside initWebView, so it stays null until getView has run.
     */
    internal var wv: WebView? = null
    /**
     * Stays -1 until getView stores the adapter position.
     */
    internal var indexInList = -1

    internal var textNumber: TextView? = null
    /**
     * Read in onPageFinished, so it must be set before the page finishes loading; null or empty
     * means no highlight call is made.
     */
    internal var highlightString: String? = null

    internal var numberString: String? = null

    /**
     * Clears only the stored term; a page that is already highlighted is not redrawn by this call.
     */
    fun removeAllHighlights() {
        highlightString = null
    }

    fun highlightAllOccurencesOfString(str: String) {
        println("Document.getWebView()->$str")
        highlightString = str
    }

    /**
     * The string is copied into the label during initWebView, so calling this after getView leaves
     * the label unchanged.
     */
    fun setNumber(str: String) {
        numberString = str
    }

    /**
     * Each call inflates R.layout.item into this view again, so it is meant to run once per
     * instance.
     */
    fun getView(document: StickyDocument, position: Int): StickyView {
        initWebView(document)
        indexInList = position
        return this
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Intercept every touch so child views never receive it
        return true
    }

    @SuppressLint("JavascriptInterface")
    private fun initWebView(document: StickyDocument) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.item, this)
        textNumber = findViewById<TextView>(R.id.textNumber)
        // numberString is null here unless setNumber was called first.
        textNumber!!.text = numberString
        wv = findViewById<WebView>(R.id.webContent)
        wv!!.isFocusableInTouchMode = false
        val progressLoadHTML = findViewById<ProgressBar>(R.id.progressLoadHTML)
        wv!!.settings.javaScriptEnabled = true
        wv!!.settings.domStorageEnabled = true
        wv!!.webChromeClient = WebChromeClient()
        val sb = StringBuilder()
        // The page carries SessionDataManager.JSCRIPT_FOR_SEARCH ahead of the document's own
        // markup, and the highlight call in onPageFinished looks for its function in this page.
        sb.append("<script type=\"text/javascript\">").append(SessionDataManager.JSCRIPT_FOR_SEARCH).append("</script>").append(document.getHtmlString())
        wv!!.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null)
        wv!!.addJavascriptInterface(this, "Android")
        wv!!.setBackgroundColor(document.color)
        wv!!.settings.builtInZoomControls = false
        wv!!.settings.setSupportZoom(false)

        // Consuming ACTION_MOVE keeps the WebView from scrolling; every other action returns false
        // and is passed on.
        wv!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return if (event!!.action == MotionEvent.ACTION_MOVE) {
                    true
                } else false
            }
        })

        wv!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {

                return false
            }
        })

        wv!!.isFocusable = false
        wv!!.isFocusableInTouchMode = false
        wv!!.clearFocus()
        wv!!.setWebViewClient(object : WebViewClient() {


            // Returning true keeps link targets from loading inside the card.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }

            override fun onLoadResource(view: WebView, url: String) {

            }

            // Hides the spinner and, when a term is stored, runs the highlight function through a
            // javascript: URL; for example, the term O'Neil is inserted as O\'Neil.
            override fun onPageFinished(view: WebView, url: String) {
                progressLoadHTML.visibility = View.GONE

                if (highlightString != null && highlightString!!.isNotEmpty()) {
                    // Escape the term so it stays inside the JS string literal
                    val escaped = highlightString!!.replace("\\", "\\\\").replace("'", "\\'")
                    val runString = "javascript:uiWebview_HighlightAllOccurencesOfString('" + escaped + "')"
                    wv!!.loadUrl(runString)

                }
            }
        })
    }
}
