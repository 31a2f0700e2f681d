/*
 * Database flavour of the shared source manager that also closes the connection pool named after
 * the source whenever one is deleted or updated. Its rollbackFor setting makes checked exceptions
 * roll back the transaction too, not only runtime ones.
 */
package org.gardavan.brackets.service.impl;

import org.gardavan.brackets.domain.BracketSource;
import org.gardavan.brackets.dto.BracketSourceDto;
import org.gardavan.brackets.service.DatabaseSourceService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class DatabaseSourceManager extends BaseBracketSourceManager
        implements DatabaseSourceService {

    public DatabaseSourceManager() {
        // Tells the base manager which entity class it handles.
        this.clazz = BracketSource.class;
    }

    @Override
    public BracketSourceDto delete(String principle, String id) {
        BracketSourceDto bracketSourceDto = super.delete(principle, id);
        //关闭连接池
        dataSourcePoolService.close(bracketSourceDto.getName());
        return bracketSourceDto;
    }

    @Override
    public BracketSourceDto update(String principle, String id, BracketSourceDto bracketSourceDto) {
        BracketSourceDto updatedDto = super.update(principle, id, bracketSourceDto);
        //关闭连接池
        dataSourcePoolService.close(updatedDto.getName());
        return updatedDto;
    }
}
