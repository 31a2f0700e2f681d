/*
 * Spring Data JPA repository for BracketsSourcePlugin entities keyed by a String id, adding a
 * single-result lookup by name.
 */
package org.gardavan.brackets.repository;

import org.gardavan.brackets.domain.BracketsSourcePlugin;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketsSourcePluginRepository extends JpaRepository<BracketsSourcePlugin, String> {

    BracketsSourcePlugin findByName(String name);
}
