/*
 * Spring Data JPA repository for BracketSourceTag entities keyed by a String id, with lookups by
 * owner id and by a JPA Specification.
 */
package org.gardavan.brackets.repository;

import java.util.List;

import org.gardavan.brackets.domain.BracketSourceTag;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketSourceTagRepository extends JpaRepository<BracketSourceTag, String> {

    List<BracketSourceTag> findAllByOwnerId(String ownerId);

    /**
     * Returns every tag that satisfies the criteria the Specification builds, as a List.
     */
    List<BracketSourceTag> findAll(Specification<BracketSourceTag> spec);
}
