/*
 * Spring Data JPA repository for BracketColumn entities keyed by a String id, using only inherited
 * CRUD methods.
 */
package org.gardavan.brackets.repository;

import org.gardavan.brackets.domain.BracketColumn;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketColumnRepository extends JpaRepository<BracketColumn, String> {
}
