/*
 * Main VPN screen: it shows the chosen server, a connect button with a progress bar and logo
 * animation, and a drawer with info links. Connection states from VpnController.vpnConnState go
 * through updateUIState, which picks the normal, connecting, connected or disconnecting look.
 * Button taps and server-choice events go through goToConnect, which first calls permissionCheck
 * and may wait for VPN consent through the StartService contract. VpnController.servChoseInfo and
 * DataStore.lastConnId hold the chosen server and are restored at start. Two animators are shared:
 * conningAnim cycles the dots in the button text and currentLoadAnim fills the progress
 * ClipDrawable, and endAnim stops both.
 */
package sec.biz

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ClipDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Process
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore
import sec.biz.control.VpnController
import sec.biz.control.getCityRseIDbyName
import sec.biz.data.SecureDB
import sec.biz.e.UPDATE_INFO
import sec.biz.event.ServerChoseInfo
import sec.biz.view.PrivacyAty
import sec.biz.view.SecureDialog
import sec.util.LiveDataEventBus

class VpnAty : BaseActivity() {
    /**
     * Holds whichever animator is driving progress.level, so the next state can strip and end it
     * before starting its own.
     */
    private var currentLoadAnim: ValueAnimator? = null//当前进度条的动画，
    /**
     * parseResult returns true for any result code other than RESULT_OK, so the toast shows only
     * when VPN consent is refused; on consent parseResult has already retried goToConnect.
     */
    private val connect =
        registerForActivityResult<Void?, Boolean>(StartService()) { result: Boolean? ->
            if (result!!) {
                Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_LONG)
                    .show()
            }
        }

    /**
     * Repeats 0..4 every 1.5 s, and addChangeTextListener uses the value as the number of dots to
     * append. The connecting and disconnecting states share it, each adding a listener that only
     * endAnim removes.
     */
    val conningAnim by lazy {
        ValueAnimator.ofInt(0, 4).apply {
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            duration = 1500
        }
    }

    /**
     * ClipDrawable levels run from 0 to 10000, so level 9000 shows 90% of the bar.
     */
    private lateinit var progress: ClipDrawable
    override fun bindLayout(savedInstanceState: Bundle?): Int {
        return R.layout.aty_vpn
    }

    /**
     * progress is assigned first because changeToNormal, changeToConnecting and changeToConn all
     * read the lateinit field.
     */
    override fun initUI(savedInstanceState: Bundle?) {
        //客户端进度条初始化
        progress = findViewById<ImageView>(R.id.m_progress)
            .drawable as ClipDrawable
        VpnController.initServer(this)
        initObserver()
        initLastChoseServer()//初始化上次的选服记录.
        findViewById<LinearLayout>(R.id.d_setting).setOnClickListener { }
        findViewById<TextView>(R.id.item_version).apply {
            text = "v${Core.packageInfo.versionName}"
        }
        findViewById<TextView>(R.id.m_action).setOnClickListener {
            goToConnect()
        }
        findViewById<ImageView>(R.id.m_menu).setOnClickListener {
            // The drawer and the server chooser ignore taps while connecting or disconnecting, so
            // the choice can't change mid-transition.
            if (VpnController.isConnting() || VpnController.isDisconning()) return@setOnClickListener
            findViewById<DrawerLayout>(R.id.m_drawer)
                .openDrawer(GravityCompat.START)
        }
        findViewById<ConstraintLayout>(R.id.m_chose).setOnClickListener {
            if (VpnController.isConnting() || VpnController.isDisconning()) return@setOnClickListener
            startAty(ServerChoseAty::class.java)
        }
    }

    /**
     * 更新连接状态
     */
    fun updateUIState(state: Int) {
        // Codes 0, 1, 3 and 4 map to the normal, connected, connecting and disconnecting looks;
        // any other code, such as 2, leaves the screen unchanged.
        when (state) {
            0 -> {
                changeToNormal()
            }
            1 -> {
                changeToConn()
            }
            3 -> {
                changeToConnecting()
            }
            4 -> {
                changeToDisconnecting()
            }
        }
    }

    /**
     * 改变到断开正在连接中
     */
    fun changeToDisconnecting() {
        // Reuses the connecting Lottie file but leaves the progress bar where it is.
        addChangeTextListener(conningAnim, getString(R.string.disconnecting))
        conningAnim.start()
        findViewById<LottieAnimationView>(R.id.m_logo)
            .setAnimation(R.raw.connecting)
        findViewById<LottieAnimationView>(R.id.m_logo).playAnimation()
    }

    /**
     * 改变到连接中
     */
    fun changeToConnecting() {
        addChangeTextListener(conningAnim, getString(R.string.connecting))
        conningAnim.start()
        findViewById<LottieAnimationView>(R.id.m_logo)
            .setAnimation(R.raw.connecting);
        findViewById<LottieAnimationView>(R.id.m_logo).playAnimation();
        // The bar fills to 9000 over 8 s and stops there until changeToConn finishes it or
        // changeToNormal resets it to 0.
        currentLoadAnim = ValueAnimator.ofInt(0, 9000).apply {
            duration = 8000
            addUpdateListener {
                progress.level = it.animatedValue as Int
            }
            start()
        }
    }


    /**
     * 改变到默认的样式
     */
    fun changeToNormal() {
        endAnim()
        findViewById<TextView>(R.id.m_action).apply {
            text = getString(R.string.vpn_connect)
        }
        progress.level = 0
        findViewById<LottieAnimationView>(R.id.m_logo)
            .setImageResource(R.drawable.logo)
    }

    /**
     * 改变到连接状态
     */
    fun changeToConn() {
        // Listeners are removed before end() so that ending does not jump the bar to 9000. The new
        // animator starts from the current level: from 3000 it fills 3000 to 10000 in 0.5 s.
        currentLoadAnim?.removeAllUpdateListeners()
        currentLoadAnim?.removeAllListeners()
        currentLoadAnim?.end()
        currentLoadAnim = ValueAnimator.ofInt(progress.level, 10000).apply {
            duration = 500
            addUpdateListener {
                progress.level = it.animatedValue as Int
            }
            val listener = object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                // Only when the fill completes do the dots and the Lottie stop and the button
                // switch to disconnect with the connected icon.
                override fun onAnimationEnd(animation: Animator) {
                    endAnim()
                    findViewById<TextView>(R.id.m_action).apply {
                        text = getString(R.string.vpn_disconnect)
                    }
                    findViewById<LottieAnimationView>(R.id.m_logo)
                        .setImageResource(R.drawable.conned_ic)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }
            addListener(listener)
            addListener(listener)
            currentLoadAnim = this
            start()
        }
    }

    /**
     * 初始化最后一次选择的服务器
     */
    fun initLastChoseServer() {
        // A lastConnId of -1 stands for the fast-server choice. Otherwise the saved server is
        // looked up by id, and later code treats sitem as nullable.
        if (DataStore.lastConnId == -1L)
            VpnController.servChoseInfo =
                ServerChoseInfo(true)
        else
            VpnController.servChoseInfo = ServerChoseInfo(
                false, SecureDB.serverItemDB.queryById(DataStore.lastConnId)
            )
        updateChoseInfo()
    }

    /**
     * 更新选择之后的信息
     */
    fun updateChoseInfo() {
        // The fast choice gets a fixed icon and label. A specific server gets an icon resolved
        // from its icon_name, with "" passed when there is no item.
        if (VpnController.servChoseInfo.isFast) {
            findViewById<ImageView>(R.id.m_chose_icon).apply {
                setImageResource(R.drawable.mi_fast_s)
            }
            findViewById<TextView>(R.id.m_chose_name).apply {
                text = getString(R.string.fast_server)
            }
        } else {
            findViewById<ImageView>(R.id.m_chose_icon).apply {
                setImageResource(
                    getCityRseIDbyName(VpnController.servChoseInfo.sitem?.icon_name ?: "")
                )
            }
            findViewById<TextView>(R.id.m_chose_name).apply {
                text = VpnController.servChoseInfo.sitem?.s_name
            }
        }
    }

    /**
     * 观察者
     */
    fun initObserver() {
        VpnController.vpnConnState.observe(this, Observer {
            updateUIState(it.connState)
        })
        // Event channel 2 is a new server choice. It is stored as lastConnId (-1 for fast or for a
        // missing item) so initLastChoseServer restores it on the next launch, and then
        // goToConnect runs, which starts a disconnect instead if already connected.
        LiveDataEventBus.register(this, Observer<ServerChoseInfo>({
            VpnController.servChoseInfo = it
            if (it.isFast) DataStore.lastConnId = -1
            else DataStore.lastConnId = it.sitem?.s_id ?: -1
            updateChoseInfo()
            goToConnect()
        }), 2, false)
        // Channel 0 shows a dialog that cannot be cancelled, built from the event's vvrr and info
        // fields.
        LiveDataEventBus.register(this, Observer<UPDATE_INFO>({
            SecureDialog(this).apply {
                settleContent(
                    it.vvrr, it.info, getString(R.string.ok),
                    {}, false
                )
                setCancelable(false)
                show()
            }
        }), 0)
        // Channel 1 ignores its payload and shows a dialog that its OK button dismisses.
        LiveDataEventBus.register(this, Observer<Any>({
            SecureDialog(this).apply {
                settleContent(null, "Sorry, we do not provide servers in your country!",
                    getString(R.string.ok), { dismiss() }, false)
                show()
            }
        }), 1, false)
    }

    /**
     * Order matters: the consent check may launch the system prompt and return early. Taps during
     * a transition are then ignored. Otherwise the call toggles: a connected VPN is disconnected,
     * and a disconnected one connects to the fast or the chosen server.
     */
    fun goToConnect() {
        if (!permissionCheck()) return
        if (VpnController.isConnting() || VpnController.isDisconning()) return
        if (VpnController.isConnted()) VpnController.disconnectedVpn(true) {}
        else {
            if (VpnController.servChoseInfo.isFast)
                VpnController.fastConn()
            else VpnController.choiceConn()
        }
    }

    /**
     * Back stops the service and kills this process instead of just finishing the activity.
     */
    override fun onBackPressed() {
        Core.stopService()
        Process.killProcess(Process.myPid())
    }

    override fun onDestroy() {
        Core.stopService()
        super.onDestroy()
    }

    /**
     * It first targets the store app's package. If startActivity throws, for example because no
     * matching activity exists, it retries without the package so any viewer can open the link.
     * NEW_TASK is needed because the application context starts it.
     */
    fun rate_us(view: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setPackage("com.android.vending")
            Core.app.startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")
            Core.app.startActivity(intent)
        }
    }

    /**
     * Shares plain text through a chooser titled with the slogan string.
     */
    fun share(view: View) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Secure VPN https://play.google.com/store/apps/details?id=com.example.app"
        )
        startActivity(Intent.createChooser(shareIntent, getString(R.string.slogen)))
    }

    /**
     * This and openService open the same PrivacyAty screen with different title and body strings;
     * the View parameter fits the layout onClick handler signature.
     */
    fun openPrivacy(view: View) {
        PrivacyAty.start(this, getString(R.string.pp_title), getString(R.string.pp_content))
    }

    fun openService(view: View) {
        PrivacyAty.start(this, getString(R.string.ts_title), getString(R.string.ts_content))
    }

    /**
     * Listeners are removed before end() so ending fires no final text or level update and no
     * onAnimationEnd. This stops changeToConn's end callback, which itself calls endAnim, from
     * running again.
     */
    fun endAnim() {
        if (findViewById<LottieAnimationView>(R.id.m_logo).isAnimating)
            findViewById<LottieAnimationView>(R.id.m_logo).cancelAnimation()
        conningAnim.removeAllUpdateListeners()
        conningAnim.removeAllListeners()
        conningAnim.end()
        currentLoadAnim?.removeAllUpdateListeners()
        currentLoadAnim?.removeAllListeners()
        currentLoadAnim?.end()
    }

    /**
     * The animated value n appends the first n characters of "...": with value 2, tips becomes
     * tips plus "..". Exceptions thrown inside the update are swallowed.
     */
    fun addChangeTextListener(anim: ValueAnimator, tips: String) {
        anim.addUpdateListener {
            try {
                runOnUiThread {
                    findViewById<TextView>(R.id.m_action).text =
                        "$tips${"...".substring(0, it.animatedValue as Int)}"
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns false and starts the consent flow when the app runs in "vpn" mode and does not yet
     * hold VPN consent; goToConnect retries itself once consent arrives through StartService.
     */
    fun permissionCheck(): Boolean {
        // VpnService.prepare returns null once consent is held. Consent is only demanded in "vpn"
        // service mode, and other modes go straight on.
        val intent = VpnService.prepare(Core.app)
        return if (intent != null && DataStore.serviceMode == "vpn") {
            connect.launch(null)
            false
        } else true
    }


    /**
     * getSynchronousResult checks consent again. If it is still needed, the prepare intent is
     * cached and null is returned so the launcher calls createIntent. Otherwise goToConnect runs
     * at once and the result is false, so no toast shows.
     */
    inner class StartService : ActivityResultContract<Void?, Boolean>() {
        private var cachedIntent: Intent? = null
        override fun getSynchronousResult(
            context: Context,
            input: Void?
        ): SynchronousResult<Boolean>? {
            if (DataStore.serviceMode == "vpn") {
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    cachedIntent = intent
                    return null
                }
            }
            goToConnect()
            return SynchronousResult(false)
        }

        /**
         * Hands out the cached intent once and clears it; it throws if getSynchronousResult cached
         * nothing.
         */
        override fun createIntent(context: Context, input: Void?): Intent =
            (cachedIntent ?: throw NullPointerException()).also { cachedIntent = null }

        /**
         * RESULT_OK means consent was granted, so the connect is retried and false is returned.
         * Any other code returns true, which makes the callback show the denial toast.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return if (resultCode == Activity.RESULT_OK) {
                goToConnect()
                false
            } else {
                true
            }
        }
    }
}
