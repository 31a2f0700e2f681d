package org.gardavan.brackets.app.csm;

/**
 * Describes a column set metadata service; RestColumnSetMetadataService
 * keeps it and reads nothing of it yet.
 */
public class CsmServiceDescriptor {
}
