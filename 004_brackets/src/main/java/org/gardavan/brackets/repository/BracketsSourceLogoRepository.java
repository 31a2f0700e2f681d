/*
 * Spring Data JPA repository for BracketsSourceLogo entities keyed by a String id, with only
 * inherited CRUD methods.
 */
package org.gardavan.brackets.repository;

import org.gardavan.brackets.domain.BracketsSourceLogo;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketsSourceLogoRepository extends JpaRepository<BracketsSourceLogo, String> {
}
