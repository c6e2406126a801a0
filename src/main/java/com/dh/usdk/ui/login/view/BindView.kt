/*
 * Builds the account-binding screen inside a ViewContainer, offering third-party and email
 * binding. onCreate reads the caller's params string and bindState from the bundle, inflates the
 * layout and then wires the views, and bindState decides which sections are shown. Third-party
 * buttons come from the "Login" module's plugin list, collected into loginForms and loginFormsMap,
 * optionally reordered, and handed to ThirdReLogins. A tap merges loginType into the params JSON
 * and forwards it, and both close and back report thirdBindCancel.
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
import androidx.recyclerview.widget.RecyclerView
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.module.login.internal.LoginCallback
import com.dh.usdk.module.login.internal.utils.CaUtils
import com.dh.usdk.ui.login.constants.UILoginConst
import com.dh.usdk.ui.login.email.EmailSurface
import com.dh.usdk.ui.login.manager.LoginInterface
import com.dh.usdk.ui.login.utils.ResUtils
import com.dh.usdk.ui.login.view.loginlist.LoginForm
import com.dh.usdk.ui.login.view.loginlist.ThirdReLogins
import com.dh.usdk.ui.login.viewcontainer.ViewContainer
import org.json.JSONException
import org.json.JSONObject

/**
 *desc   : 绑定账号界面，提供第三方账号和邮箱的绑定入口
 */
class BindView(context: Activity) : ViewContainer(context) {

    private lateinit var directionsTv: TextView
    private lateinit var thirdTv: TextView
    private lateinit var emailTv: TextView
    private lateinit var emailBindIv: ImageView
    private lateinit var gridView: RecyclerView
    private lateinit var bindItemLL: LinearLayout
    /**
     * Raw JSON string from the bundle, kept unparsed and parsed again on every tap; it may be null
     * or empty.
     */
    private var params: String? = null
    /**
     * Stays 0 when onCreate gets no bundle, and it is read by the CaUtils checks in initView and
     * addThirdButtons.
     */
    var bindState: Int = 0
    /**
     * Buttons in display order, passed by reference to ThirdReLogins once filled or reordered.
     */
    private val loginForms = ArrayList<LoginForm>()
    /**
     * Plugin name to form, used only to rebuild loginForms in the fixed custom order. A repeated
     * plugin name overwrites its map entry here, while the list keeps both copies.
     */
    private val loginFormsMap = HashMap<String, LoginForm>()

    /**
     * bindState must be read before initView runs, because initView uses it to choose which
     * sections are visible.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        params = bundle?.getString(UILoginConst.PARAMS)
        if (bundle != null) {
            bindState = bundle.getInt(UILoginConst.BIND_STATE)
        }
        // Inflated with no parent and not attached; addRootView then places it in the container.
        val rootView = LayoutInflater.from(mActivity).inflate(ResUtils.getResId(mActivity, "layout", "dhusdk_bind_overseas"), null, false) as ViewGroup
        addRootView(rootView)
        initView()
    }

    private fun initView() {
        // Every view id is resolved by name at runtime through ResUtils rather than a generated R
        // constant.
        directionsTv = findViewById(ResUtils.getResId(mActivity, "id", "directionsTv"))
        thirdTv = findViewById(ResUtils.getResId(mActivity, "id", "thirdTv"))
        gridView = findViewById(ResUtils.getResId(mActivity, "id", "loginGv"))
        //邮箱绑定
        emailTv = findViewById(ResUtils.getResId(mActivity, "id", "emailTv"))
        emailBindIv = findViewById(ResUtils.getResId(mActivity, "id", "emailBindIv"))
        bindItemLL = findViewById(ResUtils.getResId(mActivity, "id", "bindItemLL"))

        titleButtons()

        directionsTv.text = LanguageManager.getInstance().getString("dhu_overseas_login_bind_directions")
        addThirdButtons()

        emailTv.text = LanguageManager.getInstance().getString("dhu_overseas_login_bind_title")
        // Passes the container's mBundle, not the parsed params, to the email bind flow.
        emailBindIv.setOnClickListener {
            EmailSurface.getInstance().bind(mActivity, mBundle)
        }

        // When CaUtils.isDhUser(bindState) is true, the email label and button are both hidden;
        // otherwise both are shown.
        if (CaUtils.isDhUser(bindState)){
            emailTv.visibility = View.GONE
            emailBindIv.visibility = View.GONE
        }else{
            emailTv.visibility = View.VISIBLE
            emailBindIv.visibility = View.VISIBLE
        }
    }

    /**
     * Back follows the same cancel path as the close icon, after the base handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        LoginCallback.thirdBindCancel("MODULE_LOGIN_UI")
    }

    private fun titleButtons() {
        // Close tears the view down first and then reports the bind as cancelled to the login
        // callback.
        findViewById<ImageView>(ResUtils.getResId(mActivity, "id", "closeIv")).setOnClickListener {
            onDestroy()
            LoginCallback.thirdBindCancel("MODULE_LOGIN_UI")
        }
        findViewById<ImageView>(ResUtils.getResId(mActivity, "id", "backIv")).visibility = View.GONE
        val titleTV = findViewById<TextView>(ResUtils.getResId(mActivity, "id", "titleTV"))
        titleTV.text = LanguageManager.getInstance().getString("dhu_overseas_login_bind_account_title")
    }

    /**
     * When CaUtils.isThird(bindState) is true, the section is hidden and the method returns before
     * any list or ThirdReLogins is built.
     */
    private fun addThirdButtons() {
        thirdTv.text = LanguageManager.getInstance().getString("dhu_overseas_login_bind_third_title")
        if (CaUtils.isThird(bindState)) {
            thirdTv.visibility = View.GONE
            gridView.visibility = View.GONE
            return
        }
        thirdTv.visibility = View.VISIBLE
        gridView.visibility = View.VISIBLE

        // Both collections are emptied first so that a repeated call does not stack duplicate
        // buttons.
        clearItem()
        // A missing "Login" module leaves the list empty, and plugin names outside the six handled
        // below are skipped.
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
        }
        // The value "1" rebuilds the list from the map in the fixed order google, apple, tiktok,
        // facebook, pgs, twitter; any other value keeps the configuration order. For example,
        // plugins facebook, pgs and google become google, facebook, pgs.
        val reorderLoginList = ResUtils.getResString(mActivity, "reorder_login_list")
        if (reorderLoginList == "1") {
            loginForms.clear()
            if (loginFormsMap.containsKey("google")) {
                val add = loginFormsMap["google"]
                add?.let { loginForms.add(it) }
            }
            if (loginFormsMap.containsKey("apple")) {
                val add = loginFormsMap["apple"]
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
            // pgs is left out when CaUtils.isPGS(bindState) is true, and this happens only in the
            // reordered branch.
            if (!CaUtils.isPGS(bindState)){
                if (loginFormsMap.containsKey("pgs")) {
                    val add = loginFormsMap["pgs"]
                    add?.let { loginForms.add(it) }
                }
            }
            if (loginFormsMap.containsKey("twitter")) {
                val add = loginFormsMap["twitter"]
                add?.let { loginForms.add(it) }
            }
        }
        // Always two columns here, unlike LoginView, which reads its column count from a resource.
        ThirdReLogins(mActivity, loginForms, gridView, 2, false).setLoginTypeListener(object : ThirdReLogins.LoginTypeListener {
               override fun loginPlat(type: Any) {
                   try {
                       // Null or empty params give an empty object. Malformed params throw
                       // JSONException, which the catch below logs, and nothing is dispatched.
                       val json: JSONObject = if (params.isNullOrEmpty()) {
                           JSONObject()
                       } else {
                           JSONObject(params!!)
                       }
                       json.put("loginType", type)
                       // type is Any, so == uses equals; only the string "guest" takes the guest
                       // path, and every other type goes to the "Login_login" function.
                       if (type == "guest") {
                           LoginInterface.getInstance().guestLogin(mActivity, json.toString())
                       } else {
                           USdkSurface.getInstance().callFuncWithCallback("Login_login", json.toString())
                       }
                   } catch (e: JSONException) {
                       LogUtils.e("func addLoginButtons loginPlat:${e.printStackTrace()}")
                   }
               }
           })
    }

    /**
     * The list and the map each get their own LoginForm built from the same values.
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
