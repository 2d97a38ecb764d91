/*
 * Builds the app's whole look in code: a fixed palette, factories for styled TextViews and
 * LinearLayouts, and two custom Drawables. A screen calls setScreen with its root view, which
 * installs the PetPattern wallpaper and colors the system bars from the same gradient stops.
 * Buttons from bigButton or roundButton go through glossy, which attaches a Gloss drawable, a
 * color-tinted shadow and a StateListAnimator. When pressed, Gloss repaints flatter and darker
 * while the animator lowers and shrinks the view. Sizes given in dp become pixels through the
 * display density, and tint and shade supply the color math.
 */
package com.syraren.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

/** Gentle, rounded palette. Everything is painted in code with these colors. */
object Ui {
    val CREAM = Color.rgb(255, 248, 238)
    val INK = Color.rgb(28, 24, 36)
    val INK_SOFT = Color.rgb(90, 84, 100)
    val MINT = Color.rgb(150, 228, 190)
    val STRAWBERRY = Color.rgb(255, 154, 170)
    val SKY = Color.rgb(150, 210, 245)
    val PEACH = Color.rgb(255, 196, 150)
    val LAVENDER = Color.rgb(205, 182, 246)
    val LEMON = Color.rgb(255, 234, 140)
    val CLOUD = Color.rgb(228, 226, 236)

    /**
     * Index order matters: floorMod keeps the index in 0..5 even for a negative String hashCode,
     * e.g. a hash of -7 gives floorMod(-7, 6) = 5, which is STRAWBERRY. String.hashCode is fixed
     * by Java, so a name keeps its color across runs, but reordering or extending this list
     * reassigns every color.
     */
    private val palette = listOf(SKY, LAVENDER, PEACH, LEMON, MINT, STRAWBERRY)

    /** Stable avatar color for a name, so relatives always look the same. */
    fun colorFor(key: String): Int =
        palette[Math.floorMod(key.hashCode(), palette.size)]

    /**
     * Avatar emoji for a name: the user's own choice, then a member's chosen avatar,
     * then the default emoji for a family role.
     */
    fun avatar(name: String): String {
        // An empty stored avatar counts as unset and falls through to the member lookup.
        if (name == Prefs.name && Prefs.avatar.isNotEmpty()) return Prefs.avatar
        // The first member with this exact name and a non-empty avatar wins; later duplicates are
        // ignored.
        Hub.members.firstOrNull { it.name == name && it.avatar.isNotEmpty() }?.let { return it.avatar }
        // Lookup is exact string equality, so any name outside the role map gets the generic face.
        return AVATAR_ROLE[name] ?: "🙂"
    }

    val AVATAR_ROLE = mapOf(
        "爸爸" to "👨", "媽媽" to "👩", "小孩" to "🧒",
        "哥哥" to "👦", "姊姊" to "👧", "弟弟" to "👦", "妹妹" to "👧",
        "爺爺" to "👴", "奶奶" to "👵"
    )
    /**
     * avatar() returns whatever string was stored and never checks it against this list.
     */
    val AVATAR_CHOICES = listOf(
        "👨", "👩", "🧑", "🧒", "👦", "👧", "👶", "👴", "👵",
        "🧔", "👱", "👲", "🐶", "🐱", "🐰", "🐻", "🐼", "🦊",
        "🐯", "🦄", "🐸", "🐧", "⭐", "🌸"
    )

    /**
     * toInt truncates, e.g. 13 dp at density 2.625 is 34.125, giving 34 px.
     */
    fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Width used for dialogs / inline sections: the screen width in dp, capped at [max]. */
    fun Activity.contentWidthDp(max: Int): Int =
        minOf(resources.configuration.screenWidthDp, max)

    fun TextView.embossed(): TextView {
        val d = resources.displayMetrics.density
        // A white shadow at alpha 150, one dp below the text with a one-dp blur, so the lettering
        // looks pressed into the surface; returning this allows chaining.
        setShadowLayer(d, 0f, d, Color.argb(150, 255, 255, 255))
        return this
    }

    /** Installs a screen root with the pet wallpaper, inset so nothing hides behind the bars. */
    fun Activity.setScreen(root: View) {
        root.background = PetPattern(resources.displayMetrics.density)
        // The root is padded by the bar insets, but its background still fills the whole view, so
        // the wallpaper shows behind the bars.
        root.fitsSystemWindows = true
        setContentView(root)
        // Dark status and navigation bar icons on the light bar colors.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or
            // OR-ing keeps any flags already set on the decor view.
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // The bars reuse the first and last gradient stops, so they blend into the wallpaper's top
        // and bottom.
        window.statusBarColor = BG_TOP
        window.navigationBarColor = BG_BOTTOM
    }

    /**
     * These three stops are shared by PetPattern's gradient and the system bar colors in
     * setScreen.
     */
    private val BG_TOP = Color.rgb(255, 228, 236)
    private val BG_MID = Color.rgb(238, 226, 255)
    private val BG_BOTTOM = Color.rgb(222, 240, 255)

    /** Tilted pet stickers on a soft vertical gradient — the wallpaper of the app. */
    private class PetPattern(private val density: Float) : Drawable() {
        private val stickers = listOf("🐶", "🐱", "🐾", "🐰", "🐱", "🐶", "🐾", "⭐")
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 30f * density
            textAlign = Paint.Align.CENTER
            // 56 of 255 keeps the stickers faint against the gradient.
            alpha = 56
        }
        // The shader depends on the view height, so it is rebuilt only in onBoundsChange rather
        // than on every draw.
        private var gradient: Shader? = null

        override fun onBoundsChange(bounds: Rect) {
            gradient = LinearGradient(
                0f, 0f, 0f, bounds.height().toFloat(),
                intArrayOf(BG_TOP, BG_MID, BG_BOTTOM), null, Shader.TileMode.CLAMP
            )
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            canvas.drawRect(b, Paint().apply { shader = gradient })
            // Rows start at 0.6 gap and step 0.85 gap, so rows overlap slightly. Odd rows start
            // one full gap in instead of half a gap, which staggers the grid. Both loops run one
            // gap past the edge so cut-off stickers still fill the borders.
            val gap = 78f * density
            var row = 0
            var y = gap * 0.6f
            while (y < b.height() + gap) {
                var col = 0
                var x = if (row % 2 == 0) gap * 0.5f else gap
                while (x < b.width() + gap) {
                    // (row * 3 + col) shifts the sequence by three per row, e.g. row 1, col 2
                    // gives (3 + 2) % 8 = 5.
                    val s = stickers[(row * 3 + col) % stickers.size]
                    canvas.save()
                    // Tilt alternates like a checkerboard and pivots on the sticker's own anchor;
                    // save/restore keeps the rotations from accumulating.
                    canvas.rotate(if ((row + col) % 2 == 0) -14f else 12f, x, y)
                    canvas.drawText(s, x, y, paint)
                    canvas.restore()
                    x += gap
                    col++
                }
                y += gap * 0.85f
                row++
            }
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.OPAQUE
    }

    fun Activity.label(text: String, size: Float = 18f) = TextView(this).apply {
        this.text = text
        // TextView.textSize is in sp.
        textSize = size
        setTextColor(INK)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
    }

    /** Big, friendly, extra-rounded button. */
    fun Activity.bigButton(text: String, color: Int, onClick: (() -> Unit)? = null) =
        TextView(this).apply {
            this.text = text
            textSize = 20f
            setTextColor(INK)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(13), dp(12), dp(13))
            embossed()
            glossy(color, dp(18).toFloat())
            // setOnClickListener also makes the view clickable, which is what lets it enter the
            // pressed state that Gloss and the animator react to.
            if (onClick != null) setOnClickListener { onClick() }
            // LinearLayout params, so the button is meant for a LinearLayout parent such as
            // column().
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(dp(2), dp(10), dp(2), dp(2))
            }
        }

    /**
     * Gives the view a painted [Gloss] background, a shadow tinted with the
     * button color and a press animation.
     */
    fun View.glossy(color: Int, radius: Float, oval: Boolean = false) {
        val d = resources.displayMetrics.density
        background = Gloss(color, radius, oval, d)
        // Soft drop shadow that lifts the button off the background.
        elevation = 3 * d
        // Colored shadows exist only from API 28; older devices keep the default shadow color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            outlineSpotShadowColor = shade(color, 0.55f)
            outlineAmbientShadowColor = shade(color, 0.55f)
        }
        // The empty state array matches every state, so it must be added after the pressed entry
        // or it would always win.
        stateListAnimator = StateListAnimator().apply {
            // Pressing sets translationZ to -2 dp against the 3 dp elevation, leaving a 1 dp lift
            // while the view shrinks to 97%.
            addState(intArrayOf(android.R.attr.state_pressed), glossyAnimator(this@glossy, d, -2f, 0.97f))
            addState(intArrayOf(), glossyAnimator(this@glossy, d, 0f, 1f))
        }
    }

    /** Animates the view's translationZ (in dp) and scale together, for press and release. */
    private fun glossyAnimator(
        view: View, d: Float, zDp: Float, scale: Float
    ): AnimatorSet = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, zDp * d),
            ObjectAnimator.ofFloat(view, View.SCALE_X, scale),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, scale)
        )
        // Milliseconds, shared by press and release.
        duration = 110
    }

    /** Paint of a candy-gloss button: body + top shine + depth shade + rim highlight. */
    private class Gloss(
        private val color: Int, private val radius: Float,
        private val oval: Boolean, private val density: Float
    ) : Drawable() {

        private var pressed = false
        private val body = Paint(Paint.ANTI_ALIAS_FLAG)
        private val shine = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.2f * density
        }
        private val path = Path()

        /**
         * The radius is capped at half the shorter side, e.g. 18 dp at density 2 is 36 px, but a
         * 60 px tall button gets 30, a full pill end.
         */
        private fun cornerFor(r: RectF) =
            if (oval) minOf(r.width(), r.height()) / 2f
            else minOf(radius, minOf(r.width(), r.height()) / 2f)

        override fun draw(canvas: Canvas) {
            val b = RectF(bounds)
            // Empty bounds draw nothing, which also avoids building gradients with zero height.
            if (b.isEmpty) return
            val r = cornerFor(b)

            path.reset()
            if (oval) path.addOval(b, Path.Direction.CW)
            else path.addRoundRect(b, r, r, Path.Direction.CW)

            // Body: light tint at the top, the color itself, a darker shade at the bottom.
            val pastel = if (pressed) color else tint(color, 0.45f)
            // For MINT (150, 228, 190), tint 0.45 lifts each channel toward 255, giving (197, 240,
            // 219) at the top. When pressed, the top is the plain color and the bottom shade drops
            // from 0.93 to 0.84, so the button looks sunken.
            body.shader = LinearGradient(
                0f, b.top, 0f, b.bottom,
                intArrayOf(pastel, color, shade(color, if (pressed) 0.84f else 0.93f)),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
            )
            canvas.drawPath(path, body)

            // Soft white shine over the upper half of the button.
            canvas.save()
            // Clipping to the body path keeps the shine from spilling past rounded corners or the
            // oval edge.
            canvas.clipPath(path)
            val inset = 2.5f * density
            val shineRect = if (oval)
                RectF(b.left + b.width() * 0.16f, b.top + b.height() * 0.05f,
                      b.right - b.width() * 0.16f, b.top + b.height() * 0.50f)
            else
                RectF(b.left + inset, b.top + inset,
                      b.right - inset, b.top + b.height() * 0.50f)
            // The shine fades from alpha 165 (90 when pressed) to fully clear at the middle of the
            // button.
            shine.shader = LinearGradient(
                0f, shineRect.top, 0f, shineRect.bottom,
                Color.argb(if (pressed) 90 else 165, 255, 255, 255), Color.argb(0, 255, 255, 255),
                Shader.TileMode.CLAMP
            )
            // The rect's corner radius is reduced by the inset so the shine follows the body's
            // curve, and clamped at zero for small radii.
            if (oval) canvas.drawOval(shineRect, shine)
            else canvas.drawRoundRect(shineRect, (r - inset).coerceAtLeast(0f), (r - inset).coerceAtLeast(0f), shine)
            canvas.restore()

            // Shape outline: bright at the top, the color's own deeper shade at the bottom.
            val inset2 = rim.strokeWidth / 2
            // A stroke is centered on its path, so moving the rect in by half the stroke width
            // keeps the whole rim inside the bounds.
            val rOut = RectF(b.left + inset2, b.top + inset2, b.right - inset2, b.bottom - inset2)
            // The rim fades from near-opaque white to the color darkened to 70% at alpha 110.
            rim.shader = LinearGradient(
                0f, b.top, 0f, b.bottom,
                Color.argb(220, 255, 255, 255),
                Color.argb(110, Color.red(shade(color, 0.70f)), Color.green(shade(color, 0.70f)), Color.blue(shade(color, 0.70f))),
                Shader.TileMode.CLAMP
            )
            if (oval) canvas.drawOval(rOut, rim)
            else canvas.drawRoundRect(rOut, r - inset2, r - inset2, rim)
        }

        override fun onStateChange(state: IntArray): Boolean {
            val nowPressed = state.contains(android.R.attr.state_pressed)
            // Returning false on no change avoids needless redraws; true tells the framework the
            // look changed.
            if (nowPressed == pressed) return false
            pressed = nowPressed
            invalidateSelf()
            return true
        }

        /**
         * Without this the framework would not deliver state changes to onStateChange, and the
         * pressed look would never appear.
         */
        override fun isStateful() = true
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}

        /**
         * The elevation shadow follows this outline, so it matches the painted oval or rounded
         * corners.
         */
        override fun getOutline(outline: Outline) {
            if (oval) outline.setOval(bounds)
            else outline.setRoundRect(bounds, cornerFor(RectF(bounds)))
        }
    }

    /** Round single-emoji button. */
    fun Activity.roundButton(text: String, color: Int, sizeDp: Int, onClick: () -> Unit) =
        TextView(this).apply {
            this.text = text
            textSize = 22f
            setTextColor(INK)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            embossed()
            // The radius is ignored for ovals, and the square dp size makes the oval a circle.
            glossy(color, 0f, true)
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply {
                setMargins(dp(10), dp(2), dp(10), dp(4))
            }
        }

    fun rounded(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }

    /** A translucent white panel with a brighter 1dp rule along its top. */
    fun Activity.frosted(): Drawable {
        val pane = GradientDrawable().apply { setColor(Color.argb(150, 255, 255, 255)) }
        val rule = GradientDrawable().apply { setColor(Color.argb(230, 255, 255, 255)) }
        return LayerDrawable(arrayOf(pane, rule)).apply {
            // Layer 1 is limited to 1 dp tall; with no gravity set it sits at the top while layer
            // 0 fills the panel.
            setLayerHeight(1, dp(1))
        }
    }

    /** Blend a color toward white — the bright high part of a gloss surface. */
    fun tint(color: Int, amount: Float): Int {
        // amount 0 keeps the color and 1 gives white, e.g. a red channel of 150 at 0.45 becomes
        // 197. shade does the reverse by scaling each channel toward 0; both truncate with toInt.
        fun lift(c: Int) = (c + (255 - c) * amount).toInt()
        return Color.rgb(lift(Color.red(color)), lift(Color.green(color)), lift(Color.blue(color)))
    }

    /** Darken a color toward black — gives the gloss its depth. */
    fun shade(color: Int, factor: Float): Int =
        Color.rgb(
            (Color.red(color) * factor).toInt(),
            (Color.green(color) * factor).toInt(),
            (Color.blue(color) * factor).toInt()
        )

    /** A vertical group of views with the standard page margins. */
    fun Activity.column(vararg children: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // The bottom padding is larger than the other sides, leaving room under the last child.
        setPadding(dp(10), dp(10), dp(10), dp(16))
        // Children are added in argument order.
        children.forEach { addView(it) }
    }
}
