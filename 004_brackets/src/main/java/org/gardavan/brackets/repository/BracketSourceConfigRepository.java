/*
 * Spring Data JPA repository for BracketSourceConfig entities keyed by a String id, adding a
 * lookup of all configs for one owner.
 */
package org.gardavan.brackets.repository;

import java.util.List;

import org.gardavan.brackets.domain.BracketSourceConfig;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketSourceConfigRepository extends JpaRepository<BracketSourceConfig, String> {

    List<BracketSourceConfig> findAllByOwnerId(String ownerId);
}
