/*
 * Shows the session's sticky documents in a ListView and wires a SearchView above it. The adapter
 * reads the shared SessionDataManager.documents list on every call, so the row count and row
 * contents follow that list as it stands whenever the ListView asks. Search text is passed to p
 * and each listener returns true, marking the event as handled.
 */
package com.vellera.stickies2go.view.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.SearchView

import com.vellera.stickies2go.R
import com.vellera.stickies2go.model.StickyDocument
import com.vellera.stickies2go.session.SessionDataManager
import com.vellera.stickies2go.view.AirStickiesActivity
import com.vellera.stickies2go.view.StickyView

open class ListViewFragment : ReactiveFragment() {

    private val TAG = AirStickiesActivity::class.java.simpleName
    var adapter: RowsListAdapter? = null

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.list_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter is built each time the view is created, so a recreated view never keeps an
        // adapter from its previous view.
        adapter = RowsListAdapter(activity);

        // These ids are looked up in the view passed in: the tab that this one replaces may still
        // be attached, and its SearchView has the same id.
        val listView = view!!.findViewById<ListView>(R.id.listView)
        val textSearchView = view.findViewById<SearchView>(R.id.textSearchView)

        listView.adapter = adapter

        textSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                p("newText=>" + newText)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                p("query=>" + query)
                return true;
            }

        })

    }


    /**
     * Holds no copy of the data; each method indexes straight into the shared documents list.
     */
    class RowsListAdapter(internal var context: Context) : BaseAdapter() {

        /**
         * Read live on each call, so the count matches the shared list at the moment of the call.
         */
        override fun getCount(): Int {
            return SessionDataManager.documents.size
        }

        override fun getItem(position: Int): Any {
            return SessionDataManager.documents.get(position)
        }

        /**
         * The id is just the position, so a row's id changes if a document is inserted before it.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }


        /**
         * convertView is ignored, so each call builds a fresh StickyView rather than reusing a
         * scrolled-off row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val stickyDoc: StickyDocument = SessionDataManager.documents.get(position)

            // Rows are display-only; the list itself handles no interaction
            val stickyView = StickyView(context)
            stickyView.setClickable(false)
            stickyView.setEnabled(false)
            stickyView.clearFocus()

            return stickyView.getView(stickyDoc, position)

        }
    }
}
