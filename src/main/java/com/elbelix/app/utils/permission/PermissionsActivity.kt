package com.elbelix.app.utils.permission

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of BaseActivity; screens ask for their runtime permissions themselves.
 */
open class PermissionsActivity : AppCompatActivity()
