/*
 * Spring Data JPA repository for BracketDoDescriptor entities keyed by a String id, adding one
 * lookup by URL.
 */
package org.gardavan.brackets.repository;

import org.gardavan.brackets.domain.BracketDoDescriptor;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketDoDescriptorRepository extends JpaRepository<BracketDoDescriptor, String> {

    /**
     * Single-result derived query: returns null when no row matches and throws when more than one
     * does.
     */
    BracketDoDescriptor findByUrl(String url);

}
