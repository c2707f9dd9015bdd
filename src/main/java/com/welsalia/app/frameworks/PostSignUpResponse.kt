/*
 * Gson maps the sign-up reply's snake_case keys onto camelCase fields; absent keys leave zero or
 * empty strings, so a zero cannot tell missing from real.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class PostSignUpResponse (

	@SerializedName("result_code") var resultCode : Int = 0,
	@SerializedName("result_message") var resultMessage : String = "",
	@SerializedName("result_output") var resultOutput : String = "",
	@SerializedName("sendlast_did") var sendlastDid : Int = 0,
	@SerializedName("sendlast_should") var sendlastShould : Int = 0,
	@SerializedName("subscriber_id") var subscriberId : Int = 0
)
