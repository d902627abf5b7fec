// Stand-in for the shop's backend server (API_BASE_URL): a small in-memory HTTP server answering the app's API calls.
package stubs.backend

import com.elbelix.app.api.response.Category
import com.elbelix.app.api.response.Country
import com.elbelix.app.api.response.CountryList
import com.elbelix.app.api.response.FavouriteResponse
import com.elbelix.app.api.response.OderDetailsResponse
import com.elbelix.app.api.response.PlaceOrderResponse
import com.elbelix.app.api.response.TruckSettings
import com.elbelix.app.api.response.VerifyOtpResponse
import com.elbelix.app.api.response.model.Cart
import com.elbelix.app.api.response.model.Item
import com.elbelix.app.api.response.model.Order
import com.elbelix.app.api.response.model.PushTokenResponse
import com.elbelix.app.api.response.model.Truck
import com.elbelix.app.api.response.model.User
import com.elbelix.app.home.model.Store
import com.elbelix.app.pickup.model.DeliveryAddress
import com.elbelix.app.product.model.CustomizationType
import com.elbelix.app.product.model.Detail
import com.elbelix.app.product.model.TipData
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.UUID
import com.elbelix.app.home.model.Data as StoreData
import com.elbelix.app.pickup.model.Data as AddressData
import com.elbelix.app.product.model.Data as OptionData

/** Seed data read from seed.json (same folder on the class path). */
class SeedItem(
    val id: Int, val name: String, val brand_name: String, val description: String, val sell_price: Double,
    val img: String, val veg: Int, var instock: Int, val weight: Double, val unit: String, val price_by_weight: Int,
    val customization_types: List<CustomizationType>?
) { var category_id = 0 }

class SeedCategory(val id: Int, val name: String, val items: List<SeedItem>)
class Offer(val id: Int, val discount: String)
class Seed(
    val truck: Truck, val settings: TruckSettings, val tables: JsonArray, val tips: TipData, val offer: Offer?,
    val categories: List<SeedCategory>, val countries: List<Country>, val app_version: PushTokenResponse.VersionData
)

class Favourite(val id: Int, val customerId: String, val truckId: String, val createdAt: String)

/** One row of a cart or order; weight is 0 unless the item is sold by weight. */
class CartRow(
    val id: Int, val itemId: Int, var quantity: Int, var price: Double, var note: String?,
    var customizations: String?, var customizationsId: String?, var weight: Double, val createdAt: String, var updatedAt: String
)

/** A cart (placed = false) or a placed order; form holds every field placeOrder received. */
class OrderRecord(val id: Int, var customerId: String, val truckId: String, val createdAt: String) {
    val rows = mutableListOf<CartRow>()
    val form = LinkedHashMap<String, String>()
    var placed = false
    var status: String? = null
    var placedTime: String? = null
    var cancelledTime: String? = null
    var cancelledRemark: String? = null
    var address: DeliveryAddress? = null
}

class BackendStub {
    private val gson = Gson()
    private val seed: Seed = BackendStub::class.java.getResourceAsStream("/stubs/backend/seed.json")!!
        .reader().use { gson.fromJson(it, Seed::class.java) }
        .also { s -> s.categories.forEach { c -> c.items.forEach { it.category_id = c.id } } }
    private val random = Random()
    private var server: HttpServer? = null

    private val customers = mutableListOf<User>()
    private val pendingOtp = HashMap<String, String>()
    private val sms = mutableListOf<Pair<String, String>>()
    private val accessTokens = LinkedHashMap<String, String>()
    private val deviceTokens = mutableListOf<PushTokenResponse.DeviceToken>()
    private val favourites = mutableListOf<Favourite>()
    private val addresses = mutableListOf<DeliveryAddress>()
    private val orders = mutableListOf<OrderRecord>()
    private var appVersion = seed.app_version
    private var customerSeq = 1
    private var tokenSeq = 1
    private var favouriteSeq = 1
    private var addressSeq = 1
    private var orderSeq = 1001
    private var rowSeq = 5001

    /** When false, the store's detail answers that it is not accepting orders. */
    @Volatile var acceptingOrders = true

    /** As the merchant would: today's closing time, "HH:mm:ss" (the seed's when null). */
    @Volatile var closingTime: String? = null

    /** Starts on 127.0.0.1 (port 0: a free one); returns the base URL for the "api_base_url" setting. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The last OTP the SMS stand-in sent to this mobile number. */
    @Synchronized fun lastOtp(mobile: String): String? = sms.lastOrNull { it.first == mobile }?.second
    @Synchronized fun customers(): List<User> = customers.toList()
    /** Carts (placed = false) and placed orders. */
    @Synchronized fun orders(): List<OrderRecord> = orders.toList()
    @Synchronized fun favourites(): List<Favourite> = favourites.toList()
    @Synchronized fun addresses(): List<DeliveryAddress> = addresses.toList()
    @Synchronized fun deviceTokens(): List<PushTokenResponse.DeviceToken> = deviceTokens.toList()
    @Synchronized fun accessToken(deviceToken: String): String? = accessTokens[deviceToken]
    @Synchronized fun setStock(itemId: Int, count: Int) { item(itemId)!!.instock = count }
    @Synchronized fun setAppVersion(version: Float, mandatory: Int) { appVersion = PushTokenResponse.VersionData(version, mandatory) }
    /** As the merchant would: "Accepted", "Ready", "Delivered", ... */
    @Synchronized fun setOrderStatus(orderId: Int, status: String) { orders.first { it.id == orderId && it.placed }.status = status }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trim('/')
            val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1") + "/"
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (path.startsWith("img/")) {
                val png = BackendStub::class.java.getResourceAsStream("/stubs/backend/$path")?.use { it.readBytes() }
                return if (png == null) send(ex, 404, "text/plain", "Not found") else send(ex, 200, "image/png", png)
            }
            if (path.startsWith("receipt/")) {
                val html = synchronized(this) { receipt(path.substringAfter('/')) }
                return if (html == null) send(ex, 404, "text/plain", "Not found") else send(ex, 200, "text/html", html)
            }
            val form = parse(ex.requestURI.rawQuery) + parse(body)
            val reply = synchronized(this) { route(path.substringAfterLast('/'), form, base) }
            if (reply == null) send(ex, 404, "application/json", gson.toJson(res(false, "Unknown call")))
            else send(ex, 200, "application/json", gson.toJson(reply))
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json", gson.toJson(res(false, "Server error: ${e.message}")))
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) = send(ex, code, type, body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun parse(s: String?): Map<String, String> =
        if (s.isNullOrEmpty()) emptyMap()
        else s.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun res(status: Boolean, message: String, data: Any? = null) = JsonObject().apply {
        addProperty("status", status)
        addProperty("message", message)
        if (data != null) add("data", gson.toJsonTree(data))
    }

    private fun route(name: String, f: Map<String, String>, base: String): Any? = when (name) {
        "getAccessToken" -> {
            val device = f["device_token"].orEmpty()
            if (device.isEmpty()) res(false, "Device token is required")
            else res(true, "Access token issued", mapOf("access_token" to accessTokens.getOrPut(device) { newKey() }))
        }
        "registerDeviceToken" -> registerDeviceToken(f)
        "getAllCountryCode" -> res(true, "Country list", CountryList(seed.countries.map { it.copy(icon = base + it.icon) }))
        "loginOrRegister" -> loginOrRegister(f)
        "verifyCustomerOtp" -> {
            val user = customer(f["id"])
            when {
                user == null -> res(false, "Customer not found")
                pendingOtp[user.id] == null || pendingOtp[user.id] != f["otp"] -> res(false, "Invalid OTP, please try again")
                else -> {
                    pendingOtp.remove(user.id)
                    res(true, "OTP verified successfully", VerifyOtpResponse.Data(user))
                }
            }
        }
        "deleteAccount" -> {
            val id = f["id"].orEmpty()
            if (!customers.removeIf { it.id == id }) res(false, "Customer not found")
            else {
                pendingOtp.remove(id)
                addresses.removeIf { "${it.customer_id}" == id }
                favourites.removeIf { it.customerId == id }
                deviceTokens.removeIf { it.customer_id == id }
                orders.removeIf { !it.placed && it.customerId == id }
                res(true, "Your account has been deleted")
            }
        }
        "getStoreDetail" -> {
            if (truck(f["id"]) == null) res(false, "Store not found")
            else {
                val tr = truckFor("", base)
                val store = Store(tr.address, tr.description, tr.id.toInt(), "${tr.latitude}", tr.logo, "${tr.longitude}",
                    tr.name, tr.phone, tr.pin_logo, tr.operating_from_time ?: "", tr.operating_to_time ?: "")
                res(true, "Store detail", StoreData(listOf(store)))
            }
        }
        "favouriteTruck" -> {
            val c = f["customer_id"].orEmpty()
            val t = f["truck_id"].orEmpty()
            val old = favourites.firstOrNull { it.customerId == c && it.truckId == t }
            when {
                customer(c) == null -> res(false, "Please sign in to add favourite your store")
                truck(t) == null -> res(false, "Store not found")
                f["favourite"] == "1" -> {
                    val fav = old ?: Favourite(favouriteSeq++, c, t, now()).also { favourites += it }
                    res(true, "Store added to your favourites", FavouriteResponse.Data(c, t, "${fav.id}", fav.createdAt, fav.createdAt))
                }
                else -> {
                    old?.let { favourites.remove(it) }
                    res(true, "Store removed from your favourites")
                }
            }
        }
        "getTruckDetail" -> {
            val t = truck(f["truck_id"])
            val c = f["customer_id"].orEmpty()
            when {
                t == null -> res(false, "Store not found")
                !acceptingOrders -> res(false, "The store is not accepting orders right now")
                else -> res(true, "Store detail", mapOf(
                    "category" to seed.categories.map { cat -> Category(cat.name, ArrayList(cat.items.map { catalogItem(it, base) })) },
                    "order" to listOfNotNull(if (c.isEmpty()) null else openCart(c, t.id)).map { mapOf("id" to "${it.id}") },
                    "truck" to listOf(truckFor(c, base)),
                    "tables" to seed.tables,
                    "settings" to seed.settings
                ))
            }
        }
        "getOrderOptions" -> {
            val i = item(f["item_id"]?.toIntOrNull())
            if (i == null) res(false, "Item not found")
            else res(true, "Item options", OptionData(i.customization_types.orEmpty(), Detail(
                1, i.category_id, CREATED, i.description, i.id, base + i.img, i.instock, i.name, 0, 0, money(i.sell_price),
                0, seed.truck.id.toInt(), CREATED, i.veg, i.weight.toInt(), i.price_by_weight, i.unit)))
        }
        "addToCart" -> addToCart(f)
        "updateCart" -> {
            val order = orders.firstOrNull { o -> !o.placed && o.rows.any { "${it.id}" == f["id"] } }
            val row = order?.rows?.first { "${it.id}" == f["id"] }
            if (order == null || row == null) res(false, "Item not found in your cart")
            else {
                f["quantity"]?.toIntOrNull()?.takeIf { it > 0 }?.let { row.quantity = it }
                f["price"]?.toDoubleOrNull()?.let { row.price = it }
                row.note = f["note"].nullIfBlank()
                row.customizations = f["customizations"].nullIfBlank()
                row.customizationsId = f["customizations_id"].nullIfBlank()
                if (item(row.itemId)!!.price_by_weight == 1) f["weight"]?.toDoubleOrNull()?.let { row.weight = it }
                row.updatedAt = now()
                res(true, "Your cart has been updated", mapOf("id" to "${order.id}"))
            }
        }
        "removeProduct" -> {
            val order = orders.firstOrNull { o -> !o.placed && o.rows.any { "${it.id}" == f["id"] } }
            if (order == null) res(false, "Item not found in your cart")
            else {
                order.rows.removeIf { "${it.id}" == f["id"] }
                res(true, "Item removed from your cart")
            }
        }
        "showCartItems" -> {
            val order = cart(f["order_id"])
            res(true, "Cart items", order?.let { o -> o.rows.map { cartItem(o, it, base) } } ?: emptyList<Item>())
        }
        "getCartSize" -> res(true, "Cart size", "${cart(f["order_id"])?.rows?.sumOf { it.quantity } ?: 0}")
        "updateOrder" -> {
            val order = cart(f["order_id"])
            val c = f["customer_id"].orEmpty()
            when {
                order == null -> res(false, "Order not found")
                customer(c) == null -> res(false, "Customer not found")
                else -> {
                    // One cart per customer and store: an older cart of this customer joins this one.
                    orders.filter { it !== order && !it.placed && it.customerId == c && it.truckId == order.truckId }.forEach {
                        order.rows.addAll(0, it.rows)
                        orders.remove(it)
                    }
                    order.customerId = c
                    res(true, "Order updated")
                }
            }
        }
        "getAddressList" -> res(true, "Address list", AddressData(addresses.filter { "${it.customer_id}" == f["customer_id"] }))
        "addDeliveryAddress", "updateDeliveryAddress" -> saveAddress(f, name == "updateDeliveryAddress")
        "deleteDeliveryAddress" ->
            if (addresses.removeIf { "${it.id}" == f["id"] }) res(true, "Address deleted successfully")
            else res(false, "Address not found")
        "getTipData" -> if (truck(f["truck_id"]) == null) res(false, "Store not found") else res(true, "Tip data", seed.tips)
        "getOffers" -> {
            val o = seed.offer
            if (truck(f["truck_id"]) == null || o == null) res(false, "No offers available", JsonObject())
            else res(true, "Offer available", mapOf("discount" to o.discount, "offer_id" to o.id))
        }
        "getItemStock" -> itemStock(f)
        "placeOrder" -> placeOrder(f, base)
        "getPastOrders" -> {
            val list = orders.filter { it.placed && it.customerId == f["customer_id"] }.sortedByDescending { it.id }
            res(true, if (list.isEmpty()) "No orders found" else "Past orders", list.map { orderModel(it, base) })
        }
        "getOrderDetails" -> {
            val o = orders.firstOrNull { it.placed && "${it.id}" == f["order_id"] }
            if (o == null) res(false, "Order not found")
            else res(true, "Order details", OderDetailsResponse.Data(orderModel(o, base), seed.settings,
                ArrayList(o.rows.map { cartItem(o, it, base) })))
        }
        "cancelOrder" -> {
            val o = orders.firstOrNull { it.placed && "${it.id}" == f["order_id"] }
            when {
                o == null -> res(false, "Order not found")
                !o.status.equals("Placed", true) -> res(false, "Only a placed order can be cancelled")
                else -> {
                    o.status = "Cancelled"
                    o.cancelledTime = f["datetime"].nullIfBlank() ?: now()
                    o.cancelledRemark = f["remark"].orEmpty()
                    res(true, "Your order has been cancelled")
                }
            }
        }
        else -> null
    }

    private fun registerDeviceToken(f: Map<String, String>): JsonObject {
        val token = f["device_token"].orEmpty()
        if (token.isEmpty()) return res(false, "Device token is required")
        val hash = f["hash"].nullIfBlank()
        val old = deviceTokens.firstOrNull { hash != null && it.hash == hash } ?: deviceTokens.firstOrNull { it.token == token }
        val now = now()
        val rec = PushTokenResponse.DeviceToken(f["customer_id"].orEmpty(), f["device_type"].orEmpty(), token,
            old?.hash ?: newKey(), old?.id ?: tokenSeq++, now, old?.created_at ?: now)
        if (old != null) deviceTokens[deviceTokens.indexOf(old)] = rec else deviceTokens += rec
        return res(true, "Device token registered", PushTokenResponse.Data(rec, appVersion))
    }

    private fun loginOrRegister(f: Map<String, String>): JsonObject {
        val mobile = f["mobile"].orEmpty()
        val code = f["country_code"].orEmpty()
        val name = f["name"].orEmpty()
        if (mobile.isEmpty() || code.isEmpty()) return res(false, "Mobile number and country code are required")
        val now = now()
        var user = customers.firstOrNull { it.mobile == mobile && it.country_code == code }
        if (user == null) {
            user = User("${customerSeq++}", name, "", mobile, code, "", 0.0, 0.0, "1", now, now)
            customers += user
        } else if (name.isNotEmpty() && name != user.firstname) {
            customers[customers.indexOf(user)] = user.copy(firstname = name, updated_at = now)
        }
        val otp = "${1000 + random.nextInt(9000)}"
        pendingOtp[user.id] = otp
        // SMS stand-in: the message is only recorded (lastOtp) and logged.
        sms += mobile to otp
        println("[backend stand-in] SMS to +$code $mobile: your verification code is $otp")
        return res(true, "OTP has been sent to your mobile number (+$code) ", mapOf("id" to user.id))
    }

    private fun addToCart(f: Map<String, String>): JsonObject {
        val c = f["customer_id"].orEmpty()
        val t = truck(f["truck_id"])
        val i = item(f["item_id"]?.toIntOrNull())
        when {
            c.isEmpty() -> return res(false, "Please sign in to add items to your cart")
            t == null -> return res(false, "Store not found")
            i == null -> return res(false, "Item not found")
            i.instock <= 0 -> return res(false, "${i.name} is out of stock")
        }
        i!!
        // A new cart is made when order_id is 0 or empty and the customer has no open cart here.
        val order = cart(f["order_id"]) ?: openCart(c, t!!.id) ?: OrderRecord(orderSeq++, c, t!!.id, now()).also { orders += it }
        val qty = f["quantity"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val weight = if (i.price_by_weight == 1) f["weight"]?.toDoubleOrNull() ?: i.weight else 0.0
        val note = f["note"].nullIfBlank()
        val ids = f["customizations_id"].nullIfBlank()
        val same = order.rows.firstOrNull { it.itemId == i.id && it.customizationsId == ids && it.note == note && weight == 0.0 && it.weight == 0.0 }
        if (same != null) {
            same.quantity += qty
            same.updatedAt = now()
        } else {
            order.rows += CartRow(rowSeq++, i.id, qty, f["price"]?.toDoubleOrNull() ?: i.sell_price, note,
                f["customizations"].nullIfBlank(), ids, weight, now(), now())
        }
        return res(true, "${i.name} added to your cart", mapOf("id" to "${order.id}"))
    }

    private fun saveAddress(f: Map<String, String>, update: Boolean): JsonObject {
        val c = f["customer_id"].orEmpty()
        if (customer(c) == null) return res(false, "Please sign in to save an address")
        val missing = listOf("address_line1" to "address", "city" to "city", "state" to "state", "pin_code" to "pin code")
            .firstOrNull { f[it.first].isNullOrBlank() }
        if (missing != null) return res(false, "Please enter your ${missing.second}")
        val old = addresses.firstOrNull { "${it.id}" == f["address_id"] && "${it.customer_id}" == c }
        if (update && old == null) return res(false, "Address not found")
        val now = now()
        val a = DeliveryAddress("1", f["address_line1"].orEmpty(), f["address_line2"].orEmpty(), "home", "", "",
            f["city"].orEmpty(), f["contact_no"].orEmpty(), f["country"].orEmpty(), old?.created_at ?: now, c.toInt(),
            f["delivery_instructions"].nullIfBlank(), f["full_name"].orEmpty(), "", old?.id ?: addressSeq++,
            f["landmark"].orEmpty(), "0.0", "0.0", f["pin_code"].orEmpty(), f["state"].orEmpty(), now)
        if (update) addresses[addresses.indexOf(old!!)] = a else addresses += a
        return res(true, if (update) "Address updated successfully" else "Address added successfully")
    }

    private fun itemStock(f: Map<String, String>): JsonObject {
        val order = cart(f["order_id"])
        if (order == null || order.rows.isEmpty()) return res(false, "Your cart is empty", JsonObject())
        // Rows the stock can't serve in full leave the cart; item_count is the number of rows that remain.
        val short = order.rows.filter { item(it.itemId)!!.instock < (if (it.weight >= 0.1) 1 else it.quantity) }
        if (short.isEmpty()) return res(true, "All items are in stock", JsonObject())
        order.rows.removeAll(short)
        val i = item(short[0].itemId)!!
        val msg = if (i.instock <= 0) "Sorry, ${i.name} is out of stock." else "Sorry, only ${i.instock} of ${i.name} left in stock."
        return res(false, "$msg It was removed from your cart.", mapOf("item_count" to order.rows.size))
    }

    private fun placeOrder(f: Map<String, String>, base: String): JsonObject {
        val order = cart(f["order_id"])
        val c = f["customer_id"].orEmpty()
        when {
            order == null -> return res(false, "Order not found")
            order.rows.isEmpty() -> return res(false, "Your cart is empty")
            customer(c) == null -> return res(false, "Please sign in to place your order")
        }
        order!!.customerId = c
        order.form.putAll(f)
        order.address = addresses.firstOrNull { "${it.id}" == f["delivery_address_id"] }
        order.placed = true
        order.status = "Placed"
        order.placedTime = now()
        order.rows.filter { it.weight < 0.1 }.forEach { val i = item(it.itemId)!!; i.instock = maxOf(0, i.instock - it.quantity) }
        return res(true, "Your order #${order.id} has been placed successfully.",
            PlaceOrderResponse.Data(cartModel(order), ArrayList(order.rows.map { cartItem(order, it, base) })))
    }

    private fun receipt(id: String): String? {
        val o = orders.firstOrNull { it.placed && "${it.id}" == id } ?: return null
        val lines = o.rows.joinToString("") { "<li>${it.quantity} x ${item(it.itemId)!!.name}</li>" }
        return "<html><body><h3>${seed.truck.name}</h3><p>Order #${o.id} - ${o.placedTime}</p><ul>$lines</ul>" +
            "<p>Total: $${o.form["total"]}</p></body></html>"
    }

    private fun customer(id: String?) = customers.firstOrNull { it.id == id }
    private fun truck(id: String?) = seed.truck.takeIf { it.id == id }
    private fun item(id: Int?) = seed.categories.flatMap { it.items }.firstOrNull { it.id == id }
    private fun cart(orderId: String?) = orders.firstOrNull { !it.placed && "${it.id}" == orderId }
    private fun openCart(customerId: String, truckId: String) =
        orders.lastOrNull { !it.placed && it.customerId == customerId && it.truckId == truckId }

    private fun truckFor(customerId: String, base: String): Truck {
        val t = seed.truck
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val to = closingTime ?: t.operating_to_time!!
        val closes = SimpleDateFormat("hh:mma", Locale.US).format(SimpleDateFormat("HH:mm:ss", Locale.US).parse(to)!!)
        return t.copy(logo = base + t.logo, pin_logo = base + t.pin_logo, on_off = if (acceptingOrders) "1" else "0",
            favourite = if (favourites.any { it.customerId == customerId && it.truckId == t.id }) 1 else 0,
            operatingtime = t.operatingtime!!.substringBefore("TO") + "TO " + closes,
            operating_from_time = "$today ${t.operating_from_time}", operating_to_time = "$today $to")
    }

    private fun catalogItem(i: SeedItem, base: String) = Item(
        "${i.id}", "", i.name, i.brand_name, "${i.id}", null, null, null, i.category_id, i.description, i.sell_price,
        i.sell_price, 0.0, "0", base + i.img, i.veg, i.instock, 0, 0, CREATED,
        if (i.customization_types.isNullOrEmpty()) 0 else 1, i.weight, i.unit, i.price_by_weight, i.weight.toInt(), CREATED
    )

    private fun cartItem(o: OrderRecord, r: CartRow, base: String): Item {
        val i = item(r.itemId)!!
        val total = if (r.weight >= 0.1) r.weight * (r.price / i.weight.toInt()) else r.price * r.quantity
        return catalogItem(i, base).copy(id = "${r.id}", order_id = "${o.id}", note = r.note, customizations = r.customizations,
            customizations_id = r.customizationsId, price = r.price, total_price = total, quantity = "${r.quantity}",
            weight = r.weight, created_at = r.createdAt, updated_at = r.updatedAt)
    }

    /** The wanted time: the one chosen, else placed time plus the pickup option's minutes. */
    private fun wantedTime(o: OrderRecord): String = o.form["order_wanted_time"].nullIfBlank() ?: run {
        val cal = Calendar.getInstance()
        cal.time = fmt().parse(o.placedTime!!)
        cal.add(Calendar.MINUTE, o.form["pickup_option"]?.toIntOrNull() ?: 0)
        fmt().format(cal.time)
    }

    private fun cartModel(o: OrderRecord): Cart {
        val f = o.form
        val cancelled = o.status == "Cancelled"
        return Cart("${o.id}", o.customerId, o.truckId, wantedTime(o), f["note"].orEmpty(), f["sub_total"].orEmpty(),
            f["tax"].orEmpty(), f["total"].orEmpty(), o.status.orEmpty(), f["order_paid"] ?: "0", "1", o.placedTime.orEmpty(),
            "0", "", "0", "", "0", "", if (cancelled) "1" else "0", o.cancelledTime.orEmpty(), o.cancelledRemark.orEmpty(),
            "0", "", "", "1", o.createdAt, o.placedTime.orEmpty())
    }

    private fun orderModel(o: OrderRecord, base: String): Order {
        val f = o.form
        val a = o.address
        val t = seed.truck
        return Order(o.id, o.truckId, t.name, t.name, t.phone, wantedTime(o), f["note"].orEmpty(), f["total"] ?: "0",
            o.status, f["tip"] ?: "0", f["sub_total"] ?: "0", f["payment_method"], f["order_paid"], base + "receipt/${o.id}",
            f["tax"]?.toDoubleOrNull(), f["discount"]?.toDoubleOrNull(), o.placedTime.orEmpty(), wantedTime(o), null,
            a?.full_name, a?.contact_no, a?.address_line1, a?.address_line2, a?.delivery_instructions,
            f["delivery_charge"]?.toDoubleOrNull(), a?.area, a?.house_no, a?.apartment, a?.pin_code, a?.city, a?.state,
            a?.country, f["pickup_date"].nullIfBlank(), o.cancelledRemark)
    }

    private fun String?.nullIfBlank() = if (isNullOrBlank()) null else this
    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)
    private fun fmt() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private fun now() = fmt().format(Date())
    private fun newKey() = UUID.randomUUID().toString().replace("-", "")

    companion object {
        private const val CREATED = "2024-01-01 09:00:00"
    }
}

/** Runs the stand-in alone: port from the first argument, else 8080. */
fun main(args: Array<String>) {
    val url = BackendStub().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Backend stand-in running at $url")
    Thread.currentThread().join()
}
