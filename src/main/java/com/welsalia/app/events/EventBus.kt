/*
 * A thin wrapper over greenrobot's default instance, so every poster and subscriber shares one
 * bus. greenrobot rejects a registered object that has no @Subscribe method.
 */
package com.welsalia.app.events

/**
 * The app's event bus: greenrobot's default EventBus. Subscribers mark their handlers with
 * org.greenrobot.eventbus.Subscribe.
 */
object EventBus {

    fun post(event: Any) {
        org.greenrobot.eventbus.EventBus.getDefault().post(event)
    }

    fun register(subscriber: Any) {
        org.greenrobot.eventbus.EventBus.getDefault().register(subscriber)
    }

    fun unregister(subscriber: Any) {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(subscriber)
    }
}
