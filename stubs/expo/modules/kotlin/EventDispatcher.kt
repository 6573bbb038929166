/* Stand-in for the Expo host's view event: called with a payload, it hands it to the host under the property's name. */
package expo.modules.kotlin.viewevent

import kotlin.reflect.KProperty
import unnamed.a91

class EventDispatcher {
    operator fun getValue(view: a91, property: KProperty<*>): (Map<String, Any>) -> Unit =
        { view.appContext.listener(property.name, it) }
}
