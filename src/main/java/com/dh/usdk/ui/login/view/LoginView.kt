/*
 * Shows the overseas login-method chooser and sends the chosen method on. Buttons are built from
 * the "Login" module's plugin list, plus mail and guest entries gated by string resources and, for
 * guest, a stored bind flag. The list is optionally reordered and shown by ThirdReLogins with a
 * column count taken from resources. A tap records the method on LoginInterface and routes it to
 * the guest login, the email login, or the "Login_login" function. Close and back both report
 * loginCancel.
 */
package com.dh.usdk.ui.login.view

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.module.login.internal.LoginCallback
import com.dh.usdk.ui.login.constants.UILoginConst
import com.dh.usdk.ui.login.email.EmailSurface
import com.dh.usdk.ui.login.manager.LoginInterface
import com.dh.usdk.ui.login.manager.R
import com.dh.ulibrary.common.utils.DrawableUtils
import com.dh.usdk.ui.login.utils.ResUtils
import com.dh.usdk.ui.login.utils.getSpIsBind
import com.dh.usdk.ui.login.view.loginlist.LoginForm
import com.dh.usdk.ui.login.view.loginlist.ThirdReLogins
import com.dh.usdk.ui.login.viewcontainer.ViewContainer
import org.json.JSONException
import org.json.JSONObject

/**
 *desc   : 登录方式列表界面
 */
class LoginView(context: Activity) : ViewContainer(context) {
    /**
     * Caller's JSON parameters, re-parsed on every tap; a null or empty value yields an empty
     * object.
     */
    private var params: String? = null
    /**
     * Read from the bundle but not checked anywhere in this view.
     */
    var bindState: Int = 0
    private val loginForms = ArrayList<LoginForm>()
    private val loginFormsMap = HashMap<String, LoginForm>()
    /**
     * Reads the bundle before inflating; a missing bundle leaves params null and bindState 0.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        params = bundle?.getString(UILoginConst.PARAMS)
        if (bundle != null) {
            bindState = bundle.getInt(UILoginConst.BIND_STATE)
        }
        val rootView = LayoutInflater.from(mActivity).inflate(R.layout.dhusdk_login_overseas, null, false) as ViewGroup
        addRootView(rootView)
        initView()
    }

    private fun initView() {
        // Buttons are built before the title is set. The title lookup sits in a try so that a
        // failure is printed and the close button and background are still wired.
        addLoginButtons()
        try {
            val loginTitleTV = findViewById<TextView>(R.id.loginTitleTV)
            loginTitleTV.text = LanguageManager.getInstance().getString("oversea_login_ways")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<ImageView>(R.id.closeIv).setOnClickListener {
            onDestroy()
            LoginCallback.loginCancel("MODULE_LOGIN_UI")
        }

        /// 设置根布局的九宫背景
        val rootViewLL = findViewById<LinearLayout>(R.id.rootViewLL)
        // One pixel stroke width is passed for both float arguments of the nine-patch builder.
        val strokeWidth = mActivity.resources.getDimensionPixelSize(R.dimen.dhusdk_login_overseas_background_stroke)
        val rootBg = ResUtils.getResId(mActivity, "drawable", "dhusdk_login_overseas_alertlandbg")
        // A lookup result of 0 keeps the layout's own background.
        if (rootBg != 0){
            rootViewLL.background = DrawableUtils.getNineDrawable(mActivity, rootBg, strokeWidth.toFloat(), strokeWidth.toFloat())
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        LoginCallback.loginCancel("MODULE_LOGIN_UI")
    }

    private fun addLoginButtons() {
        // Clearing first keeps a repeated build from duplicating buttons.
        clearItem()
        val loginList = ParameterManager.getInstance().getAssetsData().getModules()["Login"]
        if (loginList != null) {
            for (pluginEntity in loginList) {
                when (pluginEntity.pluginName) {
                    "facebook" -> addItem("facebook", ResUtils.getResId(mActivity, "drawable", "dhusdk_login_overseas_button_facebook"))
                    "google" -> addItem("google", ResUtils.getResId(mActivity, "drawable", "dhusdk_login_overseas_button_google"))
                    "pgs" -> addItem("pgs", ResUtils.getResId(mActivity, "drawable", "dhusdk_login_overseas_button_pgs"))
                    "tiktok" -> addItem("tiktok", ResUtils.getResId(mActivity, "drawable", "dhusdk_login_overseas_button_tiktok"))
                    "apple" -> addItem("apple", ResUtils.getResId(mActivity, "drawable", "dhusdk_login_overseas_button_apple"))
                    "twitter" -> addItem("twitter", ResUtils.getResId(mActivity, "drawable", "dhusdk_login_overseas_button_twitter"))
                }
            }
            //开关是否显示邮箱
            if ("1" == ResUtils.getResString(mActivity, "dhusdk_login_overseas_use_email")) {
                // Mail and guest are added only inside the non-null branch, so a missing "Login"
                // module shows neither.
                addItem("mail", ResUtils.getResId(mActivity, "drawable", "dhusdk_login_overseas_button_mail"))
            }
            //是否开启游客模式
            if ("1" == ResUtils.getResString(mActivity, "dhusdk_login_overseas_use_guest")) {
                // Guest is offered only while getSpIsBind reports false for this activity.
                if (!getSpIsBind(mActivity)) {
                    addItem("guest", ResUtils.getResId(mActivity, "drawable", "dhusdk_login_overseas_button_guest"))
                }
            }
        }
        val gridView = findViewById<RecyclerView>(R.id.loginGv)
        //自定义登录顺序
        val reorderLoginList = ResUtils.getResString(mActivity, "reorder_login_list")
        // The value "1" imposes the order pgs, apple, google, mail, tiktok, facebook, twitter,
        // guest; entries absent from the map are skipped. For example, google, guest and apple
        // become apple, google, guest.
        if (reorderLoginList == "1") {
            loginForms.clear()
            if (loginFormsMap.containsKey("pgs")) {
                val add = loginFormsMap["pgs"]
                add?.let { loginForms.add(it) }
            }
            if (loginFormsMap.containsKey("apple")) {
                val add = loginFormsMap["apple"]
                add?.let { loginForms.add(it) }
            }
            if (loginFormsMap.containsKey("google")) {
                val add = loginFormsMap["google"]
                add?.let { loginForms.add(it) }
            }
            if (loginFormsMap.containsKey("mail")) {
                val add = loginFormsMap["mail"]
                add?.let { loginForms.add(it) }
            }
            if (loginFormsMap.containsKey("tiktok")) {
                val add = loginFormsMap["tiktok"]
                add?.let { loginForms.add(it) }
            }
            if (loginFormsMap.containsKey("facebook")) {
                val add = loginFormsMap["facebook"]
                add?.let { loginForms.add(it) }
            }
            if (loginFormsMap.containsKey("twitter")) {
                val add = loginFormsMap["twitter"]
                add?.let { loginForms.add(it) }
            }
            if (loginFormsMap.containsKey("guest")) {
                val add = loginFormsMap["guest"]
                add?.let { loginForms.add(it) }
            }
        }
        //加载登录方式列表
        val columns = ResUtils.getResString(mActivity, "gridview_columns_number")
        // An empty resource gives one column, and "3" gives three.
        val num = if (columns.isNotEmpty()) columns.toInt() else 1
        ThirdReLogins(mActivity, loginForms, gridView, num).setLoginTypeListener(object : ThirdReLogins.LoginTypeListener {
            override fun loginPlat(type: Any) {
                try {
                    val json: JSONObject = if (params.isNullOrEmpty()) {
                        JSONObject()
                    } else {
                        JSONObject(params!!)
                    }
                    json.put("loginType", type)
                    // Recorded for every type before dispatch, including guest and mail.
                    LoginInterface.getInstance().loginPlat = type.toString()
                    if (type == "guest") {
                        LoginInterface.getInstance().guestLogin(mActivity, json.toString())
                    } else if (type == "mail") {
                        // Mail opens the email login with the container's mBundle, so the merged
                        // JSON is not used on this path.
                        EmailSurface.getInstance().login(mActivity, mBundle)
                    } else {
                        // Any other type is sent as JSON with loginType to the "Login_login"
                        // function through USdkSurface.
                        USdkSurface.getInstance().callFuncWithCallback("Login_login", json.toString())
                    }
                } catch (e: JSONException) {
                    LogUtils.e("func addLoginButtons loginPlat:${e.printStackTrace()}")
                }
            }
        })

    }

    private fun addFormMap(plat: String, drawableId: Int) {
        loginFormsMap[plat] = LoginForm(plat, drawableId)
    }

    /**
     * Appends to the display list and indexes by name, so the reorder step can look the form up; a
     * repeated name keeps the latest map entry.
     */
    private fun addItem(plat: String, drawableId: Int) {
        loginForms.add(LoginForm(plat, drawableId))
        loginFormsMap[plat] = LoginForm(plat, drawableId)
    }

    private fun clearItem() {
        loginForms.clear()
        loginFormsMap.clear()
    }
}
