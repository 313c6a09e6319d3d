/*
 * An empty type with no fields or methods.
 */
package com.weltatia.android.po;

public class Attachment {
}
