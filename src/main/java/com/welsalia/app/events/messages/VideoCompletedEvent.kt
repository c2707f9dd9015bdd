package com.welsalia.app.events.messages

/**
 * Posted by the player when a class has been watched to its end, or to 30 s before it.
 */
class VideoCompletedEvent
