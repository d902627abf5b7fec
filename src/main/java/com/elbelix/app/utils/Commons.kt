/*
 * Holds the app's shared top-level constants and a few mutable globals. Server URLs are built from
 * one base URL. The string keys are grouped, with the EXTRA_ ones kept apart from the rest. A
 * helper hands out the API service. Nothing here is scoped to a screen: every reader and writer of
 * the vars shares one process-wide value.
 */
package com.elbelix.app.utils

import android.content.Context
import com.elbelix.app.api.ChilliApiService
import io.reactivex.disposables.Disposable

val BASE_URL = "https://shop.example/"
/**
 * Built by appending the versioned path to BASE_URL, so BASE_URL must keep its trailing slash, and
 * changing it moves LOGO_URL too.
 */
val API_BASE_URL = "${BASE_URL}api/v15/"
val LOGO_URL = "${BASE_URL}uploads/logo/"

val AUTH_USERNAME = "<AUTH_USERNAME>"
val AUTH_PASSWORD = "<AUTH_PASSWORD>"
val MOBILE_CODE = "1"

val LAT = "latitude"
val LONG = "longitude"
val LOGO = "logo_url"
val RADIUS = "radious"
val LOCATION = "location"
val TRUCK_ID = "truck_id"
val CUSTOMER_ID = "customer_id"
val NAME = "name"
val MOBILE = "mobile"
val COUNTRY_CODE = "country_code"
val ID = "id"
val OTP = "otp"
val ORDER_ID = "order_id"
val ITEM_ID = "item_id"
val QUANTITY = "quantity"
val PRICE = "price"
val PICKUP_OPTION = "pickup_option"
val NOTE = "note"
val UN_FAVOURITE = "favourite"
val DEVICE_TYPE = "device_type"
val DEVICE_TOKEN = "device_token"
val APP_TYPE = "app_type"
val ANDROID = "android"
val TIP = "tip"
val PICKUP_DATE = "pickup_date"
val TAX = "tax"
val SUB_TOTAL = "sub_total"
val TOTAL = "total"
val DATETIME = "datetime"
val DATE = "date"
val HASH = "hash"
val REMARK = "remark"
val CUSTOMIZATION = "customizations"
val CUSTOMIZATION_ID = "customizations_id"
val PAYMENT_SUCC = "payment_success"
val PAYMENT_METHOD = "payment_method"
val ORDER_PAID = "order_paid"
val DISCOUNT = "discount"
val DELIVERY_CHARGE = "delivery_charge"
val OFFER_ID = "offer_id"
val ORDER_WANTED_TIME = "order_wanted_time"
val APPLY_OFFER_STATUS = "apply_offer_status"
val WEIGHT = "weight"
val UNIT = "unit"
val ADDRESS_ID = "delivery_address_id"

/**
 * Single shared slot for an Rx subscription; assigning a new one does not by itself dispose the
 * previous one.
 */
var disposable: Disposable? = null

/**
 * Mutable flag and order id shared across callers; currOrderId is a String that starts at "0".
 */
var shouldUpdateOrder = false
var currOrderId = "0"


/**
 * Unlike the val keys, the EXTRA_ keys down to EXTRA_CUST_ID are var and can be reassigned at
 * runtime. Several repeat the value of another key, such as TRUCK_ID, so both address the same
 * entry.
 */
var EXTRA_TRUCK_ID = "truck_id"
var EXTRA_PLACE_DATA = "place_data"

var EXTRA_ORDER_ID = "order_id"
var EXTRA_ORDER_STATUS = "order_status"
var EXTRA_ORDER_BODY = "order_body"
var EXTRA_PAYMENT_DATA = "payment_data"
var EXTRA_SUB_TOTAL = "sub_total"
var EXTRA_TIP = "tip"
var EXTRA_TRUCK_STRIPE_ID = "truck_stripe_id"
var EXTRA_TAX_STATUS = "tax_status"
var EXTRA_TAX_PERCENTAGE = "tax_percentage"
var EXTRA_TAX_PRICE = "tax_price"


var EXTRA_TABLE_LIST = "truck"
var EXTRA_TRUCK_DATA = "truck_data"
var EXTRA_TRUCK_SETTING = "truck_setting"
var EXTRA_CUST_ID = "cust_id"
val EXTRA_URL = "url"
val EXTRA_TITLE = "title"
val EXTRA_STORE_ID = "store_id"
val EXTRA_STORE_NAME = "store_name"
val EXTRA_ADDRESS = "address"
val EXTRA_ADDRESS_ID = "delivery_address_id"
val EXTRA_PICK_UP_DATE = "pick_up_date"
val EXTRA_CART_LIST = "cart_item"
val EXTRA_SELF_PICKUP = "self_pickup"


/**
 * Delegates to ChilliApiService.create with the given context on every call; nothing is cached
 * here.
 */
fun chilliApiService(context: Context) = ChilliApiService.create(context)
