/*
 * Subinterface for database sources that adds nothing beyond the common source contract.
 */
package org.gardavan.brackets.service;

public interface DatabaseSourceService extends BracketSourceService
{
}
