/*
 * Spring Data JPA repository for BracketColumnSet entities keyed by a String id, with only
 * inherited CRUD methods.
 */
package org.gardavan.brackets.repository;

import org.gardavan.brackets.domain.BracketColumnSet;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketColumnSetRepository extends JpaRepository<BracketColumnSet, String> {

}
