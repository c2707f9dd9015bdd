package com.welsalia.app.events.model

/**
 * Posted when the completed classes, favourites or the signed-in user change, so that the
 * screens refresh.
 */
class ClassesUpdatedEvent(val message: String = "", val title: String = "")
