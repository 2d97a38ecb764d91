/*
 * Lays out tiles in a fixed-column grid and lets the user reorder them by dragging. The order list
 * decides every slot: onMeasure sizes each tile, and onLayout places it there, sliding
 * already-placed tiles over from where they were drawn. startDrag must be called while a touch is
 * in progress, because it reads the finger position that dispatchTouchEvent stored. After that,
 * interception sends events to onTouchEvent, which moves the tile within order, and drop animates
 * the tile home and reports the new order by tag.
 */
package com.syraren.app

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ScrollView

/**
 * Sıralanabilir ızgara. Kart alınca hafif büyür, parmağı izler; üzerine
 * geldiği karolar yumuşakça kayar, bırakınca yerleşir.
 */
class TileGrid(
    context: Context,
    private val columns: Int,
    private val tileHeight: Int,
    private val gap: Int,
    private val onMoved: (order: List<String>) -> Unit,
) : ViewGroup(context) {

    /**
     * Index in this list is the tile's slot; it can differ from child index because startDrag
     * calls bringToFront.
     */
    private val order = mutableListOf<View>()
    /**
     * Snapshot from startDrag; drop calls onMoved only when order differs from it.
     */
    private var startOrder: List<View> = emptyList()
    var dragging: View? = null
        private set

    /** Parmak şu an dokunmatikte mi? */
    var touching = false
        private set

    /** Yerleşme animasyonu sürüyor mu? */
    var settling = false
        private set

    /**
     * True from ACTION_DOWN until the settle animation ends.
     */
    val busy: Boolean get() = touching || dragging != null || settling

    /** Bırakma animasyonu bitince kartla, dokunuş sürüklemesiz bitince null ile çağrılır. */
    var onDropped: ((View?) -> Unit)? = null

    /** Kart elden alındığında çağrılır. */
    var onLift: ((View) -> Unit)? = null

    init {
        // Lets a scaled or sliding tile draw outside its own bounds and the grid's.
        clipChildren = false
        clipToPadding = false
    }

    fun addTile(tile: View) {
        order += tile
        addView(tile)
    }

    // Yuva konumları sıradaki indeksten hesaplanır.
    private var cellWidth = 0
    /**
     * With gap 8, columns 3 and cellWidth 100, index 4 is column 1, so left = 4 + 108 = 112.
     */
    private fun slotLeft(i: Int) = gap / 2 + (i % columns) * (cellWidth + gap)
    private fun slotTop(i: Int) = gap / 2 + (i / columns) * (tileHeight + gap)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // One gap per column is taken out first: w 332, gap 8, 3 columns gives (332 - 24) / 3 =
        // 102.
        cellWidth = (w - gap * columns) / columns
        // Ceiling division: 7 tiles in 3 columns need 3 rows.
        val rows = (order.size + columns - 1) / columns
        for (v in order) {
            v.measure(
                MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY),
            )
        }
        setMeasuredDimension(w, rows * (tileHeight + gap))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        order.forEachIndexed { i, v ->
            val tx = slotLeft(i)
            val ty = slotTop(i)
            // Zaten yuvasındaysa dokunma.
            if (v.left == tx && v.top == ty && v.width > 0) return@forEachIndexed
            // Yerleştirmeden ÖNCEKİ ekran konumu — animasyonun başlangıcı bundan olacak.
            val fromX = v.left + v.translationX
            val fromY = v.top + v.translationY
            // On a tile's first layout it appears in its slot with no animation.
            val moved = v.width > 0
            v.layout(tx, ty, tx + cellWidth, ty + tileHeight)
            when {
                // Sürüklenen kart parmağı izler.
                v === dragging -> followFinger()
                // Eski yerinden yeni yuvasına hafifçe süzülsün.
                moved -> {
                    // Offsetting by old minus new keeps the tile visually still after layout(),
                    // then decays to 0; moving from left 112 to 4 gives translationX 108.
                    v.translationX = fromX - tx
                    v.translationY = fromY - ty
                    v.animate().translationX(0f).translationY(0f)
                        .setDuration(200).setInterpolator(DecelerateInterpolator()).start()
                }
            }
        }
    }

    fun startDrag(tile: View) {
        // A second startDrag during a drag is ignored.
        if (dragging != null) return
        dragging = tile
        startOrder = order.toList()
        // Grab offset is finger minus layout position, so fingerX and fingerY must already hold
        // this touch's values.
        grabX = fingerX - tile.left
        grabY = fingerY - tile.top
        // Keeps an enclosing scroll view from taking the gesture; drop releases it.
        parent?.requestDisallowInterceptTouchEvent(true)
        tile.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // Süren animasyonu durdur.
        tile.animate().cancel()
        onLift?.invoke(tile)
        tile.bringToFront()
        tile.animate().scaleX(1.08f).scaleY(1.08f).translationZ(tile.elevation * 3)
            .alpha(0.95f).setDuration(120).start()
    }

    private var grabX = 0f
    private var grabY = 0f
    private var fingerX = 0f
    private var fingerY = 0f

    /** Kart parmağı, tutulduğu noktadan izler. */
    private fun followFinger() {
        val d = dragging ?: return
        // Layout position plus translation equals finger minus grab, so after onLayout moves the
        // slot the tile stays under the finger.
        d.translationX = fingerX - grabX - d.left
        d.translationY = fingerY - grabY - d.top
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        fingerX = e.x
        fingerY = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> touching = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touching = false
        }
        // Checked after the children and onTouchEvent have seen the event; a drag that this
        // event drops reports its tile once it settles, not null.
        val dragged = dragging
        val handled = super.dispatchTouchEvent(e)
        // Sürüklemesiz dokunuş bitince dinleyiciye haber ver.
        if (!touching && dragging == null && dragged == null) onDropped?.invoke(null)
        return handled
    }

    /**
     * While dragging, events go to onTouchEvent instead of the touched child.
     */
    override fun onInterceptTouchEvent(e: MotionEvent) = dragging != null

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false when not dragging leaves events to the children.
        val d = dragging ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                followFinger()
                // Kartın merkezinin düştüğü hücre hedef yuvadır.
                val x = fingerX - grabX + cellWidth / 2f
                val y = fingerY - grabY + tileHeight / 2f
                val col = (x / (cellWidth + gap)).toInt().coerceIn(0, columns - 1)
                val row = (y / (tileHeight + gap)).toInt().coerceAtLeast(0)
                // Clamped to the last index, so dropping past the end puts the tile last; 7 tiles,
                // row 3, col 0 gives 9, clamped to 6.
                val target = (row * columns + col).coerceIn(0, order.size - 1)
                val from = order.indexOf(d)
                if (target != from) {
                    // Removing and reinserting shifts the tiles in between by one; onLayout then
                    // slides them.
                    order.remove(d)
                    order.add(target, d)
                    d.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    requestLayout()
                }
                // Runs only on move events, so scrolling continues only while the finger moves.
                autoScroll(e)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> drop()
        }
        return true
    }

    /** Parmak en yakın ScrollView'un kenarına yaklaşınca onu kaydırır. */
    private fun autoScroll(e: MotionEvent) {
        val scroll = generateSequence(parent) { it.parent }.filterIsInstance<ScrollView>().firstOrNull()
            ?: return
        // Koordinatlar kaydırma görünümüne göre.
        val loc = IntArray(2)
        scroll.getLocationOnScreen(loc)
        // rawY is in screen coordinates, so the scroll view's screen top is subtracted.
        val inScrollY = e.rawY - loc[1]
        // Kenar bölgesi: kart yüksekliğinin yarısı.
        val edge = tileHeight / 2f
        // tileHeight 80 gives 6 px per move event, never less than 1.
        val step = (tileHeight / 12).coerceAtLeast(1)
        when {
            inScrollY < edge -> scroll.scrollBy(0, -step)
            inScrollY > scroll.height - edge -> scroll.scrollBy(0, step)
        }
    }

    private fun drop() {
        val d = dragging ?: return
        // Cleared before animating, so a new drag can start while this tile still settles.
        dragging = null
        parent?.requestDisallowInterceptTouchEvent(false)
        // Kart yuvasına yerleşene dek settling açık kalır.
        settling = true
        d.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
            .translationZ(0f).alpha(1f).setDuration(200).setInterpolator(DecelerateInterpolator())
            .withEndAction { settling = false; onDropped?.invoke(d) }
            .start()
        // Reported at once, before settling ends; every tile tag must be a String or the cast
        // throws.
        if (order != startOrder) onMoved(order.map { it.tag as String })
    }
}
