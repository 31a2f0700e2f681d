/*
 * Maintains column-set schema metadata for a source. It adds or updates metadata from a DTO,
 * removes a source's schema, and reads a column set back by id.
 */
package org.gardavan.brackets.service;

import org.gardavan.brackets.domain.BracketColumnSet;
import org.gardavan.brackets.dto.BracketColumnSetMetadataDto;

public interface BracketSourceSchemaService
{
	void addColumnSet(BracketColumnSetMetadataDto columnSet);

	void updateColumnSet(BracketColumnSetMetadataDto columnSets);

	void removeSchema(String sourceId);

	BracketColumnSet getBracketColumnSet(String id);
}
