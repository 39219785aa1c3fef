/*
 * Class with no fields or methods, so its instances carry no state.
 */
package net.lorlavio.common.web.model;

public class AuthUser {
}
