/*
 * Manages key/value tags that point to a bracket source through an owner id, and looks sources up
 * by tag. Add, update and delete are thin repository calls. getSourceByTag builds a JPA
 * Specification from an optional name filter and an optional value filter, collects the owner ids
 * of the matching tags, and loads the sources with those ids.
 */
package org.gardavan.brackets.service.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.domain.BracketSourceTag;
import org.gardavan.brackets.repository.BracketSourceRepository;
import org.gardavan.brackets.repository.BracketSourceTagRepository;
import org.gardavan.brackets.service.BracketSourceTagService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class BracketSourceTagServiceImpl implements BracketSourceTagService {

    @Autowired
    BracketSourceTagRepository repository;
    @Autowired
    BracketSourceRepository sourceRepository;

    @Override
    public BracketSourceTag add(String principle, BracketSourceTag bracketSourceTag) {
        return repository.saveAndFlush(bracketSourceTag);
    }

    @Override
    public BracketSourceTag update(String principle, BracketSourceTag bracketSourceTag) {
        return repository.saveAndFlush(bracketSourceTag);
    }

    @Override
    public BracketSourceTag findById(String id) {
        // getOne returns a lazy reference, so an unknown id surfaces only when the entity is first
        // accessed. delete relies on this same reference.
        return repository.getOne(id);
    }

    @Override
    public BracketSourceTag delete(String principle, String id) {
        BracketSourceTag tag =findById(id);
        repository.delete(tag);
        return tag;
    }

    @Override
    public List<BracketSourceTag> getTagBySource(String ownerId) {
        return repository.findAllByOwnerId(ownerId);
    }

    @Override
    public List<BracketSource> getSourceByTag(String name, String value) {
        // The lambda is cast to the intersection type Specification and Serializable so the
        // specification object is serializable. Name is matched as a case-insensitive substring
        // and value as a case-insensitive exact match. For example, name "Env" with value "PROD"
        // matches a tag named "environment" whose value is "prod".
        Specification<BracketSourceTag> specification = (Specification& Serializable)(root, criteriaQuery, criteriaBuilder)->{
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotEmpty(name)) {
                Predicate predicate = criteriaBuilder.like(criteriaBuilder.lower(root.get("name")), "%" + name.toLowerCase() + "%");
                predicates.add(predicate);
            }
            if (StringUtils.isNotEmpty(value)) {
                Predicate predicate = criteriaBuilder.equal(criteriaBuilder.lower(root.get("value")),value.toLowerCase());
                predicates.add(predicate);
            }
            // When both filters are empty, no predicate is returned, and Spring Data then applies
            // no restriction, so every tag is matched and the sources of all tagged owners are
            // returned.
            if (0 == predicates.size()) {
                return null;
            }
            Predicate[] pres = new Predicate[predicates.size()];
            for (int i = 0; i < predicates.size(); i++) {
                pres[i] = predicates.get(i);
            }
            return criteriaBuilder.and(pres);
        };
        List<BracketSourceTag> tagList = repository.findAll(specification);
        // Owner ids are collected into a set, so a source carrying several matching tags is
        // requested, and returned, only once.
        Set<String> sourceIdSet = tagList.stream().map(BracketSourceTag::getOwnerId).collect(Collectors.toSet());
        return sourceRepository.findAllByIdIn(sourceIdSet);
    }
}
