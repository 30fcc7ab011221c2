/*
 * Declares an empty class with no constants or methods.
 */
package com.obretia.server.common;

public class DetectionConstants {

}
