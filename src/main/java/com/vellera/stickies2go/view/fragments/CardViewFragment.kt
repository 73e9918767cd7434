/*
 * Shows the session's documents as a swipeable CardStack and connects it to the activity's search
 * box. onCreateView registers the fragment on the Otto bus, and onViewCreated wires up the
 * adapter, the listener and the query listener before requesting a document load. The LoadedEvent
 * reply triggers a refresh on the UI thread. Submitting a query rebuilds
 * SessionDataManager.documentsFiltered and redraws the cards with the term highlighted, while
 * tapping the top card opens SinglePageForm with the current index and term. onDestroy unregisters
 * the fragment and clears the query.
 */
package com.vellera.stickies2go.view.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter

import com.squareup.otto.Subscribe
import com.vellera.stickies2go.R
import com.vellera.stickies2go.api.FileAPI
import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.LoadedEvent
import com.vellera.stickies2go.model.StickyDocument
import com.vellera.stickies2go.session.SessionDataManager
import com.vellera.stickies2go.view.AirStickiesActivity
import com.vellera.stickies2go.view.SinglePageForm
import com.vellera.stickies2go.view.StickyView
import com.wenchao.cardstack.CardStack

import org.jetbrains.anko.onUiThread

class CardViewFragment : ReactiveFragment(), CardStack.CardEventListener {
    private val TAG = AirStickiesActivity::class.java.simpleName

    var cardStack: CardStack? = null
    var textSearchView: SearchView? = null
    /**
     * Current search term; the adapter reads it for highlighting, and it is passed on to
     * SinglePageForm.
     */
    var find: String? = null
    /**
     * Set to true on a top-card tap and back to false in onResume.
     */
    var topCardTapped: Boolean = false

    /**
     * Builds a fresh StickyView for each position from SessionDataManager.dataSource.
     */
    class CardsDataAdapter(val fragment: CardViewFragment) : ArrayAdapter<StickyDocument>(fragment.activity, 0) {

        override fun getCount(): Int {
            // Count and items come from dataSource, not from the ArrayAdapter's own list.
            // List changes therefore reach the stack only through notifyDataSetChanged.
            return SessionDataManager.dataSource.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A view is reused only when its tag matches the position; the tag is set below, so a
            // recycled card from another position is rebuilt.
            if (convertView != null && convertView.tag == position)
                return convertView

            val stickyDoc = SessionDataManager.dataSource.get(position)
            val stickyView = StickyView(context)

            if (fragment.find.isNullOrEmpty())
                stickyView.removeAllHighlights()
            else
                stickyView.highlightAllOccurencesOfString(fragment.find!!)


            // For position 0 with a data source of 4 documents, this yields "1 of 4".
            val displayStr = String.format("%s of %s", position + 1, count)
            stickyView.setNumber(displayStr)

            stickyView.setTag(position)

            // Highlight and label are stored before getView, because getView reads the label
            // during inflation and the highlight runs only when the page finishes.
            return stickyView.getView(stickyDoc, position)
        }
    }

    override fun onDestroy() {
        find=null
        // Pairs with the register call in onCreateView.
        BusProvider.getInstance().unregister(this)
        if (textSearchView!=null)
            textSearchView!!.setQuery("", false);
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registration happens before updateUI runs in onViewCreated, so the LoadedEvent that
        // answers the load request reaches answerAvailable.
        BusProvider.getInstance().register(this)
        find = null
        return inflater!!.inflate(R.layout.cards_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both the stack and the search box are looked up in the activity, not in the inflated
        // fragment layout.
        cardStack = activity.findViewById(R.id.container) as CardStack
        cardStack!!.setAdapter(CardsDataAdapter(this@CardViewFragment))
        cardStack!!.setListener(this)
        cardStack!!.visibleCardNum = 5
        textSearchView = activity.findViewById(R.id.textSearchView) as SearchView
        textSearchView!!.setQuery("", false);
        textSearchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                find = textSearchView!!.query.toString()

                // The filtered list is emptied, then holds the documents whose indexOfSubstring
                // finds this query.
                SessionDataManager.documentsFiltered.clear()
                SessionDataManager.documents.filter { it.indexOfSubstring(find!!) > -1 }.forEach { SessionDataManager.documentsFiltered.add(it) }
                hideKeyboard(textSearchView!!)
                cardStack!!.adapter.notifyDataSetChanged()
                return true
            }

            // Only an empty query changes the list; other edits update find but wait for a submit
            // to refilter.
            override fun onQueryTextChange(newText: String?): Boolean {
                find = textSearchView!!.query.toString()

                if (find.isNullOrEmpty()) {
                    SessionDataManager.documentsFiltered.clear()
                    cardStack!!.adapter.notifyDataSetChanged()
                }
                return true
            }
        })
        updateUI()
    }

    fun hideKeyboard(view: View) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onResume() {
        super.onResume()
        topCardTapped = false
    }

    fun updateUI() {
        FileAPI.loadDocument(activity)
    }

    @Subscribe
    fun answerAvailable(event: LoadedEvent) {
        // The UI work is moved onto the UI thread; when activity is null, nothing runs.
        activity?.onUiThread {
            // A null document leads to a sort by ascending colorIndex; for colorIndex values 3 and
            // 1 the comparator returns 2, which puts the second document first.
            if (event.document == null) {
                SessionDataManager.documents.sortWith(Comparator { d1, d2 -> d1.colorIndex - d2.colorIndex })
            }

            cardStack!!.adapter.notifyDataSetChanged()
        }
    }

    override fun discarded(mIndex: Int, direction: Int) {
        // When the reported index equals the adapter count, for example 5 with five cards, the
        // stack is reset.
        if (mIndex == cardStack!!.adapter.count) {
            cardStack!!.reset(true)
        }
    }

    override fun topCardTapped() {
        topCardTapped = true
        with(Intent(activity, SinglePageForm::class.java)) {
            // Sends the stack's current index under "Document" and the search term, which may be
            // null, under "Search".
            putExtra("Document", cardStack!!.currIndex)
            putExtra("Search", find)
            activity.startActivity(this)
        }
    }

    override fun swipeEnd(section: Int, distance: Float): Boolean {
        // A swipe ends in a discard only beyond a distance of 300; exactly 300 returns false.
        return distance > 300
    }

    override fun swipeContinue(section: Int, distanceX: Float, distanceY: Float): Boolean {
        // Swipes always start and continue; only swipeEnd decides the outcome.
        return true
    }

    override fun swipeStart(section: Int, distance: Float): Boolean {
        return true
    }
}
