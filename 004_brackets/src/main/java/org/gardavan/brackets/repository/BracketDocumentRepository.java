/*
 * Spring Data JPA repository for BracketDocument entities with String ids, whose queries are
 * derived from method names over owner id and related type.
 */
package org.gardavan.brackets.repository;

import java.util.List;

import org.gardavan.brackets.domain.BracketDocument;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketDocumentRepository extends JpaRepository<BracketDocument, String> {

    @Modifying
    void deleteByOwnerId(String ownerId);

    BracketDocument findByOwnerId(String ownerId);

    /**
     * Yields null on no match and throws if several match; the list variant below accepts
     * duplicates.
     */
    BracketDocument findByOwnerIdAndRelatedType(String ownerId, String relatedType);

    List<BracketDocument> findAllByOwnerIdAndRelatedType(String ownerId, String relatedType);
}
