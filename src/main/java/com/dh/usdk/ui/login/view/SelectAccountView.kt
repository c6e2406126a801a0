/*
 * Shows a dialog where the user picks which account to continue with: the one described by a login
 * result passed in the bundle, or a PGS login. onCreate inflates the layout and calls initView,
 * which styles the panel, fills both account rows from bundle data and wires their taps. The
 * shared clicked flag lets only the first tap on either row act. Either tap ends by closing the
 * whole login UI through LoginInterface.
 */
package com.dh.usdk.ui.login.view

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.module.login.internal.LoginCallback
import com.dh.usdk.module.login.internal.entity.LoginNetResultEntity
import com.dh.usdk.module.login.internal.utils.SpUtils
import com.google.gson.Gson
import com.dh.usdk.ui.login.manager.LoginInterface
import com.dh.usdk.ui.login.manager.R
import com.dh.ulibrary.common.utils.DrawableUtils
import com.dh.usdk.ui.login.utils.ResUtils
import com.dh.usdk.ui.login.viewcontainer.ViewContainer
import org.json.JSONObject

class SelectAccountView(context: Activity) : ViewContainer(context) {
    private lateinit var accountDh: TextView
    private lateinit var accountPgs: TextView
    /**
     * Set by whichever account row is tapped first, so any later tap on either row does nothing.
     */
    private var clicked = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val viewLayout = LayoutInflater.from(getMActivity())
            .inflate(ResUtils.getResId(getMActivity(), "layout", "dhusdk_login_overseas_select_account"), null) as ViewGroup
        addRootView(viewLayout)
        // initView looks up views inside the layout, so it must run after addRootView.
        initView()
    }


    private fun initView() {
        try {
            (findViewById<TextView>(ResUtils.getResId(getMActivity(), "id", "loginTitleTV")))
                .setText(LanguageManager.getInstance().getString("oversea_login_ways"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val rootViewLL:LinearLayout =  findViewById<LinearLayout>(R.id.rootViewLL)
        val strokeWidth = getMActivity().resources.getDimensionPixelSize(R.dimen.dhusdk_login_overseas_background_stroke)
        val alertlandbg = ResUtils.getResId(getMActivity(), "drawable", "dhusdk_login_overseas_alertlandbg")
        // getResId yields 0 when the drawable is not found, and then the panel keeps its default
        // background.
        if (0 != alertlandbg) {
            rootViewLL.setBackgroundDrawable(DrawableUtils.getNineDrawable(getMActivity(),
                alertlandbg,strokeWidth.toFloat(),
                strokeWidth.toFloat()))
        }
        titleButtons()
        accountDh = findViewById(ResUtils.getResId(getMActivity(), "id", "accountDh"))
        accountPgs = findViewById(ResUtils.getResId(getMActivity(), "id", "accountPgs"))
        var loginResultEntity: LoginNetResultEntity? = null
        // This JSON login result feeds the row's name and token. It is also reported back
        // unchanged when that row is chosen.
        val pgsLoginResult = getMBundle()?.getString("PGS_CHECK_LOGIN_MSG")
        getMBundle()?.getString("PGS_PLAYER_ID")
        if (pgsLoginResult != null) {
            loginResultEntity = Gson().fromJson(pgsLoginResult, LoginNetResultEntity::class.java)
        }
        var dhName = loginResultEntity?.extend_data?.nick
        val dhToken = loginResultEntity?.dh_token
        var pgsName = ""
        // Name fallback order when nick is present: the nick, then the result's pgs_name if the
        // nick is empty, then the locally saved player name. When nick is null, the saved name is
        // used directly.
        dhName?.let {
            pgsName = it
            if(pgsName.isEmpty()){
                pgsName = loginResultEntity?.extend_data?.pgs_name!!
            }
            if(pgsName.isEmpty()){
                pgsName = SpUtils.getSpPlayerName(UsdkInfoManager.getInstance().activity)
            }
        }?: run {
            pgsName = SpUtils.getSpPlayerName(UsdkInfoManager.getInstance().activity)
        }
        // Last fallback for every path: the account field of the login result.
        if(pgsName.isEmpty()){
            pgsName = loginResultEntity!!.dh_account
        }
        accountDh.text = showPlayerName(pgsName)

        //Definition of PGS Name
        val playerName = getMBundle()?.getString("PGS_PLAYER_NAME")
        // The PGS row stays blank unless the bundle holds a player name.
        val changedPlayerName = if (getMBundle() != null && playerName != null) {
            showPlayerName(playerName)
        } else {
            null
        }
        accountPgs.text = changedPlayerName

        accountDh.setOnClickListener {
            if (clicked) {
                return@setOnClickListener
            }
            clicked = true
            // Saves the chosen name, and the token when present, before reporting, so they are
            // stored when the login is reported as finished.
            SpUtils.putSpPlayerName(getMActivity(), pgsName)
            dhToken?.let { SpUtils.putSpDhToken(getMActivity(), it) }
            // Reports the login as finished with code 0 and the original result JSON, or an empty
            // string when there was none.
            ListenerNotifier.getInstance().funcFinished(LoginCallback.getFullFuncName("login"), 0, pgsLoginResult.orEmpty())
            close()
        }
        accountPgs.setOnClickListener {
            if (clicked) {
                return@setOnClickListener
            }
            clicked = true
            val jsonObject = JSONObject()
            jsonObject.put("loginType", "pgs")
            // Starts a new login with loginType "pgs" instead of using the passed result.
            USdkSurface.getInstance().callFuncWithCallback("Login_login", jsonObject.toString())
            close()
        }
    }

    private fun titleButtons() {
        //关闭按钮
        val closeIV =
            findViewById<ImageView>(ResUtils.getResId(getMActivity(), "id", "closeIv"))
        // Both header buttons are hidden. The listener still destroys the view and reports a
        // cancelled bind if the close button is ever shown.
        closeIV.visibility = View.GONE
        closeIV.setOnClickListener {
            onDestroy()
            LoginCallback.thirdBindCancel("MODULE_LOGIN_UI")
        }
        //返回按钮
        val backIV =
            findViewById<ImageView>(ResUtils.getResId(getMActivity(), "id", "backIv"))
        backIV.visibility = View.GONE
        //标题栏文字
        val title = findViewById<TextView>(
            ResUtils.getResId(
                getMActivity(),
                "id",
                "titleTV"
            )
        )
        title.text = LanguageManager.getInstance().getString("oversea_login_ways")
    }

    /**
     * Masks long names for display. At 18 bytes or more, only the first 6 and last 6 bytes are
     * kept around six asterisks. For example, the 20-byte "abcdefghijklmnopqrst" becomes
     * "abcdef******opqrst", while a 10-byte name is returned as is.
     */
    private fun showPlayerName(pgsName: String): String {
        val nameBytes = pgsName.toByteArray()
        return if (nameBytes.size >= 18) {
            val nameStart = nameBytes.sliceArray(0..5)
            val nameEnd = nameBytes.sliceArray(nameBytes.size - 6..nameBytes.size - 1)
            String(nameStart) + "******" + String(nameEnd)
        } else {
            pgsName
        }
    }

    /**
     * Left empty so the back key cannot leave this selection.
     */
    override fun onBackPressed() {
        //Thirdparty login selection cannot perform a return operation
    }


    private fun close() {
        LoginInterface.getInstance().closeLogin()
    }
}
