/*
 * Abstract base type with no members; BIGOBeautify extends it.
 */
package com.ralbevan.mobile.beautifysdk;

public abstract class BeautifyBase {

}
