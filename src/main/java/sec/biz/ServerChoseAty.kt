/*
 * Shows server groups in an expandable list and reports the user's pick to the rest of the app
 * through LiveDataEventBus. initView first fills ConnServerAdapter from getLocListFromDao, then
 * refreshes it from getLocListFromNet. Each list that arrives also starts a getLocListPin lookup,
 * whose map is shown per child row. Tapping the fast bar or a child posts a ServerChoseInfo under
 * key 2 and closes the screen. When VpnController.isConnted() is true, a SecureDialog must be
 * confirmed before the event is posted.
 */
package sec.biz

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import sec.biz.control.CoreResourceProvider
import sec.biz.control.VpnController
import sec.biz.control.getCityRseIDbyName
import sec.biz.e.SItem
import sec.biz.e.ServerGroup
import sec.biz.event.ServerChoseInfo
import sec.biz.view.SecureDialog
import sec.util.LiveDataEventBus

class ServerChoseAty : BaseActivity() {
    /**
     * Built in initView before any listener or load uses it; lateinit means any access before
     * initView throws.
     */
    private lateinit var connServerAdapter: ConnServerAdapter
    override fun bindLayout(bundle: Bundle?): Int {
        return R.layout.swipe_refresh_layout
    }

    override fun initUI(bundle: Bundle?) {
        super.initUI(bundle)
        initView()
    }

    fun initView() {
        findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly).setColorSchemeColors(resources.getColor(R.color.main_color_cyan))
        // The default indicator is removed because getGroupView draws its own up or down arrow.
        findViewById<ExpandableListView>(R.id.sev_content_view).setGroupIndicator(null)
        // Starts with no groups, so the list is blank until the stored or network list arrives.
        connServerAdapter = ConnServerAdapter(emptyList())
        findViewById<ExpandableListView>(R.id.sev_content_view).apply {
            setAdapter(connServerAdapter)
        }

        // Fast bar path: the event carries isFast = true and no server item.
        findViewById<LinearLayout>(R.id.fast_conn_bar).setOnClickListener {
            if (VpnController.isConnted()) {
                SecureDialog(this).run {
                    val title = getString(R.string.warning)
                    val cont = getString(R.string.disconnect)
                    settleContent(
                        title,
                        cont,
                        getString(R.string.ok),
                        {
                            val info = ServerChoseInfo().apply { isFast = true }
                            // finish() only asks the activity to close, so the setValue on the
                            // next line still runs.
                            this@ServerChoseAty.finish()
                            LiveDataEventBus.setValue(2, info)
                            dismiss()
                        })
                    show()
                }
            } else {
                // Not connected, so the same fast event is sent without asking first.
                val info = ServerChoseInfo().apply { isFast = true }
                finish()
                LiveDataEventBus.setValue(2, info)
            }
        }

        // Returning true marks every child click as handled, whichever branch runs.
        findViewById<ExpandableListView>(R.id.sev_content_view).setOnChildClickListener { parent, view, groupPosition, childPosition, id ->
            if (VpnController.isConnted()) {
                SecureDialog(this@ServerChoseAty).run {
                    val title = getString(R.string.warning)
                    val cont = getString(R.string.disconnect)
                    settleContent(
                        title,
                        cont,
                        getString(R.string.ok),
                        {
                            // The positions captured at click time are read again on confirm,
                            // against whatever data the adapter holds at that moment.
                            performConn(groupPosition, childPosition)
                            this@run.dismiss()
                        })
                    show()
                }
            } else {
                performConn(groupPosition, childPosition)
            }
            true
        }

        findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly).setOnRefreshListener {
            updateFromNetWork()
        }
        // The stored list, if getLocListFromDao returns one, is shown at once; updateFromNetWork
        // below can then replace it.
        CoreResourceProvider.getLocListFromDao()?.run {
            connServerAdapter.updateData(this)
            startPin(this)
        }
        updateFromNetWork()
    }

    /**
     * Requests pin values for every shown list; an empty list sends no request, and each result
     * replaces the adapter's whole cache.
     */
    fun startPin(list: List<ServerGroup>) {
        if (list.isEmpty()) {
            return
        }
        CoreResourceProvider.getLocListPin(list, {
            connServerAdapter.setPinCache(it)
        })
    }

    /**
     * Looks up the chosen SItem in the adapter, posts it with isFast = false under key 2, then
     * closes the screen.
     */
    fun performConn(groupPosition: Int, childPosition: Int) {
        LiveDataEventBus.run {
            setValue(
                2,
                ServerChoseInfo().apply {
                    isFast = false
                    sitem = connServerAdapter.getChild(groupPosition, childPosition)
                }
            )
        }
        finish()
    }

    fun updateFromNetWork() {
        // The spinner is set by hand here and cleared in both the success and the failure
        // callback, so a pull or an initial load always ends it.
        findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly).isRefreshing = true
        CoreResourceProvider.getLocListFromNet(succ = {
            findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly).isRefreshing = false
            if (!it.isEmpty()) {
                connServerAdapter.updateData(it)
                startPin(it)
            }
        }, failed = {
            findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly).isRefreshing = false
        })
    }

    /**
     * Closes the screen without posting any ServerChoseInfo, so no selection is reported.
     */
    fun finishPage(view: View) {
        finish()
    }


    class ConnServerAdapter(var data: List<ServerGroup>) :
        BaseExpandableListAdapter() {
        /**
         * Keyed by a child's first ipList entry; getChildView reads it and falls back to an empty
         * string when the key is absent.
         */
        private var pinCache: Map<String, String> = hashMapOf()

        fun setPinCache(cache: Map<String, String>) {
            pinCache = cache
            notifyDataSetChanged()
        }

        /**
         * Replaces the list reference wholesale; notifyDataSetChanged then redraws every row.
         */
        fun updateData(newList: List<ServerGroup>) {
            this.data = newList
            notifyDataSetChanged()
        }

        override fun getGroup(groupPosition: Int): ServerGroup {
            return data[groupPosition]
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var convertR = convertView
            if (convertR == null) {
                convertR =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_normal_li, parent, false)
            }
            // The holder is kept in the view tag so findViewById runs only once per inflated row,
            // not on every rebind.
            var holder = convertR!!.tag as? GroupHolder
            if (holder == null) {
                val iconView = convertR.findViewById<ImageView>(R.id.item_icon)
                val titleView = convertR.findViewById<TextView>(R.id.item_title)
                val rightIconView = convertR.findViewById<ImageView>(R.id.item_right)
                holder = GroupHolder(iconView, titleView, rightIconView)
                convertR.tag = holder
            }
            holder.iconView.apply {
                setImageResource(getCityRseIDbyName(this@ConnServerAdapter.getGroup(groupPosition).icon_name))
            }
            holder.titleView.run {
                text = this@ConnServerAdapter.getGroup(groupPosition).g_name

            }
            holder.rightIconView.run {
                // Arrow points down while collapsed and up while expanded.
                setImageResource(if (!isExpanded) R.mipmap.arrow_down else R.mipmap.arrow_up)
            }
            return convertR
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            // A group whose serverItems is null counts as having zero children.
            return getGroup(groupPosition).serverItems?.size ?: 0
        }

        override fun getChild(groupPosition: Int, childPosition: Int): SItem {
            // Relies on serverItems being non-null, which holds when positions come from a group
            // that getChildrenCount reports as non-empty.
            return this@ConnServerAdapter.getGroup(groupPosition).serverItems!![childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // The id is the product of the positions, for example group 2, child 3 gives 6.
            return (groupPosition * childPosition).toLong()
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var convertR = convertView
            if (convertR == null) {
                convertR =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_tree_common_child, parent, false)
            }
            var holder = convertR!!.tag as? ItemHolder
            if (holder == null) {

                val iconView = convertR.findViewById<ImageView>(R.id.g_item_iv)
                val titleView = convertR.findViewById<TextView>(R.id.g_item_tv)
                val pinTv = convertR.findViewById<TextView>(R.id.ping_tv)
                holder = ItemHolder(iconView, titleView, pinTv)
                convertR.tag = holder
            }
            val itemData = getChild(groupPosition, childPosition)
            holder.iconView.run {
                setImageResource(getCityRseIDbyName(itemData.icon_name))
            }
            holder.titleView.run {
                text = itemData.s_name
            }
            // A child whose ipList is null or empty looks up the "" key. When no cached value is
            // found the ping text is cleared, so a recycled row shows no other server's ping.
            holder.pinTv.text = pinCache[itemData.ipList?.firstOrNull() ?: ""] ?: ""
            return convertR
        }

        override fun getGroupCount(): Int {
            return data.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            // The group id is simply its position in the current list.
            return groupPosition.toLong()
        }

        override fun hasStableIds(): Boolean {
            // Ids are positions, not tied to items, so they are reported as unstable.
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            // Every child is selectable, which lets the child click listener fire.
            return true
        }
    }


    /**
     * Views of one server row, kept in the row's tag.
     */
    data class ItemHolder(
        var iconView: ImageView,
        var titleView: TextView,
        var pinTv: TextView
    )

    /**
     * Views of one group header row, kept in the row's tag.
     */
    data class GroupHolder(
        var iconView: ImageView,
        var titleView: TextView,
        var rightIconView: ImageView
    )
}
