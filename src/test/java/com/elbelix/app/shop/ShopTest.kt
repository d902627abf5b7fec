package com.elbelix.app.shop

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.AppTest
import com.elbelix.app.R
import com.elbelix.app.product.act.ProductInfoActivity
import com.elbelix.app.product.frag.ProductOptionFrag
import com.elbelix.app.utils.EXTRA_STORE_ID
import com.elbelix.app.utils.EXTRA_STORE_NAME
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Helpers of the shop tests: a screen large enough to lay out every row, and lookups by what is shown. */
@Config(qualifiers = "w900dp-h2000dp")
abstract class ShopTest : AppTest() {
    /** The intent Home's "Start shopping" builds. */
    fun storeIntent(): Intent = Intent(app, ProductInfoActivity::class.java)
        .putExtra(EXTRA_STORE_ID, "1").putExtra(EXTRA_STORE_NAME, "Elbelix Market")

    fun openList(intent: Intent = storeIntent()): ProductInfoActivity =
        Robolectric.buildActivity(ProductInfoActivity::class.java, intent).setup().get().also { waitForList(it) }

    fun waitForList(act: ProductInfoActivity) =
        waitUntil(stepMs = 20) { act.truck != null && badge(act) != null && shown(act, R.id.txt_category).isNotEmpty() }

    fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    fun root(a: Activity): View = a.window.decorView

    /** Texts of the shown views with this id. */
    fun shown(a: Activity, id: Int) = shown(root(a), id)
    fun shown(v: View, id: Int) = all(v).filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }

    /** The list row (a RecyclerView's child) whose name shows [name]. */
    fun row(v: View, name: String): View {
        var r = all(v).first { it.id == R.id.txtName && it.isShown && (it as TextView).text == name }
        while (r.parent !is RecyclerView) r = r.parent as View
        return r
    }

    fun tap(row: View, id: Int) = row.findViewById<View>(id).performClick()

    fun snack(a: Activity) = all(root(a)).lastOrNull { it.id == com.google.android.material.R.id.snackbar_text }
        ?.let { (it as TextView).text.toString() }

    fun badge(a: Activity) = a.findViewById<TextView>(R.id.cart_badge)

    fun cartIcon(a: Activity) = badge(a).parent as View

    /** The options sheet once its item and option rows are shown. */
    fun sheet(a: AppCompatActivity): View {
        var v: View? = null
        waitUntil(stepMs = 20) {
            v = a.supportFragmentManager.fragments.filterIsInstance<ProductOptionFrag>().firstOrNull()?.view
            v?.let { text(it, R.id.txt_name).isNotEmpty() &&
                it.findViewById<RecyclerView>(R.id.rv_options).adapter!!.itemCount == shown(it, R.id.txt_title).size } == true
        }
        return v!!
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
}
