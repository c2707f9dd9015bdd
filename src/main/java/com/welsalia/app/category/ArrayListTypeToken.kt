package com.welsalia.app.category

import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken keeps the generic type ArrayList<Any> at runtime for Gson deserialization.
 */
class ArrayListTypeToken : TypeToken<ArrayList<Any>>() {

}
