/*
 * An empty final class with no fields or methods to call.
 */
package com.raltarex;

public final class BackportHelper {

}
