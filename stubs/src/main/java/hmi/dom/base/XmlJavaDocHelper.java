package hmi.dom.base;

/**
 * Stand-in for the vendor's MIB driver library (not to be had here): its XML document helper,
 * only built and passed on.
 */
public class XmlJavaDocHelper {
}
