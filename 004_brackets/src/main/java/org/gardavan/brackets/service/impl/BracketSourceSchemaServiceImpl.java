/*
 * Keeps a column schema per URL: a BracketDoDescriptor found by URL owns a BracketColumnSet of
 * BracketColumn trees. addColumnSet creates the descriptor and its set when they are missing and
 * appends the columns. updateColumnSet deletes the old set and installs a new one holding only the
 * given columns. Both convert dtos recursively and save every top-level column before the
 * descriptor is saved. Because the class is transactional with rollback on any Exception, a
 * failure part-way through undoes the column saves already made in that call.
 */
package org.gardavan.brackets.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.gardavan.brackets.domain.BracketColumn;
import org.gardavan.brackets.domain.BracketColumnSet;
import org.gardavan.brackets.domain.BracketDoDescriptor;
import org.gardavan.brackets.dto.BracketColumnMetadataDto;
import org.gardavan.brackets.dto.BracketColumnSetMetadataDto;
import org.gardavan.brackets.repository.BracketColumnRepository;
import org.gardavan.brackets.repository.BracketColumnSetRepository;
import org.gardavan.brackets.repository.BracketDoDescriptorRepository;
import org.gardavan.brackets.service.BracketSourceSchemaService;
import org.gardavan.domain.core.LifeFiller;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
@Transactional(rollbackOn = Exception.class)
public class BracketSourceSchemaServiceImpl implements BracketSourceSchemaService {

    @Autowired
    BracketDoDescriptorRepository doDescriptorRepository;
    @Autowired
    BracketColumnRepository bracketColumnRepository;
    @Autowired
    BracketColumnSetRepository columnSetRepository;

    @Override
    public void addColumnSet(BracketColumnSetMetadataDto columnSet) {
        // The column set's name serves as the descriptor URL, so the same name always reaches the
        // same descriptor.
        BracketDoDescriptor bracketDoDescriptor = doDescriptorRepository.findByUrl(columnSet.getName());
        if (bracketDoDescriptor == null) {
            bracketDoDescriptor = new BracketDoDescriptor();
            bracketDoDescriptor.setUrl(columnSet.getName());
        }
        BracketColumnSet bracketColumnSet = bracketDoDescriptor.getColumnSet();
        if (bracketColumnSet == null) {
            bracketColumnSet = new BracketColumnSet();
            bracketDoDescriptor.setColumnSet(bracketColumnSet);
        }
        Set<BracketColumn> columns = getBracketColumn(columnSet.getColumns());
        // Columns are added to the existing ones, not swapped in. For example, after adding A and
        // B, a later add of C leaves A, B and C in the set, while updateColumnSet with C leaves
        // only C.
        bracketColumnSet.getColumns().addAll(columns);

        doDescriptorRepository.saveAndFlush(bracketDoDescriptor);
    }

    @Override
    public void updateColumnSet(BracketColumnSetMetadataDto columnSet) {
        // Requires that a descriptor already exists for this name; a null result fails on the next
        // line before anything is deleted.
        BracketDoDescriptor bracketDoDescriptor = doDescriptorRepository.findByUrl(columnSet.getName());
        BracketColumnSet bracketColumnSet = bracketDoDescriptor.getColumnSet();

        // The old set is deleted before its replacement is built. Under the class transaction, a
        // failure while saving the new columns also restores the old set.
        columnSetRepository.delete(bracketColumnSet);
        bracketColumnSet = new BracketColumnSet();
        Set<BracketColumn> columns = getBracketColumn(columnSet.getColumns());
        bracketColumnSet.setColumns(columns);
        bracketDoDescriptor.setColumnSet(bracketColumnSet);
        doDescriptorRepository.saveAndFlush(bracketDoDescriptor);
    }

    @Override
    public void removeSchema(String url) {
        // A URL with no descriptor passes null to delete; no existence check is made first.
        BracketDoDescriptor bracketDoDescriptor = doDescriptorRepository.findByUrl(url);
        doDescriptorRepository.delete(bracketDoDescriptor);
    }

    @Override
    public BracketColumnSet getBracketColumnSet(String url) {
        BracketDoDescriptor bracketDoDescriptor = doDescriptorRepository.findByUrl(url);
        // Fails with a NullPointerException when no descriptor has this URL; it can return null
        // when the descriptor has no column set.
        return bracketDoDescriptor.getColumnSet();
    }

    /**
     * Each top-level column is saved and flushed on its own, and the returned managed instance is
     * the one put in the set. Child columns are attached through dtoToDomain and are not saved one
     * by one here.
     */
    private Set<BracketColumn> getBracketColumn(List<BracketColumnMetadataDto> bracketColumnDtoSet) {
        Set<BracketColumn> set = new HashSet<>();
        for (BracketColumnMetadataDto dto : bracketColumnDtoSet) {
            BracketColumn domain = dtoToDomain(dto);
            domain = bracketColumnRepository.saveAndFlush(domain);
            set.add(domain);
        }
        return set;
    }

    private BracketColumn dtoToDomain(BracketColumnMetadataDto dto) {
        BracketColumn domain = new BracketColumn();
        // The children property is skipped in the copy; children are rebuilt below as
        // BracketColumn objects from getChildColumns.
        BeanUtils.copyProperties(dto,domain,new String[]{"children"});
        LifeFiller.fill(domain);
        // Recurses with no depth limit, so a column tree of any nesting is converted. An empty or
        // null child list leaves the children unset.
        if (!ObjectUtils.isEmpty(dto.getChildColumns())) {
            Set<BracketColumn> children = new HashSet<>();
            for (BracketColumnMetadataDto bracketColumnDto : dto.getChildColumns()) {
                children.add(dtoToDomain(bracketColumnDto));
            }
            domain.setChildren(children);
        }
        return domain;
    }



}
