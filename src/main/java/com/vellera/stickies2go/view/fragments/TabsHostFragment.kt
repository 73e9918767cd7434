/*
 * Hosts three tabs, each a button paired with a fragment at the same array index, and swaps the
 * chosen fragment into containerForTab. onViewCreated binds the buttons, creates new fragment
 * instances and shows the tab in selectedTab. A click runs replaceFragment and then updateButtons,
 * which highlights the clicked button and records its index. Between onStart and onStop the host
 * is registered on the Otto bus, where a UIEvent shows or hides the tab bar.
 */
package com.vellera.stickies2go.view.fragments

import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import com.squareup.otto.Subscribe
import com.vellera.stickies2go.R
import com.vellera.stickies2go.events.BusProvider
import com.vellera.stickies2go.events.UIEvent

import org.jetbrains.anko.onUiThread

class TabsHostFragment : Fragment() {

    private var linearLayout: LinearLayout? = null
    private val buttons: Array<Button?> = arrayOfNulls<Button>(3)
    val fragments: Array<ReactiveFragment?> = arrayOfNulls(3)
    /**
     * Starts at 0, so the first view shows CardViewFragment. Nothing resets it, so if the same
     * instance builds its view again, the last tab chosen is shown.
     */
    private var selectedTab: Int = 0

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.tabs_host, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        linearLayout = getView()?.findViewById(R.id.linearLayout) as LinearLayout

        buttons[0] = getView()?.findViewById(R.id.button1) as Button
        buttons[0]!!.setTag(R.id.tag_tab_button_id,0)
        buttons[1] = getView()?.findViewById(R.id.button2) as Button
        buttons[1]!!.setTag(R.id.tag_tab_button_id,1)
        buttons[2] = getView()?.findViewById(R.id.button3) as Button
        buttons[2]!!.setTag(R.id.tag_tab_button_id,2)

        fragments[2] = DropBoxSyncFragment()
        fragments[1] = WiFiSyncFragment()
        fragments[0]= CardViewFragment()

        // Each button carries its tab index as a tag
        for (i in 0 until buttons.size) {
            buttons[i]!!.setOnClickListener(object:View.OnClickListener {
                override fun onClick(v: View?) {
                    // For example, clicking button2 reads back 1 and shows fragments[1], the
                    // WiFiSyncFragment.
                    var idx : Int = v!!.getTag(R.id.tag_tab_button_id) as Int

                    // Passing false keeps tab switches off the back stack, so Back does not step
                    // through tabs.
                    replaceFragment(fragments[idx],false)
                    updateButtons(v)
                }
            })
        }

        replaceFragment(fragments[selectedTab],false)
        updateButtons(buttons[selectedTab])
    }

    private fun replaceFragment(fragment:ReactiveFragment?,addToBackstack:Boolean)
    {
        // The class's simple name becomes the transaction tag, such as "CardViewFragment". A null
        // entry fails this cast before any transaction begins.
        val className = (fragment as Any).javaClass.simpleName
        val ft = fragmentManager.beginTransaction()
        ft.replace(R.id.containerForTab, fragment, className)
        if (addToBackstack) {
            ft.addToBackStack(className)
        }
        // commit schedules the transaction; the swap is not done when this method returns.
        ft.commit()
    }

    private fun updateButtons(tabButton:View?)
    {
        // If tabButton matches no button, every button is deselected and selectedTab keeps its old
        // value.
        for (i in 0 until buttons.size) {
            if (buttons[i] !=  tabButton) {
                buttons[i]!!.setSelected(false)
                // Unselected buttons get the first color and the chosen one gets the second.
                buttons[i]!!.setTextColor(Color.parseColor("#7c7c7c"))
            } else {
                selectedTab = i;
                buttons[i]!!.setSelected(true)
                buttons[i]!!.setTextColor(Color.parseColor("#37ade2"))
            }
        }
    }

    override fun onStop() {
        // Unregistering here pairs with the register in onStart, so no events arrive after the
        // host stops.
        BusProvider.getInstance().unregister(this)
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        BusProvider.getInstance().register(this)
    }

    @Subscribe
    fun answerAvailable(event: UIEvent) {
        // Hide the tab bar while an operation is in progress
        activity?.onUiThread{
            // Only an explicit false shows the bar; any other value hides it.
            if (event.inProgress == false)
                linearLayout!!.visibility = View.VISIBLE
            else
                linearLayout!!.visibility = View.GONE
        }
    }

}
