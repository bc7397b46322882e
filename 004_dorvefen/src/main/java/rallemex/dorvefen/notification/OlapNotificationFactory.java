/*
 * Empty abstract class; it declares no fields or methods to implement.
 */
package rallemex.dorvefen.notification;

public abstract class OlapNotificationFactory {

}
