package com.selnotia.util;

/**
 * The key of a source record from which a list makes an entry of its own.
 */
public class RecordKey
{
}
