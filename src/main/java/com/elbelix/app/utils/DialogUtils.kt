/*
 * Builds AppCompat alert dialogs: a message dialog that reports button clicks through
 * OnDialogClickListener, a bare dialog around an inflated layout, and a text-input dialog that
 * passes the entered text to OnEditDialogClickListener. The message and input dialogs are shown
 * first and only then have their button text recoloured, because the buttons are created when the
 * dialog is first shown. createDialog returns its view and dialog unshown, so the caller must show
 * it. No state is kept between calls.
 */
package com.elbelix.app.utils

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.elbelix.app.R

object DialogUtils {

    /**
     * Returns the dialog already shown, so the caller can dismiss it later. Each click calls the
     * listener, and then the dialog closes by default.
     */
    fun openDialog(
        context: Context,
        msg: String,
        btnPositive: String,
        btnNegative: String,
        isCancelable: Boolean,
        onDialogClickListener: OnDialogClickListener
    ): AlertDialog {
        val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(msg)?.setCancelable(isCancelable)
        builder.setPositiveButton(btnPositive) { _, _ ->
            onDialogClickListener.onPositiveButtonClick()
        }
        // With an empty btnNegative the dialog has only one button, so onNegativeButtonClick can
        // never fire.
        if (btnNegative != "") {
            builder.setNegativeButton(btnNegative) { _, _ ->
                onDialogClickListener.onNegativeButtonClick()
            }
        }
        val alert: AlertDialog = builder.create()
        alert.show()
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppUtils.getColor(context,R.color.txt_gray))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppUtils.getColor(context,R.color.colorPrimary))
        return alert
    }

    interface OnDialogClickListener {
        fun onPositiveButtonClick()
        fun onNegativeButtonClick()
    }


    /**
     * The caller looks up child views on the returned View and calls show() itself.
     */
    fun createDialog(context: Context, layout: Int): Pair<View, AlertDialog> {
        val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle_Transparent)
        // Inflating with a null root means the root's own layout_ attributes are not applied.
        val view: View = LayoutInflater.from(context).inflate(layout, null)
        builder.setView(view)
        val dialog: AlertDialog = builder.create()
        // The transparent window lets the layout's own background show instead of the dialog
        // frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return Pair(view, dialog)
    }



    /**
     * The entered text reaches the listener only through onPositiveButtonClick(String). The
     * inherited no-argument callbacks are never called here, and the negative button only
     * dismisses the dialog.
     */
    fun openEditTextDialog(
        context: Context,
        msg: String,
        btnPositive: String,
        btnNegative: String,
        note: String, // Existing note shown as the initial text
        onDialogClickListener: OnEditDialogClickListener
    ) {
        val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(msg)

        // Create EditText and set initial text
        val editText = EditText(context).apply {
            setText(note)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.edt_text_size))
            // Puts the cursor after the prefilled text: for example, note "abc" places it at
            // position 3.
            setSelection(note.length)
        }

        // Add layout parameters for the EditText
        val layout = FrameLayout(context).apply {
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(25, 15, 25, 15)
            }
            editText.layoutParams = layoutParams
            addView(editText)
        }

        builder.setView(layout)

        // The empty handlers only make the buttons appear. Their real behaviour is set in the show
        // listener below.
        builder.setPositiveButton(btnPositive) { _, _ -> }
        if (btnNegative != "") {
            builder.setNegativeButton(btnNegative) { _, _ -> }
        }
        val alert: AlertDialog = builder.create()
        // Replace the default click handlers so the dialog stays open while the text is empty
        alert.setOnShowListener(DialogInterface.OnShowListener { dialog: DialogInterface? ->
            val positiveButton: Button = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setText(btnPositive)
            positiveButton.setOnClickListener {
                // Only an exactly empty string is rejected, so text made only of spaces is still
                // passed on. When text is rejected, msg is reused as the toast text.
                if (editText.text.toString() != "") {
                    onDialogClickListener.onPositiveButtonClick(editText.text.toString())
                    dialog.dismiss()
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }

            val negativeButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setText(btnNegative)
            negativeButton.setOnClickListener { dialog.dismiss() }
        })

        // This is set before show() so the keyboard opens together with the dialog.
        alert.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        alert.show()
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppUtils.getColor(context,R.color.txt_gray))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppUtils.getColor(context,R.color.colorPrimary))
    }

    interface OnEditDialogClickListener : OnDialogClickListener {
        fun onPositiveButtonClick(edtMessage: String)
    }

    fun showProgressDialog() {
    }
}
