/*
 * Spring Data JPA repository for FsBracketSource entities keyed by a String id, adding a
 * single-result lookup by name.
 */
package org.gardavan.brackets.repository;

import org.gardavan.brackets.domain.FsBracketSource;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FsBracketSourceRepository extends JpaRepository<FsBracketSource, String> {

    FsBracketSource findByName(String name);
}
