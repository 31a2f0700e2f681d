/*
 * Tag management for sources: the generic CRUD on BracketSourceTag, plus lookups from a source to
 * its tags and from a tag to its sources.
 */
package org.gardavan.brackets.service;

import java.util.List;

import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.domain.BracketSourceTag;

public interface BracketSourceTagService extends BaseService<BracketSourceTag>
{
	List<BracketSourceTag> getTagBySource(String sourceId);

	List<BracketSource> getSourceByTag(String id, String tag);
}
