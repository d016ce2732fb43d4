/*
 * Declares BillingUtil, a class with no members or constructor parameters.
 */
package jp.co.obraria.googlebilling_android

class BillingUtil
