/*
 * Shows one sticky from SessionDataManager.dataSource in a WebView tinted with the sticky's
 * colour. The search script is placed before the sticky's HTML, so once the page has loaded, every
 * occurrence of the search text can be highlighted.
 */
package com.vellera.stickies2go.view

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient

import com.vellera.stickies2go.R
import com.vellera.stickies2go.session.SessionDataManager

/**
 * One sticky on its own screen: "Document" is its position in the data source, "Search" the text
 * to highlight (or null).
 */
class SinglePageForm : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.single_page_form)
        // A missing "Document" extra opens position 0.
        val document = SessionDataManager.dataSource[intent.getIntExtra("Document", 0)]
        val search = intent.getStringExtra("Search")
        val webView = findViewById<WebView>(R.id.webContent)
        webView.settings.javaScriptEnabled = true
        webView.setBackgroundColor(document.color)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (!search.isNullOrEmpty()) {
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // before a quote is not doubled again: it's becomes it\'s inside the
                    // JavaScript string literal.
                    val escaped = search.replace("\\", "\\\\").replace("'", "\\'")
                    view.loadUrl("javascript:uiWebview_HighlightAllOccurencesOfString('$escaped')")
                }
            }
        }
        val html = "<script type=\"text/javascript\">$JSCRIPT_FOR_SEARCH</script>${document.getHtmlString()}"
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    companion object {
        var JSCRIPT_FOR_SEARCH: String? = null
    }
}
