/*
 * Extends the generic CRUD contract for BracketDocument with lookup and removal by a source
 * identifier.
 */
package org.gardavan.brackets.service;

import org.gardavan.brackets.domain.BracketDocument;

public interface BracketDocumentService  extends BaseService<BracketDocument>
{
	void deleteBySourceId(String tableId);

	BracketDocument find(String sourceId);
}
