/*
 * Stream-service sources: extends the source contract with listing a source's channels as
 * DataObjects.
 */
package org.gardavan.brackets.service;

import java.io.IOException;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;

public interface SteamServiceSourceService extends BracketSourceService
{
	List<DataObject> getChannels(String id) throws IOException;
}
