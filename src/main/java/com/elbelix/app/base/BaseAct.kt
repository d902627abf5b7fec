/*
 * Empty abstract base that adds nothing to AppCompatActivity for its subclasses.
 */
package com.elbelix.app.base

import androidx.appcompat.app.AppCompatActivity

abstract class BaseAct:AppCompatActivity()
