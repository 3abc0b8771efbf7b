/*
 * Builds a full-screen sign-in page from an AccountScreenSpec and sets it as the activity's
 * content view. The page has a header with logo, name and close button, a title, and a white card
 * holding optional message and content, hidden error and progress lines, and action buttons. A
 * footnote follows the card. show returns a LoginAccountHandle over these views for later updates.
 */
package com.garlaza.app

import android.app.Activity
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * LoginAccountScreenPresenter 将登录、注册输出用于认证组件渲染。
 */
internal class LoginAccountScreenPresenter(
    private val activity: Activity,
    private val english: Boolean,
) : AccountScreenPresenter {

    /**
     * Converts dp to pixels by screen density, truncating toward zero; for example, 24 at density
     * 2.75 gives 66.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Creates a text view with the given size in sp and colour, adding 3dp of extra space between
     * lines.
     */
    private fun label(text: String, size: Float, color: Int = TEXT): TextView =
        TextView(activity).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            setLineSpacing(dp(3).toFloat(), 1f)
        }

    override fun show(
        spec: AccountScreenSpec,
        cancelled: () -> Unit,
    ): AccountScreenHandle {
        // The root pads itself by the system bar insets so the page sits between the status and
        // navigation bars; the insets are returned unconsumed, so child views still receive them.
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // API 30 and later read typed system-bar insets; older releases use the
                    // deprecated system-window fields below.
                    val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                    view.setPadding(0, systemBars.top, 0, systemBars.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
                }
                insets
            }
        }
        val scroll = ScrollView(activity).apply {
            // Fill-viewport stretches the content to the screen height when it is shorter than the
            // viewport.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(20), dp(24), dp(28))
        }
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(
            ImageView(activity).apply {
                setImageResource(R.drawable.ic_garlaza)
                contentDescription = if (english) "fast VPN" else "闪电VPN"
            },
            LinearLayout.LayoutParams(dp(44), dp(44)),
        )
        header.addView(
            label(if (english) "fast VPN" else "闪电VPN", 24f).apply {
                typeface = Typeface.DEFAULT_BOLD
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = dp(12)
            },
        )
        header.addView(
            ImageButton(activity).apply {
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                contentDescription = if (english) "Close sign-in" else "关闭登录"
                imageTintList = ColorStateList.valueOf(ACCENT)
                backgroundTintList = ColorStateList.valueOf(BG)
                // The close button only calls cancelled; this presenter does not remove the page
                // itself.
                setOnClickListener { cancelled() }
            },
            LinearLayout.LayoutParams(dp(48), dp(48)),
        )
        content.addView(header)
        content.addView(label(spec.title, 28f).apply {
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(38), 0, dp(18))
        })
        val band = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(22))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(24).toFloat()
            }
        }
        // Message and custom content are optional and are left out when null; the content is added
        // at full width with its own height.
        spec.message?.let { band.addView(label(it, 15f, MUTED)) }
        spec.content?.let { band.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        // The error and progress lines start hidden; the returned handle shows or hides them and
        // sets the error text.
        val error = label("", 14f, Color.rgb(166, 65, 36)).apply {
            visibility = View.GONE
            setPadding(0, dp(12), 0, dp(4))
        }
        val progress = label(
            if (english) "Please wait…" else "正在处理，请稍候…",
            14f,
            MUTED,
        ).apply {
            visibility = View.GONE
            setPadding(0, dp(12), 0, 0)
        }
        band.addView(error)
        band.addView(progress)
        // Buttons are created in a fixed order, positive, neutral, negative, whatever the order of
        // the spec's map; a slot with no action gets no button and no map entry, so getButton on
        // that slot later throws.
        val buttons = linkedMapOf<Int, Button>()
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)
            .forEach { which ->
                val action = spec.actions[which] ?: return@forEach
                val button = Button(activity).apply {
                    text = action.label
                    isAllCaps = false
                    textSize = 15f
                    stateListAnimator = null
                    // The positive button is gold with dark text; the other buttons use the page
                    // background with accent text.
                    setTextColor(if (which == DialogInterface.BUTTON_POSITIVE) Color.rgb(16, 16, 15) else ACCENT)
                    background = GradientDrawable().apply {
                        setColor(if (which == DialogInterface.BUTTON_POSITIVE) GOLD else BG)
                        cornerRadius = dp(14).toFloat()
                    }
                    // A click passes a null dialog and the slot constant to the action's listener;
                    // an action without a listener does nothing.
                    setOnClickListener { action.click?.invoke(null, which) }
                }
                buttons[which] = button
                band.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply {
                    topMargin = dp(12)
                })
            }
        content.addView(band, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(label(
            if (english) {
                "Your first successful email verification creates your account. Membership stays with your email."
            } else {
                "首次验证邮箱即注册，会员权益跟随邮箱账号。"
            },
            12f,
            MUTED,
        ).apply {
            setPadding(dp(4), dp(20), dp(4), 0)
        })
        scroll.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Replaces whatever the activity currently shows with this page.
        activity.setContentView(root)
        // The handle holds these live views, so its updates appear directly on this page.
        return LoginAccountHandle(buttons, progress, error)
    }

    /**
     * BG is the page colour and the secondary button colour, GOLD fills the positive button, and
     * ACCENT tints the close icon and secondary button text.
     */
    companion object {
        private val BG = Color.rgb(246, 247, 249)
        private val TEXT = Color.rgb(28, 32, 37)
        private val MUTED = Color.rgb(109, 117, 127)
        private val ACCENT = Color.rgb(128, 98, 36)
        private val GOLD = Color.rgb(227, 188, 108)
    }
}
