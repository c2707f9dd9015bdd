package com.welsalia.app.events.messages

/**
 * Posted when the cast state changes, so that screens show or hide their cast button.
 */
class UpdateChromeCastButton
