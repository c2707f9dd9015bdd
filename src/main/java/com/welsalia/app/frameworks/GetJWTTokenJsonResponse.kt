/*
 * Holds a token reply that Gson fills by serialized key; since every field has a default, absent
 * keys stay empty strings.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class GetJWTTokenJsonResponse (

	@SerializedName("token") var token : String = "",
	@SerializedName("user_display_name") var userDisplayName : String = "",
	@SerializedName("user_email") var userEmail : String = "",
	@SerializedName("user_nicename") var userNicename : String = ""
)
