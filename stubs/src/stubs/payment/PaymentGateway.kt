// Stand-in for the card payment provider (Stripe): no billing service is rebuilt, every charge is declined, unpaid.
package stubs.payment

data class PaymentResult(val paid: Boolean, val message: String, val paymentData: String)

interface CardProcessor {
    fun charge(stripeAccountId: String, amount: Double, orderId: String): PaymentResult
}

object DecliningProcessor : CardProcessor {
    override fun charge(stripeAccountId: String, amount: Double, orderId: String) =
        PaymentResult(false, "Card payment declined: no payment provider is available.", "")
}

object PaymentGateway {
    // Only test code replaces this with its own CardProcessor.
    var processor: CardProcessor = DecliningProcessor
}
