/*
 * Checked exception type that adds no fields, constructors or methods to Exception.
 */
package com.duowan.protocol;

public class PacketDecodeException extends Exception {
}
