/*
 * Lets the user link a Dropbox account, pick a subfolder of /.Sync/ and download its files as
 * sticky documents. onViewCreated binds the views, wires the handlers, sets the list adapter and
 * starts OAuth when no token is stored; onResume then takes the stored or freshly issued token,
 * builds the client through init and loads the account email and folder list in the background.
 * Clicking a folder lists its entries into filesToDownload, and the sync button downloads, decodes
 * and saves them while driving the progress bar and posting UIEvent on the bus around the run.
 * Tapping the email unlinks the account and revokes its token.
 */
package com.vellera.stickies2go.view.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.http.OkHttp3Requestor
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.Metadata
import com.nineoldandroids.animation.Animator
import com.vellera.stickies2go.R
import com.vellera.stickies2go.api.FileAPI
import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.UIEvent
import com.vellera.stickies2go.model.StickyDocument

import java.io.ByteArrayOutputStream
import java.util.Collections

import org.jetbrains.anko.alert
import org.jetbrains.anko.async
import org.jetbrains.anko.ctx
import org.jetbrains.anko.onClick
import org.jetbrains.anko.onItemClick
import org.jetbrains.anko.uiThread

/**
 * This fragment handles user's dropbox file system
 */
class DropBoxSyncFragment : ReactiveFragment() {
    var textViewCount: TextView? = null
    var buttonSync: Button? = null
    private var listView: ListView? = null
    private var progressBar: ProgressBar? = null
    var activityIndicator: ProgressBar? = null
    var emailTextView: TextView? = null
    private var waitContainerView: View? = null
    private var dropBoxContainerView: View? = null
    private var tryAgainButton: Button? = null
    private var errorView: View? = null
    private var okView: View? = null
    private var countTextView: TextView? = null
    private val appKey = "YOUR_DROPBOX_APP_KEY"
    private val appSecret = "YOUR_DROPBOX_APP_SECRET"

    /**
     * Name of the shared preferences file that holds the "access-token" and "user-id" entries.
     */
    val APP_ID = "com.vellera.AirStickies"

    var client: DbxClientV2? = null
    /**
     * Entries of /.Sync/, indexed by list position; the adapter reads this list, so it is replaced
     * whole and then the adapter is notified.
     */
    var folders: List<Metadata> = ArrayList<Metadata>(5)
    /**
     * Entries of the clicked folder; it stays empty until a folder is clicked, and while it is
     * empty the sync button does nothing.
     */
    var filesToDownload: List<Metadata> = ArrayList<Metadata>(5)
    /**
     * List position of the highlighted folder; -1 matches no row, so no row is gray.
     */
    var selected = -1

    /**
     * Cleared at the start of each sync and filled from the background download loop.
     */
    var documents = ArrayList<StickyDocument>(5)

    /**
     * Builds the client unless one exists. Unlinking drops the client, so the token of a new
     * sign-in gets a client of its own.
     */
    fun init(accessToken: String) {
        if (client == null) {
            val requestConfig = DbxRequestConfig
                    .newBuilder(appKey)
                    .withHttpRequestor(OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build()

            client = DbxClientV2(requestConfig, accessToken)
        }
    }

    override public fun onResume() {
        super.onResume()
        // The wait panel stays up unless a token is found below, which swaps it for the Dropbox
        // panel.
        showBlockPanel(true)

        var prefs = activity.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
        var accessToken: String? = prefs.getString("access-token", null)
        // No stored token: a non-null result here is the token from a just-finished sign-in, so it
        // is persisted before the client is built.
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token()
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply()
                init(accessToken)
            }
        } else {
            init(accessToken)
        }
        val uid = Auth.getUid()
        val storedUid = prefs.getString("user-id", null)
        // The uid is written only when the sign-in reports one that differs from the stored value.
        if (uid != null && uid != storedUid) {
            prefs.edit().putString("user-id", uid).apply()
        }

        // load account info and folders from Dropbox
        if (accessToken != null) {
            showBlockPanel(false)
            activityIndicator!!.visibility = View.VISIBLE
            async {
                // Runs on the background thread; the views are touched only inside uiThread
                // blocks.
                val account = client!!.users().currentAccount
                uiThread {
                    emailTextView!!.text = Html.fromHtml("<u>" + account.email + "<u>")
                }
                val lfr = client!!.files().listFolder("/.Sync/")
                uiThread {
                    // listAdapter is set in onViewCreated, which the fragment lifecycle runs
                    // before onResume, so the !! holds.
                    folders = Collections.unmodifiableList(ArrayList<Metadata>(lfr.entries))
                    listAdapter!!.notifyDataSetChanged()
                    activityIndicator!!.visibility = View.INVISIBLE
                }
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.dropbox_sync_fragment, container, false)
    }


    fun showBlockPanel(show: Boolean) {
        if (show) {
            waitContainerView?.visibility = View.VISIBLE
            dropBoxContainerView?.visibility = View.INVISIBLE
        } else {
            waitContainerView?.visibility = View.INVISIBLE
            dropBoxContainerView?.visibility = View.VISIBLE
        }
    }

    override public fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textViewCount = this.view?.findViewById(R.id.textViewCount) as TextView
        buttonSync = this.view?.findViewById(R.id.buttonSync) as Button
        listView = this.view?.findViewById(R.id.listOfSources) as ListView
        progressBar = this.view?.findViewById(R.id.progressBar) as ProgressBar
        activityIndicator = this.view?.findViewById(R.id.activityIndicator) as ProgressBar
        emailTextView = this.view?.findViewById(R.id.emailTextView) as TextView
        waitContainerView = this.view?.findViewById(R.id.waitContainerView)
        dropBoxContainerView = this.view?.findViewById(R.id.dropBoxContainerView)
        tryAgainButton = this.view?.findViewById(R.id.tryAgainButton) as Button


        progressBar!!.visibility = View.INVISIBLE
        activityIndicator!!.visibility = View.INVISIBLE
        // These ids are in the Wi-Fi tab's layout too, whose view is still attached while this
        // one is created, so they are looked up in the fragment's own view.
        errorView = this.view?.findViewById(R.id.errorView)
        okView = this.view?.findViewById(R.id.okView)
        countTextView = this.view?.findViewById(R.id.countTextView) as TextView
        errorView!!.visibility = View.GONE
        okView!!.visibility = View.GONE



        listView!!.onItemClick { listView, itemView, i, l ->
            activityIndicator!!.visibility = View.VISIBLE
            async {
                // The highlight shows only after the listing returns, because the adapter is
                // notified inside uiThread.
                selected = i
                val folder = folders.get(i)
                val lfr = client!!.files().listFolder(folder.pathDisplay)
                filesToDownload = Collections.unmodifiableList(ArrayList<Metadata>(lfr.entries))
                uiThread {
                    textViewCount?.text = "${filesToDownload.size}"
                    listAdapter!!.notifyDataSetChanged()
                    activityIndicator!!.visibility = View.INVISIBLE
                }
            }

        }



        buttonSync!!.onClick {
            // With nothing to download the screen is not locked.
            if (filesToDownload.isEmpty()) return@onClick
            // Locks the screen for the run; the matching UIEvent(false) is posted only after the
            // last file arrives.
            BusProvider.getInstance().post(UIEvent(true))
            buttonSync!!.isEnabled = false
            documents.clear()
            activityIndicator!!.visibility = View.VISIBLE
            // The bar's max is the file count, so the progress value is simply the number of files
            // received.
            setProgress(true, filesToDownload.size)
            if (filesToDownload.isNotEmpty()) {
                async {
                    for (file in filesToDownload) {
                        val name = file.name
                        val bos = ByteArrayOutputStream()
                        client!!.files().download(file.pathDisplay).download(bos)
                        // file names look like "<prefix>_<color>.<ext>"
                        val strColor = name.split(".")[0].split("_")[1]
                        val document = StickyDocument(Integer.parseInt(strColor))
                        // The file content is Base64 text.
                        val bs = Base64.decode(bos.toByteArray(), Base64.DEFAULT)
                        document.rawData = bs
                        documents.add(document)
                        // The count is captured before uiThread, because the loop keeps adding to
                        // documents while the UI block waits in the queue; each block therefore
                        // sees its own count.
                        val received = documents.size
                        // Saving runs once, on the background thread, after the last file is
                        // added, and before the UI block reports completion.
                        if (documents.size == filesToDownload.size) {
                            FileAPI.saveStickyDocuments(ctx, documents)
                        }
                        uiThread {

                            // With 3 files, the blocks for counts 1 and 2 only move the bar; count
                            // 3 also shows the result, re-enables the button and unlocks the
                            // screen.
                            if (received < filesToDownload.size) {
                                updateProgress(received)
                            } else {
                                updateProgress(received)
                                documentsReceived(received)
                                buttonSync!!.isEnabled = true
                                activityIndicator!!.visibility = View.INVISIBLE

                                BusProvider.getInstance().post(UIEvent(false))
                            }

                        }
                    }
                }
            }
        }

        tryAgainButton!!.setOnClickListener {
            // With a token already stored, this button does nothing.
            if (!hasToken()) {
                Auth.startOAuth2Authentication(activity, appKey)
            }
        }

        emailTextView!!.setOnClickListener {
            activity.alert("Do you really want to logout from your DropBox account?", "Unlink") {
                positiveButton("Yes") {

                    showBlockPanel(true)
                    val prefs = activity.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
                    // The stored token and the client that holds it are dropped, and the token is
                    // revoked.
                    prefs.edit().remove("access-token").apply()
                    // The old client is kept in a local, so the background revoke still has it
                    // after the field is cleared.
                    val revokedClient = client
                    // With the field null, the next call to init builds a client for whatever
                    // token comes next.
                    client = null

                    async {
                        revokedClient!!.auth().tokenRevoke()
                    }
                }
                negativeButton("Cancel") {

                }
            }.show()
        }

        // Starts sign-in as soon as the view exists if no token is stored; onResume picks up the
        // result through Auth.getOAuth2Token.
        if (!hasToken()) {
            Auth.startOAuth2Authentication(activity, appKey)
        }

        listAdapter = FoldersListAdapter()
        listView!!.adapter = listAdapter

    }


    /**
     * Checks only the stored preference, not the client or a token still pending from Auth.
     */
    private fun hasToken(): Boolean {
        val prefs = activity.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
        val accessToken = prefs.getString("access-token", null)
        return (accessToken != null)
    }


    /**
     * Hiding the bar also resets its max to 0.
     */
    fun setProgress(visible: Boolean, max: Int) {
        if (visible) {
            progressBar!!.visibility = View.VISIBLE
            progressBar!!.max = max
        } else {
            progressBar!!.visibility = View.INVISIBLE
            progressBar!!.max = 0
        }

    }

    fun updateProgress(value: Int) {
        progressBar!!.progress = value
    }

    /**
     * Writes the count into countTextView and flips okView in; okView starts out GONE, so it is
     * made visible when the animation starts.
     */
    fun documentsReceived(count: Int) {
        countTextView!!.text = "" + count
        YoYo.with(Techniques.FlipInX).duration(1500).withListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {
                okView!!.visibility = View.VISIBLE
            }

        }).playOn(okView)
    }

    /**
     * Rows come from folders, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    inner class FoldersListAdapter : BaseAdapter() {
        private val inflater: LayoutInflater


        init {
            inflater = LayoutInflater.from(this@DropBoxSyncFragment.activity)
        }

        override fun getCount(): Int {
            return folders.size
        }

        override fun getItem(position: Int): Any? {
            return folders.get(position)
        }

        /**
         * The id is the position itself, matching how selected and the click handler index
         * folders.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

            var view: View
            val vh: ListRowHolder
            val folder = folders.get(position)
            if (convertView?.tag !is View) {
                view = inflater.inflate(R.layout.folder_list_item, parent, false)
                vh = ListRowHolder(view)
                view.tag = vh
            } else {
                view = convertView!!
                vh = view.tag as ListRowHolder
            }
            // The selected row is light gray and every other row is white; both branches set a
            // color because row views can be reused.
            if (position == selected) {
                view.setBackgroundColor(Color.LTGRAY)
            } else {
                view.setBackgroundColor(Color.WHITE)
            }
            vh.titleTextView.text = folder.name

            return view
        }

    }

    /**
     * Caches the title view of a row so that a reused row skips the lookup.
     */
    private class ListRowHolder(row: View) {
        var titleTextView: TextView

        init {
            titleTextView = row.findViewById(R.id.titleTextView) as TextView

        }

    }

    /**
     * Created in onViewCreated and dereferenced with !! in onResume and in the click handler, so
     * it must be set before either runs.
     */
    var listAdapter: FoldersListAdapter? = null
}
