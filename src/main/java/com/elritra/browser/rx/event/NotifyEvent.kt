/*
 * An empty class, so an event carries meaning by its type alone.
 */
package com.elritra.browser.rx.event

class NotifyEvent
