/*
 * Supplies StickyDocument cards to a swipe-fling view and renders each card's HTML in a WebView.
 * It also acts as a touch listener that forwards gestures to the expanded swipe view. getView
 * builds or reuses an item view whose tag holds an ItemCache, and ItemCache.init then loads the
 * document into it. onTouch keeps per-gesture state in the cursor, lock and iteration fields:
 * ACTION_DOWN records the start point, a later move fixes one lock, and ACTION_UP resets
 * everything.
 */
package com.vellera.stickies2go.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.ProgressBar
import com.lorentzos.flingswipe.SwipeFlingAdapterView
import com.vellera.stickies2go.R
import com.vellera.stickies2go.model.StickyDocument

open class CardsAdapter(val context: Context,
                            val swipeFlingAdapterViewExpanded: SwipeFlingAdapterView,
                            val swipeFlingAdapterViewCollapse: SwipeFlingAdapterView) : BaseAdapter(), View.OnTouchListener {

    enum class cardMode {
        collapse, exapand
    }

    /**
     * Backs getCount, getItem and getItemId; it starts empty, so the adapter reports zero cards
     * until a list is assigned.
     */
    var cardsList: List<StickyDocument> = ArrayList<StickyDocument>()
    internal var mode: cardMode? = cardMode.collapse
    internal var view: View? = null
    /**
     * At most one of these two locks is set per gesture, on the first move judged after the
     * skipped ones; ACTION_UP clears both.
     */
    internal var lockVertical = false
    internal var lockHorizontal = false
    internal var cursorY = 0f
    internal var cursorX = 0f
    /**
     * Counts the move events skipped before direction is judged; a move that arrives while it is 0
     * or 1 only increments it.
     */
    internal var iteration = 0
    internal var position = 0

    override fun getCount(): Int {
        return cardsList.size
    }

    override fun getItem(position: Int): Any? {
        return if (position >= cardsList.size) {
            null
        } else {
            cardsList.get(position)
        }
    }

    override fun getItemId(position: Int): Long {
        // Mirrors getItem: the position itself is the id, and -1 marks a position past the end.
        return if (position >= cardsList.size) {
            -1L
        } else {
            position.toLong()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // convertView is not used. Reuse comes only from the view field, and when that is null a
        // fresh item is inflated on each call.
        val cachedView = view
        val cachedItem: ItemCache
        val returnedView: View

        // Create ViewHolder
        if (cachedView == null) {
            returnedView = LayoutInflater.from(context).inflate(R.layout.item, parent, false)
            val webContent = returnedView.findViewById(R.id.webContent) as WebView
            val progressLoadHTML = returnedView.findViewById(R.id.progressLoadHTML) as ProgressBar
            cachedItem = ItemCache(webContent, progressLoadHTML)
            returnedView.tag = cachedItem
        } else {
            returnedView = cachedView
            cachedItem = cachedView.tag as ItemCache
        }

        val currentPost = getItem(position) as StickyDocument

        // Assign
        cachedItem.init(currentPost)
        return returnedView
    }

    /**
     * Returns true only when the event was forwarded to swipeFlingAdapterViewExpanded on ACTION_UP
     * or ACTION_MOVE while lockHorizontal is clear; any exception is printed and yields false.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {

                    var pointerId = event.getPointerId(0)
                    try {
                        swipeFlingAdapterViewExpanded.dispatchTouchEvent(event)
                        cursorX = event.getX(pointerId)
                        cursorY = event.getY(pointerId)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }

                MotionEvent.ACTION_UP -> {

                    // The up event is forwarded and true returned only when lockHorizontal is
                    // clear; both branches clear the locks, cursor and iteration for the next
                    // gesture.
                    if (!lockHorizontal) {
                        swipeFlingAdapterViewExpanded.dispatchTouchEvent(event)
                        lockHorizontal = false
                        lockVertical = false
                        cursorY = 0f
                        cursorX = 0f
                        iteration = 0
                        return true
                    } else {
                        lockHorizontal = false
                        lockVertical = false
                        cursorY = 0f
                        cursorX = 0f
                        iteration = 0
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Example: with iteration at 0, the first two moves raise it to 2 and return
                    // false; the third move measures its distance from the ACTION_DOWN point.
                    if (iteration > 1) {

                        var pointerId = event.getPointerId(0)
                        val deltaX = Math.abs(cursorX - event.getX(pointerId))
                        val deltaY = Math.abs(cursorY - event.getY(pointerId))
                        // Lock the gesture direction once, based on the dominant axis
                        if (!lockVertical && !lockHorizontal) {
                            // Taken as written, deltaX 5 with deltaY 20 sets lockHorizontal, so
                            // later moves are not forwarded; deltaX 30 with deltaY 10, or a tie,
                            // sets lockVertical and moves keep going to the swipe view.
                            if (deltaX < deltaY) {
                                lockHorizontal = true
                            } else {
                                lockVertical = true
                            }
                        }

                        if (!lockHorizontal) {
                            swipeFlingAdapterViewExpanded.dispatchTouchEvent(event)
                            return true
                        } else {
                            return false
                        }

                    } else iteration++
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    // Caches the view data in the tag of the item view
    class ItemCache(val webContent: WebView, val progressLoadHTML: ProgressBar) {
        /**
         * Runs on every bind, so the settings and clients are applied again each time a document
         * is assigned.
         */
        @SuppressLint("SetJavaScriptEnabled")
        fun init(document: StickyDocument) {
            webContent.setFocusableInTouchMode(false);
            webContent.getSettings().setJavaScriptEnabled(true)
            webContent.settings.domStorageEnabled = true

            webContent.webChromeClient = WebChromeClient()
            // Empty rawData shows placeholder text instead of calling getHtmlString; non-empty
            // data loads with a null base URL.
            if (document.rawData.size != 0) {
                webContent.loadDataWithBaseURL(null, document.getHtmlString(), "text/html", "UTF-8", null)
            } else {
                webContent.loadData("No Data...", "text/html", "UTF-8")
            }
            webContent.setBackgroundColor(document.color)
            webContent.settings.builtInZoomControls = false
            webContent.settings.setSupportZoom(false)

            webContent.webViewClient = object : WebViewClient() {

                // Returning true stops link taps from navigating inside the card's WebView.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return true
                }

                override fun onLoadResource(view: WebView, url: String) {
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // The progress bar is hidden once a page finishes loading; nothing in init
                    // makes it visible again.
                    progressLoadHTML.visibility = View.GONE
                }

            }
        }
    }
}
