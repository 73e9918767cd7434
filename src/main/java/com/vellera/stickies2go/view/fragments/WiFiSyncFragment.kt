/*
 * Shows the device's Wi-Fi network name and the last two parts of its IPv4 address, and runs an
 * HTTP server on port 8080 while the fragment is started. Bus events drive the screen. An
 * UpdateEvent with current 0 opens the progress bar sized to its count and posts UIEvent(true),
 * and later ones move the bar. A DocEvent saves the received documents in the background, then
 * shows their count and hides the bar. The bus registration and the server both live from onStart
 * to onStop, and the view fields filled in onViewCreated are then used with !!.
 */
package com.vellera.stickies2go.view.fragments

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.nineoldandroids.animation.Animator
import com.squareup.otto.Subscribe
import com.vellera.stickies2go.R
import com.vellera.stickies2go.api.FileAPI
import com.vellera.stickies2go.api.WiFiNanoHTTPDServer
import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.DocEvent
import com.vellera.stickies2go.events.UIEvent
import com.vellera.stickies2go.events.UpdateEvent
import com.vellera.stickies2go.perm.PermissionHelper
import com.vellera.stickies2go.view.AirStickiesActivity

import java.net.NetworkInterface
import java.net.SocketException

import org.jetbrains.anko.async
import org.jetbrains.anko.ctx
import org.jetbrains.anko.onUiThread
import org.jetbrains.anko.uiThread

class WiFiSyncFragment : ReactiveFragment() {

    private val TAG = AirStickiesActivity::class.java.simpleName
    /**
     * Built once with the fragment, started in each onStart and stopped in each onStop.
     */
    private val server = WiFiNanoHTTPDServer(8080)
    private var networkTextView : TextView? = null
    private var numberTextView : TextView? = null
    private var progressBar : ProgressBar? = null
    private var errorView : View? = null
    var okView : View? = null
    private var countTextView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.wifi_sync_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        networkTextView = getView()?.findViewById(R.id.networkTextView) as TextView
        numberTextView = getView()?.findViewById(R.id.numberTextView) as TextView
        progressBar = getView()?.findViewById(R.id.progressBar) as ProgressBar
        errorView = getView()?.findViewById(R.id.errorView)
        okView = getView()?.findViewById(R.id.okView)
        countTextView = getView()?.findViewById(R.id.countTextView) as TextView

        // Both status views start hidden: the error view is revealed below when no address is
        // found, and the ok view only when documents arrive.
        errorView!!.visibility = View.GONE
        okView!!.visibility = View.GONE

        val addressIP = getWifiLocalIpAddress()
        // Null means no non-loopback IPv4 address was found on a wlan interface, or listing the
        // interfaces threw.
        if (addressIP is String) {
            val code = addressIP.split( "." )
            networkTextView!!.text  = getWifiName(activity!!)
            numberTextView!!.text = String.format("%s %s", code[2], code[3])

        } else {
            errorView!!.visibility = View.VISIBLE
            YoYo.with(Techniques.BounceInUp)
                    .duration(1500)
                    .playOn(errorView)
        }
    }

    override fun onStop() {
        BusProvider.getInstance().unregister(this)
        super.onStop()
        server.stop()
    }

    override fun onStart() {
        super.onStart()
        BusProvider.getInstance().register(this)
        server.start()
    }

    @Subscribe
    fun answerAvailable(event: UpdateEvent) {
        // Otto delivers on the thread that posted, so view changes are moved onto the UI thread.
        activity?.onUiThread {
            // A current of 0 marks the start of a transfer, and its count becomes the bar's max.
            // With count 5, a later event with current 3 shows 3 of 5.
            if (event.current == 0) {
                BusProvider.getInstance().post(UIEvent(true))
                setProgress(true, event.count)
            } else {
                updateProgress(event.current)
            }
        }
    }

    @Subscribe
    fun answerAvailable(event: DocEvent) {
        if (PermissionHelper.isStoragePermissionGranted(activity)) {
            // The save runs off the main thread, and the uiThread block runs only after it
            // returns, so the count and the hidden bar follow the write.
            async {
                FileAPI.saveStickyDocuments(ctx, event.documents)
                uiThread {
                    documentsReceived(event.documents.size)
                    setProgress(false, 0)
                }
            }
        } else {
            // Nothing can be saved: the transfer ends here, so its progress and locked tab bar go.
            activity?.onUiThread {
                setProgress(false, 0)
                BusProvider.getInstance().post(UIEvent(false))
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout. Max drops to 0 until the
     * next transfer sets it.
     */
    fun setProgress( visible : Boolean, max: Int) {
        if (visible) {
            progressBar!!.visibility = View.VISIBLE
            progressBar!!.max = max
        } else {
            progressBar!!.visibility = View.INVISIBLE
            progressBar!!.max = 0
        }
    }

    fun updateProgress( value : Int ) {
        progressBar!!.progress = value
    }

    fun documentsReceived( count : Int ) {

        countTextView!!.text = count.toString()
        // Pairs with the UIEvent(true) posted when a transfer starts.
        BusProvider.getInstance().post(UIEvent(false))
        YoYo.with(Techniques.FlipInX)
                .duration(1500)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    // The ok view was GONE since onViewCreated, so it is shown as the flip starts.
                    override fun onAnimationStart(animation: Animator?) {
                        okView!!.visibility = View.VISIBLE
                    }
                }).playOn(okView)

    }

    fun isWiFiConnected(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).state
        // A link that is still connecting also counts as connected.
        return wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING
    }

    fun isWiFiEnabled(context: Context): Boolean {
        return (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled
    }

    private fun getWifiName(context: Context): String {
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (manager.isWifiEnabled()) {
            // Returned as WifiManager reports it, which for UTF-8 names includes surrounding
            // double quotes.
            return manager.connectionInfo.ssid
        } else {
           return "Wi-Fi Disabled"
        }
    }

    private fun getWifiLocalIpAddress(): String? {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                // Only interfaces whose names contain "wlan" are searched, and the first address
                // that qualifies is returned.
                if (intf.name.contains("wlan")) {
                    val enumIpAddr = intf.inetAddresses
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress = enumIpAddr.nextElement()
                        // A 4-byte address is IPv4, so IPv6 addresses are skipped.
                        if (!inetAddress.isLoopbackAddress && inetAddress.address.size == 4) {
                            Log.i(TAG, inetAddress.hostAddress)
                            return inetAddress.hostAddress
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            // After logging, the method falls through to null, which onViewCreated shows as the
            // error view.
            Log.e(TAG, ex.toString())
        }
        return null
    }

}
