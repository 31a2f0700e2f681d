/*
 * Stores BracketDocument entities through BracketDocumentRepository and locates them by owner id,
 * which the source-level methods treat as the source id. add and update both go through
 * saveAndFlush, so an entity with an existing id is updated in place. delete loads a reference
 * with getOne, removes it and returns that reference. findById returns null without using the
 * repository.
 */
package org.gardavan.brackets.service.impl;

import org.gardavan.brackets.domain.BracketDocument;
import org.gardavan.brackets.repository.BracketDocumentRepository;
import org.gardavan.brackets.service.BracketDocumentService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BracketDocumentServiceImpl implements BracketDocumentService {

    @Autowired
    BracketDocumentRepository repository;

    @Override
    public BracketDocument add(String principle, BracketDocument bracketDocument) {
        return repository.saveAndFlush(bracketDocument);
    }

    @Override
    public BracketDocument update(String principle, BracketDocument bracketDocument) {
        return repository.saveAndFlush(bracketDocument);
    }

    @Override
    public BracketDocument findById(String id) {
        return null;
    }

    @Override
    public BracketDocument delete(String principle, String id) {
        BracketDocument bracketDocument = repository.getOne(id);
        repository.delete(bracketDocument);
        return bracketDocument;
    }

    @Override
    public void deleteBySourceId(String sourceId) {
        repository.deleteByOwnerId(sourceId);
    }

    @Override
    public BracketDocument find(String sourceId) {
        return repository.findByOwnerId(sourceId);
    }
}
