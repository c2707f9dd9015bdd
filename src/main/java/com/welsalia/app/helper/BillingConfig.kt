/*
 * Mutable app-wide billing settings: ids for two product tiers and Amazon, the license key, codes
 * and a flag.
 */
package com.welsalia.app.helper

object BillingConfig {
     var productId: String="41327"
     var subscriptionId: String="41328"
     /**
      * BillingManager reads this when it builds its processor, so set it before the first
      * getInstance().
      */
     var publicKey: String = "YOUR_GOOGLE_PLAY_LICENSE_KEY"
     var requestCode: Int = 0;
     var responseCode: Int = 0;
     var enabled: Boolean = false;

     var productIdSecondary: String="413270"
     var subscriptionIdSecondary: String="413280"

     var amazonProductId: String="41327"
     var amazonProductIdSecondary: String="413270"

}
