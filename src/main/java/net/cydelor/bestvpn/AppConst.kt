package net.cydelor.bestvpn

// The subscription offers: months (those PaymentFragment has payment links for), price and discount,
// index by index
object AppConst {
    val PURCHASED_SUBS = arrayOf(1, 2, 3, 6, 12, 24, 36)
    val PURCHASE_AMOUNTS = arrayOf("4.99 €", "9.49 €", "13.99 €", "26.99 €", "49.99 €", "89.99 €", "119.99 €")
    val PURCHASE_OFFERS = arrayOf("", "5%", "7%", "10%", "17%", "25%", "33%")
}
