// Stand-in for the maker's srvx module: i18n texts of owners, kept in the program's own store.
package org.gardavan.srvx.service;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.srvx.domain.SrvxI18nText;
import org.gardavan.srvx.dto.SrvxI18nTextDto;
import org.gardavan.srvx.repository.SrvxI18nTextRepository;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SrvxI18nTextService {

    @Autowired
    SrvxI18nTextRepository repository;

    /** The text in the language asked for; with no language, the first text of the owner. */
    public SrvxI18nTextDto get(String lang, String ownerId) {
        List<SrvxI18nText> texts = StringUtils.isEmpty(lang) ? repository.findAllByOwnerId(ownerId)
                : repository.findAllByOwnerIdAndLang(ownerId, lang);
        if (texts.isEmpty()) {
            return null;
        }
        SrvxI18nTextDto dto = new SrvxI18nTextDto();
        BeanUtils.copyProperties(texts.get(0), dto);
        return dto;
    }

    public SrvxI18nTextDto create(SrvxI18nTextDto dto) {
        SrvxI18nText text = new SrvxI18nText();
        BeanUtils.copyProperties(dto, text, "id");
        BeanUtils.copyProperties(repository.saveAndFlush(text), dto);
        return dto;
    }

    @Transactional
    public SrvxI18nTextDto update(SrvxI18nTextDto dto) {
        List<SrvxI18nText> texts = repository.findAllByOwnerIdAndLang(dto.getOwnerId(), dto.getLang());
        if (texts.isEmpty()) {
            return create(dto);
        }
        for (SrvxI18nText text : texts) {
            text.setText(dto.getText());
            text.setOwnerType(dto.getOwnerType());
        }
        return dto;
    }

    @Transactional
    public void deleteByOwnerId(String ownerId) {
        repository.deleteAll(repository.findAllByOwnerId(ownerId));
    }
}
