package com.elbelix.app.usermanagement.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.elbelix.app.R

/**
 * The shop's contact details (the address, phone and opening hours Home shows).
 */
class ContactActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
    }
}
