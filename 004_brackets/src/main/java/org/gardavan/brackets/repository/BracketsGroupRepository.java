/*
 * Spring Data JPA repository for BracketsGroup entities keyed by a String id. Most lookups are
 * JPQL queries within one parent group, using positional parameters ?1 and ?2 in argument order;
 * the last two methods are derived from their names.
 */
package org.gardavan.brackets.repository;

import java.util.List;

import org.gardavan.brackets.domain.BracketsGroup;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketsGroupRepository extends JpaRepository<BracketsGroup, String> {

    /**
     * Single result: throws if one parent has two children with the same name, and returns null
     * when there are none.
     */
    @Query(value = "select g from BracketsGroup  g where g.parent.id=?1 and g.name=?2")
    BracketsGroup findGroupByParentAndName(String parentId, String name);

    @Query(value = "select g from BracketsGroup  g where g.parent.id=?1 and g.alias=?2")
    BracketsGroup findGroupByParentAndAlias(String parentId, String alias);

    /**
     * A plain LIKE, so the caller supplies any wildcards: "%etl%" matches tags containing etl,
     * while "etl" with no percent signs matches only an exact tags value.
     */
    @Query(value = "select g from BracketsGroup  g where g.parent.id=?1 and g.tags like ?2")
    List<BracketsGroup> findGroupByParentAndTag(String parentId, String tag);

    /**
     * The Sort argument is applied to this JPQL query, ordering the children of the parent.
     */
    @Query(value = "select g from BracketsGroup  g where g.parent.id=?1")
    List<BracketsGroup> findGroupByParent(String parentId, Sort sort);

    @Query(value = "select g from BracketsGroup  g where g.parent.id=?1 and g.resourceType=?2")
    List<BracketsGroup> findGroupByParentAndType(String parentId, String type);

    /**
     * Searches by name across all parents, so it throws if any two groups share a name.
     */
    @Query(value = "select g from BracketsGroup  g where g.name=?1")
    BracketsGroup findByName(String name);

    List<BracketsGroup> findAllByResourceSpaceAndResourceType(String resourceSpace, String resourceType);

    List<BracketsGroup> findAllByResourceSpace(String resourceSpace);
}
