/*
 * Spring Data JPA repository for BracketSource entities keyed by a String id, with derived lookups
 * by category, id set, name and source type.
 */
package org.gardavan.brackets.repository;

import java.util.List;
import java.util.Set;

import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.ds.DataSourceCategory;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketSourceRepository extends JpaRepository<BracketSource, String> {

    /**
     * Same filter as the next method, but the rows come back ordered by the given Sort.
     */
    List<BracketSource> findAllBySourceCategory(DataSourceCategory sourceCategory, Sort sort);

    List<BracketSource> findAllBySourceCategory(DataSourceCategory sourceCategory);

    List<BracketSource> findAllByIdIn(Set<String> ids);

    /**
     * Single result: throws if two sources share a name; findAllByName returns all matches
     * instead.
     */
    BracketSource findByName(String name);

    List<BracketSource> findAllByName(String name);

    /**
     * Matches any source whose type appears in the array, as an SQL IN list; for example, two
     * types yield sources of either type.
     */
    List<BracketSource> findAllBySourceTypeIn(String[] sourceType);

    List<BracketSource> findAllBySourceType(String sourceType);

    List<BracketSource> findAll(Specification<BracketSource> spec);
}
